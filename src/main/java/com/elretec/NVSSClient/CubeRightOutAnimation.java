package com.elretec.NVSSClient;

/**
 * Cube roll face that moves out to the right, turning about its left edge.
 */
public class CubeRightOutAnimation extends CubeAnimation {
    public CubeRightOutAnimation() {
        super(0, 90, 0, 1, false);
    }
}
