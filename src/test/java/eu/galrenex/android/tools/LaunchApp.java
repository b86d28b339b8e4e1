package eu.galrenex.android.tools;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would, under Robolectric, and prints its first screen. Run it with
 * the README's start command; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    @SuppressWarnings({"deprecation", "unchecked"})
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry; the cast below fails unless it is a PreferenceActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the summaries are filled before they are read.
        PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        PreferenceScreen preferences = screen.getPreferenceScreen();
        System.out.println("== " + screen.getTitle() + " ==");
        // Only top-level preferences are printed; nested screens are not opened.
        for (int i = 0; i < preferences.getPreferenceCount(); i++) {
            Preference preference = preferences.getPreference(i);
            CharSequence summary = preference.getSummary();
            // A preference without a summary prints its title alone.
            System.out.println(preference.getTitle() + (summary == null ? "" : ": " + summary));
        }
    }
}
