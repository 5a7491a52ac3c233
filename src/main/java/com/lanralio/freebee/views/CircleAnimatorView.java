package com.lanralio.freebee.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanralio.freebee.R;

/**
 * Sleep ring: a grey full circle with a coloured arc drawn clockwise from the top. setAngle sets
 * the target in degrees and startCircleAnimation grows the arc from 0 to it. Angles past 360 draw
 * a full ring.
 */
public class CircleAnimatorView extends View {

    private static final long ANIMATION_DURATION = 1000;
    private static final float STROKE_WIDTH_DP = 10f;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    private float mAngle = 0;
    private float mDrawAngle = 0;
    private ValueAnimator mAnimator;

    public CircleAnimatorView(Context context) {
        super(context);
        initPaints();
    }

    public CircleAnimatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        final float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(strokeWidth);
        mCirclePaint.setColor(Color.rgb(220, 220, 220));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(strokeWidth);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(getResources().getColor(R.color.theme_light_blue));
    }

    /**
     * Sets the angle the next animation ends at. The drawn arc does not change until
     * startCircleAnimation is called.
     */
    public void setAngle(float angle) {
        mAngle = angle;
    }

    /**
     * Animates the arc from 0 to the angle last set. Must run on the main thread.
     */
    public void startCircleAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0, Math.min(Math.max(mAngle, 0), 360));
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mDrawAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring is centred in the padded area and inset by half the stroke so it is not
        // clipped.
        final float inset = mCirclePaint.getStrokeWidth() / 2;
        final float width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float height = getHeight() - getPaddingTop() - getPaddingBottom();
        final float diameter = Math.min(width, height) - 2 * inset;
        if (diameter <= 0) {
            return;
        }
        final float left = getPaddingLeft() + (width - diameter) / 2;
        final float top = getPaddingTop() + (height - diameter) / 2;
        mBounds.set(left, top, left + diameter, top + diameter);

        canvas.drawArc(mBounds, 0, 360, false, mCirclePaint);
        if (mDrawAngle > 0) {
            canvas.drawArc(mBounds, -90, mDrawAngle, false, mArcPaint);
        }
    }
}
