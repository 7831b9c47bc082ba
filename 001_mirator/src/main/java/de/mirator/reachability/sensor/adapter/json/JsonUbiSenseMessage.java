package de.mirator.reachability.sensor.adapter.json;

import de.mirator.lifecycle.data.JsonLPObject;

/**
 * JSON model class of a location update of the UbiSense tracking system.
 */
public class JsonUbiSenseMessage extends JsonLPObject {

    /**
     * A position in the room's coordinates.
     */
    public static class Position {
        /**
         * Gson matches these by exact field name, so the JSON keys are X and Y; a missing one
         * stays 0.0.
         */
        public double X;
        public double Y;
    }

    /**
     * Where the tracked object is now
     */
    public Position NewPosition;
}
