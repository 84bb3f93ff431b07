/*
 * Lets an ObjectAnimator animate a circular reveal. CircularRevealProperty reads and writes the
 * view's RevealInfo through the interface's getter and setter, and CircularRevealEvaluator
 * produces the in-between circles, each as a new RevealInfo.
 */
package app.material.util.reveal;

import android.animation.TypeEvaluator;
import android.util.Property;

/**
 * A view that can be revealed from a circle growing out of a point.
 */
public interface RevealableView {

    RevealInfo getRevealInfo();

    void setRevealInfo(RevealInfo revealInfo);

    /** The circle now shown: centre and radius. */
    final class RevealInfo {
        public float centerX;
        public float centerY;
        public float radius;

        public RevealInfo(float centerX, float centerY, float radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }

    /** The reveal circle as an animatable property. */
    final class CircularRevealProperty extends Property<RevealableView, RevealInfo> {
        /**
         * One shared instance. The name "circularReveal" is only a label, since get and set call
         * the interface directly.
         */
        public static final Property<RevealableView, RevealInfo> CIRCULAR_REVEAL = new CircularRevealProperty();

        private CircularRevealProperty() {
            super(RevealInfo.class, "circularReveal");
        }

        @Override
        public RevealInfo get(RevealableView view) {
            return view.getRevealInfo();
        }

        @Override
        public void set(RevealableView view, RevealInfo revealInfo) {
            view.setRevealInfo(revealInfo);
        }
    }

    /** Moves centre and radius linearly from the start circle to the end one. */
    final class CircularRevealEvaluator implements TypeEvaluator<RevealInfo> {
        public static final TypeEvaluator<RevealInfo> EVALUATOR = new CircularRevealEvaluator();

        @Override
        public RevealInfo evaluate(float fraction, RevealInfo start, RevealInfo end) {
            // Each value moves linearly: at fraction 0.25, a radius going from 0 to 200 gives 50,
            // and a centre going from (100, 100) to (300, 100) gives (150, 100). start and end are
            // only read, never changed.
            return new RevealInfo(
                    start.centerX + (end.centerX - start.centerX) * fraction,
                    start.centerY + (end.centerY - start.centerY) * fraction,
                    start.radius + (end.radius - start.radius) * fraction);
        }
    }
}
