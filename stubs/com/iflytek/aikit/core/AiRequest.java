/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: a request of
 * parameters and payloads for an ability session.
 */
package com.iflytek.aikit.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AiRequest {

    private final Map<String, Object> params = new LinkedHashMap<>();
    private final List<AiText> payloads = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final AiRequest request = new AiRequest();

        public Builder param(String key, String value) {
            request.params.put(key, value);
            return this;
        }

        public Builder param(String key, int value) {
            request.params.put(key, value);
            return this;
        }

        public Builder payload(AiText text) {
            request.payloads.add(text);
            return this;
        }

        public AiRequest build() {
            return request;
        }
    }
}
