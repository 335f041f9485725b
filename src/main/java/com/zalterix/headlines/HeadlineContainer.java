/*
 * A frame that leaves out of its drawing every child pixel above clipOffset. HeadlineTabFragment
 * uses it so that scrolled content does not show above the tab bar.
 */
package com.zalterix.headlines;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the headline content; what lies above the clip offset (pixels from its top) is clipped.
 */
public class HeadlineContainer extends FrameLayout {
    private int clipOffset;

    public HeadlineContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getClipOffset() {
        return clipOffset;
    }

    public void setClipOffset(int clipOffset) {
        this.clipOffset = clipOffset;
        // Invalidating is needed because the offset only takes effect in the next dispatchDraw.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Only children are clipped, not the frame's own background. For example, with clipOffset
        // 48, rows 0 to 47 of the children are not drawn.
        canvas.clipRect(0, clipOffset, getWidth(), getHeight());
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
