/*
 * Supplies the Android implementations of the base utility class's hooks: the app version name,
 * the files directory, analytics events, remote log entries and local trace output. In debug mode
 * both logEvent and writeLog only call writeTrace, so nothing leaves the device. Otherwise events
 * go to Firebase Analytics, and log entries are posted as form fields through Volley. writeTrace
 * prefixes each message with the thread id and caller, passes it to addLogEntry, echoes it to
 * logcat in debug mode, and in test mode appends it to a trace file. That file is opened on first
 * use and kept in the static logWriter. The constructor fills the static marketUrl from the
 * package name.
 */
package app.core;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import app.script.LicenseManager;
import app.script.FentavexUtil;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentavex.fentavex3.AppHelper;
import com.fentavex.fentavex3.MyApp;
import com.fentavex.fentavex3free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class AppLogger extends FentavexUtil
{
    /**
     * Shared by all instances and never closed here. It stays null until a test-mode trace opens
     * the file, and while it is null each later trace tries to open the file again.
     */
    private static Writer logWriter;
    /**
     * Static but only set by the constructor, so it is null until an AppLogger has been created;
     * each new instance writes the same value again.
     */
    public static String marketUrl;

    public AppLogger()
    {
        marketUrl = "market://details?id=" + MyApp.instance.getPackageName();
    }

    @Override
    public String appVersionName()
    {
        try
        {
            return MyApp.instance.getPackageManager().getPackageInfo(MyApp.instance.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Traces through the shared instance rather than this object, then falls back to a
            // fixed text so callers always get a non-null name.
            FentavexUtil.instance.writeTrace("NameNotFoundException");
            return "Unknown Version";
        }
    }

    @Override
    public int stackOffset()
    {
        return 2;
    }

    @Override
    public String filesDirPath()
    {
        return AppHelper.filesDirPath;
    }

    @Override
    public void logEvent(String eventName, String contentType, String contentId)
    {
        // In debug mode the event is only traced and is never sent to analytics.
        if (FentavexUtil.debugEnabled)
        {
            FentavexUtil.instance.writeTrace(eventName + " | " + contentType + " | " + contentId);
        }
        else
        {
            Bundle params = new Bundle();
            // contentType is stored as the item category and contentId as the item name, while
            // eventName becomes the analytics event name.
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, contentType);
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, contentId);
            MyApp.instance.analytics.logEvent(eventName, params);
        }
    }

    @Override
    public void writeLog(LogLevel verbosity, final String logData)
    {
        // Read before the branch so that the anonymous request subclass below can capture it as an
        // effectively final local.
        String verbosityCode = verbosity.getTag();

        if (FentavexUtil.debugEnabled)
        {
            writeTrace("verbosityCode:" + verbosityCode + " logData:" + logData);
        }
        else
        {
            // Method 1 is a POST request, to the log server URL setting
            String url = PreferenceManager.getDefaultSharedPreferences(MyApp.instance).getString(MyApp.instance.getString(R.string.pref_logServerUrl_key), "https://applog.example/php/logAddEntry.php");
            // The response body is ignored on success; on failure the error is only traced, with
            // no retry.
            StringRequest req = new StringRequest(Request.Method.POST, url, response ->
            {
                // Nothing to do, simply eat response on success
            }, error ->
            {
                writeTrace("Volley error" + error.getLocalizedMessage());
            })
            {
                @Override
                protected Map<String, String> getParams()
                {
                    // Volley calls getParams when it encodes the POST body, so the time, device id
                    // and app version are read at send time rather than when writeLog was called.
                    Map<String, String> params = new HashMap<>();
                    params.put("logVersion", "2");
                    params.put("time", AppHelper.currentTimestamp());
                    // The null checks let a log entry go out before the license or utility
                    // singletons exist; such fields carry "Not Init".
                    params.put("deviceId", (LicenseManager.instance != null) ? LicenseManager.instance.getProductId() : "Not Init");
                    params.put("osVersion", Integer.toString(Build.VERSION.SDK_INT));
                    params.put("appVersion", (FentavexUtil.instance != null) ? FentavexUtil.instance.appVersionName() : "Not Init");
                    params.put("verbosity", verbosityCode);
                    params.put("logData", logData);

                    return params;
                }
            };

            // A new request queue is created for every log entry.
            Volley.newRequestQueue(MyApp.instance).add(req);
        }
    }

    @Override
    public void writeTrace(String message)
    {
        // Prefix with thread id and calling class and method
        message = Thread.currentThread().getId() + " " + callerClassName(2) + "." + callerMethodName(2) + " " + message;

        // addLogEntry gets the prefixed message without a timestamp; only the trace file line gets
        // one.
        addLogEntry(message);

        // One clock reading serves both the trace file name and the line prefix.
        Time timeNow = new Time();
        timeNow.setToNow();

        if (FentavexUtil.debugEnabled)
        {
            Log.d("Fentavex", message);
        }

        if (FentavexUtil.testMode)
        {
            if (logWriter == null)
            {
                String debugPath = AppHelper.filesDirPath + "/" + "Debug";
                // The name holds the time of the first test-mode trace, so one file collects every
                // trace for as long as logWriter lives. The Debug folder is not created here, and
                // if the open fails the trace is dropped.
                String traceFileName = "LogCat " + timeNow.format2445() + ".txt";
                File outputFile = new File(debugPath + "/" + traceFileName);
                try
                {
                    logWriter = new OutputStreamWriter(new FileOutputStream(outputFile), FentavexUtil.ansiCharset);
                }
                catch (Exception e)
                {
                    return;
                }
            }

            try
            {
                String prefix = timeNow.format3339(false);
                logWriter.write(prefix + " " + message + FentavexUtil.lineSeparator);
                // Flushing after every line keeps the file complete up to the last trace even if
                // the process ends abruptly.
                logWriter.flush();
            }
            catch (IOException e)
            {
                // Trace file write failures are ignored
            }
        }
    }
}
