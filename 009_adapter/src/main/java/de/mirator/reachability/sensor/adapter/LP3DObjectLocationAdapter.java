/*
 * Turns JSON location messages read from the sensor's result topic into two-value SensorData
 * tagged with this class's simple name, and main builds a connected instance through the factory
 * for the position dimension and passes it to a SensorAgent.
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

public class LP3DObjectLocationAdapter extends Sensor implements SensorAdapter {

	public LP3DObjectLocationAdapter(ReasonerDimension dimension) {
		super(dimension);
	}

	@Override
	public final SensorData getSensorOutput() {
		String jsonMessage = ConnectionUtil
				.getMessageOnTopic(getResultTopic());
		
		// When no message is returned, the method returns null rather than empty SensorData.
		if (jsonMessage != null) {

			Gson gson = new Gson();
			JsonUbiSenseMessage ubiSenseMessage = gson.fromJson(jsonMessage,
					JsonUbiSenseMessage.class);
			

			// Only NewPosition's X and Y are copied, so the location always holds exactly two
			// values.
			double[] location = { ubiSenseMessage.NewPosition.X, ubiSenseMessage.NewPosition.Y };
			return new SensorData(getClass().getSimpleName(),
					getDataDimension(), location);
		}
		return null;
	}

	public static void main(String[] args) {
		// Clearing the root logger's appenders silences log4j output routed through it before the
		// agent starts.
		Logger.getRootLogger().removeAllAppenders();
		SensorAdapter adapter = SensorAdapterFactory.getConnectedSensorAdapter(
				LP3DObjectLocationAdapter.class.getSimpleName(),
				ReasonerDimension.position);
		new SensorAgent(adapter);
	}

}
