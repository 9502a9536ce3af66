/*
 * Sends one JSON POST off the main thread and delivers the reply to a listener on the main thread.
 * doInBackground writes the params as a UTF-8 body, reads the whole response and turns any
 * exception into null, and onPostExecute hands that result over. As with any AsyncTask, an
 * instance runs only once.
 */
package com.pridevio.insight_school.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pridevio.insight_school.listeners.JsonResponseListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Posts a JSON object to a URL; the answer's body, or null when none came, goes to the listener
public class JsonPostTask extends AsyncTask<Void, Void, String> {

    private final JSONObject params;
    private final String url;
    private final JsonResponseListener listener;

    public JsonPostTask(Context context, JSONObject params, String url, JsonResponseListener listener) {
        this.params = params;
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            // Closing the output stream completes the body before the response is requested.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes("UTF-8"));
            }
            // getInputStream throws for error statuses, so a 4xx or 5xx reply ends in the catch
            // and yields null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.onResponse(response);
    }
}
