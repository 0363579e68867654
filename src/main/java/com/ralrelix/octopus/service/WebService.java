/*
 * Bound service that loads the server base address from resources and hands out a new WebBinder.
 */
package com.ralrelix.octopus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralrelix.octopus2.R;

public class WebService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Set on every bind, so it overwrites any base that getHTTP installed earlier.
        WebBinder.BASE_URL = getResources().getString(R.string.BASE_URL);
        return new WebBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
