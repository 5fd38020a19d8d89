/*
 * Exercises the events tab end to end: opening an existing event from the list, creating an event
 * with a time window, weather conditions and scenarios, editing one, and deleting one. Each result
 * is checked both on screen and in the JSON the home server holds afterwards. The private helpers
 * fill AddEvent's dialogs in the order they appear. The add-condition button first asks for a
 * condition kind, then opens either two time pickers or a dialog with sensor and comparison
 * spinners and a value field. The expectations depend on stubs/home.json holding one event, "Good
 * night", with a 22:30-23:00 window and a temperature condition.
 */
package garsavik.myduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EventsTest extends AppTestCase {

    private static LinearLayout conditions(AddEvent screen) {
        return (LinearLayout) screen.findViewById(R.id.listViewScenarioConditions);
    }

    /**
     * In these tests a time window's row shows its start in R.id.scenario and its end in R.id.to.
     */
    private static String conditionText(AddEvent screen, int index, int id) {
        return text(conditions(screen).getChildAt(index), id);
    }

    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    private static void setTime(int hour, int minute) {
        // The cast requires the latest dialog to be a TimePickerDialog, so calls must follow the
        // order in which AddEvent opens pickers.
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateTime(hour, minute);
        confirm();
    }

    private static void addTimeWindow(AddEvent screen, int fromHour, int fromMinute, int toHour, int toMinute) {
        screen.findViewById(R.id.add_condition_to_event).performClick();
        // Item 0 of the kind dialog is a time window; the first picker sets the start and the
        // second the end.
        pick(0);
        setTime(fromHour, fromMinute);
        setTime(toHour, toMinute);
    }

    private static void addWeatherCondition(AddEvent screen, int sensor, int condition, String value) {
        screen.findViewById(R.id.add_condition_to_event).performClick();
        // Item 1 is a weather condition. The sensor and condition arguments are spinner positions,
        // not names.
        pick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View v = shadowOf(dialog).getView();
        ((Spinner) v.findViewById(R.id.spinner_sensors)).setSelection(sensor);
        ((Spinner) v.findViewById(R.id.spinner_conditions)).setSelection(condition);
        ((EditText) v.findViewById(R.id.value)).setText(value);
        confirm();
    }

    @Test
    public void aRowOpensItsEvent() throws Exception {
        MainActivity main = openApp();
        selectTab(main, 2);
        // The row's first visible text is the event's scenario list, not its id.
        assertEquals(Arrays.asList("Good night"), rows(main));
        AddEvent screen = tapRow(main, 0, AddEvent.class);
        assertEquals("22:30", conditionText(screen, 0, R.id.scenario));
        assertEquals("23:00", conditionText(screen, 0, R.id.to));
        assertEquals("Temperature", conditionText(screen, 1, R.id.sensor));
        // The value is shown with two decimals, so 18 appears as 18.00.
        assertEquals("18.00", conditionText(screen, 1, R.id.value));
        assertEquals("Good night", text(((LinearLayout) screen.findViewById(R.id.listViewScenarioActions)).getChildAt(0), R.id.scenario));
        assertEquals(true, ((CheckBox) screen.findViewById(R.id.friday)).isChecked());
        assertEquals(false, ((CheckBox) screen.findViewById(R.id.saturday)).isChecked());
    }

    @Test
    public void createsAnEventWithConditionsAndActions() throws Exception {
        server("POST", "/scenarios/", "{\"description\":\"Away\",\"icon\":0,\"modules\":[{\"module\":\"m1\",\"state\":3}]}");
        MainActivity main = openApp();
        selectTab(main, 2);
        AddEvent screen = tapFab(main, AddEvent.class);
        addTimeWindow(screen, 7, 30, 8, 15);
        // Sensor 1 with comparison 5 is saved below as temperature GREATER_THAN. The next two
        // calls, with an empty value and a lone minus sign, must add nothing, which the count of 2
        // checks.
        addWeatherCondition(screen, 1, 5, "25.5");
        addWeatherCondition(screen, 2, 1, "");
        addWeatherCondition(screen, 2, 1, "-");
        assertEquals(2, conditions(screen).getChildCount());

        shadowOf(screen).clickMenuItem(R.id.menu_action_save);
        // Saving with no scenario is refused with a toast, and the test goes on editing the same
        // screen.
        assertEquals("Add at least one scenario to the event", toast());

        screen.findViewById(R.id.add_action_to_event).performClick();
        // Ticks scenarios 0 and 1, which are Good night and the Away scenario posted above, then
        // confirms.
        pick(0);
        pick(1);
        confirm();
        ((CheckBox) screen.findViewById(R.id.sunday)).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_action_save);
        finishInto(main, screen);

        // The new event is second on the server, after the one from home.json.
        JSONObject event = serverList("/events/").getJSONObject(1);
        String away = serverList("/scenarios/").getJSONObject(1).getString("_id");
        assertEquals("[{\"from\":\"07:30\",\"to\":\"08:15\"}]", event.getJSONArray("timeConditions").toString());
        assertEquals("[{\"sensor\":\"temperature\",\"value\":25.5,\"condition\":\"GREATER_THAN\"}]", event.getJSONArray("sensorConditions").toString());
        assertEquals("[\"s1\",\"" + away + "\"]", event.getJSONArray("actions").toString());
        // Days run Monday first, so unticking Sunday leaves only the last entry false.
        assertEquals("[true,true,true,true,true,true,false]", event.getJSONArray("days").toString());
        // Each row joins the event's scenario descriptions with ", ".
        assertEquals(Arrays.asList("Good night", "Good night, Away"), rows(main));

        screen = tapRow(main, 1, AddEvent.class);
        assertEquals("07:30", conditionText(screen, 0, R.id.scenario));
        assertEquals("08:15", conditionText(screen, 0, R.id.to));
        assertEquals("25.50", conditionText(screen, 1, R.id.value));
    }

    @Test
    public void editsAnEvent() throws Exception {
        MainActivity main = openApp();
        selectTab(main, 2);
        AddEvent left = tapRow(main, 0, AddEvent.class);
        ((CheckBox) left.findViewById(R.id.tuesday)).performClick();
        // Leaving with back still saves the change, which the reopened screen shows with Tuesday
        // ticked.
        left.onBackPressed();
        finishInto(main, left);
        AddEvent screen = tapRow(main, 0, AddEvent.class);
        assertEquals(true, ((CheckBox) screen.findViewById(R.id.tuesday)).isChecked());
        // Deleting the first condition row removes the time window, so timeConditions ends up
        // empty.
        conditions(screen).getChildAt(0).findViewById(R.id.imageViewDelete).performClick();
        addWeatherCondition(screen, 2, 1, "30.5");
        ((CheckBox) screen.findViewById(R.id.sunday)).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_action_save);
        finishInto(main, screen);
        assertEquals("Event updated", toast());

        JSONObject event = serverList("/events/").getJSONObject(0);
        assertEquals(0, event.getJSONArray("timeConditions").length());
        // The new humidity condition is appended after the existing temperature one. The value 18
        // is serialized without decimals, while 30.5 keeps its fraction.
        assertEquals("[{\"sensor\":\"temperature\",\"value\":18,\"condition\":\"LOWER_THAN\"},"
                + "{\"sensor\":\"humidity\",\"value\":30.5,\"condition\":\"LOWER_THAN\"}]", event.getJSONArray("sensorConditions").toString());
        assertEquals("[true,true,true,true,true,false,true]", event.getJSONArray("days").toString());
    }

    @Test
    public void deletesAnEvent() throws Exception {
        MainActivity main = openApp();
        selectTab(main, 2);
        AddEvent screen = tapRow(main, 0, AddEvent.class);
        delete(screen);
        finishInto(main, screen);
        // The only event is gone, so the server returns exactly [] and the list shows no rows.
        assertEquals("[]", server("GET", "/events/", null));
        assertEquals(Arrays.asList(), rows(main));
    }
}
