package com.fenmetix.libsupersdk.event;

/**
 * Posted by the activity when it is destroyed.
 */
public class DestroyEvent {
}
