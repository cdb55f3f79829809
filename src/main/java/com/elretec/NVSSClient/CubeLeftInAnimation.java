package com.elretec.NVSSClient;

/**
 * Cube roll face that comes in from the left, turning about its right edge.
 */
public class CubeLeftInAnimation extends CubeAnimation {
    public CubeLeftInAnimation() {
        super(-90, 0, -1, 0, true);
    }
}
