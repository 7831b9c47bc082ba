/*
 * Stand-in for the StressCompanion app's message (outside code that cannot be had here).
 * Written from its caller, StressCompanionAdapter; see README.md.
 */
package de.mirator.stresscompanion.output;

/**
 * The stress level the StressCompanion app publishes.
 */
public class JsonStressCompanionInformation {

    /**
     * The stress levels, from the lowest.
     */
    public enum State {
        RELAXED, NORMAL, STRESSED
    }

    /**
     * The user's current stress level
     */
    public State state;
}
