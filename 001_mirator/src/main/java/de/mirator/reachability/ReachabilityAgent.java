package de.mirator.reachability;

import de.mirator.lifecycle.agent.LifeCycleAgent;
import de.mirator.lifecycle.agent.LifeCycleApp;
import de.mirator.lifecycle.data.JsonInfoMessage;
import de.mirator.lifecycle.data.ProjectStatus;
import de.mirator.reachability.util.OutputUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reachability Life Cycle Agent Class.
 * Runs a ReachabilityWorker and switches it on and off according to the
 * life cycle orders received through a LifeCycleApp.
 */
public class ReachabilityAgent implements LifeCycleAgent {

    /**
     * Poll interval in ms while waiting for the worker to end.
     */
    private static final long SHUTDOWN_CHECKTIME = 100L;
    private ReachabilityWorker worker = null;
    /**
     * The current status of this agent.
     */
    private ProjectStatus myStatus;

    /**
     * Constructor that instantiates a new ReachabiltiyAgent
     */
    public ReachabilityAgent() {
        // Reports SLEEPING because the worker starts inactive until a start order arrives.
        OutputUtil.info("*******************************");
        OutputUtil.info("** New life cycle agent '" + this.getClass().getSimpleName() + "' started");
        OutputUtil.info("*******************************");
        OutputUtil.info("** - ID:            '" + getID() + "'");
        OutputUtil.info("** - Current state: '" + ProjectStatus.SLEEPING + "'");
        OutputUtil.info("*******************************");

        worker = new ReachabilityWorker();
        worker.start();
        // Set before the listener starts, so an early order finds a status and is not overwritten.
        myStatus = ProjectStatus.SLEEPING;

        // Add our new agent to the main app
        LifeCycleApp lifecycle = new LifeCycleApp();
        lifecycle.setLifeCycleAgent(this);
        new Thread(lifecycle).start();
    }

    @Override
    public final void sleep() {
        OutputUtil.info("Getting Sleeping Order");
        // After stop() has set worker to null, the agent stays STOPPED.
        if (worker == null) {
            return;
        }
        myStatus = ProjectStatus.SLEEPING;
        worker.activ(false);
    }

    @Override
    public final JsonInfoMessage getInfoMessage() {
        JsonInfoMessage msg = new JsonInfoMessage();
        msg.author = ProjectInfo.REACHABILITY_AGENT_AUTHOR;
        msg.Id = getID();
        // The status name, such as RUNNING or SLEEPING.
        msg.status = myStatus.toString();
        msg.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
        try {
            // On lookup failure the ip is reported as "unknown" rather than failing the message.
            msg.ip = InetAddress.getLocalHost().toString();
        } catch (UnknownHostException ex) {
            Logger.getLogger(ReachabilityAgent.class.getName()).log(Level.SEVERE, null, ex);
            msg.ip = "unknown";
        }
        msg.misc = ProjectInfo.REACHABILITY_AGENT_DESCRIPTION;
        OutputUtil.info("Sending INFO Message");
        return msg;
    }

    @Override
    public final void start() {
        OutputUtil.info("Getting Starting Order!");
        // After stop() has set worker to null, the agent stays STOPPED.
        if (worker == null) {
            return;
        }
        myStatus = ProjectStatus.RUNNING;
        worker.activ(true);
    }

    @Override
    public final void stop() {
        OutputUtil.info("Getting Stopping Order!");
        myStatus = ProjectStatus.STOPPED;
        if (worker != null) {
            worker.shutDown();
            // Blocks the listener thread until the worker ends; an interrupt only logs and keeps
            // waiting.
            while (!worker.ended()) {
                try {
                    Thread.sleep(SHUTDOWN_CHECKTIME);
                } catch (InterruptedException e) {
                    System.err.println(this.getClass().getName() + ": Unable to sleep this thread. " + e.getMessage());
                }
            }
            // Makes a repeated stop order skip the shutdown.
            worker = null;
        }
        OutputUtil.info("Worker has stopped!");
    }

    @Override
    public final String getID() {
        // Order Ids must equal this name to address this agent.
        return ProjectInfo.REACHABILITY_AGENT_NAME;
    }

    public static void main(String[] args) {
        // silence log4j output
        org.apache.log4j.Logger.getRootLogger().removeAllAppenders();

        // The constructor starts the worker and listener threads, which keep the program alive.
        new ReachabilityAgent();
    }
}
