/*
 * Callback interface reporting a MyHorizontalScrollView's new and previous scroll offsets.
 */
package com.elretec.NVSSClient;

interface ScrollViewListener {
    void onScrollChanged(MyHorizontalScrollView scrollView,
                         int x, int y, int oldx, int oldy);
}
