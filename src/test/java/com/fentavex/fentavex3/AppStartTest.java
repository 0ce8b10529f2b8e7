/*
 * Robolectric test of a cold start. Host resets the app and launches the main activity, and the
 * test then checks the database singleton, the player and the main screen's visible texts.
 */
package com.fentavex.fentavex3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.script.ScriptDb;
import app.script.UIScript;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** A1: the app starts from the launcher; the database, the player and the main screen are there. */
    @Test
    public void appStartsToTheMainScreen() throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        assertNotNull(ScriptDb.instance);
        assertEquals(1, ScriptDb.instance.getSchemaVersion());
        assertNotNull(MyApp.instance.scriptPlayer);
        // Expects an empty script library right after Host.setUp.
        assertEquals(0, UIScript.listScripts().size());
        List<String> texts = Host.texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Script Library"));
        // Only the version prefix is fixed, so the rest of the version text may vary.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Version 5.0.")));
    }
}
