/*
 * Drives AddScenario and the scenarios tab of MainActivity, then reads the stored scenarios back
 * from the server. modules() flattens a stored scenario into "id state N;" or "id brightness N;"
 * entries in stored order, so a single string comparison checks order, ids and values. addModule
 * clicks the add action and picks a device by index in the dialog that opens. unitRow returns that
 * module's row in the screen's list.
 */
package garsavik.myduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ScenariosTest extends AppTestCase {

    private static View unitRow(AddScenario screen, int index) {
        return ((LinearLayout) screen.findViewById(R.id.listViewScenarioUnits)).getChildAt(index);
    }

    private static void addModule(AddScenario screen, int device) {
        screen.findViewById(R.id.add_action).performClick();
        pick(device);
    }

    /** The stored state or brightness of each module of a scenario on the server, by module id. */
    private static String modules(JSONObject scenario) throws Exception {
        JSONArray modules = scenario.getJSONArray("modules");
        String res = "";
        for (int i = 0; i < modules.length(); i++) {
            JSONObject m = modules.getJSONObject(i);
            // An entry with a state prints its state; any other entry must have a brightness, or
            // getInt throws. An example entry is "m2 brightness 70;".
            res += m.getString("module") + (m.has("state") ? " state " + m.getInt("state") : " brightness " + m.getInt("brightness")) + ";";
        }
        return res;
    }

    @Test
    public void switchesAScenarioAndUndoesTheSwitchWhenTheServerIsGone() throws Exception {
        MainActivity main = openApp();
        selectTab(main, 1);
        assertEquals(Arrays.asList("Good night"), rows(main));
        final SwitchCompat active = (SwitchCompat) main.findViewById(R.id.switchCompat);
        active.performClick();
        await("the update", () -> "Scenario Good night updated".equals(toast()));
        // The click alone sends the update, and the server's first scenario then has active set to
        // true.
        assertTrue(serverList("/scenarios/").getJSONObject(0).getBoolean("active"));
        // The app checks the switch against the stored state once its wait has ended.
        Thread.sleep(1500);
        // After the check, the switch must still be on and the toast must not have been replaced.
        await("the check", () -> active.isChecked() && "Scenario Good night updated".equals(toast()));

        stopHomeStandIn();
        active.performClick();
        // With the server stopped, the switch goes off as soon as it is clicked and only turns
        // back on once the error is reported.
        assertFalse(active.isChecked());
        await("the switch to go back", () -> active.isChecked() && "Error updating the scenario".equals(toast()));
    }

    @Test
    public void createsScenariosAndRefusesOneWithoutModules() throws Exception {
        MainActivity main = openApp();
        selectTab(main, 1);
        AddScenario screen = tapFab(main, AddScenario.class);
        // Cancelling a fresh screen first; the scenario built next is a new screen.
        shadowOf(screen).clickMenuItem(R.id.menu_action_cancel);
        finishInto(main, screen);
        screen = tapFab(main, AddScenario.class);
        screen.findViewById(R.id.description_layout).performClick();
        type("Movie night");
        screen.findViewById(R.id.icon_layout).performClick();
        // Icon index 1 is stored as the drawable id R.drawable.pop_corn, not as the index.
        pick(1);
        // Device 1 is m2, a dimmer, so its row has a brightness bar, which is set to 70 and then
        // released.
        addModule(screen, 1);
        SeekBar bar = (SeekBar) unitRow(screen, 0).findViewById(R.id.brightnessSeekBar);
        bar.setProgress(70);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        addModule(screen, 0);
        // The second device added is deleted again, leaving one row, and is then added once more
        // with its state switch clicked, which is stored as state 2.
        unitRow(screen, 1).findViewById(R.id.imageViewDelete).performClick();
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.listViewScenarioUnits)).getChildCount());
        addModule(screen, 0);
        unitRow(screen, 1).findViewById(R.id.switch_state).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_action_save);
        finishInto(main, screen);
        JSONObject movie = serverList("/scenarios/").getJSONObject(1);
        assertEquals("Movie night", movie.getString("description"));
        assertEquals(R.drawable.pop_corn, movie.getInt("icon"));
        assertEquals("m2 brightness 70;m1 state 2;", modules(movie));

        screen = tapFab(main, AddScenario.class);
        shadowOf(screen).clickMenuItem(R.id.menu_action_save);
        // An empty module list is refused on the device, before anything is sent.
        assertEquals("Add at least one module to the scenario", toast());
        addModule(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.menu_action_save);
        // With a module but no description, the server refuses the scenario, the screen stays open
        // and the count stays at 2.
        await("the refusal", () -> "Error creating the scenario".equals(toast()));
        assertFalse(screen.isFinishing());
        assertEquals(2, serverList("/scenarios/").length());
        screen.findViewById(R.id.description_layout).performClick();
        type("Lights off");
        shadowOf(screen).clickMenuItem(R.id.menu_action_save);
        finishInto(main, screen);
        // The module was added without touching its switch, and it is stored as state 3.
        assertEquals("m1 state 3;", modules(serverList("/scenarios/").getJSONObject(2)));
        assertEquals(Arrays.asList("Good night", "Movie night", "Lights off"), rows(main));
    }

    @Test
    public void editsAScenario() throws Exception {
        server("POST", "/modules/", "{\"house\":\"C\",\"unit\":\"3\",\"type\":1,\"description\":\"Fan\"}");
        // The Fan module is created before the app opens, and its server id is read back because
        // scenarios store module ids.
        String fan = new JSONObject(server("GET", "/modules/C/3", null)).getString("_id");
        MainActivity main = openApp();
        selectTab(main, 1);
        AddScenario screen = tapRow(main, 0, AddScenario.class);
        assertEquals("Good night", screen.getSupportActionBar().getTitle());
        screen.findViewById(R.id.description_layout).performClick();
        type("Sleep");
        unitRow(screen, 0).findViewById(R.id.switch_state).performClick();
        addModule(screen, 2);
        shadowOf(screen).clickMenuItem(R.id.menu_action_save);
        finishInto(main, screen);
        assertEquals("Scenario Sleep updated", toast());
        JSONObject sleep = serverList("/scenarios/").getJSONObject(0);
        assertEquals("Sleep", sleep.getString("description"));
        // The click on row 0 leaves m1 at state 2, m2 keeps brightness 10, and device 2 in the
        // picker, the Fan, is appended with state 3.
        assertEquals("m1 state 2;m2 brightness 10;" + fan + " state 3;", modules(sleep));
        assertEquals(Arrays.asList("Sleep"), rows(main));
    }

    @Test
    public void deletesAScenarioUnlessAnEventUsesIt() throws Exception {
        // "Away" is posted before the app opens and no event uses it, unlike "Good night" in row
        // 0.
        server("POST", "/scenarios/", "{\"description\":\"Away\",\"icon\":0,\"modules\":[{\"module\":\"m1\",\"state\":3}]}");
        MainActivity main = openApp();
        selectTab(main, 1);
        await("two scenarios", () -> rows(main).size() == 2);

        AddScenario used = tapRow(main, 0, AddScenario.class);
        delete(used);
        assertEquals("The scenario is in use by an event", toast());
        assertFalse(used.isFinishing());
        // Pops the start of the refused screen, which is left open, before the second row is
        // tapped.
        shadowOf(main).getNextStartedActivityForResult();

        AddScenario away = tapRow(main, 1, AddScenario.class);
        delete(away);
        finishInto(main, away);
        assertEquals(1, serverList("/scenarios/").length());
        assertEquals(Arrays.asList("Good night"), rows(main));
    }
}
