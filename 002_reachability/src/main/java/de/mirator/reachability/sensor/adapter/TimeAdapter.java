/*
 * Produces the current time of day in the default time zone as a single number for the time
 * dimension, and its main registers the adapter through the factory and hands it to a SensorAgent.
 * Unlike the topic-based adapters, it always returns a reading and never null.
 */
package de.mirator.reachability.sensor.adapter;

import com.ibm.icu.util.Calendar;

import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.Sensor;
import de.mirator.reachability.sensor.SensorAdapter;
import de.mirator.reachability.sensor.SensorAdapterFactory;
import de.mirator.reachability.sensor.SensorAgent;
import de.mirator.reachability.sensor.SensorData;
import de.mirator.reachability.util.OutputUtil;

import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class TimeAdapter extends Sensor implements SensorAdapter{

	public TimeAdapter(ReasonerDimension dimension) {
		super(dimension);
	}

	@Override
	public final SensorData getSensorOutput() {
		
		double value = 0.0;
		
		// HHmmss concatenates the 24-hour digits, so 14:05:09 becomes "140509" and then 140509.0.
		// The leading zero of 09:05:00 is lost, giving 90500.0.
		String currTime = new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
		value = Double.valueOf(currTime);
		OutputUtil.debug(currTime);

		return new SensorData(this.getClass().getSimpleName(), getDataDimension(), value);
	}

	public static void main(String[] args) {
		 
		Logger.getRootLogger().removeAllAppenders();
		
		SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(TimeAdapter.class.getSimpleName(), ReasonerDimension.time);
		
		new SensorAgent(sa);
		
	}

}
