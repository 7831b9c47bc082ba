/*
 * Builds a sensor adapter by simple class name through reflection for a given reasoner dimension,
 * and can connect it right away. getConnectedSensorAdapter delegates to getSensorAdapter and calls
 * connect only on a non-null result. The reflection failures caught here, along with a class of
 * the wrong type, are logged through OutputUtil and turned into a null return, so callers must
 * check for null.
 */
package de.mirator.reachability.sensor;

import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.util.OutputUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class SensorAdapterFactory {

    private SensorAdapterFactory() {
    }

    /**
     * Returns null without calling connect when the adapter could not be built; any non-null
     * adapter has connect called once before it is returned.
     */
    public static SensorAdapter getConnectedSensorAdapter(String className, ReasonerDimension dimension) {
        SensorAdapter adapter = getSensorAdapter(className, dimension);
        if (adapter != null) {
            adapter.connect();
        }
        return adapter;
    }

    @SuppressWarnings("unchecked")
    public static SensorAdapter getSensorAdapter(String className, ReasonerDimension dimension) {
        SensorAdapter adapter = null;
        try {
            // For example, "FooSensor" resolves to
            // de.mirator.reachability.sensor.adapter.FooSensor. Only classes in that subpackage
            // can be loaded.
            Class sensorClass = Class.forName(SensorAdapterFactory.class.getPackage().getName() + ".adapter." + className);
            // The type is checked before anything is constructed, so a class outside the
            // SensorAdapter hierarchy is never instantiated; it is only logged.
            if (SensorAdapter.class.isAssignableFrom(sensorClass)) {
                // This needs a public constructor with exactly one ReasonerDimension parameter,
                // because getConstructor sees public constructors only; without one the result is
                // a logged NoSuchMethodException. An exception thrown inside that constructor
                // arrives wrapped as InvocationTargetException.
                Constructor sensorConstructor = sensorClass.getConstructor(ReasonerDimension.class);
                adapter = (SensorAdapter) sensorConstructor.newInstance(dimension);
            } else {
                OutputUtil.error("[ClassCastException] Object of type " + className + " couldn't be casted to SensorAdapter");
            }
        } catch (ClassNotFoundException e) {
            OutputUtil.error("[ClassNotFoundException] " + e.getMessage());
        } catch (InstantiationException e) {
            OutputUtil.error("[InstantiationException] " + e.getMessage());
        } catch (IllegalAccessException e) {
            OutputUtil.error("[IllegalAccessException] " + e.getMessage());
        } catch (NoSuchMethodException e) {
            OutputUtil.error("[NoSuchMethodException] " + e.getMessage());
        } catch (SecurityException e) {
            OutputUtil.error("[SecurityException] " + e.getMessage());
        } catch (IllegalArgumentException e) {
            OutputUtil.error("[IllegalArgumentException] " + e.getMessage());
        } catch (InvocationTargetException e) {
            OutputUtil.error("[InvocationTargetException] " + e.getMessage());
        }

        // Still null after any logged failure.
        return adapter;
    }
}
