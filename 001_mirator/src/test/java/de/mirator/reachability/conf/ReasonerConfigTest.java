/*
 * Checks that ReasonerConfig loads the file MainConfig names and that ProjectUtil.convertString
 * converts texts.
 */
package de.mirator.reachability.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.mirator.reachability.util.ProjectUtil;

import org.junit.Test;

public class ReasonerConfigTest {

    @Test
    public void readsTheFileThatMainConfigNames() {
        assertTrue(ReasonerConfig.exists());
        assertEquals("resource/reasoner/reasoner.properties", ReasonerConfig.get("REASONING_ENGINE_PROPERTY_SOURCE"));
        // An unknown key gives null, not an exception.
        assertNull(ReasonerConfig.get("NO_SUCH_KEY", Long.class));
    }

    @Test
    public void convertsSettingsToTheWantedType() {
        // " 60000" is trimmed before Long.valueOf; "soon" makes valueOf fail, and that failure
        // becomes null.
        assertEquals(Long.valueOf(60000L), ProjectUtil.convertString(" 60000", Long.class));
        assertEquals("text", ProjectUtil.convertString("text", String.class));
        assertNull(ProjectUtil.convertString("soon", Long.class));
    }
}
