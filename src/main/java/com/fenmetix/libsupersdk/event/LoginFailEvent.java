package com.fenmetix.libsupersdk.event;

/**
 * Posted when a login fails.
 */
public class LoginFailEvent {
}
