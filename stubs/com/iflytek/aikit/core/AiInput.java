/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: the builder of
 * a session's input parameters.
 */
package com.iflytek.aikit.core;

public class AiInput {

    public static AiRequest.Builder builder() {
        return AiRequest.builder();
    }
}
