/*
 * On creation, shows AdLoader's interstitial only if init ran and the ad has already loaded;
 * otherwise the page appears without it.
 */
package com.velradex.funny.editor.video.exitpage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velradex.funny.editor.video.R;

/**
 * The page shown on Back from the home screen; Exit (or Back) closes it, and the home screen
 * finishes after it.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        if (AdLoader.interstitial != null && AdLoader.interstitial.isLoaded()) {
            AdLoader.interstitial.show();
        }
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK marks an exit through the button; Back finishes with the default
                // RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
