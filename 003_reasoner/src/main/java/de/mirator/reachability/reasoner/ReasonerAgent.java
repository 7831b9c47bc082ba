package de.mirator.reachability.reasoner;

import de.mirator.lifecycle.agent.LifeCycleAgent;
import de.mirator.lifecycle.agent.LifeCycleApp;
import de.mirator.lifecycle.data.JsonInfoMessage;
import de.mirator.lifecycle.data.ProjectStatus;
import de.mirator.reachability.ProjectInfo;
import de.mirator.reachability.util.OutputUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReasonerAgent implements LifeCycleAgent {

	/**
	 * Only reflects lifecycle orders; the worker's actual state is tracked by its own silent and
	 * stopped flags.
	 */
	private ProjectStatus myStatus;

	// the time the main thread will sleep, while waiting for worker to stop
	private static final long SHUTDOWN_CHECKTIME = 100;

	private Reasoner worker = null;

	private String workerName = null;

	public ReasonerAgent(Reasoner reasoner) {
		super();
		this.worker = reasoner;
		this.workerName = this.worker.getClass().getSimpleName();
		OutputUtil.info("*******************************");
		OutputUtil.info("** New life cycle agent '"
				+ this.getClass().getSimpleName() + "' started");
		OutputUtil.info("*******************************");
		OutputUtil.info("** - ID:            '" + this.getID() + "'");
		OutputUtil.info("** - Current state: '" + ProjectStatus.SLEEPING + "'");
		OutputUtil.info("*******************************");

		// The worker starts before the lifecycle thread, so it registers and runs silently before
		// any start order arrives.
		this.worker.start();
		// Set before the lifecycle thread starts, so an early order is not overwritten.
		this.myStatus = ProjectStatus.SLEEPING;

		LifeCycleApp lifecycle = new LifeCycleApp();
		lifecycle.setLifeCycleAgent(this);
		// Lifecycle messages are handled on a separate thread, which calls back sleep(), start()
		// and stop().
		new Thread(lifecycle).start();
	}

	@Override
	public final void sleep() {
		OutputUtil.info("Getting Sleeping Order");
		// After stop() the worker is gone and the agent stays STOPPED.
		if (this.worker == null) {
			return;
		}
		this.myStatus = ProjectStatus.SLEEPING;
		this.worker.setSilent(true);
	}

	/**
	 * Reports myStatus only, which can differ from the worker's actual state.
	 */
	public final JsonInfoMessage getInfoMessage() {
		JsonInfoMessage msg = new JsonInfoMessage();
		msg.author = "Jane Doe <jane.doe@mail.example>";
		msg.Id = this.getID();
		msg.status = this.myStatus.toString();
		msg.Version = ProjectInfo.REACHABILITY_AGENT_VERSION;
		try {
			msg.ip = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException ex) {
			Logger.getLogger(ReasonerAgent.class.getName()).log(Level.SEVERE,
					null, ex);
			msg.ip = "unknown";
		}
		msg.misc = "An agent to determine the reachability of the inhabitant with a "
				+ "smart environment.";
		OutputUtil.info("Sending INFO Message");
		return msg;
	}

	@Override
	public final void start() {
		OutputUtil.info("Getting Starting Order!");
		// After stop() the worker is gone and the agent stays STOPPED.
		if (this.worker == null) {
			return;
		}
		this.myStatus = ProjectStatus.RUNNING;
		this.worker.setSilent(false);
	}

	@Override
	public final void stop() {
		OutputUtil.info("Getting Stopping Order!");
		this.myStatus = ProjectStatus.STOPPED;
		if (this.worker != null) {
			this.worker.shutDown();
			// Blocks the caller until the worker thread has finished end(), checking every
			// SHUTDOWN_CHECKTIME ms; there is no timeout.
			while (this.worker != null) {
				if (this.worker.stopped()) {
					break;
				} else {
					try {
						Thread.sleep(SHUTDOWN_CHECKTIME);
					} catch (InterruptedException e) {
						System.err.println(this.getClass().getName()
								+ ": Unable to sleep this thread. "
								+ e.getMessage());
					}
				}
			}
			// After this, sleep() and start() leave the agent STOPPED.
			this.worker = null;
		}
		OutputUtil.info("Worker has stopped!");
	}

	/**
	 * Creates the unique identifier for this agent.
	 *
	 * @return
	 */
	public final String getID() {
		// Unlike Reasoner.getID(), this has no random suffix.
		return "ReachabilityAgent_Reasoner_" + this.workerName;
	}
}
