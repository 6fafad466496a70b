package com.quarovel.karasawa.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the in-app billing helper: the store's billing service can't be reached here. It
 * answers as a store where nothing was paid: setup succeeds, the inventory owns nothing (only a
 * test's own call to {@link Inventory#setOwnedForTest} changes that), every purchase flow ends in
 * a failure, and no activity is started. Results arrive later on the main looper, as the
 * service's do.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mHandler.post(() -> listener.onIabSetupFinished(new IabResult(true)));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        mHandler.post(() -> listener.onQueryInventoryFinished(new IabResult(true), new Inventory()));
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        mHandler.post(() -> listener.onIabPurchaseFinished(new IabResult(false), null));
    }

    /**
     * No purchase activity is ever started, so no result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
