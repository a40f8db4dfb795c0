/*
 * Runs a compass check in which the user turns the device while accelerometer and magnetometer
 * samples are fused into a heading. The check passes once the accumulated turn spans 360 degrees
 * and the magnetometer reports high accuracy; these two can happen in either order. mListener
 * stores each sample, updates the text views, feeds the heading to updateAngleRoute and redraws
 * MyView. MyView draws a ring, a blue arc for the range covered so far, and a needle. On a pass,
 * testFinish enables OK and schedules destroy(1); a task posted in onCreate calls destroy(-1)
 * after 30 seconds.
 */
package com.velrolia.AutoTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class Magnetism_v2 extends TestActivity
{
	final private String TAG = "Magnetism_v2";
	/**
	 * Ring radius in pixels and also the needle tip distance from the centre; the arc's bounds add
	 * 9 pixels to it.
	 */
	final private float RADIUS = 120;
	/**
	 * The first 10 headings only set the baseline; rotation is accumulated from the eleventh on.
	 */
	final private float COUNT_MIN = 10;
	final private float ANGLE_PASS = 10;
	
	private SensorManager mSensorManager;
	private Sensor mMag, mOri, mAcc;
	private MyView mMyView;
	private float mGData[] = new float[3];
	private float mMData[] = new float[3];
	private float mOData[] = new float[3];
	private float mR[] = new float[16];
	private float mI[] = new float[16];
	private float mOrientation[] = new float[3];
	/**
	 * Degrees relative to mInitAngle: mAngle is the unwrapped running total, mStartAngle and
	 * mStopAngle are its minimum and maximum, and mPreAngle is the previous raw heading.
	 */
	private float mStartAngle, mStopAngle, mAngle, mInitAngle, mPreAngle;
	private long mCount = 0;
	private boolean mbFinished;
	private boolean mIsRotation = false;
	private TextView acc_x = null;
	private TextView acc_y = null;
	private TextView acc_z = null;
	private TextView mTvInfo, mAngleText, mAccuText;
	private long timestamp;
	/**
	 * -1 means no accuracy report yet, so the status line leaves that value blank.
	 */
	private int mOriAccuracy = -1;
	private int mMagAccuracy = -1;
	Button mCaliButton;
	private final SensorEventListener mListener = new SensorEventListener() 
	{
		public void onSensorChanged(SensorEvent event) 
		{
			switch (event.sensor.getType()) 
			{
			case Sensor.TYPE_ACCELEROMETER:
				// Copied because the framework may reuse the values array for later events.
				mGData = event.values.clone();
				break;

			case Sensor.TYPE_MAGNETIC_FIELD:
				mMData = event.values.clone();

				// Event timestamps are nanoseconds, so these labels refresh at most every 0.4
				// seconds.
				if (event.timestamp - timestamp > 400000000) 
				{

					acc_x.setText(getString(R.string.acce_X) + event.values[0]);
					acc_y.setText(getString(R.string.acce_Y) + event.values[1]);
					acc_z.setText(getString(R.string.acce_Z) + event.values[2]);
					timestamp = event.timestamp;
				}
				break;
			case Sensor.TYPE_ORIENTATION:
				mOData = event.values.clone();
				// Truncates toward zero to one decimal, e.g. 123.46 gives 123.4 and -12.37 gives
				// -12.3.
				float round = (int)(mOData[0] * 10.0f) / 10.0f;
				mAngleText.setText("Degree:  " + round);
				break;
			default:
				return;
			}
			// Every accepted event recomputes orientation from the last stored gravity and
			// magnetic samples, whichever sensor fired.
			SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
			SensorManager.getOrientation(mR, mOrientation);
			SensorManager.getInclination(mI);

			// 57.29578 is 180/pi, converting radians to degrees; azimuth lies in -180..180 and
			// roll is sign-flipped.
			mOrientation[0] *= 57.29578f;
			mOrientation[1] *= 57.29578f;
			mOrientation[2] *= -57.29578f;
			
			Log.d(TAG, "MAG (" + mOrientation[0] + ", " + mOrientation[1] + ", " + mOrientation[2] + ")");
			Log.d(TAG, "ORI (" + mOData[0] + ", " + mOData[1] + ", " + mOData[2] + ")");

			if (mMyView != null) 
			{
				float round = (int)(mOrientation[0] * 10.0f) / 10.0f;
				updateAngleRoute(round);
				mMyView.invalidate();
			}
			
			mCaliButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
				}
			});
		}
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			Log.w(TAG, sensor.getType() + " sensor onAccuracyChanged to:  " + accuracy);
			
			if(mOri != null && sensor.getType() == mOri.getType())
			{
				mOriAccuracy = accuracy;
			}
			
			if(mMag != null && sensor.getType() == mMag.getType())
			{
				Log.w(TAG, "magnetic accuracyChanged: " + accuracy + " original :" + mMagAccuracy);
				// A switch to high accuracy after the full turn completes the pass; if accuracy
				// was already high, updateAngleRoute completes it instead.
				if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) 
				{
					if(mMagAccuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH && mbFinished)
					{
						testFinish();
					}
					mMagAccuracy = accuracy;
				}
				else if(accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
				{
					mMagAccuracy = accuracy;
					mTvInfo.setTextColor(Color.RED);
					mTvInfo.setText(R.string.magnetic_calibration_hint);
					mBtnOk.setEnabled(false);
				}
			}
			
			StringBuilder b = new StringBuilder();
			b.append("M-Accuracy: ");
			if(mMagAccuracy != -1)
				b.append("" + mMagAccuracy);
			b.append("         ");
			b.append(" O-Accuracy: ");
			if(mOriAccuracy != -1)
				b.append("" + mOriAccuracy);
			mAccuText.setText(b.toString());
		}
	};
	
	public class MyView extends View 
	{
		private Paint mPaintCircle = new Paint();
		private Paint mPaintArc = new Paint();
		private Paint mPaint1 = new Paint();
		private Paint mPaint2 = new Paint();
		private Path mPath1 = new Path();
		private Path mPath2 = new Path();
		private boolean mAnimate;
		
		public MyView(Context context) 
		{
			super(context);
			mPaintCircle.setAntiAlias(true);
			mPaintCircle.setColor(Color.BLACK);
			mPaintCircle.setStyle(Paint.Style.STROKE);
			mPaintCircle.setStrokeWidth(5);
			mPaintArc.setAntiAlias(true);
			mPaintArc.setColor(Color.BLUE);
			mPaintArc.setStyle(Paint.Style.STROKE);
			mPaintArc.setStrokeWidth(8);
			mPaint1.setAntiAlias(true);
			mPaint1.setColor(Color.BLACK);
			mPaint1.setStyle(Paint.Style.FILL);
			mPaint2.setAntiAlias(true);
			mPaint2.setColor(Color.GRAY);
			mPaint2.setStyle(Paint.Style.FILL);
			// The needle is two triangles sharing the tip (0,-RADIUS) and the notch (0,80); the
			// black half is drawn left and the gray half right.
			mPath1.moveTo(0, -RADIUS);
			mPath1.lineTo(-40, 100);
			mPath1.lineTo(0, 80);
			mPath1.close();
			mPath2.moveTo(0, -RADIUS);
			mPath2.lineTo(40, 100);
			mPath2.lineTo(0, 80);
			mPath2.close();
		}

		protected void onDraw(Canvas canvas) 
		{
			canvas.drawColor(Color.WHITE);
			final int w = this.getWidth();
			final int h = this.getHeight();
			
			// Moves the origin to the view centre, so the circle, arc and needle are drawn around
			// (0,0).
			canvas.translate(w/2, h/2);
			canvas.drawCircle(0, 0, RADIUS, mPaintCircle);
			
			// The arc appears only once a baseline exists.
			if (mCount >= COUNT_MIN) 
			{
				final float offset = 90;
				// With mInitAngle 0, mStartAngle -30 and mStopAngle 50 this gives drawArc(r, -60,
				// -80), an 80 degree arc; the 90 offset turns it a quarter turn.
				final float startAngle = mStartAngle + mInitAngle + offset;
				final float sweepAngle = mStopAngle - mStartAngle;
				RectF r = new RectF(-RADIUS - 9, -RADIUS - 9, RADIUS + 9, RADIUS + 9);
				canvas.drawArc(r, -startAngle, -sweepAngle, false, mPaintArc);
			}
			
			if(mOrientation != null)
			{
				// Rotating by the negated azimuth keeps the needle pointing the same way as the
				// device turns.
				canvas.rotate(-mOrientation[0]);
			}
			canvas.drawPath(mPath1, mPaint1);
			canvas.drawPath(mPath2, mPaint2);
		}
		
		@Override
		protected void onAttachedToWindow() 
		{
			mAnimate = true;
			super.onAttachedToWindow();
		}
		
		@Override
		protected void onDetachedFromWindow() 
		{
			mAnimate = false;
			super.onDetachedFromWindow();
		}
	}
	
	// Accumulates the rotation, handling the wrap-around across 360 degrees
	private void updateAngleRoute(final float angle) 
	{
		if (mbFinished) 
		{
			return;
		}
		if (mCount >= COUNT_MIN) 
		{
			float angleStep = Math.abs(angle - mPreAngle);
			if (angleStep < 180) 
			{
				angleStep = angle - mPreAngle;
			} 
			else 
			{
				if (angle > 0) 
				{
					angleStep = angle - mPreAngle - 360;
				} 
				else 
				{
					angleStep = angle + 360 - mPreAngle;
				}
			}
			mAngle += angleStep;
			// Only one bound moves per step, because mAngle starts at 0 inside the range [0,0] and
			// changes continuously.
			if (mAngle < mStartAngle) 
			{
				mStartAngle = mAngle;
				Log.d(TAG, "updateAngleRoute : [1] mStartAngle=" + mStartAngle);
			} 
			else if (mAngle > mStopAngle) 
			{
				mStopAngle = mAngle;
				Log.d(TAG, "updateAngleRoute : [1] mStopAngle=" + mStopAngle);
			}
			
			// The span counts both directions, e.g. 200 degrees one way past the start plus 160
			// the other way also passes.
			if (mStopAngle - mStartAngle >= 360) 
			{
				// mbFinished also freezes further accumulation; the pass waits for high accuracy
				// if it is not yet reported.
				mbFinished = true;
				if (mMagAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) 
				{
					testFinish();
				}
			}
			if (!mBtnOk.isEnabled()) 
			{
				float abs = Math.abs(angle - mInitAngle);
			}
		} 
		else 
		{
			mInitAngle = angle;
			mStopAngle = 0;
			mStartAngle = 0;
			mAngle = 0;
		}
		mCount++;
		mPreAngle = angle;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magnetism_v2);

		initButtons();
		ViewGroup root = findViewById(R.id.viewContainer);
		mMyView = new MyView(this);
		root.addView(mMyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mTvInfo = findViewById(R.id.info);
		mAngleText = findViewById(R.id.angle);
		mAccuText = findViewById(R.id.accuracy);
		mCaliButton = findViewById(R.id.adjust_again);

		mTvInfo.setText(R.string.magnetic_info_hint);
		mBtnOk.setEnabled(false);
		
		// Saves the current rotation lock and unlocks rotation; onPause restores the saved state.
		mIsRotation = Util.isRotationLocked(this);
		Log.d("dev_user","mIsRotation===="+mIsRotation);
		Util.setRotationLock(this, false);

		acc_x = findViewById(R.id.acce_x);
		acc_y = findViewById(R.id.acce_y);
		acc_z = findViewById(R.id.acce_z);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mbFinished = false;
		// 30000 ms after creation this task calls destroy(-1).
		handler.postDelayed(task, 30000);
	}
	
	@Override
	protected void onResume() 
	{
		Log.d(TAG, "onResume");
		super.onResume();
		mAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mOri = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		// Each result is false when that sensor could not be registered; the three results are
		// only logged.
		boolean acc = mSensorManager.registerListener(mListener, mAcc, SensorManager.SENSOR_DELAY_NORMAL);
		boolean mag = mSensorManager.registerListener(mListener, mMag, SensorManager.SENSOR_DELAY_NORMAL);
		boolean ori = mSensorManager.registerListener(mListener, mOri, SensorManager.SENSOR_DELAY_NORMAL);
		Log.d("dev_user-ms","AccSupport: " + acc + "\t" + "MagSupport: " + mag + "\t" + "OriSupport: " + ori);
	}
	
	@Override
	protected void onPause() 
	{
		Log.d(TAG, "onPause");
		mSensorManager.unregisterListener(mListener);
		Util.setRotationLock(this, mIsRotation);
		super.onPause();
	}
	
	private void vibrate() 
	{
		Vibrator vibrator = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
		// Pattern: wait 50 ms, vibrate 1500 ms, pause 50 ms; -1 means it plays once.
		vibrator.vibrate(new long[]{50, 1500, 50}, -1);
	}
	
	private Handler handler = new Handler();
	
	private Runnable task = new Runnable() {
	    public void run() {
		destroy(-1);
	    }
	};
	
	private void testFinish()
	{
		vibrate();
		mBtnOk.setEnabled(true);
		// The result destroy(1) is reported 200 ms after the pass, once the vibration has started.
		mHandler.postDelayed(timeout_exit, 200);
		mTvInfo.setTextColor(Color.GREEN);
		mTvInfo.setText(R.string.magnetic_info_finish);
		mCaliButton.setEnabled(true);
	}

	private Runnable timeout_exit = new Runnable() {
		public void run() {
			Log.d(TAG, "run--20seconds exit,return fail");
			destroy(1);
		}
	};
	private Handler mHandler = new Handler();
}
