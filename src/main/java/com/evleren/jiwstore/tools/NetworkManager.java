/*
 * Each request_post call starts its own thread. That thread rewrites the URL if the override
 * property is set, form-encodes the params, and sends them with any extra headers. It then reads
 * the whole answer as UTF-8 JSON and collects the response headers. The result, or the exception's
 * message, is posted to the main looper, so listener methods run on the UI thread and may touch
 * views. get_wait_dialog builds a plain spinner dialog for callers to show while a request runs.
 */
package com.evleren.jiwstore.tools;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts form fields to the backend on a worker thread and hands the JSON answer back on the main
 * thread. The system property "jiwstore.server" (for example http://127.0.0.1:8080) replaces the
 * scheme and host of every URL and keeps its path.
 */
public class NetworkManager {

    public static void request_post(Context context, String url, HashMap<String, String> params, HashMap<String, String> headers, boolean useCaches, OnRequestNetworkListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String server = System.getProperty("jiwstore.server");
                URL target = new URL(url);
                // getFile keeps both the path and the query, so only the scheme, host and port
                // change.
                if (server != null && !server.isEmpty())
                    target = new URL(server + target.getFile());

                StringBuilder body = new StringBuilder();
                if (params != null)
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // Joins pairs with '&' in the map's iteration order, which HashMap leaves
                        // unspecified. A null value is sent as an empty field, for example "key=".
                        if (body.length() > 0)
                            body.append('&');
                        body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
                    }

                HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                connection.setRequestMethod("POST");
                connection.setUseCaches(useCaches);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                if (headers != null)
                    for (Map.Entry<String, String> header : headers.entrySet())
                        connection.setRequestProperty(header.getKey(), header.getValue());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }

                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                // getInputStream throws for an HTTP error status, so such answers reach onFailed
                // instead of being parsed.
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        answer.write(buffer, 0, n);
                }
                // A body that is not a JSON object makes this constructor throw, which also ends
                // in onFailed.
                JSONObject response = new JSONObject(answer.toString("UTF-8"));

                HashMap<String, String> responseHeaders = new HashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
                    if (header.getKey() != null)
                        responseHeaders.put(header.getKey(), String.join(",", header.getValue()));
                connection.disconnect();

                main.post(() -> listener.onSuccessResponse(response, responseHeaders));
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null", so onFailed never
                // receives null.
                main.post(() -> listener.onFailed(String.valueOf(e.getMessage())));
            }
        }).start();
    }

    public static Dialog get_wait_dialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        // Not cancelable, so the caller must dismiss it itself.
        dialog.setCancelable(false);
        return dialog;
    }

    public interface OnRequestNetworkListener {
        void onSuccessResponse(JSONObject response, HashMap<String, String> responseHeaders);

        void onFailed(String error);
    }
}
