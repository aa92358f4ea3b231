/*
 * The typeface is set once in the constructor. On every layout pass the text size steps down one
 * pixel at a time, measured with a StaticLayout, until the wrapped text fits the content height
 * and the max line count. The size is only ever lowered, so a view that later grows keeps the
 * smaller size.
 */
package com.dordezo.androidsdk.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.widget.TextView;

import com.dordezo.androidsdk.util.log.Logger;

/**
 * A TextView in the named font (assets/fonts/&lt;name&gt;.ttf, else the default font) whose text
 * shrinks until it fits the view.
 */
public class FontTextView extends TextView {
    private static final Logger logger = new Logger(FontTextView.class.getSimpleName());

    public FontTextView(Context context, String font) {
        super(context);
        setTypeface(loadFont(context, font));
    }

    static Typeface loadFont(Context context, String font) {
        try {
            // createFromAsset throws a RuntimeException when the asset is missing, and that is
            // turned into the default font.
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + font + ".ttf");
        } catch (RuntimeException e) {
            logger.debug("font " + font + " not found, using the default font");
            return Typeface.DEFAULT;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // There is nothing to measure before the view has a content size, or when the text is
        // empty.
        if (width <= 0 || height <= 0 || getText().length() == 0) {
            return;
        }
        float size = getTextSize();
        // The loop stops at 1 px even if the text still doesn't fit, and every step builds a new
        // layout, so a large gap costs many measurements.
        while (size > 1 && !fits(size, width, height)) {
            size--;
        }
        if (size != getTextSize()) {
            // setTextSize requests another layout, and in that pass the new size already fits, so
            // nothing changes again.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(float size, int width, int height) {
        android.text.TextPaint paint = new android.text.TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = StaticLayout.Builder.obtain(getText(), 0, getText().length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        // getMaxLines returns -1 when there is no line limit, hence the check for a negative
        // value.
        return layout.getHeight() <= height && (getMaxLines() < 0 || layout.getLineCount() <= getMaxLines());
    }

    /**
     * The text size in pixels, after it was shrunk to fit.
     */
    public int getCurrentTextSize() {
        return (int) getTextSize();
    }
}
