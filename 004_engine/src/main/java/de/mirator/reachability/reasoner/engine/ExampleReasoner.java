/*
 * Reasoner that loads its properties at construction from the source named by
 * REASONING_ENGINE_PROPERTY_SOURCE, logs each batch of sensor data, and reports NOT_CALCULATED for
 * every reachability group. Property requests are routed by ConfigType: REASONER reads or saves
 * that same source, SYSTEM updates go to MainConfig, and other types return empty properties or do
 * nothing. main hands a new instance to a ReasonerAgent.
 */
package de.mirator.reachability.reasoner.engine;

import de.mirator.reachability.conf.MainConfig;
import de.mirator.reachability.conf.ReasonerConfig;
import de.mirator.reachability.conf.enumeration.ConfigType;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;
import de.mirator.reachability.json.JsonReachabilitySensorData;
import de.mirator.reachability.reasoner.Reasoner;
import de.mirator.reachability.reasoner.ReasonerAgent;
import de.mirator.reachability.util.OutputUtil;
import de.mirator.reachability.util.PropertiesUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ExampleReasoner extends Reasoner {
	private static final String MIND_FEEDBACK_KEY = "REASONING_ENGINE_MIND_FEEDBACK";

	private Properties reasonerProps = null;

	private long startingAt = 0;

	/**
	 * Load configuration data.
	 */
	public ExampleReasoner() {
		super();

		// The same key is looked up again in loadCurrentProperties and updateProperties, so
		// reading and saving use one location.
		String propSource = ReasonerConfig.get("REASONING_ENGINE_PROPERTY_SOURCE");

		// Construction time in epoch milliseconds.
		this.startingAt = System.currentTimeMillis();

		// load the reasoner properties
		reasonerProps = PropertiesUtil.getProperties(propSource);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.mirator.reachability.reasoner.Reasoner#setSensorData(de.mirator.
	 * reachability.json.JsonReachabilitySensorData)
	 */
	@Override
	protected final void setSensorData(JsonReachabilitySensorData data) {
		// DUMMY logging...
		String vals = null;
		// Builds key"x"value pairs in the map's iteration order, e.g. entries 1→0.5 and 2→3.0 give
		// "1x0.5, 2x3.0"; with an empty map vals stays null and the log shows "values: null".
		for (Map.Entry<Integer, Double> x : data.Values.entrySet()) {
			// Only the first pair is written without the leading ", " separator.
			if (vals == null) {
				vals = x.getKey() + "x" + x.getValue();
			} else {
				vals += ", " + x.getKey() + "x" + x.getValue();
			}
		}

		OutputUtil.info("Receiving new SensorData: " + data.Dimension + " values: " + vals);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.mirator.reachability.reasoner.Reasoner#getEstimatedReachability()
	 */
	@Override
	public final Map<ReachabilityGroup, ReachabilityStatus> getEstimatedReachability() {
		// One entry per enum constant, each taken from the single-group overload, so the map holds
		// every group.
		Map<ReachabilityGroup, ReachabilityStatus> result = new HashMap<ReachabilityGroup, ReachabilityStatus>();
		for (ReachabilityGroup group : ReachabilityGroup.values()) {
			result.put(group, getEstimatedReachability(group));
		}
		return result;
	}

	@Override
	public final ReachabilityStatus getEstimatedReachability(ReachabilityGroup group) {
		// DUMMY
		return ReachabilityStatus.NOT_CALCULATED;
	}

	@Override
	public void handleFeedback(ReachabilityGroup group, ReachabilityStatus status) {

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mirator.reachability.reasoner.Reasoner#getValuesForProperty(
	 * java.lang.String)
	 */
	@Override
	public final Map<String, String> getValuesForProperty(String property) {
		return new HashMap<String, String>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.mirator.reachability.reasoner.Reasoner#loadCurrentProperties(de.
	 * mirator.reachability.conf.enumeration.ConfigType)
	 */
	@Override
	public final Properties loadCurrentProperties(ConfigType type) {
		Properties props = new Properties();
		// Only REASONER reads from a source; any other type returns a new, empty Properties.
		switch (type) {
		case REASONER: {
			String propSource = ReasonerConfig.get("REASONING_ENGINE_PROPERTY_SOURCE");
			props = PropertiesUtil.getProperties(propSource);
			break;
		}
		default:
			break;
		}
		return props;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.mirator.reachability.reasoner.Reasoner#updateProperties(java.util.
	 * Properties, java.util.Properties,
	 * de.mirator.reachability.conf.enumeration.ConfigType)
	 */
	@Override
	public final void updateProperties(Properties newProps, Properties changed, ConfigType type) {
		switch (type) {
		// SYSTEM changes are handed to MainConfig, and this reasoner's own properties are left as
		// they are.
		case SYSTEM:
			MainConfig.updateProperties(newProps);
			break;
		case REASONER:
			String propSource = ReasonerConfig.get("REASONING_ENGINE_PROPERTY_SOURCE");
			// The new properties replace the current ones before they are saved.
			this.reasonerProps = newProps;
			// Saving comes before pushProperties, so the source already holds the new values when
			// they are pushed.
			PropertiesUtil.save(reasonerProps, propSource);
			pushProperties();
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.mirator.reachability.reasoner.Reasoner#cleanUp()
	 */
	@Override
	protected final void cleanUp() {
		// Cleanup runs through dump.
		this.dump();
	}

	@Override
	public void dump() {

	}

	/**
	 * A quick test run.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// Root appenders are removed before the agent starts, so nothing reaching the root logger
		// is written through them.
		Logger.getRootLogger().removeAllAppenders();
		new ReasonerAgent(new ExampleReasoner());
	}
}
