package de.mirator.reachability.reasoner;

import de.mirator.reachability.StopableObject;
import de.mirator.reachability.enumeration.ReachabilityGroup;
import de.mirator.reachability.enumeration.ReachabilityStatus;

import java.util.Map;

/**
 * This interface defines the basic methods a reasoning engine has to
 * implement.
 *
 */
public interface ReasoningEngine extends Runnable, StopableObject {

	/**
	 * Key used to determine the source of a property file.
	 */
	public static final String PROPERTY_FILE_SOURCE_KEY = "REASONING_ENGINE_PROPERTY_SOURCE";

	/**
	 * Gets the reachability status to evaluate of one specific reachability
	 * group.
	 *
	 * @return
	 */
	ReachabilityStatus getEstimatedReachability(
			ReachabilityGroup reachabilityGroup);

	/**
	 * This method is used to gather estimations of the current reachability of
	 * the user in all different {@link ReachabilityGroup} groups.
	 *
	 * @return map, never <code>null</code>. All distinct reachability groups
	 * will be estimated!
	 */
	Map<ReachabilityGroup, ReachabilityStatus> getEstimatedReachability();

	/**
	 * Hands over user feedback to the reasoning engine.
	 *
	 * @param group
	 * @param status
	 */
	void handleFeedback(ReachabilityGroup group, ReachabilityStatus status);

	/**
	 * This method is possible to "dump" some important information of the
	 * reasoning engine to the console. This dump should be some more or less
	 * comfortable, human readable output (can be used for "do it all yourself"
	 * testing of a specific engine).
	 */
	void dump();

	/**
	 * This starts the reasoning engine.
	 */
	void start();

	/**
	 * Sets whether the engine keeps its estimations to itself.
	 *
	 * @param state
	 */
	void setSilent(boolean state);

	/**
	 * @return true while the engine publishes no estimations
	 */
	boolean isSilent();

	/**
	 * @return true once the engine has ended after a shut down
	 */
	boolean stopped();
}
