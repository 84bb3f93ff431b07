/*
 * Image view that draws a detection frame over its content. With flag set it draws rect as a
 * rectangle and dims everything outside it. Otherwise it draws a circle centred on rect and leaves
 * the rest clear. Text is drawn centred above the frame. The setters only store values, so a
 * caller has to invalidate the view before a change shows.
 */
package com.example.jy_ewm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

// 识别框层
public class DrawImageView extends ImageView {

    public Paint paint; // 画笔
    /**
     * Default frame is 600 by 800 pixels, spanning 250 to 850 across and 400 to 1200 down.
     */
    public Rect rect = new Rect(250, 400, 850, 1200);// 检测框
    public boolean flag = false;
    public String text = "";
    public int textSize = 0; // 字体大小
    public boolean inscribe = false;// 内切圆模式

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setInscribe(boolean inscribe) {
        this.inscribe = inscribe;
    }

    public DrawImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(); // 创建一个画笔
        paint.setAntiAlias(true); // 设置是否使用抗锯齿功能
        paint.setColor(Color.GREEN); //设置颜色
        paint.setStyle(Paint.Style.STROKE);// 只绘制边框
        paint.setStrokeWidth(4); //设置空心边框宽度
        paint.setAlpha(100);//设置不透明度
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (flag){
            canvas.drawRect(rect,paint);
        } else {
            float cx,cy,radius;
            if (inscribe) {
                cx = rect.centerX();
                cy = rect.centerY();
                // Inscribed radius is half the width, halved as an integer. The default 600 wide
                // rect gives 300, and a width of 601 also gives 300.
                radius = rect.width() >> 1;
            } else {
                cx = rect.centerX();
                cy = rect.centerY();
                // Half the diagonal of a square as wide as rect, so the circle passes through that
                // square's corners. The default width 600 gives about 424.3.
                radius = (float) (Math.sqrt(2) * rect.width() / 2);
            }
            canvas.drawCircle(cx,cy,radius,paint);
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // 画背景
        int bak = flag ? 0xB0000000 : 0x00000000;
        Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(bak);
        canvas.drawRect(0, 0, width, rect.top, mBackgroundPaint);
        // The four strips cover the areas above, left of, right of and below rect, leaving rect
        // itself undimmed.
        canvas.drawRect(0, rect.top, rect.left, rect.bottom + 1, mBackgroundPaint);
        canvas.drawRect(rect.right + 1, rect.top, width, rect.bottom + 1, mBackgroundPaint);
        canvas.drawRect(0, rect.bottom + 1, width, height, mBackgroundPaint);
        // 绘制文字
        Paint textPaint = new Paint();
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Centre alignment makes x the middle of the text; the baseline sits 10 pixels above the
        // frame's top edge.
        canvas.drawText(text, rect.left + rect.width() / 2, rect.top - 10, textPaint);
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }
}
