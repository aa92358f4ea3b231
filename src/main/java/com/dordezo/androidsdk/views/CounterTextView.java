package com.dordezo.androidsdk.views;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView in the named font, for the games' counters and instructions.
 */
public class CounterTextView extends TextView {

    public CounterTextView(Context context, String font) {
        super(context);
        // Uses the same font lookup as FontTextView, including its fallback to the default
        // typeface.
        setTypeface(FontTextView.loadFont(context, font));
    }
}
