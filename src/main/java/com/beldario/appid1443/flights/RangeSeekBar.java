package com.beldario.appid1443.flights;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between a fixed minimum and maximum. Dragging moves
 * the thumb nearer to the touch; the listener is told the new range when the finger is lifted.
 * Setting the values from code does not call the listener.
 */
public class RangeSeekBar<T extends Number> extends View
{
    public interface OnRangeSeekBarChangeListener<T>
    {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMinValue;
    private final T absoluteMaxValue;
    /**
     * Thumb positions as fractions of the bar, from 0 to 1.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private boolean draggingMinThumb;
    private boolean dragging = false;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context)
    {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        setFocusable(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener)
    {
        this.listener = listener;
    }

    private T getSelectedMinValue()
    {
        return normalizedToValue(normalizedMinValue);
    }

    private T getSelectedMaxValue()
    {
        return normalizedToValue(normalizedMaxValue);
    }

    public void setSelectedMinValue(T value)
    {
        normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
        invalidate();
    }

    public void setSelectedMaxValue(T value)
    {
        normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
        invalidate();
    }

    private double valueToNormalized(T value)
    {
        double min = absoluteMinValue.doubleValue();
        double range = absoluteMaxValue.doubleValue() - min;
        // A bar whose limits are equal has a single position.
        if (range == 0)
        {
            return 0d;
        }
        return (value.doubleValue() - min) / range;
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized)
    {
        double min = absoluteMinValue.doubleValue();
        double value = min + normalized * (absoluteMaxValue.doubleValue() - min);
        // The result has the number type of the limits; whole-number types are rounded.
        Number number;
        if (absoluteMinValue instanceof Double)
        {
            number = value;
        }
        else if (absoluteMinValue instanceof Float)
        {
            number = (float) value;
        }
        else if (absoluteMinValue instanceof Long)
        {
            number = Math.round(value);
        }
        else if (absoluteMinValue instanceof Short)
        {
            number = (short) Math.round(value);
        }
        else if (absoluteMinValue instanceof Byte)
        {
            number = (byte) Math.round(value);
        }
        else
        {
            number = (int) Math.round(value);
        }
        return (T) number;
    }

    private float normalizedToScreen(double normalized)
    {
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x)
    {
        float width = getWidth() - 2 * thumbRadius;
        if (width <= 0)
        {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
        {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float centerY = getHeight() * 0.5f;
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2,
                paint);
        paint.setColor(Color.rgb(51, 181, 229));
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

        canvas.drawCircle(minX, centerY, thumbRadius, paint);
        canvas.drawCircle(maxX, centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }
        float x = event.getX();
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                float minX = normalizedToScreen(normalizedMinValue);
                float maxX = normalizedToScreen(normalizedMaxValue);
                float minDistance = Math.abs(x - minX);
                float maxDistance = Math.abs(x - maxX);
                // When both thumbs sit on one spot, the side of the touch decides which one moves.
                if (minDistance == maxDistance)
                {
                    draggingMinThumb = x < minX;
                }
                else
                {
                    draggingMinThumb = minDistance < maxDistance;
                }
                dragging = true;
                setPressed(true);
                if (getParent() != null)
                {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveThumb(x);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (dragging)
                {
                    moveThumb(x);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (dragging)
                {
                    moveThumb(x);
                    dragging = false;
                    setPressed(false);
                    if (listener != null)
                    {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setPressed(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x)
    {
        double normalized = screenToNormalized(x);
        if (draggingMinThumb)
        {
            normalizedMinValue = Math.min(normalized, normalizedMaxValue);
        }
        else
        {
            normalizedMaxValue = Math.max(normalized, normalizedMinValue);
        }
        invalidate();
    }
}
