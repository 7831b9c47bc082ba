/*
 * Reads one JSON sensor message from this adapter's result topic and keeps it only if its sensor
 * type matches the adapter's dimension. It then turns the textual state into a number, using an
 * enum ordinal for state-based sensors or a parsed double otherwise, and wraps it in SensorData.
 * main builds one connected adapter per ReasonerDimension and hands each to a SensorAgent.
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

public class RSDFAdapter extends Sensor implements SensorAdapter{
    
    public RSDFAdapter(ReasonerDimension type) {
        super(type);
    }

    @Override
    public final SensorData getSensorOutput() {
        // A null result means no message was available, and the method then falls through to
        // return null.
        String json = ConnectionUtil.getMessageOnTopic(getResultTopic());
        if(json != null) {
            Gson g = new Gson();

            // SensorType and SensorValue arrive as strings, so each must match an enum constant
            // name exactly, because Enum.valueOf is case-sensitive.
            JsonSensorDataFeederItem msgObj = g.fromJson(json, JsonSensorDataFeederItem.class);
            // A message for another dimension is dropped rather than converted. A SensorType that
            // names no ReasonerDimension constant makes valueOf throw IllegalArgumentException
            // instead of returning null.
            if (ReasonerDimension.valueOf(msgObj.SensorType).equals(getDataDimension())) {
                //convert type
                double value = 0;
                String type = msgObj.SensorType;
                switch (ReasonerDimension.valueOf(type)) {
                    case frontdoor:
                    case fridgeDoor:
                    case kitchenCabinet:
                        // The number is the constant's position in its enum declaration, so a
                        // value naming the third DoorStates constant yields 2.0. Reordering an
                        // enum's constants changes every value derived from it.
                        value = DoorStates.valueOf(msgObj.SensorValue).ordinal();
                        break;
                    case location:
                        value = LocationStates.valueOf(msgObj.SensorValue).ordinal();
                        break;
                    case couchLiving:
                    case chairDining:
                    case lavatorySeat:
                        value = LoadingStates.valueOf(msgObj.SensorValue).ordinal();
                        break;
                    case laptop:
                    case couchTable:
                        value = SystemStates.valueOf(msgObj.SensorValue).ordinal();
                        break;
                    case tvLiving:
                        value = TVStates.valueOf(msgObj.SensorValue).ordinal();
                        break;
                    case kitchenSink:
                    case bathTap:
                    case bedroomLight:
                    case shower:
                    case toaster:
                    case coffeeMachine:
                    case frontdoorBell:
                    case buzzer:
                    case music:
                    case toiletFlushing:
                    case fireside:
                    case toothbrush:
                        value = ActivationStates.valueOf(msgObj.SensorValue).ordinal();
                        break;
                    case bed:
                        value = BedStates.valueOf(msgObj.SensorValue).ordinal();
                        break;
                    default:
                        // Dimensions without a state enum, time among them, must carry a numeric
                        // string. A value such as "12.5" gives 12.5, and non-numeric text throws
                        // NumberFormatException.
                        value = Double.parseDouble(msgObj.SensorValue);
                        break;
                }
                // Time readings are converted but not logged.
                if(!ReasonerDimension.valueOf(type).equals(ReasonerDimension.time)) {
                    OutputUtil.debug("Received type: " + type +" with value: " + msgObj.SensorValue + " (Interpreted as: " + value + ")");
                }
                // The source is tagged with the simple class name, "RSDFAdapter".
                return new SensorData(this.getClass().getSimpleName(), getDataDimension(), value);
            }
        }
        // Null covers both an empty topic and a message for a different dimension.
        return null;
    }
    
    /**
     * This is an example of how to connect a sensor to the reachability network. This test will connect the sensor for all sensortypes.
     */
    public static void main(String[] args) {
        // Removing every root-logger appender silences log4j output for this demo run.
        Logger.getRootLogger().removeAllAppenders();
        for(ReasonerDimension dimension: ReasonerDimension.values()) {
            // Each pass asks the factory for an adapter identified by this class's simple name, so
            // each dimension gets its own instance.
            SensorAdapter sa = SensorAdapterFactory.getConnectedSensorAdapter(RSDFAdapter.class.getSimpleName(), dimension);
            new SensorAgent(sa);
        }
    }
}
