package de.mirator.reachability.reasoner;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.mirator.livingplace.messaging.activemq.wrapper.LPPublisher;
import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.ProjectInfo;
import de.mirator.reachability.StopableObject;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.conf.ReasonerConfig;
import de.mirator.reachability.conf.enumeration.ConfigType;
import de.mirator.reachability.json.JsonReachabilityInformation;
import de.mirator.reachability.json.JsonReachabilityInstruction;
import de.mirator.reachability.json.JsonReachabilitySensorData;
import de.mirator.reachability.properties.PropertyService;
import de.mirator.reachability.properties.PropertyServiceNotifiable;
import de.mirator.reachability.registry.enumeration.RegistryAgentType;
import de.mirator.reachability.registry.enumeration.RegistryMessageType;
import de.mirator.reachability.registry.json.JsonRARegistryMessage;
import de.mirator.reachability.util.ConnectionUtil;
import de.mirator.reachability.util.OutputUtil;

import java.util.Random;

/**
 * Basic abstract class for reasoning engines.
 *
 * MUST have an no-arg constructor!
 *
 */
public abstract class Reasoner extends Thread implements StopableObject,
		ReasoningEngine, PropertyServiceNotifiable {

	/**
	 * Starts silent, so no status is published until setSilent(false) is called, which
	 * ReasonerAgent does in start().
	 */
	private boolean silent = true;

	private String feedbackTopicName = null;
	private String resultTopicName = null;
	private String internalSensorDataTopicName = null;
	private String registryRequestTopicName = null;
	private String registryTopicName = null;

	private LPSubscriber feedbackTopic = null;
	private LPPublisher resultTopic = null;
	private LPSubscriber internalSensorDataTopic = null;
	private LPSubscriber requestRegistryTopic = null;
	private LPPublisher registryTopic = null;

	/**
	 * Written by shutDown() from another thread; volatile, so the worker loop sees the change.
	 */
	private volatile boolean shutDown = false;
	/**
	 * Set only as the last step of end(), after all topics are disconnected; ReasonerAgent.stop()
	 * polls this flag.
	 */
	private volatile boolean stopped = false;

	private Random rand = null;

	/**
	 * Drawn once, so every message of this reasoner carries the same Id.
	 */
	private int idNumber = 0;

	private PropertyService propertyService = null;

	/**
	 * Only topic names are read here; the connections themselves are opened in init() on the
	 * worker thread.
	 */
	protected Reasoner() {
		this.rand = new Random();
		this.idNumber = this.rand.nextInt(Integer.MAX_VALUE);
		this.feedbackTopicName = MainConfig
				.get("REACHABILITY_AGENT_TOPIC");
		this.resultTopicName = MainConfig
				.get("REACHABILITY_AGENT_RESULT_TOPIC");
		this.internalSensorDataTopicName = MainConfig
				.get("INTERNAL_SENSOR_DATA_TOPIC");
		this.registryRequestTopicName = MainConfig
				.get("REACHABILITY_REGISTRY_REQUEST_TOPIC");
		this.registryTopicName = MainConfig
				.get("REACHABILITY_REGISTRY_TOPIC");
	}

	/**
	 * Sets this reasoning engine to be silent or not (not silent means sending
	 * reachability status update message's on the output topic).
	 *
	 * @param state
	 */
	@Override
	public final void setSilent(boolean state) {
		this.silent = state;
	}

	/**
	 * Checks if the status of this agent is currently set to silent (
	 * {@link #setSilent(boolean)}).
	 *
	 * @return
	 */
	@Override
	public final boolean isSilent() {
		return this.silent;
	}

	/**
	 * Checks if this agent is currently active and has not be stopped and shout
	 * down.
	 *
	 * @return
	 */
	@Override
	public final boolean isActive() {
		return !this.shutDown;
	}

	@Override
	public final boolean stopped() {
		return this.stopped;
	}

	/**
	 * Requests this reasoning engine to shut down; the worker loop ends after
	 * its current pass.
	 */
	@Override
	public final void shutDown() {
		this.shutDown = true;
	}

	/**
	 * The actual WORKER method.
	 */
	@Override
	public final void run() {
		// Topics must exist before the REGISTER message, since sendRegistryMessage publishes on
		// registryTopic.
		this.init();
		this.sendInitialRegisterMessage();
		// The loop never blocks or sleeps itself; each pass polls every topic once, so its pace
		// depends on how getMessageOnTopic behaves.
		while (isActive()) {
			this.handleRegisterRequestMessage();
			this.handleActiveUserFeedback();
			this.handleInternalSensorData();
			// While not silent, a status message is published on every pass, not only after new
			// input.
			if (!this.isSilent()) {
				this.publishReachabilityStatus();
			}
		}
		this.end();
	}

	/**
	 * Initializes all topics.
	 */
	private void init() {
		this.feedbackTopic = ConnectionUtil.getSubscriber(
				this.feedbackTopicName, this);
		this.resultTopic = ConnectionUtil.getPublisher(this.resultTopicName,
				this);
		this.internalSensorDataTopic = ConnectionUtil.getSubscriber(
				this.internalSensorDataTopicName, this);
		this.requestRegistryTopic = ConnectionUtil.getSubscriber(
				this.registryRequestTopicName, this);
		this.registryTopic = ConnectionUtil.getPublisher(
				this.registryTopicName, this);

		String descPath = ReasonerConfig
				.get("REASONING_ENGINE_PROPERTY_DESCRIPTION_SOURCE");
		// With no description source configured, the property service is built from the REASONER
		// config type alone.
		if (descPath != null) {
			this.propertyService = new PropertyService(this,
					ConfigType.REASONER, descPath);
		} else {
			this.propertyService = new PropertyService(this,
					ConfigType.REASONER);
		}
		this.propertyService.start();
	}

	private void sendInitialRegisterMessage() {
		this.sendRegistryMessage(RegistryMessageType.REGISTER);
	}

	/**
	 * Checks if registry has send a REGISTER request and if so will send a
	 * REGISTER notification on the registry topic.
	 */
	private void handleRegisterRequestMessage() {
		// Any non-null message counts as a register request; its content is not inspected.
		String json = ConnectionUtil.getMessageOnTopic(this.requestRegistryTopic);
		if (json != null) {
			// TODO logging
			OutputUtil.info("  Recived register request from registry...");
			this.sendRegistryMessage(RegistryMessageType.REGISTER);
		}
	}

	/**
	 * Asks the topic for user feedback messages and gives hand (
	 * {@link #handleFeedback(ReachabilityGroup, ReachabilityStatus)}) them to
	 * the engine, if there is one.
	 */
	private void handleActiveUserFeedback() {
		String msg = ConnectionUtil.getMessageOnTopic(this.feedbackTopic);
		if (msg != null) {
			Gson gson = new Gson();
			JsonReachabilityInstruction feedback = null;
			try {
				feedback = gson.fromJson(msg,
						JsonReachabilityInstruction.class);
			} catch (JsonSyntaxException e) {
				OutputUtil.error("Unreadable feedback message: " + msg);
			}
			// Received at most once per loop pass, so one feedback message is handled per pass;
			// an empty or unreadable one is skipped.
			if (feedback != null) {
				this.handleFeedback(feedback.Group, feedback.Status);
			}
		}
	}

	/**
	 * Asks the topic for internal sensor data messages and gives them to the
	 * engine (
	 * {@link #setSensorData(de.mirator.reachability.json.JsonReachabilitySensorData)}
	 * ), if there is one.
	 */
	private void handleInternalSensorData() {
		String msg = ConnectionUtil.getMessageOnTopic(this.internalSensorDataTopic);
		if (msg != null) {
			Gson gson = new Gson();
			JsonReachabilitySensorData sensorData = gson.fromJson(msg,
					JsonReachabilitySensorData.class);
			this.setSensorData(sensorData);
		}
	}

	/**
	 * Hands received internal sensor data over to the engine.
	 *
	 * @param sensorData
	 */
	protected abstract void setSensorData(JsonReachabilitySensorData sensorData);

	/**
	 * Gets the reachability status of all {@link ReachabilityGroup}'s and
	 * publishes it on the output topic.
	 */
	private void publishReachabilityStatus() {
		JsonReachabilityInformation information = this.getJsonReachabilityInformation();
		ConnectionUtil.setMessageOnTopic(this.resultTopic, information);
	}

	/**
	 * Creates a {@link JsonReachabilityInformation} object (USES
	 * {@link #getEstimatedReachability()}).
	 *
	 * @return
	 */
	private JsonReachabilityInformation getJsonReachabilityInformation() {
		JsonReachabilityInformation msg = new JsonReachabilityInformation();
		msg.Id = this.getID();
		msg.Version = this.getVersion();
		msg.currentStatus = this.getEstimatedReachability();
		msg.Remark = "just random testing stuff";
		return msg;
	}

	/**
	 * Called after the END of the RUN-METHOD. So will be called when
	 * {@link #shutDown()} method was invoked.
	 * <p/>
	 * Sends an UNREGISTER message to the listener and releases all resources
	 * and/or connections.
	 */
	private void end() {
		// UNREGISTER goes out before the registry topic is disconnected further down; reordering
		// would lose it.
		this.sendRegistryMessage(RegistryMessageType.UNREGISTER);
		// Subclass cleanup runs while the property service and all topics are still open.
		this.cleanUp();
		this.propertyService.shutDown();
		if (this.feedbackTopic != null) {
			this.feedbackTopic.disconnect();
		}
		if (this.resultTopic != null) {
			this.resultTopic.disconnect();
		}
		if (this.internalSensorDataTopic != null) {
			this.internalSensorDataTopic.disconnect();
		}
		if (this.requestRegistryTopic != null) {
			this.requestRegistryTopic.disconnect();
		}
		if (this.registryTopic != null) {
			this.registryTopic.disconnect();
		}
		this.stopped = true;
	}

	/**
	 * Cleans up this agent. Removes all resources and/or connections.
	 */
	protected abstract void cleanUp();

	/**
	 * Sends an registration message to the registration listener.
	 *
	 * @param type
	 */
	private void sendRegistryMessage(RegistryMessageType type) {
		JsonRARegistryMessage register = new JsonRARegistryMessage();
		register.Id = this.getID();
		register.Version = this.getVersion();
		register.MessageType = type;
		register.AgentType = RegistryAgentType.REASONER;
		// The simple class name is the human readable name that appears in the registry log lines
		// below.
		register.Name = this.getClass().getSimpleName();
		register.Remark = "Here am I...";

		ConnectionUtil.setMessageOnTopic(this.registryTopic, register);
		if (type.equals(RegistryMessageType.REGISTER)) {
			OutputUtil.info("+ Sending new REASONER registration: '"
					+ register.Name + "'");
		} else {
			OutputUtil.info("- Sending REASONER unregistration: '"
					+ register.Name + "'");
		}
	}

	/**
	 * Publishes all reasoner properties through the property service.
	 */
	protected final void pushProperties() {
		// Null is passed to the property service, which here means publishing all properties.
		this.propertyService.pushProperties(null);
	}

	/**
	 * Creates the identifier for this agent.
	 *
	 * @return
	 */
	protected final String getID() {
		// The random number is drawn once per reasoner, so all its messages carry the same Id,
		// for example "..._Reasoner_Foo_12345".
		return "ReachabilityAgent_Reasoner_" + this.getClass().getSimpleName()
				+ "_" + this.idNumber;
	}

	/**
	 * The current version number of the software.
	 *
	 * @return
	 */
	protected final String getVersion() {
		// TODO: use a configuration
		return ProjectInfo.REACHABILITY_AGENT_VERSION;
	}
}
