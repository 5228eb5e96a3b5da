/*
 * Checks that the manifest starts MainActivity in LaunchTheme, whose windowBackground is
 * launch_background, and that onCreate then switches the activity to NormalTheme.
 */
package net.torvodex.riversoft_technician;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.util.TypedValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsInLaunchThemeThenSwitchesToNormalTheme() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int launchTheme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme;
        assertEquals(R.style.LaunchTheme, launchTheme);
        // A fresh theme is built from the manifest style because setTheme has already replaced the
        // activity's own theme.
        Resources.Theme theme = activity.getResources().newTheme();
        theme.applyStyle(launchTheme, true);
        TypedValue background = new TypedValue();
        // With resolveRefs false, data holds the drawable id itself rather than a resolved value.
        theme.resolveAttribute(android.R.attr.windowBackground, background, false);
        assertEquals(R.drawable.launch_background, background.data);
        assertEquals(R.style.NormalTheme, (int) Shadows.shadowOf(activity).callGetThemeResId());
    }
}
