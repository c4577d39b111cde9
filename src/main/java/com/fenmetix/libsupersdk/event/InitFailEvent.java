package com.fenmetix.libsupersdk.event;

/**
 * Posted when the SDK's init failed.
 */
public class InitFailEvent {
}
