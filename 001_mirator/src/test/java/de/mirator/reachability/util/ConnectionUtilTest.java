/*
 * With the broker stopped and an owner whose isActive is false, every ConnectionUtil call must
 * give null or nothing, without an exception.
 */
package de.mirator.reachability.util;

import static org.junit.Assert.assertNull;

import de.mirator.reachability.StopableObject;
import de.mirator.stubs.Broker;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionUtilTest {

    /** An owner that has already stopped. */
    private static final StopableObject STOPPED = new StopableObject() {
        @Override
        public void shutDown() {
        }

        @Override
        public boolean isActive() {
            return false;
        }
    };

    @BeforeClass
    public static void noBroker() throws Exception {
        // Stops the embedded broker, so that every connection try fails.
        Broker.stop();
    }

    @Test
    public void noTopicOrNoServerGivesNoConnection() {
        assertNull(ConnectionUtil.getPublisher(null, STOPPED));
        assertNull(ConnectionUtil.getSubscriber(null, STOPPED));
        // one try against no broker, then no retry for a stopped owner
        assertNull(ConnectionUtil.getPublisher("SomeTopic", STOPPED));
        assertNull(ConnectionUtil.getSubscriber("SomeTopic", STOPPED));
        assertNull(ConnectionUtil.getMessageOnTopic(null));
        // Passes only if no exception escapes for a null topic.
        ConnectionUtil.setMessageOnTopic(null, "nothing is sent");
    }
}
