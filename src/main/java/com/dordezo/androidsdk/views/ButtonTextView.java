/*
 * A Button whose typeface comes from FontTextView.loadFont, so a missing font asset falls back to
 * the default font.
 */
package com.dordezo.androidsdk.views;

import android.content.Context;
import android.widget.Button;

/**
 * A Button in the named font.
 */
public class ButtonTextView extends Button {

    public ButtonTextView(Context context, String font) {
        super(context);
        setTypeface(FontTextView.loadFont(context, font));
    }
}
