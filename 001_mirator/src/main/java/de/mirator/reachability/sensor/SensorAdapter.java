/*
 * Contract for a sensor adapter: it connects, runs, reports readings for one reasoner dimension
 * and its request and result topics, and can be silenced or stopped.
 */
package de.mirator.reachability.sensor;

import de.mirator.reachability.StopableObject;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;

public interface SensorAdapter extends StopableObject {

    public void connect();

    public SensorData getSensorOutput();

    public String getRequestTopicName();

    public String getResultTopicName();

    public ReasonerDimension getDataDimension();

    public void start();

    public boolean stopped();

    public void setSilent(boolean state);
}
