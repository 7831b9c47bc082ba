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

/**
 * Receives and processes a message sent by a StressCompanion application
 */


public class StressCompanionAdapter extends Sensor implements SensorAdapter {

	public StressCompanionAdapter(ReasonerDimension dimension)
	{
		super(dimension);
	}
	
	
	@Override
	public final SensorData getSensorOutput()
	{
		// Read the message on the result topic
		String json = ConnectionUtil.getMessageOnTopic(this.getResultTopic());
		// Returns null when no message is waiting, so callers must handle a missing reading.
		if (json != null)
		{
			// Each call builds a fresh Gson instance and one SensorData named after this class.
			double value = 0.0;
			Gson gson = new Gson();
			// Process the result
			JsonStressCompanionInformation msgObj = gson.fromJson(json, JsonStressCompanionInformation.class);
			// The weight is the enum constant's position in its declaration, so reordering or
			// inserting constants changes every reported stress value.
			value = msgObj.state.ordinal();

			OutputUtil.debug("Received stress level: " + msgObj.state + " (Weighted as " + value + ")");
			return new SensorData(this.getClass().getSimpleName(), this.getDataDimension(), value);
		}

		return null;
	}		
	
	
	/**
	 * Main method to start up the sensor adapter with a sensor agent
	 */
	public static void main (String[] args)
	{
		// Disable Log4j Logging
		org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
		// Create and start the SensorAdapter + Agent
		SensorAdapter sensorAdapter = SensorAdapterFactory.getConnectedSensorAdapter(StressCompanionAdapter.class.getSimpleName(), ReasonerDimension.stress);
		// The agent is built from the adapter the factory returns for the stress dimension.
		new SensorAgent(sensorAdapter);
	}

}
