/*
 * STAND-IN for the pinch-to-zoom library's touch handler, which no registry here serves: with two
 * fingers it zooms the ImageView's image matrix about their midpoint and pans it as they move.
 */
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener {
    private final Matrix startMatrix = new Matrix();
    private float startDistance;
    private float startX;
    private float startY;
    private boolean pinching;

    public ImageMatrixTouchHandler(Context context) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView imageView = (ImageView) view;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2 && distance(event) > 0) {
                    // The matrix that the scale type drew with becomes the starting point.
                    startMatrix.set(imageView.getImageMatrix());
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    startDistance = distance(event);
                    startX = (event.getX(0) + event.getX(1)) / 2;
                    startY = (event.getY(0) + event.getY(1)) / 2;
                    pinching = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    float scale = distance(event) / startDistance;
                    Matrix matrix = new Matrix(startMatrix);
                    matrix.postScale(scale, scale, startX, startY);
                    matrix.postTranslate((event.getX(0) + event.getX(1)) / 2 - startX,
                            (event.getY(0) + event.getY(1)) / 2 - startY);
                    imageView.setImageMatrix(matrix);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pinching = false;
                break;
            default:
                break;
        }
        return true;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
