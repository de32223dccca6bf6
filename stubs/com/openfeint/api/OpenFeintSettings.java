// Stand-in for OpenFeint's settings (a game's server, not rebuilt): holds what the game gives.
package com.openfeint.api;

import java.util.Map;

public class OpenFeintSettings {
    public final String name;
    public final String productKey;
    public final String productSecret;
    public final String appId;
    public final Map<String, Object> settings;

    public OpenFeintSettings(String name, String productKey, String productSecret, String appId,
            Map<String, Object> settings) {
        this.name = name;
        this.productKey = productKey;
        this.productSecret = productSecret;
        this.appId = appId;
        this.settings = settings;
    }
}
