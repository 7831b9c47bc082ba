/*
 * Wraps a sensor worker in a lifecycle-controlled agent. The constructor starts the worker thread,
 * sets the status to SLEEPING and then hands the agent to a LifeCycleApp running on its own
 * thread. sleep and start change the status and toggle the worker's silence flag. stop shuts the
 * worker down, waits for it to finish and then drops it, after which sleep and start do nothing.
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
    private static final long SHUTDOWN_CHECKTIME = 100;
    private SensorAdapter worker = null;
    private String workerName = null;
    private ReasonerDimension workerDimension = null;

    public SensorAgent(SensorAdapter worker) {
        // Basic initialisation
        this.worker = worker;
        // Name and dimension are cached here so getID keeps working after stop() sets worker to
        // null.
        this.workerName = worker.getClass().getSimpleName();
        this.workerDimension = worker.getDataDimension();

        OutputUtil.info("*******************************");
        OutputUtil.info("** New life cycle agent '" + this.getClass().getSimpleName() + "' started");
        OutputUtil.info("*******************************");
        OutputUtil.info("** - ID:            '" + this.getID() + "'");
        OutputUtil.info("** - Current state: '" + ProjectStatus.SLEEPING + "'");
        OutputUtil.info("*******************************");

        worker.start();
        // Set before the lifecycle thread starts, so an early command finds a status and is not
        // overwritten.
        myStatus = ProjectStatus.SLEEPING;

        /* Start the lifecycle app that controls this agent */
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
        // Only the silence flag changes; the worker thread keeps running.
        worker.setSilent(true);
    }

    @Override
    public final JsonInfoMessage getInfoMessage() {
        JsonInfoMessage msg = new JsonInfoMessage();
        msg.author = "Example Author <author@example.com>";
        msg.Id = this.getID();
        msg.status = myStatus.toString();
        msg.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
        try {
            // If the local host cannot be resolved, the message is still returned, with ip set to
            // "unknown".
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
        // STOPPED is set before waiting, so an info request made during the wait already reports
        // STOPPED.
        myStatus = ProjectStatus.STOPPED;

        if (worker != null) {
            worker.shutDown();
            // This blocks the calling thread, checking every 100 ms until the worker reports
            // stopped. An interrupt is only printed and polling continues.
            while (worker != null && !worker.stopped()) {
                try {
                    Thread.sleep(SHUTDOWN_CHECKTIME);
                } catch (InterruptedException ie) {
                    System.err.println(this.getClass().getName() + ": Unable to sleep this thread. " + ie.getMessage());
                }
            }
            // Dropping the worker makes a second stop() skip the wait and makes later
            // sleep()/start() calls return early.
            worker = null;
        }
        OutputUtil.info("Worker has stopped!");
    }

    @Override
    public final String getID() {
        // The ID is built only from the cached fields, so every call returns the same value, also
        // after stop().
        return "ReachabilityAgent_Sensor_" + workerDimension + "_" + workerName;
    }
}
