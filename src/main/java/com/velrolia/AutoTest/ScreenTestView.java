package com.velrolia.AutoTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Full-screen LCD test view. It fills the panel with one test background at a time; each point the
 * operator touches is recorded as a defect and marked on the screen.
 */
public class ScreenTestView extends View {
    private static final int[] BACKGROUNDS = {
            Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.GRAY
    };

    private final ArrayList<PointF> mPoints = new ArrayList<PointF>();
    private final Paint mPaint = new Paint();
    private int mStep = 0;

    public ScreenTestView(Context context) {
        super(context);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
    }

    /**
     * isBack true goes back one background (never past the first); false goes on to the next one.
     * Returns true when going on from the last background, so the test ends.
     */
    public boolean changeBackAndFinish(boolean isBack) {
        if (isBack) {
            if (mStep > 0) {
                mStep--;
            }
        } else if (mStep + 1 >= BACKGROUNDS.length) {
            return true;
        } else {
            mStep++;
        }
        invalidate();
        return false;
    }

    public boolean isEmpty() {
        return mPoints.isEmpty();
    }

    /**
     * The touched points as "x,y;x,y;" in pixels, or Util.NODATA when none was touched.
     */
    public String getPointListToString() {
        if (mPoints.isEmpty()) {
            return Util.NODATA;
        }
        StringBuilder sb = new StringBuilder();
        for (PointF p : mPoints) {
            sb.append((int) p.x).append(',').append((int) p.y).append(';');
        }
        return sb.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPoints.add(new PointF(event.getX(), event.getY()));
            invalidate();
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = BACKGROUNDS[mStep];
        canvas.drawColor(color);
        // Marks in a colour that stands out on the current background.
        mPaint.setColor(color == Color.WHITE || color == Color.GREEN ? Color.BLACK : Color.WHITE);
        for (PointF p : mPoints) {
            canvas.drawCircle(p.x, p.y, 20, mPaint);
        }
    }
}
