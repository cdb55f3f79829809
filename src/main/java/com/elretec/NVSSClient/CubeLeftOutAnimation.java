package com.elretec.NVSSClient;

/**
 * Cube roll face that moves out to the left, turning about its right edge.
 */
public class CubeLeftOutAnimation extends CubeAnimation {
    public CubeLeftOutAnimation() {
        super(0, -90, 0, -1, true);
    }
}
