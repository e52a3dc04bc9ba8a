/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: the SDK's entry
 * point. Its authorization is a licence check that this build cannot pass, so initEntry always
 * reports a refusal to every CoreListener, whenever it was registered, and start always returns a
 * refused handle.
 */
package com.iflytek.aikit.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class AiHelper {

    /**
     * The code of a refused authorization; there is no licence, so it is the only answer.
     */
    private static final int AUTH_REFUSED = 1;

    private static final AiHelper INSTANCE = new AiHelper();

    private final Set<CoreListener> coreListeners = new LinkedHashSet<>();
    private final Map<String, AiListener> abilityListeners = new HashMap<>();
    /**
     * Null until initEntry has run, then the authorization code.
     */
    private Integer authCode;

    private AiHelper() {
    }

    public static AiHelper getInst() {
        return INSTANCE;
    }

    public void setLogInfo(LogLvl level, int mode, String path) {
    }

    public int initEntry(Context context, BaseLibrary.Params params) {
        ArrayList<CoreListener> listeners;
        synchronized (this) {
            authCode = AUTH_REFUSED;
            listeners = new ArrayList<>(coreListeners);
        }
        for (CoreListener listener : listeners) {
            listener.onAuthStateChange(ErrType.AUTH, AUTH_REFUSED);
        }
        return AUTH_REFUSED;
    }

    public void registerListener(CoreListener listener) {
        boolean authDone;
        synchronized (this) {
            authDone = coreListeners.add(listener) && authCode != null;
        }
        if (authDone) {
            listener.onAuthStateChange(ErrType.AUTH, authCode);
        }
    }

    public synchronized void registerListener(String abilityId, AiListener listener) {
        abilityListeners.put(abilityId, listener);
    }

    public AiHandle start(String abilityId, AiRequest request, Object usrContext) {
        return new AiHandle(AUTH_REFUSED);
    }

    public int write(AiRequest request, AiHandle handle) {
        return handle.getCode();
    }

    public int end(AiHandle handle) {
        return 0;
    }

    public synchronized void engineUnInit(String abilityId) {
        abilityListeners.remove(abilityId);
    }

    public synchronized void unInit() {
        coreListeners.clear();
        abilityListeners.clear();
        authCode = null;
    }
}
