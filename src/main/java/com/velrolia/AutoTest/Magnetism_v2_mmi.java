/*
 * Runs a compass calibration check: on every sensor event the accelerometer and magnetic-field
 * readings are turned into an azimuth, and updateAngleRoute adds up how far the device has turned.
 * Once the span turned reaches a full 360 degrees and the magnetic sensor reports high accuracy,
 * in either order, testFinish vibrates, enables OK and closes the screen with result 1. The
 * orientation sensor's own azimuth is only shown as text. MyView draws a ring, a blue arc of the
 * span covered so far and a needle turned by the azimuth; it reads the activity's fields directly,
 * so each sensor event ends with an invalidate. Rotation lock is released in onCreate and the
 * saved setting is put back in onPause.
 */
package com.velrolia.AutoTest;

import android.content.Context;
import android.content.Intent;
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

public class Magnetism_v2_mmi extends TestActivity {
	private final String TAG = "Magnetism_v2";

	/**
	 * Radius in pixels of the ring; the needle paths are built from it too, so the needle tip
	 * touches the ring.
	 */
	private final float RADIUS = 120.0f;
	/**
	 * Number of sensor events, counted by mCount, that only reset the baseline before any turning
	 * is added up.
	 */
	private final float COUNT_MIN = 10.0f;
	private final float ANGLE_PASS = 10.0f;

	private Sensor mAcc = null;
	private Sensor mOri = null;
	private Sensor mMag = null;
	private SensorManager mSensorManager = null;
	/**
	 * Event time, in nanoseconds, of the last magnetic reading shown in the x/y/z labels; used to
	 * limit how often they change.
	 */
	private long timestamp = 0;
	/**
	 * Latest gravity and magnetic vectors; both feed getRotationMatrix on every event, so
	 * whichever sensor did not just report contributes its last value.
	 */
	private float[] mGData = new float[3];
	private float[] mMData = new float[3];
	private float[] mOData = new float[3];
	/**
	 * 4x4 rotation and inclination matrices filled by getRotationMatrix.
	 */
	private float[] mR = new float[16];
	private float[] mI = new float[16];
	/**
	 * Azimuth, pitch and roll in degrees after each event; the azimuth drives both the needle and
	 * updateAngleRoute.
	 */
	private float[] mOrientation = new float[3];

	private TextView mTvInfo;
	private TextView mAngleText;
	private TextView mAccuText;
	private MyView mMyView;
	/**
	 * mInitAngle is the azimuth at the last baseline event; mAngle is the signed total turn since
	 * then, and mStartAngle and mStopAngle are its lowest and highest values, so their difference
	 * is the span covered.
	 */
	private float mInitAngle;
	private float mStartAngle;
	private float mStopAngle;
	private float mAngle;
	private long mCount = 0;
	/**
	 * Set once the span reaches 360 degrees; after that updateAngleRoute does nothing, and
	 * onAccuracyChanged can still complete the test.
	 */
	private boolean mbFinished;
	private float mPreAngle;
	private boolean mIsRotation = false;
	/**
	 * Static reference to the running instance, set in onCreate.
	 */
	public static Magnetism_v2_mmi mage;
	Button mCaliButton;
	private TextView acc_x = null;
	private TextView acc_y = null;
	private TextView acc_z = null;
	private float x;
	private float y;
	private float z;
	private float degree;

	// for showing accuracy
	private int mOriAccuracy = -1;
	/**
	 * -1 until the magnetic sensor first reports; the test only completes while this sensor is at
	 * high accuracy.
	 */
	private int mMagAccuracy = -1;

	/**
	 * During the first COUNT_MIN calls (mCount 0 to 9) only the baseline is reset, so the last of
	 * them sets mInitAngle; later calls add each step to mAngle and widen the start/stop range.
	 */
	private void updateAngleRoute(float fAngle) {
		float fAngleStep;

		if (mbFinished)
			return;

		if (mCount >= COUNT_MIN) {
			// Takes the shorter way round the ±180 seam. Example: previous 170, new -175 gives a
			// raw difference of 345, so the step is 360 - 175 - 170 = 15; previous -170, new 175
			// gives 175 + 170 - 360 = -15.
			if (Math.abs(fAngle - mPreAngle) < 180)
				fAngleStep = fAngle - mPreAngle;
			else if (fAngle > 0)
				fAngleStep = fAngle - mPreAngle - 360;
			else
				fAngleStep = 360 + fAngle - mPreAngle;
			mAngle += fAngleStep;
			if (mAngle < mStartAngle) {
				mStartAngle = mAngle;
				Log.d(TAG, "updateAngleRoute : [1] mStartAngle=" + mStartAngle);
			} else if (mAngle > mStopAngle) {
				mStopAngle = mAngle;
				Log.d(TAG, "updateAngleRoute : [1] mStopAngle=" + mStopAngle);
			}

			// A span of 360 means every heading has been passed, e.g. 200 degrees one way and then
			// back to -160. Without high magnetic accuracy the test waits for onAccuracyChanged to
			// finish it.
			if (mStopAngle - mStartAngle >= 360) {
				mbFinished = true;
				if (mMagAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
					testFinish();
				}

			}

			if (!mBtnOk.isEnabled()) {
				Math.abs(fAngle - mInitAngle);
			}
		} else {
			mInitAngle = fAngle;
			mStartAngle = 0;
			mStopAngle = 0;
			mAngle = 0;
		}

		// mPreAngle is updated on every call, baseline ones included, so the first accumulated
		// step is measured from the last baseline reading.
		mCount++;
		mPreAngle = fAngle;
	}

	/**
	 * Draws, centred in the view, a black ring, a blue arc just outside it for the covered span
	 * and a two-tone needle, taking all values from the activity's fields at draw time.
	 */
	public class MyView extends View {
		private Paint mPaintCircle = new Paint();
		private Paint mPaintArc = new Paint();
		private Path mPath1 = new Path();
		private Path mPath2 = new Path();
		private Paint mPaint1 = new Paint();
		private Paint mPaint2 = new Paint();
		private boolean mAnimate;

		public MyView(Context context) {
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

			// The two triangles share the tip (0, -RADIUS) and the notch (0, RADIUS/1.5) and
			// mirror each other, so together they form an arrow pointing up, black on the left and
			// gray on the right.
			mPath1.moveTo(0, -RADIUS);
			mPath1.lineTo(-RADIUS / 3, RADIUS / 1.2f);
			mPath1.lineTo(0, RADIUS / 1.5f);
			mPath1.close();

			mPath2.moveTo(0, -RADIUS);
			mPath2.lineTo(RADIUS / 3, RADIUS / 1.2f);
			mPath2.lineTo(0, RADIUS / 1.5f);
			mPath2.close();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);

			int w = getWidth();
			int h = getHeight();

			// Moving the origin to the centre lets the ring, arc and needle be drawn around (0,
			// 0).
			canvas.translate(w / 2, h / 2);

			canvas.drawCircle(0, 0, RADIUS, mPaintCircle);
			// The arc stays hidden until the baseline is set. Its start is -(90 + mInitAngle +
			// mStartAngle) on the canvas' clockwise scale, so with both at 0 it starts at -90, the
			// top of the ring, and the negative sweep runs counter-clockwise over the span; the
			// box is 9 px outside the ring so the arc sits beside it.
			if (mCount >= COUNT_MIN) {
				canvas.drawArc(new RectF(-RADIUS - 9, -RADIUS - 9,
						RADIUS + 9, RADIUS + 9),
						-(90 + mInitAngle + mStartAngle), -(mStopAngle
								- mStartAngle), false, mPaintArc);
			}

			if (mOrientation != null) {
				// With azimuth 30 the needle is drawn 30 degrees counter-clockwise from straight
				// up; the ring and arc are drawn before this so they do not turn.
				canvas.rotate(-mOrientation[0]);
			}
			canvas.drawPath(mPath1, mPaint1);
			canvas.drawPath(mPath2, mPaint2);
		}

		@Override
		protected void onAttachedToWindow() {
			mAnimate = true;
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			mAnimate = false;
			super.onDetachedFromWindow();
		}
	};

	/**
	 * Builds the screen, keeps OK disabled until the test completes, saves whether rotation was
	 * locked before unlocking it, and gets the sensor service; listeners are registered in
	 * onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mage = this;
		setContentView(R.layout.magnetism_v2);

		initButtons();

		mMyView = new MyView(this);
		ViewGroup viewContainer = findViewById(R.id.viewContainer);
		viewContainer.addView(mMyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mTvInfo = findViewById(R.id.info);

		mAngleText = findViewById(R.id.angle);
		mAccuText = findViewById(R.id.accuracy);

		mCaliButton = findViewById(R.id.adjust_again);// mechanical
																// calibration
																// again
		mTvInfo.setText(R.string.magnetic_info_hint);
		mBtnOk.setEnabled(false);

		// The saved value is written back in onPause.
		mIsRotation = Util.isRotationLocked(Magnetism_v2_mmi.this);
		Log.d("devtest", "mIsRotation====" + mIsRotation);
		Util.setRotationLock(Magnetism_v2_mmi.this, false);

		acc_x = findViewById(R.id.acce_x);
		acc_y = findViewById(R.id.acce_y);
		acc_z = findViewById(R.id.acce_z);

		mSensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);

		mbFinished = false;
	}

	/**
	 * Registers one listener for all three sensors at normal rate; the returned flags are only
	 * logged.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();

		mAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mOri = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		boolean acc = mSensorManager.registerListener(mListener, mAcc,
				SensorManager.SENSOR_DELAY_NORMAL);
		boolean mag = mSensorManager.registerListener(mListener, mMag,
				SensorManager.SENSOR_DELAY_NORMAL);
		boolean ori = mSensorManager.registerListener(mListener, mOri,
				SensorManager.SENSOR_DELAY_NORMAL);
		Log.d("devtest-ms", "AccSupport: " + acc + "\tMagSupport: " + mag
				+ "\tOriSupport: " + ori);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		// Pairs with the registration in onResume so no events arrive while paused.
		mSensorManager.unregisterListener(mListener);
		Util.setRotationLock(Magnetism_v2_mmi.this, mIsRotation);
		super.onPause();
	}

	/**
	 * Stores each reading by sensor type, then recomputes orientation from the latest gravity and
	 * magnetic vectors; events of other types return before that.
	 */
	private final SensorEventListener mListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			// 1 acc
			case Sensor.TYPE_ACCELEROMETER: {

				mGData = event.values.clone();
				break;
			}
			// 2 mag
			case Sensor.TYPE_MAGNETIC_FIELD: {
				mMData = event.values.clone();
				// Timestamps are in nanoseconds, so the labels change at most once every 400 ms.
				if (event.timestamp - timestamp > 400000000L) {
					x = event.values[0];
					y = event.values[1];
					z = event.values[2];
					acc_x.setText(getString(R.string.acce_X)
							+ event.values[0]);
					acc_y.setText(getString(R.string.acce_Y)
							+ event.values[1]);
					acc_z.setText(getString(R.string.acce_Z)
							+ event.values[2]);
					timestamp = event.timestamp;
				}
				break;
			}
			// 3 ori
			case Sensor.TYPE_ORIENTATION: {
				mOData = event.values.clone();
				// (int)(v * 10) / 10f keeps one decimal: 123.47 becomes 1234, then 123.4.
				degree = (int) (mOData[0] * 10) / 10f;

				mAngleText.setText("Degree:  " + (int) (mOData[0] * 10) / 10f);
				break;
			}
			default:
				return;
			}

			// Runs for all three sensor types, so the azimuth is recomputed from whichever vectors
			// were stored last.
			SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
			SensorManager.getOrientation(mR, mOrientation);
			SensorManager.getInclination(mI);

			// radians to degrees
			mOrientation[0] = mOrientation[0] * 57.29578f;
			// 57.29578 is 180/π.
			mOrientation[1] = mOrientation[1] * 57.29578f;
			mOrientation[2] = -(mOrientation[2] * 57.29578f);

			Log.d(TAG, "MAG (" + mOrientation[0] + ", " + mOrientation[1] + ", "
					+ mOrientation[2] + ")");
			Log.d(TAG, "ORI (" + mOData[0] + ", " + mOData[1] + ", "
					+ mOData[2] + ")");

			if (mMyView != null) {
				// The azimuth is cut to one decimal the same way as the text before it is tracked,
				// and invalidate makes MyView redraw with the new values.
				updateAngleRoute((int) (mOrientation[0] * 10) / 10f);
				mMyView.invalidate();
			}

			mCaliButton.setOnClickListener(new View.OnClickListener() {// mechanical
						// calibration again
						public void onClick(View v) {
						}
					});
		}

		// Keeps the last accuracy of the orientation and magnetic sensors and shows both. A
		// magnetic change to high completes the test if the span was already covered, but only on
		// the change itself; a drop below high shows the calibration hint in red and disables OK.
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.w(TAG, sensor.getType() + " sensor onAccuracyChanged to:  "
					+ accuracy);
			if (mOri != null && sensor.getType() == mOri.getType()) {
				mOriAccuracy = accuracy;
			}
			if (mMag != null && sensor.getType() == mMag.getType()) {
				Log.w(TAG, "magnetic accuracyChanged: " + accuracy
						+ " original :" + mMagAccuracy);
				if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
					if (mMagAccuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
						if (mbFinished) {
							testFinish();
						}
					}
					mMagAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
				} else if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
					mMagAccuracy = accuracy;
					mTvInfo.setTextColor(Color.RED);
					mTvInfo.setText(R.string.magnetic_calibration_hint);
					mBtnOk.setEnabled(false);
				}
			}

			StringBuilder sb = new StringBuilder();
			sb.append("M-Accuracy: ");
			// -1 means not reported yet, so only the label is shown.
			if (mMagAccuracy != -1) {
				sb.append(mMagAccuracy + "");
			}
			sb.append("         ");
			sb.append(" O-Accuracy: ");
			if (mOriAccuracy != -1) {
				sb.append(mOriAccuracy + "");
			}
			mAccuText.setText(sb.toString());
		}
	};

	private void vibrate() {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// The pattern waits 50 ms, vibrates for 1500 ms, then pauses 50 ms; -1 means it plays
		// once.
		long[] pattern = new long[] { 50, 1500, 50 };
		v.vibrate(pattern, -1);
	}

	@Override
	public void destroy(int result) {
		setResult(result, new Intent());
		finish();
	}
	private Runnable timeout_exit = new Runnable() {
		public void run() {
			Log.d(TAG, "run--20seconds exit,return fail");
			destroy(1);
		}
	};

	private Handler mHandler = new Handler();

	/**
	 * Called once both the 360-degree span and high magnetic accuracy hold; shows the finished
	 * message in green and enables OK and the calibration button.
	 */
	private void testFinish() {
		vibrate();
		mBtnOk.setEnabled(true);
		// The activity closes with result 1 200 ms after success.
		mHandler.postDelayed(timeout_exit, 200);
		mTvInfo.setTextColor(Color.GREEN);
		mTvInfo.setText(R.string.magnetic_info_finish);

		mCaliButton.setEnabled(true);
	}
}
