/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: one keyed output
 * of a session, such as a chunk of audio.
 */
package com.iflytek.aikit.core;

public class AiResponse {

    private final String key;
    private final byte[] value;

    public AiResponse(String key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }
}
