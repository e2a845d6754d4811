/*
 * Stand-in for Batch push's Config (see Batch.java): holds the API key.
 */
package com.batch.android;

public class Config {

    private final String mApiKey;

    public Config(String apiKey) {
        mApiKey = apiKey;
    }

    String getApiKey() {
        return mApiKey;
    }
}
