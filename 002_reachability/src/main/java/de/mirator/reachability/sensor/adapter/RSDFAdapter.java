/*
 * Converts sensor feed items from the result topic into numeric readings, with one adapter per
 * ReasonerDimension. main builds a connected adapter for every dimension and gives each to its own
 * SensorAgent. On each poll an adapter parses the message as a JsonSensorDataFeederItem and keeps
 * it only when its SensorType names the adapter's own dimension. It then maps the textual
 * SensorValue to a number through the state enum that fits that dimension.
 */
package de.mirator.reachability.sensor.adapter;

import com.google.gson.Gson;

import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.sensor.Sensor;
import de.mirator.reachability.sensor.SensorAdapter;
import de.mirator.reachability.sensor.SensorAdapterFactory;
import de.mirator.reachability.sensor.SensorAgent;
import de.mirator.reachability.sensor.SensorData;
import de.mirator.reachability.sensor.enumeration.ActivationStates;
import de.mirator.reachability.sensor.enumeration.BedStates;
import de.mirator.reachability.sensor.enumeration.DoorStates;
import de.mirator.reachability.sensor.enumeration.LoadingStates;
import de.mirator.reachability.sensor.enumeration.LocationStates;
import de.mirator.reachability.sensor.enumeration.SystemStates;
import de.mirator.reachability.sensor.enumeration.TVStates;
import de.mirator.reachability.tools.feeder.json.JsonSensorDataFeederItem;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;

import org.apache.log4j.Logger;

/**
 * RSDF Adapter class for live work with sensors
 * 
 * 
 */

public class RSDFAdapter extends Sensor implements SensorAdapter{
	
	/**
	 * Sets the observed dimension
	 * 
	 * @param dimension Dimension that is observed
	 */
	public RSDFAdapter(ReasonerDimension dimension) {
		
		super(dimension);
		
	}

	@Override
	public final SensorData getSensorOutput() {
		
		String json = ConnectionUtil.getMessageOnTopic(getResultTopic());
		
		if (json != null) {
			
			Gson gson = new Gson();
			JsonSensorDataFeederItem msgObj = gson.fromJson(json, JsonSensorDataFeederItem.class);
			
			// valueOf throws IllegalArgumentException when SensorType names no ReasonerDimension
			// constant. A valid type of another dimension gives null, so a reading is only
			// produced by the adapter of its own dimension.
			if (ReasonerDimension.valueOf(msgObj.SensorType).equals(this.getDataDimension())){
				
				String type = msgObj.SensorType;
				
				double value = 0.0;
				
				// State names become the ordinal of their constant in the matching enum, so for
				// frontdoor a SensorValue naming the second constant of DoorStates gives 1.0. A
				// name missing from that enum makes valueOf throw IllegalArgumentException.
				switch(ReasonerDimension.valueOf(type)){
				case location:
					/**
					 * Conversion from string to ordinal value
					 */
					value = LocationStates.valueOf(msgObj.SensorValue).ordinal();
					break;
				case frontdoor:
				case fridgeDoor:
				case kitchenCabinet:
					/**
					 * Conversion from string to ordinal value
					 */
					value = DoorStates.valueOf(msgObj.SensorValue).ordinal();
					break;
				case couchLiving:
				case lavatorySeat:
				case chairDining:
					/**
					 * Conversion from string to ordinal value
					 */
					value = LoadingStates.valueOf(msgObj.SensorValue).ordinal();
					break;
				case bed:
					/**
					 * Conversion from string to ordinal value
					 */
					value = BedStates.valueOf(msgObj.SensorValue).ordinal();
					break;
				case tvLiving:
					/**
					 * Conversion from string to ordinal value
					 */
					value = TVStates.valueOf(msgObj.SensorValue).ordinal();
					break;
				case kitchenSink:
				case coffeeMachine:
				case toaster:
				case buzzer:
				case music:
				case fireside:
				case bedroomLight:
				case bathTap:
				case shower:
				case toothbrush:
				case frontdoorBell:
				case toiletFlushing:
					/**
					 * Conversion from string to ordinal value
					 */
					value = ActivationStates.valueOf(msgObj.SensorValue).ordinal();
					break;
				case couchTable:
				case laptop:
					/**
					 * Conversion from string to ordinal value
					 */
					value = SystemStates.valueOf(msgObj.SensorValue).ordinal();
					break;
				default:
					// Dimensions without a state enum, such as time, carry a number as text, so
					// "140509" becomes 140509.0. Text that is not a number makes parseDouble throw
					// NumberFormatException.
					value = Double.parseDouble(msgObj.SensorValue);
					break;
				
				}
				
				// Time readings are left out of the debug log; every other dimension is logged
				// with its raw and converted value.
				if(!ReasonerDimension.valueOf(type).equals(ReasonerDimension.time)){
					OutputUtil.debug("Received type: " + type +" with value: " + msgObj.SensorValue + " (Interpreted as: "+ value+ ")");
				}
					
				return new SensorData(this.getClass().getSimpleName(), this.getDataDimension(), value);
				
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}


	public static void main(String[] args) {
		 
		Logger.getRootLogger().removeAllAppenders();
		
		/**
		 * Start one agent for every dimension
		 */
		for(ReasonerDimension dimension: ReasonerDimension.values()){
			
			SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(RSDFAdapter.class.getSimpleName(), dimension);
			
			new SensorAgent(sa);
			
		}
		
	}

}
