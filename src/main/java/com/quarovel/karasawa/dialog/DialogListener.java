/*
 * Callback that dialogs use to report a result under their tag.
 */
package com.quarovel.karasawa.dialog;

import java.util.EventListener;

public interface DialogListener extends EventListener {
    void onDialogAction(String tag, Object result);
}
