package com.elretec.NVSSClient;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One face of the cube roll: the view slides by whole view widths while it turns about the
 * vertical edge it shares with the other face. Degrees and offsets go from their start to their
 * end value over the animation.
 */
class CubeAnimation extends Animation {
    private final float fromDegrees, toDegrees;
    private final float fromWidths, toWidths;
    private final boolean pivotAtRight;
    private final Camera camera = new Camera();
    private int width, height;

    CubeAnimation(float fromDegrees, float toDegrees, float fromWidths, float toWidths, boolean pivotAtRight) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.fromWidths = fromWidths;
        this.toWidths = toWidths;
        this.pivotAtRight = pivotAtRight;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        float offset = (fromWidths + (toWidths - fromWidths) * interpolatedTime) * width;
        float pivotX = pivotAtRight ? width : 0;
        Matrix matrix = t.getMatrix();

        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(-pivotX, -height / 2.0f);
        matrix.postTranslate(pivotX + offset, height / 2.0f);
    }
}
