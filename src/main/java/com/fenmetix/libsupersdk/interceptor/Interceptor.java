package com.fenmetix.libsupersdk.interceptor;

/**
 * Handles a result before the SDK passes it on; returns true when it was handled.
 */
public interface Interceptor<T> {
    boolean intercept(T t);
}
