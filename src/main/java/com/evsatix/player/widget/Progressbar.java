/*
 * A custom view that draws a light grey track over its full size. When max is positive, it also
 * draws a green fill whose width is progress's share of max, capped at full. Each setter stores
 * its value and invalidates, so onDraw runs again.
 */
package com.evsatix.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A flat bar filled to progress/max, both byte counts. */
public class Progressbar extends View {
    private final Paint paint = new Paint();
    private long max;
    private long progress;

    public Progressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(long max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        // A max of zero (the default) or below draws only the track and avoids dividing by zero.
        if (max > 0) {
            paint.setColor(Color.rgb(67, 160, 71));
            // Progress above max is clamped to full. For example, progress 50 of max 200 on a
            // 400-pixel view fills 100 pixels; the float division keeps the fraction.
            canvas.drawRect(0, 0, getWidth() * Math.min(progress, max) / (float) max, getHeight(), paint);
        }
    }
}
