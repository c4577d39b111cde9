package com.fenmetix.libsupersdk.manager.i;

/**
 * Called on the main thread with the reply's body, or when the request failed.
 */
public interface IHttpListener {
    void onResponse(String response);

    void onCancelled();
}
