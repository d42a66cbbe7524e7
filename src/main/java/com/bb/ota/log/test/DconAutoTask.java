package com.bb.ota.log.test;

import android.content.SharedPreferences;
import android.provider.Settings;

import com.bb.ota.BuildConfig;
import com.bb.ota.MyApplication;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Reports this device to the dcon server, on a thread of its own, at once and then on an interval:
 * one line with the device's ANDROID_ID and the app's version. The server is the settings
 * DCON_PRO_SERVER and DCON_PRO_PORT: the app's preferences where set there, else BuildConfig.
 */
public class DconAutoTask {
    private static final long INTERVAL_MS = TimeUnit.HOURS.toMillis(1);
    private static final int TIMEOUT_MS = 15000;
    private final String name;

    public DconAutoTask(String name) {
        this.name = name;
    }

    public void start() {
        Thread thread = new Thread(() -> {
            while (true) {
                report();
                try {
                    Thread.sleep(INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void report() {
        SharedPreferences sp = MyApplication.getInstance().getSp();
        String host = sp.getString("DCON_PRO_SERVER", BuildConfig.DCON_PRO_SERVER);
        int port = Integer.parseInt(sp.getString("DCON_PRO_PORT", String.valueOf(BuildConfig.DCON_PRO_PORT)));
        String androidId = Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write("androidId=" + androidId + " version=" + BuildConfig.VERSION_NAME + "\n");
            out.flush();
            Timber.i("%s reported to %s:%d", name, host, port);
        } catch (IOException e) {
            Timber.w(e, "%s could not reach %s:%d", name, host, port);
        }
    }
}
