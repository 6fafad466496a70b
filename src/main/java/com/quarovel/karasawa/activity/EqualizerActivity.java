/*
 * Hosts EqualizerFragment in the container and styles the screen through ActivityStyle, titled
 * with the equalizer string.
 */
package com.quarovel.karasawa.activity;

import android.app.Activity;
import android.os.Bundle;

import com.quarovel.karasawa.R;
import com.quarovel.karasawa.fragment.EqualizerFragment;
import com.quarovel.karasawa.util.Constants;

/**
 * A activity to display equalizer fragment.
 */
public class EqualizerActivity extends Activity implements Constants {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);

        // On recreation the fragment manager restores the fragment itself; adding again would
        // stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new EqualizerFragment()).commit();
        }

        ActivityStyle.setActionBar(this);
        ActivityStyle.setTaskCard(this);
        ActivityStyle.setScreenOrientation(this);
        ActivityStyle.setTitle(this, getString(R.string.equalizer));
    }
}
