/*
 * Asks the package manager for the app package's launcher activities, expects 18 of them, and
 * starts each one under Robolectric with the launcher intent aimed at that class. Each started
 * screen's title must equal the label its entry loads. The activity's class name is the assertion
 * message, so a failure names the screen.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Every screen starts from its launcher entry and shows the title of that entry. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void everyLauncherEntryOpensItsScreenWithItsTitle() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.melnefen.icspda");
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The fixed count fails the test when a launcher entry is added or dropped.
        assertEquals(18, entries.size());
        for (ResolveInfo entry : entries) {
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
            // Loads the class the entry names; asSubclass throws if it is not an Activity.
            Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            assertEquals(entry.activityInfo.name, String.valueOf(entry.activityInfo.loadLabel(
                    RuntimeEnvironment.getApplication().getPackageManager())), activity.getTitle().toString());
        }
    }
}
