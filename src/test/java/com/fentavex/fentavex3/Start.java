package com.fentavex.fentavex3;

import android.preference.PreferenceManager;

import com.fentavex.fentavex3free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

/** The start command (README): runs the app under Robolectric and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        // the log server stand-in, on this machine; the app's setting points the log at it
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String log = new File("target/logserver.txt").getAbsolutePath();
        logserver.LogServer.main(new String[]{"" + port, log});
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString(
                Host.app().getString(R.string.pref_logServerUrl_key), "http://127.0.0.1:" + port + "/php/logAddEntry.php").apply();
        MainActivity main = Host.launch().get();
        System.out.println("Main screen:");
        for (String text : Host.texts(main.getWindow().getDecorView()))
            System.out.println("  " + text);
        System.out.println("Log entries go to " + log);
    }
}
