/*
 * Runs a full-screen touch panel test in which the user must stroke through every cell of a grid
 * and trace both screen diagonals from end to end. The grid is made of three horizontal and three
 * vertical bands. MyView passes every touch to the Grid and to both DiagonalLine objects and
 * redraws when any of them changes. Once all three report finished, it sets mTestResult and
 * schedules mTask 500 ms later. mTask is also posted as a 30 second timeout from onCreate, and it
 * calls destroy with 1 on pass, -1 if a move reached the unfinished grid, and -3 otherwise.
 * destroy reports either by broadcast or as the activity result, and then finishes.
 */
package com.velrolia.AutoTest;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The inner view and shape classes read and write the outer fields (mVibrator, isTouched,
 * mTestResult, mHandler), so they are non-static inner classes tied to this instance.
 */
public class Touchpanel_v2 extends Activity {
    private Vibrator mVibrator;
    private StatusBarManager mStatusBarManager;
    /**
     * Set only by Grid.touchMove; it decides which of the two fail codes mTask reports.
     */
    private boolean isTouched = false;
    /**
     * Global setting read at creation; onPause writes 0 back when this was 0.
     */
    private int mHidegestureLine;

    /**
     * Created during activity construction, so it uses that thread's looper and mTask runs on the
     * same thread as the touch handling that sets mTestResult.
     */
    private Handler mHandler = new Handler();
    private Runnable mTask = new Runnable() {
        public void run() {
            // Reads mTestResult when it runs, so the 30 s timeout still reports pass if the test
            // finished before it.
            if (mTestResult) {
                destroy(1);
            } else {
                if (isTouched) {
                    destroy(-1);
                } else {
                    destroy(-3);
                }
            }
        }
    };
    /**
     * Screen mode at creation; onPause uses it to put mode 1 back.
     */
    private int mCurrenMode;
    private ScreenModeUtils mScreenMode;
    /**
     * Intent extra; the value test_touch_line selects the broadcast path in destroy.
     */
    private String mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Lets the window extend into a display cutout, so the grid, sized from the real display
        // metrics, is drawn across the whole panel.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);

        // The view builds its grid and diagonals in its constructor from the real display size,
        // not from its laid-out size.
        setContentView(new MyView(this));
        hideBottomUIMenu();

        if (getIntent() != null)
            mode = getIntent().getStringExtra("mode");

        mScreenMode = ScreenModeUtils.getInstance(this);
        mCurrenMode = mScreenMode.getScreenMode();
        mHidegestureLine = getHidegestureLine();
        Log.d("Touchpanel_v2", "mHidegestureLine:" + mHidegestureLine + ",mCurrenMode:" + mCurrenMode);

        mStatusBarManager = (StatusBarManager) getApplicationContext().getSystemService(Context.STATUS_BAR_SERVICE);
        // Blocks pulling down the status bar during the test; onDestroy undoes this with
        // DISABLE_NONE.
        disable(StatusBarManager.DISABLE_EXPAND);

        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Timeout: after 30 s mTask reports whatever state the test has reached.
        mHandler.postDelayed(mTask, 30000);
    }

    private void hideBottomUIMenu() {

        // Sticky immersive mode hides the navigation and status bars, and they return only briefly
        // after an edge swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

    }

    public int getHidegestureLine() {
        // Returns 0 when the setting is absent.
        return Settings.Global.getInt(getContentResolver(), "hide_gesture_line", 0);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Touchpanel_v2", "onPause HidegestureLine:" + getHidegestureLine() + ",ScreenMode:" + mScreenMode.getScreenMode());
        // Only mode 1 is restored; any other starting mode is left as the test found it.
        if (mCurrenMode == 1) {
            mScreenMode.setScreenMode(1);
        }

        if (mHidegestureLine == 0) {
            Settings.Global.putInt(getContentResolver(),
                    "hide_gesture_line", 0);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the pending mTask, so the timeout does not report on a finished instance.
        mHandler.removeCallbacksAndMessages(null);
        disable(StatusBarManager.DISABLE_NONE);
        finish();
        super.onDestroy();
    }

    private boolean mTestResult = false;

    /**
     * Only result 1 counts as pass. In broadcast mode -1 and -3 both become fail, while the other
     * path hands the raw code to the caller through setResult.
     */
    public void destroy(int result) {

        Intent intent = new Intent();
        if ("test_touch_line".equals(mode)) {
            intent.setAction("com.mmi.helper.response");
            intent.putExtra("type", "test_touch_line");
            if (result == 1) {
                intent.putExtra("value", "pass");
                // Also records the outcome under the key touch in Util.mHash.
                Util.mHash.put("touch", "pass");
            } else {
                intent.putExtra("value", "fail");
                Util.mHash.put("touch", "fail");
            }
            // Removes any pending mTask before broadcasting, so a later timeout cannot send a
            // second broadcast.
            mHandler.removeCallbacksAndMessages(null);
            sendBroadcast(intent);
        } else {
            setResult(result, intent);
        }

        finish();
    }

    /**
     * Calls StatusBarManager.disable(int) by reflection. Any failure, such as the method not being
     * found or access being refused, is printed and ignored, and the status bar is left as it was.
     */
    private void disable(int what) {
        try {
            Method disableMethod = mStatusBarManager.getClass().getDeclaredMethod("disable", int.class);
            disableMethod.setAccessible(true);
            disableMethod.invoke(mStatusBarManager, what);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * MyView
     */

    public class MyView extends View {

        private Grid mGrid;
        private DiagonalLine mLine1;
        private DiagonalLine mLine2;
        private int mWidthPixels;
        private int mHeightPixels;

        public MyView(Context context) {
            super(context);

            init();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Log.d("Touchpanel_v2", "onDraw()");
            // Hands off to the overridden draw below, which paints the whole test screen.
            this.draw(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Once the test has passed, returns false so the view no longer consumes touches.
            if (mTestResult)
                return false;

            if (processEvent(event))
                return true;
            else
                return false;
        }

        private void init() {
            DisplayMetrics dm = new DisplayMetrics();
            // Real metrics include the system bar areas, so the grid spans the full panel that the
            // immersive window covers.
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);

            Log.d("Touchpanel_v2", "init | displayMetrics=" + dm);

            mWidthPixels = dm.widthPixels;
            mHeightPixels = dm.heightPixels;

            // Splits the screen into 9 columns by 13 rows; for example, 1080 by 2340 pixels gives
            // cells of 120 by 180.
            mGrid = new Grid(mWidthPixels / 9f, mHeightPixels / 13f);
            // Rows 0, 6 and 12 across every column: 27 cells.
            for (int index = 0; index < 9; index++) {
                mGrid.add(0, index);
                mGrid.add(6, index);
                mGrid.add(12, index);
            }

            // Columns 0, 4 and 8 down every row. The 9 crossings already exist, so add skips them,
            // and the grid holds 27 + 39 - 9 = 57 cells.
            for (int index = 0; index < 13; index++) {
                mGrid.add(index, 0);
                mGrid.add(index, 4);
                mGrid.add(index, 8);
            }

            // Top-left to bottom-right and top-right to bottom-left diagonals, each with a band
            // 100 px wide on either side.
            mLine1 = new DiagonalLine(0, 0, mWidthPixels, mHeightPixels, 100);
            mLine2 = new DiagonalLine(mWidthPixels, 0, 0, mHeightPixels, 100);
        }

        @Override
        public void draw(Canvas canvas) {
            // Fills go first, then frames, then strokes, so the cell edges and the live paths stay
            // visible over the blue marks.
            canvas.drawColor(Color.WHITE);
            mGrid.fill(canvas);
            mLine1.fill(canvas);
            mLine2.fill(canvas);

            mGrid.draw(canvas);
            mLine1.drawFrame(canvas);
            mLine2.drawFrame(canvas);

            mLine1.drawPath(canvas);
            mLine2.drawPath(canvas);
        }

        private boolean processEvent(MotionEvent event) {
            Log.d("Touchpanel_v2", "processEvent()");
            float x = event.getX();
            float y = event.getY();

            if (mTestResult) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The non-short-circuit | makes sure all three shapes see every event; with ||
                    // a grid hit would skip the diagonals and leave their state stale.
                    if (mGrid.touchDown(x, y) | mLine1.touchDown(x, y) | mLine2.touchDown(x, y)) {
                        invalidate();
                        testFinished();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mGrid.touchMove(x, y) | mLine1.touchMove(x, y) | mLine2.touchMove(x, y)) {
                        invalidate();
                        testFinished();
                    }
                    return true;
                // A cancelled gesture is treated like a lift, so any partial strokes are cleared.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (mGrid.touchUp() | mLine1.touchUp() | mLine2.touchUp()) {
                        invalidate();
                    }
                    return true;
            }

            // Any other action value, such as a second finger's pointer events, falls through here
            // without being consumed.
            return false;
        }

        private void testFinished() {
            if (mGrid.isFinished() && mLine1.isFinished() && mLine2.isFinished()) {
                Log.d("Touchpanel_v2", "MyView.testFinished");
                mTestResult = true;

                // The 30 s timeout is still queued, and whichever run of mTask comes first reports
                // the result.
                mHandler.postDelayed(mTask, 500);
            }
        }
    }

    /**
     * Grid Class
     */
    private class Grid {
        /**
         * Each row and column pair appears once, because add rejects duplicates.
         */
        private final ArrayList<Cell> mList = new ArrayList<Cell>();
        private final Path mPath = new Path();
        private final Paint mPaintFrame = new Paint();
        private final Paint mPaintFill = new Paint();
        private final Paint mPaintPath = new Paint();

        private float mCellWidth;
        private float mCellHeight;
        /**
         * Counts cells marked for the first time; once it equals mList.size(), the grid is
         * finished.
         */
        private int mCellMarkedNum;
        /**
         * True while a red stroke is being drawn; it lets clear tell whether there is anything to
         * erase.
         */
        private boolean mTouched;
        /**
         * Last accepted touch point, used as the control point for the next curve segment.
         */
        private float mX;
        private float mY;

        public Grid(float cellWidth, float cellHeight) {
            mCellWidth = cellWidth;
            mCellHeight = cellHeight;
            mCellMarkedNum = 0;
            mTouched = false;

            init();
        }

        private void init() {
            mPaintFrame.setAntiAlias(false);
            mPaintFrame.setStrokeWidth(2f);
            mPaintFrame.setDither(true);
            mPaintFrame.setStyle(Paint.Style.STROKE);
            mPaintFrame.setColor(Color.BLACK);

            mPaintFill.setAntiAlias(false);
            mPaintFill.setDither(true);
            mPaintFill.setStyle(Paint.Style.FILL);
            mPaintFill.setColor(Color.BLUE);

            mPaintPath.setAntiAlias(true);
            mPaintPath.setColor(Color.RED);
            mPaintPath.setStyle(Paint.Style.STROKE);
            mPaintPath.setStrokeJoin(Paint.Join.ROUND);
            mPaintPath.setStrokeCap(Paint.Cap.ROUND);
            mPaintPath.setStrokeWidth(10);
            mPaintPath.setDither(true);
        }

        private MarkedState mark(float x, float y) {
            // Example: with 120 by 180 cells, the point (500, 1100) maps to column 4, row 6, a
            // cell in the middle horizontal band.
            int col = (int) (x / mCellWidth);
            // Points that fall between the bands find no cell and give None.
            Cell cell = findCell((int) (y / mCellHeight), col);

            if (cell != null) {
                // A cell counts only once, however often it is crossed.
                if (!cell.getMarked()) {
                    cell.setMarked(true);
                    mCellMarkedNum++;

                    return MarkedState.New;
                } else {
                    return MarkedState.Old;
                }
            }
            return MarkedState.None;
        }

        private void fill(Canvas canvas) {
            final int size = mList.size();

            for (int index = 0; index < size; index++) {
                mList.get(index).fill(canvas);
            }

            // The stroke is drawn both here and in draw, so it sits on top of the fills and again
            // on top of the frames.
            canvas.drawPath(mPath, mPaintPath);
        }

        private void draw(Canvas canvas) {
            final int size = mList.size();

            for (int index = 0; index < size; index++) {
                mList.get(index).draw(canvas);
            }
            canvas.drawPath(mPath, mPaintPath);
        }

        /**
         * 测试给定的坐标是否在网格中
         */
        public Cell findCell(int row, int col) {
            // Linear scan over at most 57 cells, run on every touch event.
            final int size = mList.size();

            for (int index = 0; index < size; index++) {
                Cell cell = mList.get(index);

                if (cell.test(row, col)) {
                    return cell;
                }
            }
            return null;
        }

        /**
         * 往网格中加入Cell (格子),已存在则不重复加入
         */
        public Cell add(int row, int col) {
            // Returns the existing cell for a duplicate, which keeps the size and counter
            // comparison in isFinished valid.
            Cell cell = findCell(row, col);

            if (cell == null) {
                cell = new Cell(row, col);
                mList.add(cell);
            } else {
                Log.d("Touchpanel_v2", "Cell.add [1] : row=" + row + "col=" + col);
            }
            return cell;
        }

        public boolean touchDown(float x, float y) {
            // A finished grid ignores touches and leaves its marks as they are.
            if (isFinished()) return false;

            MarkedState state = mark(x, y);
            // Landing on an already marked cell also starts a stroke, so the user can resume from
            // any cell.
            if ((state == MarkedState.New) | (state == MarkedState.Old)) {
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                mTouched = true;

                return true;
            }
            return false;
        }

        public boolean touchMove(float x, float y) {
            if (isFinished()) return false;

            // Set before the hit test, so any move while the grid is unfinished turns the timeout
            // code from -3 into -1.
            isTouched = true;

            MarkedState state = mark(x, y);
            if ((state == MarkedState.New) | (state == MarkedState.Old)) {
                if (mTouched) {
                    // Curves toward the midpoint of the last two points to smooth the stroke; for
                    // example, moving from (100, 200) to (140, 260) ends the segment at (120,
                    // 230).
                    mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                } else {
                    mPath.moveTo(x, y);
                    mTouched = true;
                }

                mX = x;
                mY = y;

                if (isFinished()) {
                    mVibrator.vibrate(400);
                }

                return true;
            } else if (state == MarkedState.None) {
                return clear();
            }

            return false;
        }

        public boolean touchUp() {
            return clear();
        }

        /**
         * 清除当前绘制的轨迹
         */
        public boolean clear() {
            if (mTouched) {
                mPath.rewind();
                mTouched = false;
                return true;
            }
            return false;
        }

        public boolean isFinished() {
            // Holds only because add never stores duplicates and mark increments the counter once
            // per cell.
            return (mList.size() == mCellMarkedNum);
        }

        // 最小的检测单元 *********************************************************
        private class Cell {
            private boolean mMarked;
            private int mCol;
            private int mRow;

            public Cell(int row, int col) {
                mCol = col;
                mRow = row;
                mMarked = false;
            }

            private void fill(Canvas canvas) {
                // Example: cell (6, 4) with 120 by 180 cells covers left 480, top 1080, right 600,
                // bottom 1260.
                float left = mCol * mCellWidth;
                float top = mRow * mCellHeight;
                float right = left + mCellWidth;
                float bottom = top + mCellHeight;

                if (mMarked) {
                    canvas.drawRect(left, top, right, bottom, mPaintFill);
                }
            }

            private void draw(Canvas canvas) {
                float left = mCol * mCellWidth;
                float top = mRow * mCellHeight;
                float right = left + mCellWidth;
                float bottom = top + mCellHeight;

                canvas.drawLine(left, top, left, bottom, mPaintFrame);
                canvas.drawLine(left, top, right, top, mPaintFrame);
                canvas.drawLine(left, bottom, right, bottom, mPaintFrame);
                canvas.drawLine(right, top, right, bottom, mPaintFrame);
            }

            private boolean getMarked() {
                return mMarked;
            }

            private void setMarked(boolean marked) {
                Log.d("Touchpanel_v2", "Cell.setMarked : mRow=" + mRow + ", mCol=" + mCol);
                mMarked = marked;
            }

            /**
             * Matches by grid indices, not pixels; mark converts pixels to indices first.
             */
            private boolean test(int row, int col) {
                return ((row == mRow) && (col == mCol));
            }
        }
    }


    /**
     * Diagonal Line Class
     */
    public class DiagonalLine {
        private float mX;
        private float mY;
        private boolean mTouched;
        private final float ANTI_FAULT = 200;

        private final Path mPath = new Path();
        private Paint mPaintFrame = new Paint();
        private Paint mPaintFill = new Paint();
        private final Paint mPaintPath = new Paint();

        /**
         * The line runs from (mX1, mY1) to (mX2, mY2). Both instances go from y 0 to the screen
         * height, so every interpolation below divides by a nonzero height.
         */
        private float mX1; // line equation
        private float mY1;
        private float mX2;
        private float mY2;
        /**
         * Horizontal half-width of the allowed band, not a perpendicular distance.
         */
        private float mR; // radius
        /**
         * Vertical distance of each target cross from its end of the line.
         */
        private float mPointTestYTolerant;
        private boolean mPoint1Marked;
        private boolean mPoint2Marked;
        /**
         * Written on each accepted touch but not read in the code shown.
         */
        private float old_x;
        private float old_y;

        public DiagonalLine(float x1, float y1, float x2, float y2, float radius) {

            mX1 = x1;
            mY1 = y1;
            mX2 = x2;
            mY2 = y2;
            mR = radius;
            mPointTestYTolerant = 110;
            mPoint1Marked = false;
            mPoint2Marked = false;
            old_x = 0;
            old_y = 0;
            init();
        }

        private void init() {
            mPaintFrame.setAntiAlias(true);
            mPaintFrame.setStrokeWidth(2f);
            mPaintFrame.setDither(true);
            mPaintFrame.setStyle(Paint.Style.STROKE);
            mPaintFrame.setColor(Color.BLACK);

            mPaintFill.setAntiAlias(false);
            mPaintFill.setStrokeWidth(1);
            mPaintFill.setDither(true);
            mPaintFill.setStyle(Paint.Style.STROKE);
            mPaintFill.setColor(Color.BLUE);

            mPaintPath.setAntiAlias(true);
            mPaintPath.setColor(Color.GREEN);
            mPaintPath.setStyle(Paint.Style.STROKE);
            mPaintPath.setStrokeJoin(Paint.Join.ROUND);
            mPaintPath.setStrokeCap(Paint.Cap.ROUND);
            mPaintPath.setStrokeWidth(10);
            mPaintPath.setDither(true);
        }

        public void fill(Canvas canvas) {
            if (isFinished()) {
                // Draws 199 one-pixel lines shifted from -99 to +99, which shades the whole band
                // blue once the line is finished.
                for (float i = -mR + 1; i < mR; i++) {
                    canvas.drawLine(mX1 + i, mY1, mX2 + i, mY2, mPaintFill);
                }
            }
        }

        private void drawCross(Canvas canvas, float x, float y) {
            // Each cross arm extends 15 px, which matches the +15 slack in the end-zone tests.
            float X1 = x - 15;
            float X2 = x + 15;
            canvas.drawLine(X1, y - 15, X2, y + 15, mPaintFrame);
            canvas.drawLine(X2, y - 15, X1, y + 15, mPaintFrame);
        }

        public void drawFrame(Canvas canvas) {
            canvas.drawLine(mX1 - mR, mY1, mX2 - mR, mY2, mPaintFrame);
            canvas.drawLine(mX1 + mR, mY1, mX2 + mR, mY2, mPaintFrame);
            drawCross(canvas, mX1 + (mX2 - mX1) * (mPointTestYTolerant) / (mY2 - mY1), mY1 + mPointTestYTolerant);
            drawCross(canvas, mX2 - (mX2 - mX1) * (mPointTestYTolerant) / (mY2 - mY1), mY2 - mPointTestYTolerant);
        }

        public void drawPath(Canvas canvas) {
            canvas.drawPath(mPath, mPaintPath);
        }

        public boolean testInRange(float x, float y) {
            if (mY1 <= y && y <= mY2) {
                float x_ = mX1 + (y - mY1) * (mX2 - mX1) / (mY2 - mY1);
                Log.d("Touchpanel_v2", "DiagonalLine.testInRange : x0=" + x_ + ", x=" + x + ", y=" + y);

                return Math.abs(x - x_) < mR;
            }

            return false;
        }

        private boolean testInPoint1(float x, float y) {
            // End zone 1 is everything above y1 + 125, for example y below 125 on the top edge,
            // and the touch must still be within the band.
            if (y < mY1 + mPointTestYTolerant + 15) {
                float x_ = mX1 + (y - mY1) * (mX2 - mX1) / (mY2 - mY1);
                Log.d("Touchpanel_v2", "DiagonalLine.testInPoint1 : x_=" + x_);

                return Math.abs(x - x_) < mR;
            }

            return false;
        }

        private boolean testInPoint2(float x, float y) {
            if (y > mY2 - mPointTestYTolerant - 15) {
                // Interpolating from the lower end gives the same point on the line as from the
                // upper end.
                float x_ = mX2 + (y - mY2) * (mX2 - mX1) / (mY2 - mY1);
                Log.d("Touchpanel_v2", "DiagonalLine.testInPoint2 : x_=" + x_);

                return Math.abs(x - x_) < mR;
            }

            return false;
        }

        public void testMarked(float x, float y) {
            // The else-if marks at most one end per call, so a single touch cannot complete the
            // line on its own.
            if (!mPoint1Marked && testInPoint1(x, y)) {
                Log.d("Touchpanel_v2", "DiagonalLine.touchDown : mPoint1Marked");
                mPoint1Marked = true;
                mVibrator.vibrate(100);
            } else if (!mPoint2Marked && testInPoint2(x, y)) {
                Log.d("Touchpanel_v2", "DiagonalLine.touchDown : mPoint2Marked");
                mPoint2Marked = true;
                mVibrator.vibrate(100);
            }
        }

        public boolean touchDown(float x, float y) {
            if (isFinished()) {
                return false;
            }

            testMarked(x, y);

            // A stroke starts only when an end zone is marked, so the user must begin near one of
            // the crosses.
            if (isTouched()) {
                Log.d("Touchpanel_v2", "DiagonalLine.touchDown : moveTo(" + x + "," + y + ")");
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                mTouched = true;
                if (x != old_x) {
                    old_x = x;
                }
                if (y != old_y) {
                    old_y = y;
                }

                return true;
            }
            return false;
        }

        public boolean touchMove(float x, float y) {
            if (isFinished()) {
                return false;
            }

            // Leaving the band, or moving before any end zone is marked, clears the stroke.
            if (isTouched() && testInRange(x, y)) {
                Log.d("Touchpanel_v2", "DiagonalLine.touchMove : x=" + x + ", y=" + y);
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
                testMarked(x, y);
                if (x != old_x) {
                    old_x = x;
                }
                if (y != old_y) {
                    old_y = y;
                }
                if (isFinished()) {
                    mVibrator.vibrate(400);
                }

                return true;
            } else
                return clear();
        }

        public boolean touchUp() {
            return clear();
        }

        public boolean clear() {
            if (mTouched) {
                Log.d("Touchpanel_v2", "DiagonalLine.clear");
                mPath.rewind();
                // An unfinished trace that is broken loses both end marks and must start over from
                // a cross; a finished line keeps them.
                if (!isFinished()) {
                    mPoint1Marked = false;
                    mPoint2Marked = false;
                }
                mTouched = false;
                return true;
            }
            return false;
        }

        /**
         * Both end zones must be hit within the same unbroken stroke, because clear resets them
         * otherwise.
         */
        public boolean isFinished() {
            return (mPoint1Marked && mPoint2Marked);
        }

        /**
         * True once either end zone is marked; DiagonalLine uses it only to allow drawing, and it
         * is separate from the outer isTouched field.
         */
        public boolean isTouched() {
            return (mPoint1Marked || mPoint2Marked);
        }
    }

    /**
     * Enum
     */
    enum MarkedState {None, Old, New}

    /**
     * Returning true consumes the listed keys here, so they never reach the activity's default key
     * handling during the test; all other keys are passed on as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
