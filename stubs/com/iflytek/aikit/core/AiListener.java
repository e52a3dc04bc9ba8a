/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: receives a
 * session's results, events and errors.
 */
package com.iflytek.aikit.core;

import java.util.List;

public interface AiListener {

    void onResult(int handleID, List<AiResponse> outputs, Object usrContext);

    void onEvent(int handleID, int event, List<AiResponse> eventData, Object usrContext);

    void onError(int handleID, int errCode, String errorMsg, Object usrContext);
}
