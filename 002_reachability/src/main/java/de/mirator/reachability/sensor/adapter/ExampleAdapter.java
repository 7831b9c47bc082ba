/*
 * Turns one JSON message from the adapter's result topic into a numeric SensorData reading, and
 * its main method builds a connected adapter for the example dimension and hands it to a
 * SensorAgent. Each call of getSensorOutput polls the topic once, parses the message with Gson as
 * a JsonExampleMessage and uses the ordinal of its Value enum as the reading.
 */
package de.mirator.reachability.sensor.adapter;

import com.google.gson.Gson;

import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.Sensor;
import de.mirator.reachability.sensor.SensorAdapter;
import de.mirator.reachability.sensor.SensorAdapterFactory;
import de.mirator.reachability.sensor.SensorAgent;
import de.mirator.reachability.sensor.SensorData;
import de.mirator.reachability.sensor.adapter.json.JsonExampleMessage;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;

import org.apache.log4j.Logger;

/**
 * Example Adapter class for live work with sensors
 * 
 * 
 */

public class ExampleAdapter extends Sensor implements SensorAdapter{

	/**
	 * Sets the observed dimension
	 * 
	 * @param dimension Dimension that is observed
	 */
	public ExampleAdapter(ReasonerDimension dimension) {
		
		super(dimension);
		
	}

	@Override
	public final SensorData getSensorOutput() {
		
		String json = ConnectionUtil.getMessageOnTopic(getResultTopic());
		
		String test = this.getLocalConf("test");
		
		// A reading is made only when a message arrived and the local setting "test" is exactly
		// the string "true". An empty topic, a missing setting or any other text, including
		// "TRUE", returns null.
		if (json != null && "true".equals(test)) {
			
			double value = 0.0;
		
			Gson gson = new Gson();
			JsonExampleMessage msgObj = gson.fromJson(json, JsonExampleMessage.class);
			
			/**
			 * Get a value
			 */
			value = msgObj.Value.ordinal();
			
			OutputUtil.debug("Received example value: " + msgObj.Value + " (Interpreted as "+ value+ ")");
			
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
		SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(ExampleAdapter.class.getSimpleName(), ReasonerDimension.example);
		
		new SensorAgent(sa);
		
	}

}
