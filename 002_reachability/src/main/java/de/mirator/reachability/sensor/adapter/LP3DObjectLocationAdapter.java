/*
 * Reads position messages from the adapter's result topic and turns each into a two-element
 * SensorData point for the position dimension; main registers such an adapter through the factory
 * and hands it to a SensorAgent. getSensorOutput polls the topic once per call and returns null
 * when no message is waiting.
 */
package de.mirator.reachability.sensor.adapter;

import com.google.gson.Gson;

import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.Sensor;
import de.mirator.reachability.sensor.SensorAdapter;
import de.mirator.reachability.sensor.SensorAdapterFactory;
import de.mirator.reachability.sensor.SensorAgent;
import de.mirator.reachability.sensor.SensorData;
import de.mirator.reachability.sensor.adapter.json.JsonUbiSenseMessage;
import de.mirator.reachability.util.ConnectionUtil;

import org.apache.log4j.Logger;

/**
 * 3D Location Adapter class for LP sensors
 * 
 * 
 */

public class LP3DObjectLocationAdapter extends Sensor implements SensorAdapter{

	/**
	 * Sets the observed dimension
	 * 
	 * @param dimension Dimension that is observed
	 */
	public LP3DObjectLocationAdapter(ReasonerDimension dimension) {
		
		super(dimension);
		
	}

	@Override
	public final SensorData getSensorOutput() {
		
		String json = ConnectionUtil.getMessageOnTopic(getResultTopic());
		
		if (json != null) {
			
			Gson gson = new Gson();
			JsonUbiSenseMessage msgObj = gson.fromJson(json, JsonUbiSenseMessage.class);
			
			// Only X and Y of NewPosition go into the point, in that order, so a message with X
			// 3.5 and Y 1.2 yields {3.5, 1.2}.
			double[] point = {msgObj.NewPosition.X, msgObj.NewPosition.Y};
		
			return new SensorData(this.getClass().getSimpleName(), this.getDataDimension(), point);
		} else {
			return null;
		}
	}

	public static void main(String[] args) {
		 
		Logger.getRootLogger().removeAllAppenders();
		
		/**
		 * Fill in your sensor dimension
		 */
		SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(LP3DObjectLocationAdapter.class.getSimpleName(), ReasonerDimension.position);
		
		new SensorAgent(sa);
		
	}

}
