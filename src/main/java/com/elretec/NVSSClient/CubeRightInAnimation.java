package com.elretec.NVSSClient;

/**
 * Cube roll face that comes in from the right, turning about its left edge.
 */
public class CubeRightInAnimation extends CubeAnimation {
    public CubeRightInAnimation() {
        super(90, 0, 1, 0, false);
    }
}
