package com.caltavia.ttplugins.core.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The configuration sections ("global", "additionalConfig", "adjust", ...) that ship with the app
 * as assets, one JSON file a section. A missing or broken section reads as an empty object.
 */
public class TTPConfiguration {

    private static final String TAG = TTPConfiguration.class.getSimpleName();
    private final TTPAppInfo mAppInfo;

    public TTPConfiguration(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    protected String getConfigurationsFolder() {
        return "ttpConfigurations";
    }

    public JSONObject getConfiguration(String name) {
        String path = getConfigurationsFolder() + "/" + name + ".json";
        try (InputStream in = mAppInfo.getActivity().getAssets().open(path)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "getConfiguration:: no configuration at " + path + ": " + e.getMessage());
            return new JSONObject();
        }
    }
}
