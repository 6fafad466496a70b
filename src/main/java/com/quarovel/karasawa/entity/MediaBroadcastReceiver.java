/*
 * Turns system media button broadcasts into one in-app broadcast with the action
 * "com.quarovel.karasawa.action_intent". The "action_key" extra holds one of five command strings:
 * play, pause, next, previous or stop. Many key codes share the same command. Only key releases
 * are handled, and the result is sent with LocalBroadcastManager, so it reaches only receivers
 * registered inside this app's process.
 */
package com.quarovel.karasawa.entity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quarovel.karasawa.util.Constants;
import com.quarovel.karasawa.util.Logger;

public class MediaBroadcastReceiver extends BroadcastReceiver implements Constants {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Checking the action for null first prevents a NullPointerException on equals, and any
        // other action is ignored.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            Intent localIntent = new Intent("com.quarovel.karasawa.action_intent");

            // Only ACTION_UP is handled. The ACTION_DOWN event of the same press is skipped, so
            // one press of a button gives one command, not two.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // Forward-type keys (next, fast forward, skip forward, step forward) map to next,
                // and the matching backward keys map to previous. Play/pause, play, record and
                // headset hook all map to play. Pause, close, eject, audio track and top menu map
                // to pause. Only the stop key maps to stop.
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        Logger.d("keycode: play pause");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_play");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        Logger.d("keycode: next");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_next");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        Logger.d("keycode: previous");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_previous");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        Logger.d("keycode: stop");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_stop");
                        break;
                    // Fast forward is not handled as seeking here; it sends the same next command
                    // as the next key.
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        Logger.d("keycode: fast forward");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_next");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        Logger.d("keycode: rewind");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_previous");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        Logger.d("keycode: play");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_play");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        Logger.d("keycode: pause");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                        break;
                    // Close and eject send the pause command rather than stop, so they do not
                    // produce the stop action.
                    case KeyEvent.KEYCODE_MEDIA_CLOSE:
                        Logger.d("keycode: close");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_EJECT:
                        Logger.d("keycode: eject");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_RECORD:
                        Logger.d("keycode: record");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_play");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
                        Logger.d("keycode: audio track");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                        break;
                    // A single-button headset sends KEYCODE_HEADSETHOOK. Here it gives the same
                    // play command as the play/pause key.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        Logger.d("keycode: headset hook");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_play");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                        Logger.d("keycode: skip forward");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_next");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                        Logger.d("keycode: skip backward");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_previous");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
                        Logger.d("keycode: top menu");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_pause");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                        Logger.d("keycode: step forward");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_next");
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                        Logger.d("keycode: step backward");
                        localIntent.putExtra("com.quarovel.karasawa.action_key", "com.quarovel.karasawa.action_previous");
                        break;
                }

                // The broadcast is sent for every key release, including key codes not listed
                // above. For those it carries no "action_key" extra, so receivers have to allow
                // for a missing value.
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            }
        }
    }
}
