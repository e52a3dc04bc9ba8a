/*
 * Stand-in for iFlytek AIKit (com.iflytek.aikit.core), which no registry serves: the SDK's
 * initialization parameters.
 */
package com.iflytek.aikit.core;

public class BaseLibrary {

    public static class Params {
        private String appId;
        private String apiKey;
        private String apiSecret;
        private String workDir;

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private final Params params = new Params();

            public Builder appId(String appId) {
                params.appId = appId;
                return this;
            }

            public Builder apiKey(String apiKey) {
                params.apiKey = apiKey;
                return this;
            }

            public Builder apiSecret(String apiSecret) {
                params.apiSecret = apiSecret;
                return this;
            }

            public Builder workDir(String workDir) {
                params.workDir = workDir;
                return this;
            }

            public Params build() {
                return params;
            }
        }
    }
}
