/*
 * Shows a bitmap in an image view whose placement is driven by a Matrix. setBitmap switches the
 * view to matrix scaling, positions the picture with centerImage, applies imageMatrix and attaches
 * an ImageTouchListener built with this view. centerImage maps the bitmap's bounds through
 * imageMatrix and post-translates the matrix so a picture smaller than the screen is centered and
 * a larger one leaves no gap at an edge. clampScale bounds the scale when mode is 2, then
 * recenters. spacing and midPoint give the distance and midpoint of the first two touch pointers.
 */
package com.nortenix.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImgViewEx extends AppCompatImageView {
    /**
     * Live transform for the bitmap. centerImage and clampScale change it in place, and setBitmap
     * hands it to the view through setImageMatrix.
     */
    Matrix imageMatrix = new Matrix();
    /**
     * Snapshot that clampScale copies back into imageMatrix when the horizontal scale exceeds 15.
     */
    Matrix savedMatrix = new Matrix();

    /**
     * Stays null until setBitmap gets a non-null bitmap. centerImage reads this and
     * displayMetrics, so it must not run before that.
     */
    private Bitmap bitmap = null;
    private DisplayMetrics displayMetrics = null;
    
    //缩放等级
    float minScale = 0.1f;

    // 触摸模式，为2时需要限制缩放
    int mode = 0;

    PointF startPoint = new PointF();

    PointF lastPoint = new PointF();

    float currentScale = 1f;



    public ImgViewEx(Context context) {
        super(context);
        
    }

    /** 改变缩放系数后，限制缩放范围并重新调整bitmap的位置 */
    final void clampScale() {
        // getValues fills nine entries in row-major order, so x[0] is the horizontal scale term
        // when there is no rotation or skew.
        float[] x = new float[9];
        imageMatrix.getValues(x);
        if (mode == 2)
        {    	
            // setScale replaces the whole matrix and drops any translation, which is why
            // centerImage runs afterwards to place the image again.
            if (x[0] < minScale) imageMatrix.setScale(minScale,minScale);
            // Above 15 the saved snapshot is restored rather than clamping to exactly 15.
            if (x[0] > 15) imageMatrix.set(savedMatrix);
        }

        // Runs in every mode, so the image is pulled back into place even when no limit applies.
        centerImage(true, true);
    }




    public void setBitmap(Bitmap b)
    {
    	if (b == null)
    		return;
        bitmap = b;
        
        // centerImage centers against the screen size from these display metrics, not against the
        // view's own size.
        displayMetrics = this.getContext().getResources().getDisplayMetrics();
        // 使用矩阵方式绘制图片
        setScaleType(ImageView.ScaleType.MATRIX);
        // 设置显示的图片
        setImageBitmap(bitmap);
        // 将Bitmap对象居中
        centerImage(true, true);
        // 让ImageView按照imageMatrix里面的方式重画一遍
        setImageMatrix(imageMatrix);

        // Each call installs a new listener, replacing any earlier one on this view.
        setOnTouchListener(new ImageTouchListener(this));

    }


    public ImgViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);

    }



    //将图片居中
    protected void centerImage(boolean horizontal, boolean vertical) {
        // The bounds are measured through a copy of imageMatrix. Only the final postTranslate
        // changes imageMatrix itself.
        Matrix matrix = new Matrix();
        matrix.set(this.imageMatrix);



        float top=0,left=0;
        //图片的矩形
        RectF rectf = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        //给这个矩形使用这个矩阵
        matrix.mapRect(rectf);
        float height = rectf.height();
        float width = rectf.width();

        if (vertical)
        {
            float screenHeight = this.displayMetrics.heightPixels;
            // Example: on a 1920-pixel screen, a mapped height of 1000 with its top at 100 gives
            // top = 460 - 100 = 360, so the image spans 460 to 1460.
            if (height < screenHeight)
            {
                //居中
                top = (screenHeight - height) / 2 - rectf.top;
            } else if (rectf.top > 0)
            {
                // The image is taller than the screen but has a gap above, so it shifts up until
                // its top edge meets 0. For example, a top of 50 gives -50.
                top = -rectf.top;
            } else if (rectf.bottom < screenHeight)
            {
                // A gap is left below. For example, a bottom of 1800 on a 1920 screen shifts the
                // image down by 120.
                top = screenHeight - rectf.bottom;
            } else
            {
                top = 0.0f;
            }
        } else
        {
            top = 0.0f;

        }
        // The same three cases apply horizontally. When horizontal is false, left keeps its
        // initial 0.
        if (horizontal) {
            float screenWidth = this.displayMetrics.widthPixels;
            if (width < screenWidth) {
                //居中
                left = (screenWidth - width) / 2 - rectf.left;
            } else if (rectf.left > 0) {

                left =  -rectf.left;
            } else if (rectf.right < screenWidth) {

                left = screenWidth - rectf.right;
            } else {
                left = 0.0f;
            }

        }


        // postTranslate applies after the existing scale, so the offsets are in screen pixels.
        this.imageMatrix.postTranslate(left, top);

    }

    //两个点之间的距离
    float spacing(MotionEvent event) {
        // Reads pointer index 1 directly, so callers must make sure the event has at least two
        // pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Euclidean distance. For example, pointers at (0,0) and (300,400) give 500.
        return (float) Math.sqrt(x * x + y * y);
    }

    //计算中点
    void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // Averages the two pointers. For example, (100,200) and (300,600) give (200,400).
        point.set(x / 2, y / 2);
    }
}
