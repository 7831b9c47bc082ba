package de.mirator.reachability.tools.feeder.json;

import de.mirator.lifecycle.data.JsonLPObject;

/**
 * JSON model class that encapsulates a sensor value.
 * 
 */
public class JsonSensorDataFeederItem extends JsonLPObject {

    /**
     * Sensor value identifier.
     */
    public String SensorType;
    /**
     * Sensor value.
     */
    public String SensorValue;

}
