package de.mirator.reachability.sensor.adapter.json;

import de.mirator.lifecycle.data.JsonLPObject;

/**
 * JSON model class of the messages the example sensor reads.
 */
public class JsonExampleMessage extends JsonLPObject {

    /**
     * The readings an example message can carry; the position is the value.
     */
    public enum ExampleValue {
        /**
         * OFF is 0, LOW 1 and HIGH 2; a new reading must be appended to keep these values.
         */
        OFF, LOW, HIGH
    }

    /**
     * The reading
     */
    public ExampleValue Value;
}
