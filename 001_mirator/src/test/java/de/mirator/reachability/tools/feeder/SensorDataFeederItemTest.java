/*
 * Writes a temporary story whose items are "type,value,minute", split by '|' and by line, and
 * checks that fromFile keys them by minute.
 */
package de.mirator.reachability.tools.feeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class SensorDataFeederItemTest {

    @Test
    public void readsAStoryKeyedByMinute() throws Exception {
        File story = File.createTempFile("story", ".txt");
        story.deleteOnExit();
        Files.write(story.toPath(), Arrays.asList("temp,21,90|bed,OCCUPIED,605|", "time,1500,1500"));

        Map<Integer, SensorDataFeederItem> items = SensorDataFeederItem.fromFile(story.getPath());

        // The trailing '|' adds no item, so 3 items remain.
        assertEquals(3, items.size());
        // Minute 90 prints as 01:30 and minute 605 as 10:05.
        assertEquals("[01:30] temp (21)", items.get(90).toString());
        assertEquals("[10:05] bed (OCCUPIED)", items.get(605).toString());
        assertEquals("time", items.get(1500).toJsonObject().SensorType);
    }

    @Test
    public void aMissingStoryGivesNoItems() {
        // A missing story gives an empty map rather than null.
        assertTrue(SensorDataFeederItem.fromFile("resource/no/such/story.txt").isEmpty());
    }
}
