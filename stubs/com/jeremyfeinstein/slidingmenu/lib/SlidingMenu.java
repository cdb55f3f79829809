// Stand-in for the SlidingMenu library (not served by any registry): a view that carries the
// activity's content and a side menu on its left, with only the members the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout menu;
    private final FrameLayout content;
    private final View shadow;
    private int touchMode = TOUCHMODE_NONE;
    private int menuWidth;
    private float fadeDegree;
    private float downX, downY;
    private boolean menuShowing = false;

    public SlidingMenu(Activity activity) {
        super(activity);
        menu = new FrameLayout(activity);
        content = new FrameLayout(activity);
        shadow = new View(activity);
        menuWidth = activity.getResources().getDisplayMetrics().widthPixels;
        addView(menu, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        showContent();
    }

    public void setMode(int mode) {
        // Only LEFT exists: the menu lies to the left of the content.
    }

    public void setTouchModeAbove(int mode) {
        touchMode = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        shadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        shadow.setBackgroundResource(resId);
    }

    public void setBehindOffsetRes(int resId) {
        menuWidth = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(resId);
        menu.getLayoutParams().width = menuWidth;
        menu.requestLayout();
        update();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        update();
    }

    /** Moves the activity's content into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (parent.getChildCount() > 0) {
            View child = parent.getChildAt(0);
            parent.removeView(child);
            content.addView(child);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menu, true);
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        menuShowing = true;
        update();
    }

    public void showContent() {
        menuShowing = false;
        update();
    }

    private void update() {
        menu.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
        menu.setAlpha(menuShowing ? 1.0f : 1.0f - fadeDegree);
        shadow.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
        shadow.setTranslationX(menuWidth - shadow.getLayoutParams().width);
        content.setTranslationX(menuShowing ? menuWidth : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (menuShowing || touchMode == TOUCHMODE_NONE) {
            // An open menu takes its own touches; a tap on the uncovered content closes it.
            if (menuShowing && event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > menuWidth) {
                showContent();
                return true;
            }
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // A rightward swipe anywhere on the content, mostly horizontal, opens the menu.
            if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                showMenu();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A swipe that starts where no child takes the touch comes here: the same rule opens the
        // menu, and the down is kept so that the rest of the swipe follows.
        return onInterceptTouchEvent(event) || (!menuShowing && touchMode != TOUCHMODE_NONE && event.getAction() == MotionEvent.ACTION_DOWN);
    }
}
