/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: a text payload
 * under a key.
 */
package com.iflytek.aikit.core;

public class AiText {

    private final String key;
    private String data;
    private boolean valid;

    private AiText(String key) {
        this.key = key;
    }

    public static AiText get(String key) {
        return new AiText(key);
    }

    public AiText data(String data) {
        this.data = data;
        return this;
    }

    /**
     * Marks the payload complete.
     */
    public AiText valid() {
        valid = true;
        return this;
    }
}
