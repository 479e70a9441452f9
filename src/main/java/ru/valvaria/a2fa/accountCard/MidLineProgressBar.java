/*
 * Draws progress as a symmetric stack of rounded horizontal lines around the view's centre, with
 * width, length, spacing and colour read from XML attributes. The constructor sets up one stroke
 * Paint. onDraw derives the outermost line from progress and draws progressively shorter lines
 * stepping up and down from the centre row. setProgress stores the value and invalidates the view
 * to trigger a redraw.
 */
package ru.valvaria.a2fa.accountCard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.valvaria.a2fa.R;

public class MidLineProgressBar extends View
{
    private float                   progress    = 0;
    private final Paint             paint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int               lineWidth;
    private final int               lineLength;
    private final int               lineSpacing;

    //----------------------------------------------------------------------------------------------

    public MidLineProgressBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MidLineProgressBar);

        // Attribute defaults are in pixels: width 10, length 50 and spacing 20; the colour
        // defaults to black.
        lineWidth   = arr.getDimensionPixelSize(R.styleable.MidLineProgressBar_mLineWidth, 10);
        lineLength  = arr.getDimensionPixelSize(R.styleable.MidLineProgressBar_mLineLength, 50);
        lineSpacing = arr.getDimensionPixelSize(R.styleable.MidLineProgressBar_mLineSpacing, 20);

        int mColor = arr.getColor(R.styleable.MidLineProgressBar_mColor, Color.BLACK);

        arr.recycle();

        paint.setColor(mColor);
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        int centerX       = getWidth() / 2;
        int centerY       = getHeight() / 2;
        // progress is read as a percentage of one step, lineLength plus lineSpacing, and is not
        // clamped. Example with a step of 70, a view width of 200 and progress 200: the first line
        // runs from -40 to 240.
        float leftLine    = centerX - (lineLength + lineSpacing) * (progress / 100);
        float rightLine   = centerX + (lineLength + lineSpacing) * (progress / 100);

        //horizontal lines going up
        for (float startX = leftLine, endX = rightLine, posY = centerY; startX < centerX; startX += lineLength + lineSpacing, endX -= lineLength + lineSpacing, posY -= lineWidth)
        {
            // Each line is one step shorter at both ends and lineWidth higher than the last.
            // Continuing the example, the next line runs from 30 to 170, and the loop stops when
            // startX reaches 100. At progress 0 nothing is drawn.
            canvas.drawLine(startX, posY, endX, posY, paint);
        }
        leftLine    = centerX - (lineLength + lineSpacing) * (progress / 100);
        rightLine   = centerX + (lineLength + lineSpacing) * (progress / 100);

        //horizontal lines going down
        for (float startX = leftLine, endX = rightLine, posY = centerY; endX > centerX; startX += lineLength + lineSpacing, endX -= lineLength + lineSpacing, posY += lineWidth)
        {
            // The downward loop mirrors the upward one and also starts at centerY, so the centre
            // line is drawn by both loops.
            canvas.drawLine(startX, posY, endX, posY, paint);
        }
    }

    //----------------------------------------------------------------------------------------------

    public void     setProgress(float newProgress)  { progress = newProgress; invalidate(); }
    public float    getProgress()                   { return progress; }

    //----------------------------------------------------------------------------------------------
}
