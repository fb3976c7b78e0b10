/*
 * init must run before any write, as it sets the "ttpEvents" folder under the app's files
 * directory. Each write appends one JSON line to files/ttpEvents/<sessionId>/<eventId>, and
 * getEventsFromLogFile turns those lines back into an array string.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes each session's events to the app's files, one log file an event id in a folder a
 * session, and reads a log file back as a JSON array of what was written to it.
 */
public class TTPEventsFileHandler {

    private static final String TAG = TTPEventsFileHandler.class.getSimpleName();
    private static final TTPEventsFileHandler sInstance = new TTPEventsFileHandler();
    private File mEventsFolder;

    public static TTPEventsFileHandler getInstance() {
        return sInstance;
    }

    public void init(TTPServiceManager.ServiceMap serviceMap) {
        TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);
        mEventsFolder = new File(appInfo.getActivity().getFilesDir(), "ttpEvents");
    }

    /**
     * Synchronized with the reader so lines from different threads don't interleave. The writer
     * opens in append mode, and org.json escapes newlines inside strings, so each event stays on
     * one line.
     */
    public synchronized void writeEvent(String sessionId, String eventId, JSONObject eventData) {
        File sessionFolder = new File(mEventsFolder, sessionId);
        // If the folder can't be made, the FileWriter throws and the event is only logged.
        sessionFolder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(sessionFolder, eventId), StandardCharsets.UTF_8, true)) {
            writer.write(eventData.toString());
            writer.write("\n");
        } catch (IOException e) {
            Log.e(TAG, "writeEvent:: " + e.getMessage());
        }
    }

    /**
     * A missing file gives "[]". A line that isn't JSON stops the read there: for lines A, bad, C
     * the answer is [A].
     */
    public synchronized String getEventsFromLogFile(String sessionId, String fileName) {
        JSONArray events = new JSONArray();
        File logFile = new File(new File(mEventsFolder, sessionId), fileName);
        if (logFile.exists()) {
            try {
                for (String line : Files.readAllLines(logFile.toPath(), StandardCharsets.UTF_8)) {
                    events.put(new JSONObject(line));
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "getEventsFromLogFile:: " + e.getMessage());
            }
        }
        return events.toString();
    }
}
