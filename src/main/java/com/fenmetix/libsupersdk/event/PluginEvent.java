package com.fenmetix.libsupersdk.event;

import java.util.Map;

/**
 * An event the game sends to the plugins: its type names the plugin's job.
 */
public class PluginEvent {
    private final String type;
    private final Map<String, String> params;

    public PluginEvent(String type, Map<String, String> params) {
        this.type = type;
        this.params = params;
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getParams(String key) {
        return params.get(key);
    }
}
