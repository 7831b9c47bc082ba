/*
 * Turns a JSON message from this sensor's result topic into a numeric reading by parsing it with
 * Gson and taking the ordinal of its Value field. The reading is wrapped as SensorData for the
 * dimension given at construction, and main wraps a factory-built adapter in a SensorAgent.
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

public class ExampleAdapter extends Sensor implements SensorAdapter {
	
	public ExampleAdapter(ReasonerDimension dataDimension) {
		super(dataDimension);
	}

	@Override
	public final SensorData getSensorOutput() {
		String json 	= ConnectionUtil.getMessageOnTopic(getResultTopic());
		String	test	= getLocalConf("test");
		
		// data is only produced when the local "test" setting is enabled
		if (json != null && "true".equals(test)) {
			double				value	= 0;
			Gson				g	= new Gson();
			// If Value names the enum's third constant, the reading becomes 2.0.
			JsonExampleMessage	msgObj	= g.fromJson(json, JsonExampleMessage.class);
			
			// the enum constant's position serves as the numeric sensor value
			value	= msgObj.Value.ordinal();
			
			OutputUtil.debug("Received example value: " + msgObj.Value + " (Interpreted as " + value + ")");

			// Readings are tagged with the simple name "ExampleAdapter".
			return new SensorData(getClass().getSimpleName(), getDataDimension(), value);
		}
		
		// Callers get null when no message arrived or "test" is not exactly "true".
		return null;
	}
	
	public static void main(String[] args) {
		// Dropping every root appender silences log4j output from this process.
		Logger.getRootLogger().removeAllAppenders();
		
		SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(ExampleAdapter.class.getSimpleName(),  ReasonerDimension.example);
		
		// No reference to the agent is kept.
		new SensorAgent(sa);
	}

}
