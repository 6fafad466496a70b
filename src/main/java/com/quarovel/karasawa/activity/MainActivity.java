/*
 * The launcher screen: it hosts MainFragment, styles itself through ActivityStyle and on M and
 * later asks for storage access. The fragment is kept in a field, and permission results, restarts
 * and back presses are passed on to it.
 */
package com.quarovel.karasawa.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.fragment.MainFragment;
import com.quarovel.karasawa.util.Constants;

/**
 * The launcher: hosts the media folder list and asks for the storage permission it needs.
 */
public class MainActivity extends Activity implements Constants {

    private MainFragment mMainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            mMainFragment = new MainFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.container, mMainFragment).commit();
        } else {
            // Recreation restores the fragment, so it is looked up instead of created, keeping the
            // field non-null for the callbacks below.
            mMainFragment = (MainFragment) getFragmentManager().findFragmentById(R.id.container);
        }

        ActivityStyle.setActionBar(this);
        ActivityStyle.setTaskCard(this);
        ActivityStyle.setScreenOrientation(this);

        // Only the write permission is checked, but both read and write are asked for, with
        // request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked; the last result is the write permission in the order
        // requested above, and a grant makes the fragment reload its list.
        if (grantResults.length > 0 && grantResults[grantResults.length - 1]
                == PackageManager.PERMISSION_GRANTED) {
            mMainFragment.actionReload();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The color may have been changed in settings while this screen was stopped.
        ActivityStyle.setActionBar(this);
        mMainFragment.restart();
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment's goBack returns false, having nothing of its
        // own to undo.
        if (!mMainFragment.goBack()) {
            super.onBackPressed();
        }
    }
}
