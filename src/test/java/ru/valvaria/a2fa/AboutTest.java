/*
 * Starts the app with a new PIN, opens Settings from the toolbar and About from Settings, and
 * checks the build version and the third-party notices text. It then presses back twice, expecting
 * first the About page and then MainActivity on its settings destination.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About (issue 6), from the account list through Settings. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void aboutFromSettingsShowsTheVersionAndTheNoticesAndBackReturnsToSettings() {
        AppHost host = new AppHost();
        host.startWithNewPin("2580");
        // the toolbar's settings button
        Toolbar toolbar = host.top().findViewById(R.id.toolbar);
        // Every ImageButton among the toolbar's direct children gets a click, not just the first
        // one found.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        host.settle();
        host.top().findViewById(R.id.about_linearLayout).performClick();

        // settle's result is checked to be an AboutActivity, so the About row opened a new
        // activity.
        assertTrue(host.settle() instanceof AboutActivity);
        assertEquals("1.3.1.188", text(host, R.id.textBuildVersion));
        host.top().findViewById(R.id.button3dPartySoftware).performClick();
        host.settle();
        assertEquals(host.top().getText(R.string.about_third_party_notices).toString(), text(host, R.id.text3dSoftFragment));

        // back leaves the notices for the About page, and that for Settings
        host.pressBack();
        // The notices view is gone while the version text is back on the top screen, so back undid
        // only the notices step.
        assertNull(host.top().findViewById(R.id.text3dSoftFragment));
        assertEquals("1.3.1.188", text(host, R.id.textBuildVersion));
        assertTrue(host.pressBack() instanceof MainActivity);
        assertEquals(R.id.settingsFragment, Navigation.findNavController(host.top(), R.id.nav_host_fragment).getCurrentDestination().getId());
    }

    private static String text(AppHost host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }
}
