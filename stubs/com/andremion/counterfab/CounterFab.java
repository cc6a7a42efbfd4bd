// Stand-in for CounterFab: a FloatingActionButton holding a count, drawn as a badge at its top right
// corner while the count is above zero.
package com.andremion.counterfab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

public class CounterFab extends FloatingActionButton {

    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;

    public CounterFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        badgePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void increase() {
        setCount(count + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count > 0) {
            float radius = getWidth() / 6f;
            float centerX = getWidth() - radius;
            textPaint.setTextSize(radius * 1.2f);
            canvas.drawCircle(centerX, radius, radius, badgePaint);
            // The full count is drawn however large, unlike CounterFab, which shows "99+" for
            // counts above 99.
            canvas.drawText(String.valueOf(count), centerX,
                    radius - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
