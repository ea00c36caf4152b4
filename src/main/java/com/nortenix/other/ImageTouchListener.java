/*
 * Turns touch events on an ImgViewEx into one-finger drags and two-finger pinch zooms. All gesture
 * state (the live and saved matrices, start and mid points, baseline spacing and mode) lives on
 * the view. This listener reads and writes that state, then pushes the matrix back to the view
 * after every event.
 */
package com.nortenix.other;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

class ImageTouchListener implements View.OnTouchListener {
    final ImgViewEx imageView;

    ImageTouchListener(ImgViewEx view) {
        imageView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // mode: 0 = idle, 1 = drag, 2 = pinch zoom
        switch (e.getAction() & 255) {
            case 0:
                // Each move rebuilds from this snapshot, so offsets are measured from the touch
                // start and do not pile up.
                imageView.savedMatrix.set(imageView.imageMatrix);
                imageView.startPoint.set(e.getX(), e.getY());
                imageView.mode = 1;
                break;
            case 2:
                if (imageView.mode != 1) {
                    if (imageView.mode == 2) {
                        float f = imageView.spacing(e);

                        if (f > 10.0F) {
                            imageView.imageMatrix.set(imageView.savedMatrix);
                            // Dividing by the baseline spacing gives a relative factor: fingers
                            // starting 100 px apart and now 150 px apart give 1.5, scaled about
                            // the pinch midpoint.
                            f /= imageView.currentScale;
                            imageView.imageMatrix.postScale(f, f, imageView.lastPoint.x, imageView.lastPoint.y);
                        }
                    }
                } else {
                    imageView.imageMatrix.set(imageView.savedMatrix);
                    imageView.imageMatrix.postTranslate(e.getX() - imageView.startPoint.x, e.getY() - imageView.startPoint.y);
                }
                break;
            case 5:
                // A spread of 10 px or less does not enter zoom mode, so fingers almost on top of
                // each other leave the view in drag mode.
                imageView.currentScale = imageView.spacing(e);
                if (imageView.spacing(e) > 10.0F) {
                    imageView.savedMatrix.set(imageView.imageMatrix);
                    imageView.midPoint(imageView.lastPoint, e);
                    imageView.mode = 2;
                }
            case 1:
            case 3:
            case 4:
            default:
                break;
            case 6:
                imageView.mode = 0;
        }

        // This runs for every action, even ones that changed nothing, and clampScale follows each
        // time.
        imageView.setImageMatrix(imageView.imageMatrix);
        imageView.clampScale();
        return true;
    }
}
