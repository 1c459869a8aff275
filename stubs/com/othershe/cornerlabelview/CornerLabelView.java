/*
 * Stand-in for CornerLabelView (com.othershe.cornerlabelview), which is not served on Maven
 * Central. Own code, not the library's source: a triangle filling one top corner of the view,
 * with a short text along its diagonal.
 *
 * XML: android:text, android:textColor, android:textSize, android:fillColor (the triangle) and
 * android:gravity (start/left or end/right: which top corner; default the left one).
 */
package com.othershe.cornerlabelview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

public class CornerLabelView extends View {

    // Framework attributes read from XML, in ascending id order as obtainStyledAttributes wants.
    private static final int[] ATTRS = {
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.gravity,
            android.R.attr.text,
            android.R.attr.fillColor
    };

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private CharSequence text = "";
    private boolean right;

    public CornerLabelView(Context context) {
        this(context, null);
    }

    public CornerLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        textPaint.setTextSize(a.getDimension(0, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics())));
        textPaint.setColor(a.getColor(1, Color.WHITE));
        int gravity = Gravity.getAbsoluteGravity(a.getInt(2, Gravity.LEFT), getLayoutDirection());
        right = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
        CharSequence xmlText = a.getText(3);
        if (xmlText != null) {
            text = xmlText;
        }
        fillPaint.setColor(a.getColor(4, Color.RED));
        a.recycle();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0f) {
            return;
        }
        path.reset();
        float corner = right ? getWidth() : 0f;
        float away = right ? getWidth() - size : size;
        path.moveTo(corner, 0f);
        path.lineTo(away, 0f);
        path.lineTo(corner, size);
        path.close();
        canvas.drawPath(path, fillPaint);
        if (text.length() == 0) {
            return;
        }
        // The text runs along the line half way between the corner and the diagonal.
        canvas.save();
        float middle = size * 0.5f;
        canvas.translate(right ? getWidth() - middle / 2f : middle / 2f, middle / 2f);
        canvas.rotate(right ? 45f : -45f);
        float baseline = -(textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, 0, text.length(), 0f, baseline, textPaint);
        canvas.restore();
    }
}
