/*
 * Sends GET requests to the OTA server and turns the JSON answers into model objects with Gson,
 * each wrapped in a cold Observable. rxProfile and rxCheckUpdate only build the path and the
 * generic target type. get() makes the network call when the Observable is subscribed, so the
 * caller picks the thread with subscribeOn. The base URL is read again on every request, so a
 * changed preference applies to the next call.
 */
package com.bb.ota.api;

import com.bb.ota.BuildConfig;
import com.bb.ota.MyApplication;
import com.bb.ota.api.model.OtaProfileItem;
import com.bb.ota.api.model.OtaResponse;
import com.bb.ota.api.model.UpdateInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import rx.Observable;

/**
 * The OTA server's API. Its base URL is the setting OTA_URL: the app's preferences where set
 * there, else BuildConfig.
 */
public class OtaApiService {
    private static final int TIMEOUT_MS = 15000;
    private static OtaApiService instance;
    private final Gson gson = new Gson();

    /**
     * Created lazily and synchronized, so two threads calling at once cannot each create an
     * instance.
     */
    public static synchronized OtaApiService getInstance() {
        if (instance == null) {
            instance = new OtaApiService();
        }
        return instance;
    }

    public Observable<OtaResponse<List<OtaProfileItem>>> rxProfile() {
        // The anonymous TypeToken subclass keeps the full generic type, which Gson needs to build
        // the list items as OtaProfileItem.
        return get("profile", new TypeToken<OtaResponse<List<OtaProfileItem>>>() {}.getType());
    }

    /**
     * The newest update of the type above the installed version; the result is null when there is
     * none. An unknown version is left out.
     */
    public Observable<OtaResponse<UpdateInfo>> rxCheckUpdate(String updateType, String currentVersion) {
        // For type "firmware" and version "42" the path is check?type=firmware&version=42; a null
        // version drops the whole version parameter.
        String query = "check?type=" + URLEncoder.encode(updateType)
                + (currentVersion == null ? "" : "&version=" + URLEncoder.encode(currentVersion));
        return get(query, new TypeToken<OtaResponse<UpdateInfo>>() {}.getType());
    }

    private <T> Observable<T> get(String path, Type type) {
        return Observable.fromCallable(() -> {
            // Read inside the callable, that is at subscription time, not when the Observable is
            // built.
            String base = MyApplication.getInstance().getSp().getString("OTA_URL", BuildConfig.OTA_URL);
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                // Any status other than 200, including other 2xx codes, becomes an IOException,
                // which the Observable passes to onError.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("OTA server answered " + conn.getResponseCode() + " to " + path);
                }
                try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty body, so subscribers can receive a null
                    // response.
                    return gson.fromJson(reader, type);
                }
            } finally {
                // Runs after the body is read and also on error, so the connection is released in
                // both cases.
                conn.disconnect();
            }
        });
    }
}
