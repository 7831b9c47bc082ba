package de.mirator.reachability.sensor;

import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;

import java.util.Map;
import java.util.TreeMap;

/**
 * One reading of a sensor: its name, its data dimension and its values by index. The reasoners'
 * rules match it by dimension and first value.
 */
public class SensorData {

    private String name;
    private ReasonerDimension dimension;
    /**
     * A TreeMap, so values stay ordered by index and toString prints e.g. {0=1.0, 1=0.5}.
     */
    private Map<Integer, Double> values = new TreeMap<Integer, Double>();

    /**
     * A reading of one value, at index 0.
     */
    public SensorData(String name, ReasonerDimension dimension, double value) {
        // Stored at index 0, where getValue reads it.
        this(name, dimension, new double[] {value});
    }

    /**
     * A reading of several values, indexed in their order.
     */
    public SensorData(String name, ReasonerDimension dimension, double[] values) {
        this.name = name;
        this.dimension = dimension;
        // Array position becomes the key: {2.0, 3.5} gives {0=2.0, 1=3.5}. An empty array leaves
        // no values, and getValue then returns null.
        for (int i = 0; i < values.length; i++) {
            this.values.put(i, values[i]);
        }
    }

    /**
     * A reading of values by index.
     */
    public SensorData(String name, ReasonerDimension dimension, Map<Integer, Double> values) {
        this.name = name;
        this.dimension = dimension;
        // Copied, so later changes to the given map do not reach this reading. A null key throws,
        // as a TreeMap with natural ordering allows none.
        this.values.putAll(values);
    }

    public final String getName() {
        return name;
    }

    public final ReasonerDimension getDimension() {
        return dimension;
    }

    /**
     * @return the values by index
     */
    public final Map<Integer, Double> getValues() {
        // The live map: changes made through it alter this reading.
        return values;
    }

    /**
     * @return the value at index 0, or null if there is none
     */
    public final Double getValue() {
        return values.get(0);
    }

    @Override
    public final String toString() {
        return name + " " + dimension + " " + values;
    }
}
