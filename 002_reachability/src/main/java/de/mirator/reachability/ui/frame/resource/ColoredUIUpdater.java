package de.mirator.reachability.ui.frame.resource;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.mirator.livingplace.messaging.activemq.wrapper.LPSubscriber;
import de.mirator.reachability.StopableObject;
import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.json.JsonReachabilityInformation;
import de.mirator.reachability.ui.frame.ColoredUI;
import de.mirator.reachability.util.ConnectionUtil;

import java.util.HashMap;
import java.util.Map;

public class ColoredUIUpdater extends Thread implements StopableObject {
	/**
	 * The ColoredUI instance which displays the updates.
	 */
	private ColoredUI                                  ui = null;

	/**
	 * The flag which marks the updater to shut down at the next awake.
	 */
	private volatile boolean                           shutDown = false;

	/**
	 * A LPSubscriber connection. Used to fetch reachability information from a topic.
	 */
	private LPSubscriber                               infoTopic = null;
	
	/**
	 * The current status of each ReachabilityGroup.
	 */
	private Map<ReachabilityGroup, ReachabilityStatus> internalStatus = new HashMap<ReachabilityGroup, ReachabilityStatus>();

	/**
	 * ColoredUIUpdater.
	 *
	 * @param sourceUI ColoredUI to display the updates on
	 */
	public ColoredUIUpdater(ColoredUI sourceUI) {
		ui = sourceUI;
	}

	@Override
	public final void shutDown() {
		// The flag is read only at the top of the working loop, so the updater stops after the
		// current message is handled.
		shutDown = true;
	}

	@Override
	public final boolean isActive() {
		return !shutDown;
	}

	@Override
	public final void run(){
		/* Connect to message topics */
		init();

		String     msg    = null;
		JsonReachabilityInformation info = null;
		Gson       g      = null;

		/* Start working loop till an exit is requested */
		while(isActive()) {
			// The loop polls without waiting when no message arrives, so it keeps running until
			// shutDown is called.
			if((msg = ConnectionUtil.getMessageOnTopic(this.infoTopic)) != null){
				/* Parse message */
				g    = new Gson();
				try {
					info = g.fromJson(msg, JsonReachabilityInformation.class);
				} catch (JsonSyntaxException e) {
					info = null;
				}
				// A message that is unreadable or holds no status map changes nothing.
				if (info == null || info.currentStatus == null) {
					continue;
				}

				/* Update current status */
				for (Map.Entry<ReachabilityGroup, ReachabilityStatus> state : info.currentStatus.entrySet()) {
					// Only groups set up in init are updated; groups unknown to this updater are
					// ignored.
					if (internalStatus.containsKey(state.getKey())) {
						internalStatus.put(state.getKey(), state.getValue());
					}
				}

				/* Let UI display updates */
				ui.refresh(this.internalStatus);
			}
		}

		/* Close open topics an exit */
		end();
	}

	/**
	 * Initializes the updater by connecting to all required topics.
	 */
	public final void init(){
		/* Open topic for incoming information */
		String infoTopicName = MainConfig.get("REACHABILITY_AGENT_RESULT_TOPIC");
		// Topic and default statuses are set before the loop, so the first refresh already lists
		// every group.
		infoTopic            = ConnectionUtil.getSubscriber(infoTopicName, this);
		
		/* Set up default status */
		for (ReachabilityGroup group : ReachabilityGroup.values()) {
			// Every group starts as NOT_CALCULATED until a message reports its status.
			internalStatus.put(group, ReachabilityStatus.NOT_CALCULATED);
		}
	}

	/**
	 * Ends the updater by closing all connections to message topics.
	 */
	public final void end(){
		// The subscriber is null if init never ran, so disconnecting is skipped then.
		if(infoTopic != null) {
			infoTopic.disconnect();
		}
	}
}
