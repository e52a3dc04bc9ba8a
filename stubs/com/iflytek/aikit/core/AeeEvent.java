/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: session events.
 */
package com.iflytek.aikit.core;

public enum AeeEvent {
    AEE_EVENT_END(1);

    private final int value;

    AeeEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
