/*
 * Tells whether the device is moving from accelerometer readings. start registers this object with
 * the sensor service at UI rate, and each reading is compared with the one before it. The distance
 * between the two readings, set against the threshold, stays in isMoving until the next reading or
 * stop. Each sensor and accuracy event is then passed on to the optional listener. stop
 * unregisters and clears the stored reading and the flag.
 */
package com.solnedex.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer motion detection: the device counts as moving while the change in acceleration
 * between two readings exceeds the threshold. A listener given also receives the accelerometer
 * events.
 */
public class EADMotion implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private SensorEventListener listener;
	private float accelerationThreshold = 0.2f;
	private int method = 1;
	private float[] lastAcceleration = null;
	private boolean isMoving = false;
	private boolean isStarted = false;

	public EADMotion(Context context, SensorEventListener sensorListener) {
		listener = sensorListener;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void setAccelerationThreshold(float threshold) {
		accelerationThreshold = threshold;
	}

	/**
	 * Chooses the detection method; 1, the default, compares successive readings.
	 */
	public void setMethod(int detectionMethod) {
		method = detectionMethod;
	}

	public void start() {
		// Does nothing when no accelerometer was found, and a second call does not register twice.
		if (!isStarted && accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
			isStarted = true;
		}
	}

	public void stop() {
		if (isStarted) {
			sensorManager.unregisterListener(this);
			isStarted = false;
		}
		// Clearing the stored reading makes the first reading after a restart only a baseline, not
		// a comparison with stale data.
		lastAcceleration = null;
		isMoving = false;
	}

	public boolean isDeviceMoving() {
		return isMoving;
	}

	public void onSensorChanged(SensorEvent event) {
		float[] acceleration = new float[] { event.values[0], event.values[1], event.values[2] };
		if (lastAcceleration != null) {
			float dx = acceleration[0] - lastAcceleration[0];
			float dy = acceleration[1] - lastAcceleration[1];
			float dz = acceleration[2] - lastAcceleration[2];
			// Readings (0, 0, 9.8) then (0.1, 0.2, 9.8) differ by about 0.224, above the default
			// 0.2, so the device counts as moving.
			isMoving = Math.sqrt(dx * dx + dy * dy + dz * dz) > accelerationThreshold;
		}
		lastAcceleration = acceleration;
		if (listener != null)
			listener.onSensorChanged(event);
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (listener != null)
			listener.onAccuracyChanged(sensor, accuracy);
	}
}
