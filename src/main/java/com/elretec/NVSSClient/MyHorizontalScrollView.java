/*
 * Passes each scroll change of a HorizontalScrollView on to a single listener, set with
 * setScrollViewListener, after the base class has handled it.
 */
package com.elretec.NVSSClient;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll change to its ScrollViewListener.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
    /**
     * Null until a listener is set; setting another one replaces it, and setting null stops the
     * reports.
     */
    private ScrollViewListener scrollViewListener = null;

    public MyHorizontalScrollView(Context context) {
        super(context);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Without a listener, scrolling behaves exactly as in the base class.
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
