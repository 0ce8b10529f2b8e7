package com.fentavex.fentavex3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): runs the app under Robolectric and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        MainActivity main = Host.launch().get();
        System.out.println("Main screen:");
        for (String text : Host.texts(main.getWindow().getDecorView()))
            System.out.println("  " + text);
    }
}
