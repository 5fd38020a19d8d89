/*
 * Drives AddUnit, opened from MainActivity's rows or its floating button, and checks the result on
 * the server through serverObject, serverList and server. fill clicks each chosen row of AddUnit,
 * picks an index in the dialog that opens, types a description and presses save. Each test then
 * calls finishInto with main and the screen before reading the server and the rows. The last two
 * tests cover the sensors tab, whose weather readings follow the city and country in the default
 * preferences.
 */
package garsavik.myduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import garsavik.myduino.utils.X10Home;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class ModulesTest extends AppTestCase {

    private JSONObject serverModule(String house, String unit) throws Exception {
        // A module is addressed on the server by house and unit, for example /modules/C/A.
        return serverObject("/modules/" + house + "/" + unit);
    }

    @Test
    public void aRowOpensItsModule() throws Exception {
        MainActivity main = openApp();
        AddUnit unit = tapRow(main, 1, AddUnit.class);
        // The title joins house and unit, so the dimmer in row 1 shows "A2".
        assertEquals("A2", unit.getSupportActionBar().getTitle());
        assertEquals("Bedroom dimmer", text(unit, R.id.description_summary));
    }

    /** Fills AddUnit's rows through their dialogs; -1 leaves a row as it is. */
    private static void fill(AddUnit unit, int house, int unitIndex, String description, int type) {
        // rows and choices are paired by index. A negative choice skips that row's dialog, but the
        // description is always typed and save is always pressed.
        int[] rows = {R.id.house_layout, R.id.unit_layout, R.id.type_layout};
        int[] choices = {house, unitIndex, type};
        for (int i = 0; i < rows.length; i++) {
            if (choices[i] >= 0) {
                unit.findViewById(rows[i]).performClick();
                pick(choices[i]);
            }
        }
        unit.findViewById(R.id.description_layout).performClick();
        type(description);
        shadowOf(unit).clickMenuItem(R.id.menu_action_save);
    }

    @Test
    public void createsModulesAndRefusesAnIncompleteOne() throws Exception {
        MainActivity main = openApp();
        AddUnit unit = tapFab(main, AddUnit.class);
        // Picker indexes become letters and digits on the server: house 2 and unit 9 are stored as
        // house "C", unit "A", and house 3 with unit 0 as "D", "1".
        fill(unit, 2, 9, "Kitchen light", 1);
        finishInto(main, unit);
        JSONObject created = serverModule("C", "A");
        assertEquals(1, created.getInt("type"));
        assertEquals("Kitchen light", created.getString("description"));

        unit = tapFab(main, AddUnit.class);
        fill(unit, 3, 0, "Hall dimmer", 2);
        finishInto(main, unit);
        assertEquals(2, serverModule("D", "1").getInt("type"));
        assertEquals(Arrays.asList("Living room lamp", "Bedroom dimmer", "Kitchen light", "Hall dimmer"), rows(main));

        // No house chosen: nothing is sent.
        unit = tapFab(main, AddUnit.class);
        fill(unit, -1, 4, "Porch", 1);
        // Without a house the save is refused locally: the toast shows, the screen stays open and
        // the server count stays at what the two creations left.
        assertEquals("Please fill all fields", toast());
        assertFalse(unit.isFinishing());
        assertEquals(5, serverList("/modules/").length());
    }

    @Test
    public void editsAModule() throws Exception {
        MainActivity main = openApp();
        AddUnit unit = tapRow(main, 0, AddUnit.class);
        // Only the type is changed, to index 2, and the brightness row appears before saving
        // because the lamp is now a dimmer.
        fill(unit, -1, -1, "Sofa lamp", 2);
        assertEquals(View.VISIBLE, unit.findViewById(R.id.brightness_layout).getVisibility());
        finishInto(main, unit);
        JSONObject lamp = serverModule("A", "1");
        assertEquals("Sofa lamp", lamp.getString("description"));
        assertEquals(2, lamp.getInt("type"));
        assertEquals("Sofa lamp", rows(main).get(0));
    }

    @Test
    public void switchesAnApplianceOnAndOff() throws Exception {
        MainActivity main = openApp();
        // The first pass turns the lamp on and the server stores state 2. The second pass turns it
        // off and the server stores 3. The button image and the module in X10Home follow each
        // pass.
        for (int state : new int[] {2, 3}) {
            AddUnit unit = tapRow(main, 0, AddUnit.class);
            ImageButton button = (ImageButton) unit.findViewById(R.id.state);
            button.performClick();
            finishInto(main, unit);
            assertEquals(state, serverModule("A", "1").getInt("state"));
            assertEquals(state == 2 ? R.drawable.ic_on : R.drawable.ic_off, shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(state, X10Home.getByHouseAndUnit("A", "1").getState().getCommand());
        }
    }

    @Test
    public void dimsADimmerOnRelease() throws Exception {
        MainActivity main = openApp();
        AddUnit appliance = tapRow(main, 0, AddUnit.class);
        assertEquals(View.GONE, appliance.findViewById(R.id.brightness_layout).getVisibility());
        // Pops the start of the appliance screen, which is left open, off the shadow's queue
        // before the dimmer row is tapped.
        shadowOf(main).getNextStartedActivityForResult();

        AddUnit dimmer = tapRow(main, 1, AddUnit.class);
        SeekBar bar = (SeekBar) dimmer.findViewById(R.id.seekbar);
        assertEquals(View.VISIBLE, dimmer.findViewById(R.id.brightness_layout).getVisibility());
        assertEquals(60, bar.getProgress());
        bar.setProgress(40);
        // setProgress alone does not call onStopTrackingTouch, and brightness is only sent on
        // release, so the release is called by hand.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        finishInto(main, dimmer);
        assertEquals(40, serverModule("A", "2").getInt("brightness"));
    }

    @Test
    public void deletesAModuleUnlessAScenarioUsesIt() throws Exception {
        // The Garage module is posted before the app opens, so the list loads with three rows, and
        // the await waits for all three.
        server("POST", "/modules/", "{\"house\":\"E\",\"unit\":\"7\",\"type\":1,\"description\":\"Garage\"}");
        MainActivity main = openApp();
        await("three rows", () -> rows(main).size() == 3);

        AddUnit used = tapRow(main, 0, AddUnit.class);
        // Row 0, the lamp, is used by a scenario, so the delete is refused and the lamp stays on
        // the server.
        delete(used);
        assertEquals("The module is in use by a scenario", toast());
        assertFalse(used.isFinishing());
        assertEquals("Living room lamp", serverModule("A", "1").getString("description"));
        shadowOf(main).getNextStartedActivityForResult();

        AddUnit garage = tapRow(main, 2, AddUnit.class);
        delete(garage);
        finishInto(main, garage);
        // After the delete, the server answers the module's path with "not found".
        assertTrue(server("GET", "/modules/E/7", null).contains("not found"));
        assertEquals(Arrays.asList("Living room lamp", "Bedroom dimmer"), rows(main));
    }

    @Test
    public void sensorsTabListsSensorsAndTheWeather() throws Exception {
        MainActivity main = openApp();
        selectTab(main, 3);
        AddUnit unit = tapFab(main, AddUnit.class);
        // The type row is skipped, yet the server stores type 3, because the screen was opened
        // from the sensors tab.
        fill(unit, 1, 1, "Window sensor", -1);
        finishInto(main, unit);
        assertEquals(3, serverModule("B", "2").getInt("type"));
        assertEquals(Arrays.asList("Door sensor", "Window sensor"), rows(main));
        await("the weather", () -> "21.5".equals(text(main, R.id.temperature_value)));
        assertEquals("40.0", text(main, R.id.humidity_value));
        assertEquals("1016.0", text(main, R.id.barometre_value));
        assertEquals("3.6", text(main, R.id.wind_value));
        assertEquals("0.0", text(main, R.id.rain_value));

        selectTab(main, 0);
        assertEquals(Arrays.asList("Living room lamp", "Bedroom dimmer"), rows(main));
    }

    @Test
    public void weatherFollowsTheCityInTheSettings() throws Exception {
        MainActivity main = openApp();
        // The weather is fetched again when the sensors tab is shown, so each city change is
        // followed by leaving the tab and coming back.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("city", "Oslo").putString("country", "NO").commit();
        selectTab(main, 3);
        await("Oslo's weather", () -> "2.5".equals(text(main, R.id.snow_value)));
        assertEquals("-4.0", text(main, R.id.temperature_value));

        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("city", "London").putString("country", "GB").commit();
        selectTab(main, 0);
        selectTab(main, 3);
        await("London's rain", () -> "0.8".equals(text(main, R.id.rain_value)));

        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString("city", "Atlantis").commit();
        selectTab(main, 0);
        selectTab(main, 3);
        // An unknown city ends in the download error toast, while the sensor rows stay as they
        // were.
        await("the error toast", () -> "Downloading JSON::IOException".equals(toast()));
        assertEquals(Arrays.asList("Door sensor"), rows(main));
    }
}
