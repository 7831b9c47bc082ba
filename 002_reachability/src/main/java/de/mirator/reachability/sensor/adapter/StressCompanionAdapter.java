/*
 * Turns stress companion messages from the result topic into one-number SensorData readings for
 * the stress dimension; main builds such an adapter through the factory and hands it to a
 * SensorAgent. getSensorOutput polls the topic once per call and returns null when nothing is
 * waiting. Otherwise it parses the message with Gson as a JsonStressCompanionInformation.
 */
package de.mirator.reachability.sensor.adapter;

import com.google.gson.Gson;

import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.Sensor;
import de.mirator.reachability.sensor.SensorAdapter;
import de.mirator.reachability.sensor.SensorAdapterFactory;
import de.mirator.reachability.sensor.SensorAgent;
import de.mirator.reachability.sensor.SensorData;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.stresscompanion.output.JsonStressCompanionInformation;

import org.apache.log4j.Logger;

/**
 * Adapter class for the stress level of the stress companion
 * 
 * 
 */

public class StressCompanionAdapter extends Sensor implements SensorAdapter{

	/**
	 * Sets the observed dimension
	 * 
	 * @param dimension Dimension that is observed
	 */
	public StressCompanionAdapter(ReasonerDimension dimension) {
		
		super(dimension);
		
	}

	@Override
	public final SensorData getSensorOutput() {
		
		String json = ConnectionUtil.getMessageOnTopic(getResultTopic());
		
		
		if (json != null) {
			
			double value = 0.0;
		
			Gson gson = new Gson();
			// The reading is the ordinal of state within its enum, so the enum's first constant
			// weighs 0.0 and its third weighs 2.0. The weighting therefore follows the order in
			// which that enum declares its constants.
			JsonStressCompanionInformation msgObj = gson.fromJson(json, JsonStressCompanionInformation.class);
			
			/**
			 * Get a value
			 */
			value = msgObj.state.ordinal();
			
			OutputUtil.debug("Received stress level: " + msgObj.state + " (Weighted as "+ value+ ")");
			
			return new SensorData(this.getClass().getSimpleName(), this.getDataDimension(), value);
			
		}
		else {
			return null;
		}
	}


	public static void main(String[] args) {
		 
		Logger.getRootLogger().removeAllAppenders();
		
		/**
		 * Fill in your sensor dimension
		 */
		SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(StressCompanionAdapter.class.getSimpleName(), ReasonerDimension.stress);
		
		new SensorAgent(sa);
		
	}

}
