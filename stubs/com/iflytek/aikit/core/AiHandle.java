/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: a session handle;
 * a non-zero code means the session did not start.
 */
package com.iflytek.aikit.core;

public class AiHandle {

    private final int code;

    AiHandle(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
