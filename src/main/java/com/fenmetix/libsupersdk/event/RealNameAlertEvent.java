package com.fenmetix.libsupersdk.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Posted after the player closes the real-name alert; the data says what the game must do.
 */
public class RealNameAlertEvent {
    private final Map<String, String> data = new HashMap<>();

    public void setData(String key, String value) {
        data.put(key, value);
    }
}
