/*
 * Reports the current time of day as a sensor reading: getSensorOutput turns the time into HHmmss
 * digits parsed as a double, and main connects the adapter through the factory and hands it to a
 * SensorAgent.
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

public class TimeAdapter extends Sensor implements SensorAdapter {

	public TimeAdapter(ReasonerDimension dimension) {
		super(dimension);
		
	}

	@Override
	public final SensorData getSensorOutput() {
		double value = 0;
		
		// For 09:05:07 this gives "090507", which parses to 90507.0, so leading zeros drop.
		String currTime = new SimpleDateFormat("HHmmss").format(Calendar.getInstance().getTime());
		
		value = Double.valueOf(currTime);
		
		OutputUtil.debug(currTime);
		 
		// The reading is tagged with the class's simple name and the constructor's dimension.
		return new SensorData(getClass().getSimpleName(),getDataDimension(), value);
	}
	
	public static void main(String[] args) {
		
		// Clears every root logger appender before the agent starts.
		Logger.getRootLogger().removeAllAppenders();
		
		SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(TimeAdapter.class.getSimpleName(),ReasonerDimension.time);
		
		new SensorAgent(sa);
	}
	
}
