/*
 * Tracks the device's accelerometer and orientation sensors and passes each new orientation
 * heading to one registered listener. onResume registers this object for both sensors at the
 * fastest rate, and onPause unregisters it, so the two calls must be paired with the host's
 * lifecycle. Accelerometer readings are only stored, while every orientation event triggers the
 * callback.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorDetect implements SensorEventListener {
    public static final String TAG = "SensorDetect";

    private SensorManager mSensorManager;
    /**
     * Holds the latest accelerometer values; it is replaced as a whole on each event and starts as
     * three zeros.
     */
    private float[] mAData = new float[3];
    private float[] mOData = new float[3];
    private SensorListener mSensorListener;
    
    public interface SensorListener {
    	
    	void onSensorPeriod(String period,String mark);
    }
    
    public SensorDetect(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(
                Context.SENSOR_SERVICE);
    }
    
    public void setSensorListener(SensorListener l) {
    	mSensorListener = l;
    }

    public void onPause() {
        mSensorManager.unregisterListener(this);
    }
    
    /**
     * Registers both sensors; nothing is delivered until this runs, and onPause removes the
     * registration for both at once.
     */
    public void onResume() {
        
    	Sensor aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor oSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        mSensorManager.registerListener(this, aSensor,
                SensorManager.SENSOR_DELAY_FASTEST);
        mSensorManager.registerListener(this, oSensor,
                SensorManager.SENSOR_DELAY_FASTEST);
    }
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    
    public void onSensorChanged(SensorEvent event) {
        
        int sensorType = event.sensor.getType();
        switch(sensorType) {
        case Sensor.TYPE_ACCELEROMETER:
            // The values are cloned because the framework may reuse the event object and its array
            // for later readings.
            mAData = event.values.clone();
            break;
        case Sensor.TYPE_ORIENTATION:
        	mOData = event.values.clone();
        	
        	// Without a listener, orientation readings are still stored but nothing is reported.
        	if (mSensorListener != null) {
        		// values[0] of an orientation event is the azimuth in degrees; the int cast
        		// truncates it, so 123.7 is sent as "123", always with mark "1".
        		mSensorListener.onSensorPeriod(String.valueOf((int)mOData[0]),"1");
        	}
        	
            break;
        default:
            return;
        }
    }
}
