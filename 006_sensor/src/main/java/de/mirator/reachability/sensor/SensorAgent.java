/*
 * Wraps a sensor adapter as a lifecycle agent. Construction starts the adapter and hands the agent
 * to a LifeCycleApp that runs on its own thread. start and sleep switch the adapter's silent flag,
 * so readings are published only while the status is RUNNING. stop shuts the adapter down, waits
 * until it reports stopped, then drops the reference; after that start and sleep do nothing.
 */
package de.mirator.reachability.sensor;

import de.mirator.lifecycle.agent.LifeCycleAgent;
import de.mirator.lifecycle.agent.LifeCycleApp;
import de.mirator.lifecycle.data.JsonInfoMessage;
import de.mirator.lifecycle.data.ProjectStatus;
import de.mirator.reachability.ProjectInfo;
import de.mirator.reachability.reasoner.enumeration.ReasonerDimension;
import de.mirator.reachability.util.OutputUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SensorAgent implements LifeCycleAgent {

    private ProjectStatus myStatus;
    /**
     * Milliseconds between checks of worker.stopped() while stop waits.
     */
    private static final long SHUTDOWN_CHECKTIME = 100;
    private SensorAdapter worker = null;
    private String workerName = null;
    private ReasonerDimension workerDimension = null;

    /**
     * The adapter must not have been started yet, because this constructor calls start on it.
     */
    public SensorAgent(SensorAdapter adapter) {
        worker = adapter;
        workerName = worker.getClass().getSimpleName();
        workerDimension = worker.getDataDimension();

        OutputUtil.info("*******************************");
        OutputUtil.info("** New life cycle agent '" + this.getClass().getSimpleName() + "' started");
        OutputUtil.info("*******************************");
        OutputUtil.info("** - ID:            '" + this.getID() + "'");
        OutputUtil.info("** - Current state: '" + ProjectStatus.SLEEPING + "'");
        OutputUtil.info("*******************************");
        worker.start();
        // Set before the lifecycle thread starts, so an early request finds a status.
        myStatus = ProjectStatus.SLEEPING;
        // Register as LifeCycleAgent
        LifeCycleApp lifecycle = new LifeCycleApp();
        lifecycle.setLifeCycleAgent(this);
        new Thread(lifecycle).start();
    }

    @Override
    public final void sleep() {
        OutputUtil.info("Getting Sleeping Order");
        // After stop() the worker is gone and the agent stays STOPPED.
        if (worker == null) {
            return;
        }
        myStatus = ProjectStatus.SLEEPING;
        worker.setSilent(true);
    }

    @Override
    public final JsonInfoMessage getInfoMessage() {
        JsonInfoMessage msg = new JsonInfoMessage();
        msg.author = "Alex Sample <alex.sample@mail.example>";
        msg.Id = getID();
        msg.status = myStatus.toString();
        msg.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
        try {
            msg.ip = InetAddress.getLocalHost().toString();
        } catch (UnknownHostException ex) {
            Logger.getLogger(SensorAgent.class.getName()).log(Level.SEVERE, null, ex);
            msg.ip = "unknown";
        }
        msg.misc = "An agent to determine the reachability of the inhabitant with a smart environment.";

        OutputUtil.info("Sending INFO Message");
        return msg;
    }

    @Override
    public final void start() {
        OutputUtil.info("Getting Starting Order!");
        // After stop() the worker is gone and the agent stays STOPPED.
        if (worker == null) {
            return;
        }
        myStatus = ProjectStatus.RUNNING;
        worker.setSilent(false);
    }

    @Override
    public final void stop() {
        OutputUtil.info("Getting Stopping Order!");
        // The status is set before the wait, so an info request made during shutdown already
        // reports STOPPED.
        myStatus = ProjectStatus.STOPPED;

        if (worker != null) {
            worker.shutDown();

            //waiting until worker has stopped
            while (worker != null && !worker.stopped()) {
                try {
                    Thread.sleep(SHUTDOWN_CHECKTIME);
                } catch (InterruptedException e) {
                    // An interrupt is only reported, and waiting continues.
                    System.err.println(getClass().getName() + ": Unable to sleep this thread. " + e.getMessage());
                }
            }

            // A repeated stop then skips the wait and goes straight to the final log line.
            worker = null;
        }

        OutputUtil.info("Worker has stopped!");
    }

    /**
     * Fixed for the agent's lifetime, unlike a Sensor's getID, which adds a random suffix on each
     * call.
     */
    public final String getID() {
        return "ReachabilityAgent_Sensor_" + workerDimension + "_" + workerName;
    }
}
