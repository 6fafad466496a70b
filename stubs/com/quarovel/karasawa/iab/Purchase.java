package com.quarovel.karasawa.iab;

/**
 * Stand-in for an owned billing item (see IabHelper).
 */
public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
