/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: receives the
 * SDK's state changes, the authorization answer among them.
 */
package com.iflytek.aikit.core;

public interface CoreListener {

    void onAuthStateChange(ErrType type, int code);
}
