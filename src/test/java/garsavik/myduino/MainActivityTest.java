/*
 * Drives MainActivity under Robolectric through the helpers it inherits from AppTestCase, and
 * checks the rows that each of its four tabs shows for the home data the server returns. One test
 * recreates the activity on a non-default tab and then fires a module request and a scenario
 * request together. Another opens the settings screen from the menu and stores a port through its
 * preference fragment. It then builds a fresh activity that has to cope with nothing answering on
 * that port.
 */
package garsavik.myduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import garsavik.myduino.utils.RequestTaskDevices;
import garsavik.myduino.utils.X10Home;

import android.app.Activity;
import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestCase {

    @Test
    public void opensWithTheWholeHomeInItsTabs() throws Exception {
        MainActivity main = openApp();
        assertEquals(Arrays.asList("Living room lamp", "Bedroom dimmer"), rows(main));

        // Tabs 1 and 2 both expect "Good night" as their only row, and tab 3 expects only the
        // sensor, which is listed apart from the devices of tab 0.
        selectTab(main, 1);
        assertEquals(Arrays.asList("Good night"), rows(main));

        selectTab(main, 2);
        assertEquals(Arrays.asList("Good night"), rows(main));

        selectTab(main, 3);
        assertEquals(Arrays.asList("Door sensor"), rows(main));
        // The weather arrives after the tab is shown, so the temperature view is polled until it
        // reads 21.5 instead of being read once.
        await("the weather", () -> "21.5".equals(((TextView) main.findViewById(R.id.temperature_value)).getText().toString()));
    }

    @Test
    public void keepsWorkingAfterARotationAndWithRequestsAtOnce() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Choosing tab 2 before recreate() makes the rebuilt activity come back from a tab other
        // than the first.
        selectTab(controller.get(), 2);
        controller.recreate();
        MainActivity main = controller.get();
        // The two requests are started back to back, so their progress dialogs can be on screen at
        // the same time.
        new RequestTaskDevices(main, RequestTaskDevices.GET, RequestTaskDevices.MODULE).execute();
        new RequestTaskDevices(main, RequestTaskDevices.GET, RequestTaskDevices.SCENARIO).execute();
        // A dialog counts only while it is still showing, so the device list is read only after
        // every shown dialog has closed.
        await("every progress dialog to close", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(Arrays.asList("Living room lamp", "Bedroom dimmer"), rows(main));
        assertNotNull(tapFab(main, AddUnit.class));
    }

    @Test
    public void settingsFromTheMenuHoldTheServerAndCity() throws Exception {
        MainActivity main = openApp();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings activity is built from the intent that the menu click started, so it is the
        // screen the app itself opened.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[] {"url", "port", "timeout", "readtimeout", "city", "country"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        ((EditTextPreference) fragment.findPreference("port")).setText("1");
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("port", null));

        // Nothing answers on the port now set: the app says so and keeps running.
        X10Home.getDevices().clear();
        // With the device list emptied just above, an empty list here shows that the failed load
        // put nothing back.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("the error toast", () -> toast() != null && toast().contains("refused"));
        assertFalse(again.isFinishing());
        assertEquals(Arrays.asList(), rows(again));
    }
}
