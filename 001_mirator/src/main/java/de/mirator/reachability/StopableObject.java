package de.mirator.reachability;

/**
 * An object running on its own that can be asked to stop.
 */
public interface StopableObject {

    /**
     * Asks the object to stop its work and release its resources.
     */
    void shutDown();

    /**
     * Tells whether the object is still meant to work, i.e. has not been shut down.
     *
     * @return true until the object is shut down
     */
    boolean isActive();
}
