/*
 * Draws an orange stroked arc whose sweep grows with progress out of max, around a centre and
 * radius set from outside; each setProgress call redraws it.
 */
package com.example.hongqingting.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring drawn around the long-press stop button: LayoutListener sets its centre and radius from the
 * button, and the 3-second press animator fills it through setProgress (0..max).
 */
public class MyProgressView extends View {
    public float radius;
    public int centerX, centerY;
    public int progress;
    public int max = 300;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public MyProgressView(Context context) {
        this(context, null);
    }

    public MyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12f);
        paint.setColor(0xFFFF9800);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a positive radius is set and progress is above 0, so
        // setProgress(0) clears the ring.
        if (radius <= 0 || progress <= 0) {
            return;
        }
        // The stroke is centred on the arc, so adding half its width puts the ring just outside
        // the radius, e.g. radius 100 and width 12 give r 106 and a ring from 100 to 112.
        float r = radius + paint.getStrokeWidth() / 2;
        oval.set(centerX - r, centerY - r, centerX + r, centerY + r);
        // The arc starts at the top (-90 degrees) and sweeps clockwise; progress is capped at max,
        // e.g. 150 of 300 draws 180 degrees.
        canvas.drawArc(oval, -90f, 360f * Math.min(progress, max) / max, false, paint);
    }
}
