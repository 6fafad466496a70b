package com.quarovel.karasawa.iab;

/**
 * Stand-in for the billing helper's result (see IabHelper): success or failure.
 */
public class IabResult {

    private final boolean mSuccess;

    IabResult(boolean success) {
        mSuccess = success;
    }

    public boolean isFailure() {
        return !mSuccess;
    }
}
