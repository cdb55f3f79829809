package com.elretec.NVSSClient;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Frame layout that swaps its first two children with a cube-style rotation lasting ANIMATION_TIME
 * milliseconds.
 */
public class CubeFrameLayout extends FrameLayout {
    private static final int ANIMATION_TIME = 500;

    public CubeFrameLayout(Context context) {
        this(context, null);
    }

    public CubeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CubeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Needs two children. The face shown (the last child, drawn on top) rolls out and the other
     * face rolls in.
     */
    public void leftRoll() {
        // 动画播放时的前景View
        View foregroundView = getChildAt(1);
        // 动画播放时的背景View
        View backgroundView = getChildAt(0);

        // 前景向左移出
        CubeLeftOutAnimation cubeLeftOutAnimation = new CubeLeftOutAnimation();
        cubeLeftOutAnimation.setDuration(ANIMATION_TIME);
        // fillAfter keeps the end transform, so the outgoing view stays moved out after the
        // animation.
        cubeLeftOutAnimation.setFillAfter(true);

        // 背景向右移入
        CubeRightInAnimation cubeRightInAnimation = new CubeRightInAnimation();
        cubeRightInAnimation.setDuration(ANIMATION_TIME);
        cubeRightInAnimation.setFillAfter(true);

        foregroundView.startAnimation(cubeLeftOutAnimation);
        backgroundView.startAnimation(cubeRightInAnimation);

        // bringToFront moves the incoming view to the last child index, on top, where it takes the
        // touches; the outgoing view becomes child 0, so the next roll moves it in.
        backgroundView.bringToFront();
    }

    public void rightRoll() {
        // 动画播放时的前景View
        View foregroundView = getChildAt(1);
        // 动画播放时的背景View
        View backgroundView = getChildAt(0);

        // 前景向右移出
        CubeRightOutAnimation cubeRightOutAnimation = new CubeRightOutAnimation();
        cubeRightOutAnimation.setDuration(ANIMATION_TIME);
        cubeRightOutAnimation.setFillAfter(true);

        // 背景向左移入
        CubeLeftInAnimation cubeLeftInAnimation = new CubeLeftInAnimation();
        cubeLeftInAnimation.setDuration(ANIMATION_TIME);
        cubeLeftInAnimation.setFillAfter(true);

        foregroundView.startAnimation(cubeRightOutAnimation);
        backgroundView.startAnimation(cubeLeftInAnimation);

        // Same reordering as in leftRoll, so left and right rolls can alternate freely.
        backgroundView.bringToFront();
    }
}
