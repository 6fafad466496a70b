package com.quarovel.karasawa.iab;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the billing inventory (see IabHelper): owns nothing unless a test says so.
 */
public class Inventory {

    private static final Set<String> sOwnedSkus = new HashSet<>();

    /**
     * For tests only: the app never calls it.
     */
    public static void setOwnedForTest(String sku, boolean owned) {
        if (owned) {
            sOwnedSkus.add(sku);
        } else {
            sOwnedSkus.remove(sku);
        }
    }

    public Purchase getPurchase(String sku) {
        return sOwnedSkus.contains(sku) ? new Purchase(sku) : null;
    }
}
