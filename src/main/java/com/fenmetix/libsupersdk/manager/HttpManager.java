/*
 * Sends a form-encoded POST off the calling thread and reports the outcome on the context's main
 * looper. Every failure, whether in building the body, connecting, a non-2xx status or reading, is
 * logged and turned into onCancelled; there is no retry. The connection is disconnected on both
 * paths.
 */
package com.fenmetix.libsupersdk.manager;

import android.content.Context;
import android.os.Handler;

import com.fenmetix.libsupersdk.manager.i.IHttpListener;
import com.fenmetix.libsupersdk.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpManager {
    /**
     * POSTs the params form-encoded in UTF-8 on a background thread. The listener is called on the
     * main thread: onResponse with a 2xx reply's body, onCancelled for any failure.
     */
    public static void doSubmitRequest(Context context, final String url, final Map<String, String> params,
                                       final Map<String, String> headers, final IHttpListener listener) {
        // Created before the thread starts, from the context's main looper, so the listener runs
        // on the main thread whatever thread calls this.
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    StringBuilder body = new StringBuilder();
                    // Pairs follow the map's iteration order and are URL-encoded, with a null
                    // value written as the text "null": {"a":"1 2","b":null} gives a=1+2&b=null. A
                    // null params map throws inside the try and so ends in onCancelled.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append("&");
                        }
                        body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                                .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                    }
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    // Both the connect and the read time out after 10 s; a timeout ends in
                    // onCancelled.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            // Headers are set after the default Content-Type, so a caller's
                            // Content-Type replaces it.
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // Closing the stream completes the body before getResponseCode waits for the
                    // reply.
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = conn.getResponseCode();
                    // Integer division keeps only the hundreds digit: 200 and 204 pass, while 302,
                    // 404 and 500 throw and end in onCancelled.
                    if (code / 100 != 2) {
                        throw new IllegalStateException("HTTP " + code);
                    }
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            response.write(buffer, 0, length);
                        }
                    }
                    // The body is always decoded as UTF-8, whatever charset the reply declares.
                    final String result = response.toString("UTF-8");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(result);
                        }
                    });
                } catch (Exception e) {
                    LogUtil.d("HttpManager request " + url + " failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled();
                        }
                    });
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
