package com.JalnoVo.Android.Tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports when the device is turned over, read from the accelerometer: with faceDown true when
 * the screen comes to face down, else when it comes to face up. A turn counts once the device
 * lay the other way before; it is reported once per turn, and only while listening.
 */
public abstract class FlipDetector implements SensorEventListener {

	/** Gravity along the screen's axis (m/s²) beyond which the device counts as lying flat. */
	private static final float FLAT = 7f;

	private final SensorManager sensors;
	private final Sensor sensor;
	private final boolean faceDown;
	private boolean listening;
	/** 1 face up, -1 face down, 0 not known or not flat. */
	private int lastSide;

	public FlipDetector(Context context, boolean faceDown) {
		this.faceDown = faceDown;
		sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/** Called on the sensor's thread for each turn into the reported side. */
	protected abstract void onFlipUp();

	public boolean hasSensor() {
		return sensor != null;
	}

	public void startListening() {
		if (listening || sensor == null) return;
		lastSide = 0;
		listening = sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void stopListening() {
		if (!listening) return;
		sensors.unregisterListener(this);
		listening = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float z = event.values[2];
		int side = z > FLAT ? 1 : z < -FLAT ? -1 : 0;
		if (side == 0 || side == lastSide) return;
		int wanted = faceDown ? -1 : 1;
		boolean turned = lastSide == -wanted && side == wanted;
		lastSide = side;
		if (turned) onFlipUp();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
