/*
 * Draws a circular speedometer: a background image, a needle image turned in proportion to the
 * current speed, the speed number with an rpm caption, and a name badge near the bottom whose
 * label is shrunk to fit. onMeasure must run before onDraw, because it computes the centre and the
 * shorter content side that size everything drawn. setSpeed stores the maximum and a clamped
 * current speed, then calls invalidate so that onDraw repaints the needle at its new angle.
 */
package com.example.bleapp.enjet.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.example.bleapp.enjet.R;
import com.example.bleapp.enjet.utils.DensityUtils;

public class MainCircleSpeedView extends View {
    private static final String TAG = "MainCircleSpeedView";
    private static final boolean D = true;

    /**
     * Angle in degrees added to every needle rotation; with 0 the needle image is drawn unrotated
     * at the lowest speed.
     */
    private int BASE_ARC = 0;
    /**
     * Needle sweep in degrees; full scale (mMaxSpeed) turns the needle this far from BASE_ARC.
     */
    private int MAX_ARC = 240;

    private Context mContext;
    /**
     * Kept between MIN_SPEED and mMaxSpeed by setSpeed, so the needle never turns more than
     * MAX_ARC past BASE_ARC.
     */
    private int mCurrentSpeed;

    private int MIN_SPEED = 0;
    private int mMaxSpeed = 240;

    protected int mRealWidth;
    protected int mRealHeight;

    /**
     * Side of the largest square that fits the content area; the dial's diameter equals it.
     */
    protected int mMinLength;
    protected int mCenterY;
    protected int mCenterX;

    public MainCircleSpeedView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MainCircleSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        Log.i(TAG, "init");
        mCurrentSpeed = 0;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();

        // The dial is a square of side mMinLength centred on the content; for a 300 by 200 content
        // area, radiusBack is 100 and backArea spans 200 by 200.
        int radiusBack = mMinLength/2;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.speed_back);
        RectF backArea = new RectF(mCenterX - radiusBack, mCenterY - radiusBack, mCenterX + radiusBack, mCenterY + radiusBack);
        canvas.drawBitmap(bitmap, null, backArea, paint);

        int speedRange = mMaxSpeed - MIN_SPEED;
        // mMaxSpeed must stay above MIN_SPEED; if they are equal, this divides 0 by 0. For
        // example, speed 120 of 240 gives ratio 0.5 and endArc 120 degrees.
        float ratio = (float)(mCurrentSpeed-MIN_SPEED)/speedRange;
        float endArc = MAX_ARC * ratio + BASE_ARC;

        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.point);
        // The needle image fills the same square as the background and turns about its centre, so
        // at the lowest speed it appears exactly as drawn in the image.
        rotateImage(bitmap, endArc, canvas, backArea, paint);

        //=== 速度显示区域 ====
        float centerYBaseLine = mCenterY + radiusBack / 4;
        int textSize = DensityUtils.dip2px(mContext, 8);
        Paint txSpeedPaint = new Paint();
        txSpeedPaint.setTextSize(textSize);
        txSpeedPaint.setAntiAlias(true);
        txSpeedPaint.setTextAlign(Paint.Align.CENTER);
        txSpeedPaint.setColor(mContext.getResources().getColor(R.color.back_blue));
        // top is negative and bottom is positive, so subtracting half of each shifts the baseline
        // until the glyph box is centred on centerYBaseLine.
        Paint.FontMetrics fontMetrics = txSpeedPaint.getFontMetrics();
        float top = fontMetrics.top;//为基线到字体上边框的距离
        float bottom = fontMetrics.bottom;//为基线到字体下边框的距离
        int baseLineY = (int) (centerYBaseLine - top / 2 - bottom / 2);//基线中间点的y轴计算公式

        canvas.drawText("rpm", mCenterX, baseLineY, txSpeedPaint);

        textSize = DensityUtils.dip2px(mContext, 10);
        txSpeedPaint.setTextSize(textSize);
        fontMetrics = txSpeedPaint.getFontMetrics();
        top = fontMetrics.top;//为基线到字体上边框的距离
        bottom = fontMetrics.bottom;//为基线到字体下边框的距离
        centerYBaseLine = mCenterY - radiusBack / 4;
        baseLineY = (int) (centerYBaseLine - top / 2 - bottom / 2);//基线中间点的y轴计算公式
        canvas.drawText("" + mCurrentSpeed, mCenterX, baseLineY, txSpeedPaint);
        //=== 速度显示区域 ====

        //=== 图形下部文字图案 ====
        float radiusNameBack = radiusBack / 4;
        // The badge has radius radiusBack/4, and its centre lies its own radius plus a fixed
        // fraction of the dial diameter above the dial's bottom edge.
        float centerNameY = mCenterY + radiusBack - 0.047430813F*(radiusBack*2) - radiusNameBack;
        RectF nameArea = new RectF(mCenterX - radiusNameBack, centerNameY - radiusNameBack, mCenterX + radiusNameBack, centerNameY + radiusNameBack);
        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.name_back);
        canvas.drawBitmap(bitmap, null, nameArea, paint);

        float allowTextWidth = radiusNameBack * 3/2;

        String label = mContext.getString(R.string.main_speed_show);
        int size = 14;
        // min bounds the shrinking: if even 3dp is too wide, the loop ends with size at 2 but
        // textSize still holds the 3dp value from its last pass.
        int min = 2;
        textSize = DensityUtils.dip2px(mContext, size);
        Paint txPaint = new Paint();
        // shrink the text until it fits inside the name badge
        while (size > min) {
            textSize = DensityUtils.dip2px(mContext, size);
            txPaint.setTextSize(textSize);
            float textWidth = txPaint.measureText(label);
            if (textWidth < allowTextWidth) {
                break;
            }
            size--;
        }
        txPaint.setTextSize(textSize);
        txPaint.setAntiAlias(true);
        txPaint.setTextAlign(Paint.Align.CENTER);
        txPaint.setColor(Color.WHITE);
        fontMetrics = txPaint.getFontMetrics();
        top = fontMetrics.top;//为基线到字体上边框的距离
        bottom = fontMetrics.bottom;//为基线到字体下边框的距离
        baseLineY = (int) (centerNameY - top / 2 - bottom / 2);//基线中间点的y轴计算公式
        canvas.drawText(label, mCenterX, baseLineY, txPaint);

        //=== 图形下部文字图案 ====

        canvas.restore();
    }

    /**
     * The new maximum is stored before clamping, so speed is limited against it; setSpeed(100,
     * 150) shows 100 with a full-scale needle.
     */
    public void setSpeed(int maxSpeed, int speed) {
        mMaxSpeed = maxSpeed;
        if (speed < MIN_SPEED) {
            speed = MIN_SPEED;
        }
        if (speed > mMaxSpeed) {
            speed = mMaxSpeed;
        }
        mCurrentSpeed = speed;
        invalidate();
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The content size is stored here; the centre is half of it in each axis, past the
        // left and top padding.
        mRealWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        mRealHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        mMinLength = mRealWidth < mRealHeight? mRealWidth: mRealHeight;

        mCenterX = getPaddingLeft() + mRealWidth / 2;
        mCenterY = getPaddingTop() + mRealHeight /2;
    }

    /**
     * Crops source to a square of its shorter side and keeps only the pixels inside a centred
     * circle: the circle is painted first, then SRC_IN draws source only where that circle already
     * has alpha.
     */
    private Bitmap createCircleImage(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        width = width < height ? width : height;

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap target = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // Integer division: for width 100 the radius is 100/5*2 = 40, so the circle spans 80 of
        // the 100 pixels.
        canvas.drawCircle(width/2, width/2, width/5*2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);

        return target;
    }

    /**
     * Keeps only the pie slice of source from startArc to endArc, measured clockwise from the
     * positive x axis as drawArc does, using the same SRC_IN masking.
     */
    private Bitmap createArcImage(Bitmap source, float startArc, float endArc) {
        int width = source.getWidth();
        int height = source.getHeight();
        width = width < height ? width : height;

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap target = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);

        RectF rectF = new RectF(0, 0, width, width);

        canvas.drawArc(rectF, startArc, endArc-startArc, true, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);

        return target;
    }

    /**
     * Rotates the canvas about the rectangle's centre, draws, then rotates back by the same angle
     * so that later drawing in onDraw is not tilted; an angle of 0 skips both rotations.
     */
    private void rotateImage(Bitmap b, float angle, Canvas canvas, RectF rectF, Paint paint) {
        if(angle != 0) {
            canvas.rotate(angle, rectF.centerX(), rectF.centerY());
        }
        canvas.drawBitmap(b, null, rectF, paint);
        if(angle != 0){
            canvas.rotate(-angle, rectF.centerX(), rectF.centerY());
        }
    }
}
