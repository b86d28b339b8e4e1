package eu.galrenex.android.tools.backlightservice.dummy;

import android.app.Activity;
import android.os.Bundle;

import eu.galrenex.android.tools.backlightservice.utils.BrightnessUtils;

/**
 * Invisible activity that applies the system brightness to its window, so a changed level takes
 * effect at once, then closes.
 */
public class BrightnessHiddenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A system level of 51 gives this window a brightness of 0.2 (51 / 255).
        BrightnessUtils.RefreshWindow(this, getWindow());
        // Finishing inside onCreate means the activity never draws anything.
        finish();
    }
}
