/*
 * Only forwards the three standard View constructors to TextView, so the view can be created from
 * code or inflated from layout XML with or without a default style attribute.
 */
package com.zalterix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for icon glyphs. The icon font is not part of this build, so the glyphs' strings show
 * as plain text.
 */
public class FontAwesomeView extends TextView {

    public FontAwesomeView(Context context) {
        super(context);
    }

    public FontAwesomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontAwesomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
