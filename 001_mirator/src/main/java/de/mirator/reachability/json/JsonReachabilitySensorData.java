package de.mirator.reachability.json;

import de.mirator.lifecycle.data.JsonLPObject;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;

import java.util.Map;

/**
 * JSON model class of one reading of a sensor, published on the internal sensor data topic.
 */
public class JsonReachabilitySensorData extends JsonLPObject {
    /**
     * The sensor's class name
     */
    public String Name;
    /**
     * The data dimension of the reading
     */
    public ReasonerDimension Dimension;
    /**
     * The values by index
     */
    public Map<Integer, Double> Values;
    /**
     * The number of values
     */
    public int Size;
}
