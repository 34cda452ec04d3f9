package com.norrino.applicationactivity;

import android.content.Intent;

import com.norrino.common.GooglePlayBilling;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. A purchase's result reaches only an Activity, so it is handed on to billing.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        GooglePlayBilling.getInstance().processActivityResult(requestCode, resultCode, data);
    }
}
