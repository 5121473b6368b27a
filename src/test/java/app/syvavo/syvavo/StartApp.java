package app.syvavo.syvavo;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, as README says: MainActivity launched under Robolectric through
 * create, start, resume and window focus, with the link given as -Dlink, its log on the terminal.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Log output goes to stdout, so the run prints the app's log to the terminal.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link", "syvavo://today")));
        intent.setPackage("app.syvavo.syvavo");
        // The activity is never paused or destroyed, so the run ends with it resumed and focused.
        Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible().windowFocusChanged(true);
    }
}
