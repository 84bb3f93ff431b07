/*
 * Static helpers for the app's UI and media code: compositing and tinting colours, resolving
 * colours, drawables and values from typed arrays and theme attributes, dp and distance maths,
 * updating shape-drawable state, building reveal and grouped animators, UTC calendar helpers, and
 * saving, watermarking, scaling and sizing bitmaps and camera previews. Every theme-attribute
 * lookup goes through resolveThemeAttribute, and the required, defaulted and boolean readers
 * differ only in how they handle a missing attribute. The static currentToast is the one piece of
 * shared mutable state. showToast and cancelToast use it together so that only one toast shown
 * from here is tracked at a time.
 */
package app.material.util;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.graphics.ColorUtils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import app.material.util.reveal.RevealableView;
import app.material.util.shape.CornerTreatment;
import app.material.util.shape.MaterialShapeDrawable;
import app.material.util.shape.RoundedCornerTreatment;
import app.material.util.shape.SquareCornerTreatment;

import app.reactive.Scheduler;

import c.a.i.d_2;

import com.baidu.mapapi.model.LatLng;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Final holder of static methods; nothing here needs an instance.
 */
public final class AppUtils
{
    /**
     * The toast most recently shown by showToast, or null after cancelToast; it is shared by every
     * caller in the process.
     */
    public static Toast currentToast;

    /**
     * Scales the overlay's own alpha by overlayAlpha before blending it over the background; e.g.
     * an opaque overlay at 0.5 gets alpha Math.round(255 * 0.5) = 128.
     */
    public static int compositeColor(int backgroundColor, int overlayColor, float overlayAlpha) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlayColor, Math.round(Color.alpha(overlayColor) * overlayAlpha)), backgroundColor);
    }

    /**
     * Passes an error to the current thread's uncaught exception handler, wrapping unexpected types.
     */
    public static void reportError(Throwable throwable) {
        // A null error is replaced by a NullPointerException so the handler always receives a real
        // throwable.
        if (throwable == null) {
            throwable = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
        } else {
            // These types pass through as they are; every other throwable is wrapped in d_2 before
            // it is reported.
            boolean wasThrown = (throwable instanceof c.a.i.b_2)
                    || (throwable instanceof IllegalStateException)
                    || (throwable instanceof NullPointerException)
                    || (throwable instanceof IllegalArgumentException)
                    || (throwable instanceof c.a.i.a_2);
            if (!wasThrown) {
                throwable = new d_2(throwable);
            }
        }
        // The trace is printed first, so it appears even if the handler ends the process.
        throwable.printStackTrace();
        Thread thread = Thread.currentThread();
        // The error goes to the current thread's uncaught handler rather than being thrown, so the
        // caller's own stack keeps running after this call returns.
        thread.getUncaughtExceptionHandler()
                .uncaughtException(thread, throwable);
    }

    /**
     * Rethrows errors that must never be swallowed.
     */
    public static void throwIfFatal(Throwable throwable) {
        // Each fatal category is rethrown as its own type, so callers can run this first in a
        // catch block and then handle everything else.
        if (throwable instanceof VirtualMachineError) {
            throw (VirtualMachineError) throwable;
        }
        if (throwable instanceof ThreadDeath) {
            throw (ThreadDeath) throwable;
        }
        if (throwable instanceof LinkageError) {
            throw (LinkageError) throwable;
        }
    }

    public static String saveBitmapToFile(Bitmap bitmap, Context context)
    {
        // An empty storage path short-circuits to the empty-string result; the returned "" is the
        // only failure signal callers get.
        String dirPath = Environment.getExternalStorageDirectory().toString();
        if(!"".equals(dirPath)){
            // The file name has one-second resolution, so two saves in the same second target the
            // same file and the second overwrites the first.
            String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
            boolean saved;
            dirPath =  dirPath + "/QRAPP_EWM/img//";
            File dir = new File(dirPath);
            // Missing parent folders are created on demand; a failure here shows up later as an
            // exception from the FileOutputStream.
            if (!dir.exists())
                dir.mkdirs();
            File file = new File(dirPath + fileName);
            BufferedOutputStream outputStream = null;
            try
            {
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
                // JPEG at quality 100; the stream is flushed and closed before the file counts as
                // saved.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
                saved = true;
            }
            catch (Exception ex)
            {
                // On any failure the stream is closed quietly and the partial file is removed, so
                // a failed save leaves no truncated JPEG behind.
                saved = false;
                try
                {
                    if (outputStream != null)
                        outputStream.close();
                }
                catch (Exception closeEx)
                {
                }
                file.delete();
            }
            // The path is rebuilt from the folder and name, so it matches the file that was
            // written.
            if (saved)
                return new File(dirPath, fileName).getPath();
            return "";
        }else{
            return "";
        }

    }

    public static void setInterpolation(View view, float interpolation) {
        Drawable background = view.getBackground();
        // Views with any other kind of background are left untouched.
        if (background instanceof MaterialShapeDrawable) {
            MaterialShapeDrawable shapeDrawable = (MaterialShapeDrawable) background;
            // The shape is only invalidated when the value really changes, which avoids a redraw
            // for repeated identical calls during an animation.
            if (shapeDrawable.drawableState.interpolation != interpolation) {
                shapeDrawable.drawableState.interpolation = interpolation;
                shapeDrawable.invalidateShape();
            }
        }
    }

    public static void updateParentElevation(View view, MaterialShapeDrawable materialShapeDrawable) {
        float sumElevation = 0.0F;
        // The ancestor walk only happens when the drawable has a shadow config that is enabled;
        // otherwise parentElevation is left as it is.
        boolean enclosedInShadow =
                materialShapeDrawable.drawableState.shadowConfig != null && materialShapeDrawable.drawableState.shadowConfig.enabled;
        if (enclosedInShadow) {
            ViewParent parent = view.getParent();
            // if there are more than 1 layers of parent views, uses the total elevation of all parent view.
            while (parent instanceof View) {
                View parentView = (View) parent;
                sumElevation += parentView.getElevation();
                parent = parentView.getParent();
            }
            // Invalidation is skipped when the summed ancestor elevation is unchanged.
            if (materialShapeDrawable.drawableState.parentElevation != sumElevation) {
                materialShapeDrawable.drawableState.parentElevation = sumElevation;
                materialShapeDrawable.invalidateShape();
            }
        }
    }

    // 坐标转换
    public static LatLng convertCoordinate(LatLng map_point){
        // Shifts the input point by fixed offsets, converts it to polar form with small sinusoidal
        // corrections on radius and angle, and converts back; the constants are used as given.
        double x = map_point.longitude -0.0065, y = map_point.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);

        double gg_lon = z * Math.sin(theta);
        double gg_lat = z * Math.cos(theta);
        // Both outputs are rounded half-up to six decimal places.
        gg_lon = new BigDecimal(gg_lon).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
        gg_lat = new BigDecimal(gg_lat).setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
        return  new LatLng(gg_lon,gg_lat);
    }

    /**
     * Runs the supplier and never returns null: a null result becomes a NullPointerException, and
     * that or any other throwable is passed to c.a.j.h.a_2.a, whose return value is thrown.
     */
    public static Scheduler callScheduler(Callable<Scheduler> scheduler) {
        try {
            Scheduler result = scheduler.call();
            if (result == null) {
                throw new NullPointerException("Scheduler Callable result can't be null");
            } else {
                return result;
            }
        } catch (Throwable throwable) {
            throw c.a.j.h.a_2.a(throwable);
        }
    }

    /**
     * Only type 1 gives rounded corners; 0 and every other value give square corners.
     */
    public static CornerTreatment createCornerTreatment(int type)
    {
        if (type != 0)
        {
            if (type != 1)
                return new SquareCornerTreatment();
            return new RoundedCornerTreatment();
        }
        return new SquareCornerTreatment();

    }

    // 添加水印
    public static Bitmap addWatermark(Context context, Bitmap bmp, String content){
        // 创建与原图同尺寸的位图
        Bitmap mbitmap = Bitmap.createBitmap(bmp.getWidth(),
                bmp.getHeight(), Bitmap.Config.ARGB_8888);
        // The result is a new ARGB_8888 copy of the source, so the input bitmap is never drawn on.
        int w = bmp.getWidth(), h = bmp.getHeight();
        Canvas mcanvas = new Canvas(mbitmap);

        // 将原始bitmap绘制到画布上
        mcanvas.drawBitmap(bmp, 0, 0, null);

        // With null or empty text the method returns only the unmarked copy.
        if(!TextUtils.isEmpty(content)){
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            int screenWidth = dm.widthPixels;
            // The text size is 16dp scaled by bitmap width over screen width, computed in int
            // arithmetic; e.g. at density 3, dpToPx gives 48, and with w = 2160 and a screen 1080
            // wide the size is 48 * 2160 / 1080 = 96 px.
            float textSize = dpToPx(context, 16) * w / screenWidth;
            TextPaint textPaint = new TextPaint();
            Rect bounds = new Rect();
            textPaint.setTextSize(textSize);
            textPaint.setAntiAlias(true);
            textPaint.getTextBounds(content, 0, content.length(), bounds);


            textPaint.setColor(Color.GREEN);
            // The text wraps at the bitmap width minus one text size, with line spacing multiplier
            // 1 and 0.5 px of extra spacing.
            StaticLayout layout = new StaticLayout(content, 0, content.length(), textPaint, (int) (w - textSize), Layout.Alignment.ALIGN_NORMAL, 1.f, 0.5f, true);
            // 将水印文字绘制到画布上
            mcanvas.translate(dpToPx(context,8)*w/screenWidth, dpToPx(context,4)*h/screenWidth);
            layout.draw(mcanvas);
        }

        mcanvas.save();
        mcanvas.restore();
        return mbitmap;
    }

    /**
     * The view's canonical class name is used as the message if the attribute is missing from the
     * theme.
     */
    public static int getViewThemeValue(View view, int index)
    {
        return getRequiredThemeValue(view.getContext(), index, view.getClass().getCanonicalName());
    }

    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int index)
    {
        // A resource reference is resolved through the Context first, so a selector file yields
        // its full state list; an inline colour or an unresolved reference falls back to the typed
        // array's own value.
        if(typedArray.hasValue(index)){
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0){
                ColorStateList colorStateList = context.getColorStateList(resourceId);
                if(colorStateList != null){
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    public static ColorStateList getTintColorStateList(Context context, TintTypedArray typedArray, int index)
    {
        // Same order as getColorStateList, reading from the wrapped TypedArray and falling back to
        // typedArray.getColorStateList.
        if(typedArray.getWrappedTypeArray().hasValue(index)){
            int resourceId = typedArray.getWrappedTypeArray().getResourceId(index, 0);
            if (resourceId != 0){
                ColorStateList colorStateList = context.getColorStateList(resourceId);
                if(colorStateList != null){
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Computes the same value as getDistance, but through Math.hypot.
     */
    public static float getHypotenuse(float startX, float startY, float endX, float endY) {
        return (float) Math.hypot(endX - startX, endY - startY);
    }


    public static float getDistance(float startX, float startY, float endX, float endY) {
        float dx = startX - endX;
        float dy = startY - endY;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    /**
     * The squares are computed in int before the square root.
     */
    public static float getIntDistance(int startX, int startY, int endX, int endY) {
        int dx = startX - endX;
        int dy = startY - endY;
        return (float) Math.sqrt(dy * dy + dx * dx);
    }

    public static int dpToPx(Context context, float dp) {
        // Adds 0.5 and truncates, which rounds positive values to nearest; e.g. 10dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns the arithmetic sum of an array of ints.
     *
     * @param ints an list of integers
     * @return the sum ints
     */
    public static int sumInts(int[] ints) {
        // An empty array gives 0; the int sum wraps on overflow.
        int sum = 0;
        for (int value : ints) {
            sum += value;
        }
        return sum;
    }

    /**
     * Takes the list of partition integers and determines the number of permutations
     * of the elements in the partitions list that is less than the overall total.
     *
     * @param partitions an array of ints
     * @return the number of permutations with the given constraints
     */
    public static int countPartitions(int[] partitions, int total, boolean no) {
        // For example, partitions {2, 2} with total 3 and no = false give n = 4 and one pass at i
        // = 0, j = 1: remaining 3, denom 2, nck = combinations(2, 0) = 1. Nothing is subtracted
        // because remaining is not above total, so the result is 1.
        int n = sumInts(partitions);            // remaining width still to be distributed
        int numEle = partitions.length;
        int bitvector = 0;						// needed to determine which elements have been used for permutation so far
        int permutation = 0;					// the total number of permutations that work out

        for (int i = 0; i < numEle - 1; i++) {
            int j;
            // Marks element i as in use for the duration of its inner loop; the mask is cleared
            // again at the end of each inner iteration.
            bitvector = bitvector | (1 << i);
            for (j = 1; j < partitions[i]; j++) {
                int remaining = n - j;
                int denom = numEle - i;
                int newDenom = denom - 2;
                // Counts the ways to split what remains among the elements still unplaced, before
                // the corrections that follow are subtracted.
                int nck = combinations(remaining - 1, newDenom);
                if (no && bitvector == 0) {
                    int rest = denom - 1;
                    if (remaining - rest >= rest)
                        nck -= combinations(remaining - denom, newDenom);
                }
                if (denom - 1 > 1) {
                    int overall = 0;
                    // Counts the splits in which one later element would take more than total, so
                    // they can be removed from nck.
                    for (int k = remaining - newDenom; k > total; k--) {
                        overall += combinations(remaining - k - 1, denom - 3);
                    }
                    nck -= (numEle - 1 - i) * overall;
                } else if (remaining > total) {
                    nck--;
                }
                permutation += nck;
                bitvector = bitvector & ~(1 << i);
            }
            // After the inner loop j equals partitions[i], so the whole width of element i is
            // taken off what remains.
            n -= j;
        }
        return permutation;
    }

    /**
     * A method to get the number of combinations(n choose k) given n and k.
     *
     * @param n an integer from partition
     * @param k an integer from partition-2
     * @return the number of permutations with the given n choose k
     */
    public static int combinations(int n, int k) {
        // Swaps k with n - k where needed so the loop multiplies only the shorter run of factors
        // and divides by the smaller factorial; e.g. (5, 2) becomes k = 3, l = 2.
        int l = n - k;
        if(l > k) {
            k = n - k;
            l = n - k;
        }
        int facP = 1;        // running product
        int facS = 1;        // next divisor

        // Divisions are interleaved with the multiplications to keep the product small; for (5, 2)
        // facP goes 5, then 20, which is divided by 2 to give 10.
        while(n > k) {
            facP *= n;
            if(facS <= l) {
                facP /= facS;
                facS += 1;
            }
            n--;
        }

        // Any divisors left over from the loop are applied here; the result is exact only where
        // every intermediate division leaves no remainder.
        for(;facS <= l; facS++) {
            facP /= facS;
        }
        return facP; // n!/k!(n-k)!
    }

    public static void checkArgument(boolean condition)
    {
        if (!condition)
            throw new IllegalArgumentException();
    }

    /**
     * The property animator drives the view's RevealInfo toward the end circle while the platform
     * reveal clips the view; the two play together.
     */
    public static Animator createRevealAnimator(RevealableView revealableView, float centerX, float centerY, float endRadius) {
        Animator animator = ObjectAnimator.ofObject(revealableView, RevealableView.CircularRevealProperty.CIRCULAR_REVEAL, RevealableView.CircularRevealEvaluator.EVALUATOR, new RevealableView.RevealInfo(centerX, centerY, endRadius));

        // Create the animator for the view's padded reveal radius.
        RevealableView.RevealInfo revealInfo = revealableView.getRevealInfo();
        // The current reveal radius is the platform animation's start radius, so a RevealInfo must
        // already be set on the view.
        if (revealInfo == null) {
            throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
        }
        float revealRadius = revealInfo.radius;
        // The centre coordinates are truncated to int for the platform API.
        Animator paddedRevealAnimator =
                ViewAnimationUtils.createCircularReveal(
                        (View) revealableView, (int) centerX, (int) centerY, revealRadius, endRadius);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator, paddedRevealAnimator);
        return set;
    }

    public static void playAnimatorsTogether(AnimatorSet set, List<Animator> items) {
        // The longest end time (delay plus duration) over all items becomes the length of a
        // placeholder animator; e.g. items (delay 100, duration 200) and (0, 250) give 300.
        int itemCount = items.size();
        long startDelay = 0;
        for (int i = 0; i < itemCount; i++) {
            Animator animator = items.get(i);
            startDelay = Math.max(startDelay, animator.getStartDelay() + animator.getDuration());
        }

        ValueAnimator totalDurationAnimator = ValueAnimator.ofInt(0, 0);
        totalDurationAnimator.setDuration(startDelay);
        // The caller's list is changed in place, so it must be mutable, and the placeholder ends
        // up at index 0.
        items.add(0, totalDurationAnimator);
        set.playTogether(items);
    }

    public static Drawable getTintDrawable(Context context, TypedArray typedArray, int index)
    {
        // The same lookup order as getColorStateList, but resolved with AppCompatResources.
        if(typedArray.hasValue(index)){
            int resourceId = typedArray.getResourceId(index, 0);
            if(resourceId != 0){
                Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
                if(drawable != null){
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(index);
    }


    public static TimeZone getUtcTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    public static Calendar getUtcDateOnly(Calendar calendar)
    {
        // The instant is copied into a UTC calendar before its year, month and day are read.
        Calendar utcDay = copyUtcCalendar(calendar);
        // Starts from a cleared calendar, so the fields left unset stay at their zero values and
        // the result is midnight UTC of that day.
        Calendar dateOnly = getUtcCalendar();
        // The day is taken in UTC, so 01:30 at UTC+8 falls on the previous UTC day.
        dateOnly.set(utcDay.get(Calendar.YEAR), utcDay.get(Calendar.MONTH), utcDay.get(Calendar.DAY_OF_MONTH));
        return dateOnly;
    }

    public static Calendar getTodayUtc() {
        return getUtcDateOnly(Calendar.getInstance());
    }

    public static Calendar getUtcCalendar() {
        return copyUtcCalendar(null);
    }


    public static Calendar copyUtcCalendar(Calendar calendar)
    {
        Calendar utcCalendar = Calendar.getInstance(getUtcTimeZone());
        // Null gives a cleared UTC calendar; otherwise only the instant is copied, so the result
        // always has the UTC zone whatever the source zone is.
        if(calendar == null){
            utcCalendar.clear();
        }else{
            utcCalendar.setTimeInMillis(calendar.getTimeInMillis());
        }
        return utcCalendar;
    }


    /**
     * Rounds a float value to an int, rounding halves away from zero.
     */
    public static int roundToInt(float value) {
        // Casting truncates toward zero, so the ±0.5 offset rounds halves outward; e.g. 2.5 gives
        // 3 and -2.5 gives -3.0, which becomes -3.
        return (int) (value + (value < 0 ? -.5f : .5f));
    }


    public static PorterDuffColorFilter createTintFilter(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode)
    {
        //判断是否为null
        if (colorStateList == null || mode == null)
        {
            // Callers get null when there is no tint to apply.
            return null;
        }
        //    设置颜色过滤器：getColorForState(int[] stateSet, int defaultColor)返回matchs the given stateSet的颜色。
        //    在 drawable 中，ColorFilter 也有用。可以在绘制位图之前设置 ColorFilter，并更改位图绘制到屏幕上的颜色和透明度。
        int color = colorStateList.getColorForState(drawable.getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, mode);
    }

    public static PorterDuff.Mode parsePorterDuffMode(int value, PorterDuff.Mode defaultMode)
    {
        // Maps the codes 3, 5, 9, 14, 15 and 16 to modes; any other value returns defaultMode
        // unchanged.
        if(value != 3){
            if(value != 5){
                if(value != 9){
                    switch (value) {
                        case 14:
                            return PorterDuff.Mode.MULTIPLY;
                        case 15:
                            return PorterDuff.Mode.SCREEN;
                        case 16:
                            return PorterDuff.Mode.ADD;
                    }
                    return defaultMode;
                }else{
                    return PorterDuff.Mode.SRC_ATOP;
                }
            }else{
                return PorterDuff.Mode.SRC_IN;
            }
        }else{
            return PorterDuff.Mode.SRC_OVER;
        }

    }

    public static boolean resolveThemeBoolean(Context context, int attr, boolean b) {
        TypedValue typedValue = resolveThemeAttribute(context, attr);
        boolean value = b;
        // Only a resolved attribute of boolean type overrides the default; any other type keeps b.
        if (typedValue != null && typedValue.type == TypedValue.TYPE_INT_BOOLEAN) {
            value = typedValue.data != 0;
        }
        return value;
    }

    /**
     * Returns the integer from a theme attribute or throws an exception, using the given message.
     *
     * @param context    context used to resolve a theme attribute.
     * @param attributeResId resource ID of a theme attribute that points to an integer.
     * @param message    unique message to output when there is an exception trying to retrieve the
     *                   given parameter
     * @return the value equivalent to the given resource id.
     */
    public static int getRequiredThemeValue(Context context, int attributeResId, String message) {
        TypedValue attributeTypedValue = resolveThemeAttribute(context, attributeResId);
        if (attributeTypedValue != null) {
            // Returns the raw data field of the TypedValue, whatever type the attribute resolved
            // to.
            return attributeTypedValue.data;
        } else {
            // The message names the calling component and the attribute's resource name, so the
            // missing theme entry can be found.
            throw new IllegalArgumentException(String.format(
                    "%1$s requires a value for the %2$s attribute to be set in your app theme. "
                            + "You can either set the attribute in your theme or update your theme to "
                            + "inherit from Theme.MaterialComponents (or a descendant).",
                    message, context.getResources().getResourceName(attributeResId)));
        }
    }

    public static int getThemeValueOrDefault(Context context, int attributeResId, int defaultValue) {
        TypedValue attributeTypedValue = resolveThemeAttribute(context, attributeResId);
        if (attributeTypedValue != null) {
            return attributeTypedValue.data;
        } else {
            return defaultValue;
        }
    }

    public static TypedValue resolveThemeAttribute(Context context, int attributeResId) {
        TypedValue typedValue = new TypedValue();
        // References are followed to their final value; null means the theme does not define the
        // attribute.
        boolean resolved = context.getTheme().resolveAttribute(attributeResId, typedValue, true);
        if (resolved) {
            return typedValue;
        }
        return null;
    }

    public static float lerp(float start, float end, float amount) {
        // Amount 0 gives start and 1 gives end, and amounts outside that range extrapolate; e.g.
        // 10 to 20 at 0.25 gives 12.5.
        return amount * end + (1.0F - amount) * start;
    }

    /**
     * 显示一段时间的Toast
     *
     * @param ctx     上下文
     * @param content 显示内容
     */
    public static void showToast(Context ctx, String content) {
        // cancelToast always leaves currentToast null, so a new toast is built with this content
        // on every call and replaces any toast still showing.
        cancelToast();
        if (currentToast == null) {
            currentToast = Toast.makeText(ctx, content, Toast.LENGTH_SHORT);
        }
        currentToast.show();
    }

    // 取消Toast显示
    public static void cancelToast() {
        // Clearing the field after cancelling lets the next showToast create a fresh toast.
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
    }


    // 传入一个Bitmap和宽高进行缩放并旋转得到一个新的Bitmap
    public static Bitmap scaleAndRotateBitmap(Bitmap bitmap,  double newWidth, double newHeight, float rotateDegree) {
        try {
            int width =bitmap.getWidth();
            int height =bitmap.getHeight();

            Matrix matrix = new Matrix();
            float scaleWidth;
            float scaleHeight;
            // For landscape input the targets are swapped: newWidth scales the shorter height and
            // newHeight scales the width. E.g. a 1920x1080 bitmap with targets 720 and 1280 scales
            // by 720/1080 and 1280/1920, both 0.667.
            if(width<= height){
                scaleWidth = (float) (newWidth/width);
                scaleHeight= (float) (newHeight/height);
            }else {
                scaleHeight = (float) (newWidth/height);
                scaleWidth= (float) (newHeight/width);
            }
            matrix.postScale(scaleWidth, scaleHeight); // 长和宽放大缩小的比例
            // Rotation is applied after scaling, and createBitmap filters the result.
            matrix.postRotate(rotateDegree);
            Bitmap resizedBitmap =Bitmap.createBitmap(bitmap,0, 0, width, height, matrix, true);
            return resizedBitmap;
        }catch (Exception e){
            // Any failure, such as a zero dimension or running out of memory, gives null instead
            // of an exception.
            return  null;
        }
    }

    // 获取Camera.Size
    public static Camera.Size chooseCameraSize(int h, int w,  List<Camera.Size> supportedSizes){
        // An exact match on both dimensions wins at once; note the parameter order is height, then
        // width.
        for(Camera.Size option:supportedSizes)
            if(option.width == w && option.height == h) {
                return option;
            }

        // Only sizes whose width is between 0.6 and 1.2 times the target width are considered.
        double dratio = 0.6, uratio = 1.2;
        float cr_ratio = (float) w/h, mrp = Float.MAX_VALUE, rp;  // representative ratio
        Camera.Size re = null;
        List<Camera.Size> bigEnough = new ArrayList<>();
        for(Camera.Size s: supportedSizes){
            rp = Math.abs(cr_ratio - (float)s.width/s.height);
            double widthRatio = s.width / (float) w;
            if(widthRatio > uratio || widthRatio < dratio)
                continue;
            // A size is added only when its aspect ratio is closer than every earlier candidate,
            // so each entry in bigEnough beats the one before it.
            if(rp < mrp) {
                bigEnough.add(s);
                re = s;
                mrp = rp;
            }
        }

        mrp = Float.MAX_VALUE;
        // Chooses again the entry with the closest aspect ratio from the collected candidates.
        for(Camera.Size ss:bigEnough){
            rp = Math.abs(cr_ratio - (float)ss.width/ss.height);

            if(rp < mrp){
                re = ss;
                mrp = rp;
            }
        }

        // 没有合适的尺寸时抛出NullPointerException
        Objects.requireNonNull(re);
        return re;
    }

    /*
     * Find the best suitable size for camera in case it cannot find a perfect size
     */
    public static Camera.Size chooseCameraSizeFallback(int h, int w, List<Camera.Size> supportedSizes) {
        int mrp = Integer.MAX_VALUE;

        Camera.Size re = null;

        List<Camera.Size> suitableList = new ArrayList<>();
        // Only sizes no taller than the target height are kept for both passes below.
        for (Camera.Size ss : supportedSizes) {
            if(ss.height > h)
                continue;

            suitableList.add(ss); // Keep only sizes whose height does not exceed the target
        }

        for(Camera.Size s: suitableList){
            if(s.width == w && s.height == h)
                return s;

            // First preference is a size of exactly the target height that is narrower than the
            // target, choosing the one whose width is closest.
            if(s.width < w && s.height == h){
                if(Math.abs(s.width - w) < mrp) {
                    mrp = Math.abs(s.width - w);
                    re = s; // Return the suitable size with the smallest width difference
                }
            }
        }

        // mrp changes only when re is set, so when this check fails the next pass starts again
        // from Integer.MAX_VALUE.
        if(re != null)
            return re;

        for(Camera.Size s:suitableList){
            if(Math.abs(s.width - w) + Math.abs(s.height - h) == 0)
                return s;

            // Otherwise the size with the smallest sum of width and height differences is chosen;
            // with nothing below the target height re stays null and the check below throws.
            if(Math.abs(s.width - w) + Math.abs(s.height - h) < mrp) {
                mrp = Math.abs(s.width - w) + Math.abs(s.height - h);
                re = s; // Return the closest smaller size.
            }
        }

        // 没有合适的尺寸时抛出NullPointerException
        Objects.requireNonNull(re);
        return re;
    }

}
