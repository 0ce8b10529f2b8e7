package com.fentavex.fentavex3;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.script.ScriptPlayer;

/**
 * Bound service that holds one ScriptPlayer for its whole lifetime.
 */
public class ScriptPlayerService extends Service {

    ScriptPlayer player = new ScriptPlayer();




    // Binder given to clients
    private final IBinder binder = new ScriptPlayerService.LocalBinder();


    @Override
    public void onCreate() {
        // The service is being created
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        return START_NOT_STICKY;
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        ScriptPlayerService getService() {
            return ScriptPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
    }
}
