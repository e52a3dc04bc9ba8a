/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: a session handle;
 * a non-zero code means the session did not start, and the id is the handleID that listeners get.
 */
package com.iflytek.aikit.core;

public class AiHandle {

    private static int lastId;

    private final int code;
    private final int id;

    AiHandle(int code) {
        this.code = code;
        synchronized (AiHandle.class) {
            this.id = ++lastId;
        }
    }

    public int getId() {
        return id;
    }

    public int getCode() {
        return code;
    }
}
