package com.zenmenex.FourMation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The motor speed slider: a SeekBar that draws its current value on its thumb.
 */
public class TextThumbSeekBar extends SeekBar
{
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextThumbSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // the thumb's bounds are relative to the padded track, as SeekBar draws it
        Rect thumb = getThumb().getBounds();
        float x = getPaddingLeft() - getThumbOffset() + thumb.exactCenterX();
        float y = getPaddingTop() + thumb.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(getProgress()), x, y, textPaint);
    }
}
