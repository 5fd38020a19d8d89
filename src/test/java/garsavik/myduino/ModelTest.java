/*
 * Tests the model classes with plain JUnit and no Robolectric: the JSON parsing of modules,
 * scenarios and events, the lists kept by X10Home and Scenarios, and equality between clones.
 * X10Home and Scenarios are used through static methods, so the @Before method reaches both and
 * empties every list before each test. parseScenario adds two modules to X10Home first, because a
 * parsed scenario keeps only modules that the home already holds. Most tests then edit a clone and
 * check that equals tells it apart from the original.
 */
package garsavik.myduino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import garsavik.myduino.utils.Event;
import garsavik.myduino.utils.Module;
import garsavik.myduino.utils.Scenario;
import garsavik.myduino.utils.Scenarios;
import garsavik.myduino.utils.SensorCondition;
import garsavik.myduino.utils.State;
import garsavik.myduino.utils.Type;
import garsavik.myduino.utils.X10Home;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The parsing and list rules that the jobs rest on, outside Android. */
public class ModelTest {

    /**
     * Without this, a module or scenario added by one test would still be in the static lists when
     * the next test starts.
     */
    @Before
    public void emptyHome() {
        X10Home.getInstance();
        Scenarios.getInstance();
        X10Home.getDevices().clear();
        X10Home.getSensors().clear();
        Scenarios.getScenarios().clear();
    }

    @Test
    public void modulesParseStatesAndTypesAndStopAtOneWithoutId() {
        // The fifth entry has no _id and only four modules come back, so parsing stops there and
        // the sixth entry is lost even though it has an _id.
        ArrayList<Module> modules = Module.jsonStringToObjectArray("["
                + "{\"_id\":\"a\",\"house\":\"A\",\"unit\":\"1\",\"type\":1,\"state\":2,\"description\":\"lamp\"},"
                + "{\"_id\":\"b\",\"house\":\"A\",\"unit\":\"2\",\"type\":2,\"state\":3,\"brightness\":40},"
                + "{\"_id\":\"c\",\"house\":\"B\",\"unit\":\"1\",\"type\":3},"
                + "{\"_id\":\"d\",\"house\":\"B\",\"unit\":\"2\",\"type\":7,\"state\":0},"
                + "{\"house\":\"C\",\"unit\":\"1\"},"
                + "{\"_id\":\"f\",\"house\":\"C\",\"unit\":\"2\"}]");
        assertEquals(4, modules.size());
        // Type codes 1, 2 and 3 give Appliance, Dimmer and Sensor, and 7 gives Unknown. State 2
        // gives On, while both 3 and 0 give Off and a missing state gives Unknown.
        assertEquals(Arrays.asList(Type.Appliance, Type.Dimmer, Type.Sensor, Type.Unknown),
                Arrays.asList(modules.get(0).getType(), modules.get(1).getType(), modules.get(2).getType(), modules.get(3).getType()));
        assertEquals(Arrays.asList(State.On, State.Off, State.Unknown, State.Off),
                Arrays.asList(modules.get(0).getState(), modules.get(1).getState(), modules.get(2).getState(), modules.get(3).getState()));
        assertEquals(40, modules.get(1).getBrightness());
        // A module with no description gets the empty string, not null.
        assertEquals("", modules.get(2).getDescription());
        // An object with no _id parses to null.
        assertNull(Module.jsonStringToJavaObject("{\"house\":\"A\"}"));
    }

    @Test
    public void homeKeepsSensorsApartAndRefusesADuplicateId() {
        Module lamp = new Module("a", "A", "1", "lamp", Type.Appliance, State.Off, 0);
        Module door = new Module("a", "B", "1", "door", Type.Sensor, State.Unknown, 0);
        assertTrue(X10Home.add(lamp));
        // The copy has the same id "a" as the lamp and is refused, even though its house and unit
        // differ.
        assertFalse(X10Home.add(new Module("a", "A", "3", "copy", Type.Dimmer, State.Off, 0)));
        // The door also has id "a" yet is accepted, because as a Sensor it goes into the sensors
        // list and not among the devices.
        assertTrue(X10Home.add(door));
        assertEquals(Arrays.asList(lamp), X10Home.getDevices());
        assertEquals(Arrays.asList(door), X10Home.getSensors());
        assertEquals(door, X10Home.getByHouseAndUnit("B", "1"));
        // Removal goes by house and unit; it returns true once and false when nothing is left to
        // remove.
        assertTrue(X10Home.remove("B", "1"));
        assertFalse(X10Home.remove("B", "1"));
        assertTrue(X10Home.getSensors().isEmpty());
    }

    private static Scenario parseScenario() {
        X10Home.add(new Module("a", "A", "1", "lamp", Type.Appliance, State.Off, 0));
        X10Home.add(new Module("b", "A", "2", "dimmer", Type.Dimmer, State.Off, 0));
        // "gone" is not in X10Home and is dropped, and the second "b" entry adds no second id, so
        // the ids come out as [a, b]. Entry "a" has both a state and a brightness: its state is
        // kept and its brightness reads -1. Entry "b" keeps brightness 30.
        return Scenario.jsonStringToJavaObject("{\"_id\":\"s\",\"description\":\"night\",\"icon\":0,\"modules\":["
                + "{\"module\":\"a\",\"state\":2,\"brightness\":5},{\"module\":\"b\",\"brightness\":30},"
                + "{\"module\":\"gone\",\"state\":2},{\"module\":\"b\"}]}");
    }

    @Test
    public void scenariosParseKnownModulesOnly() {
        Scenario scenario = parseScenario();
        assertFalse(scenario.isActive());
        assertEquals(Arrays.asList("a", "b"), scenario.getModulesIds());
        assertEquals(State.On, scenario.getModuleState("a"));
        assertEquals(-1, scenario.getModuleBrightness("a"));
        assertEquals(30, scenario.getModuleBrightness("b"));
        // A scenario without a description parses to null.
        assertNull(Scenario.jsonStringToJavaObject("{\"_id\":\"s\",\"icon\":0,\"modules\":[]}"));
    }

    @Test
    public void scenariosAreAddedAndRemovedById() {
        Scenario scenario = parseScenario();
        assertTrue(Scenarios.add(scenario));
        // A clone keeps the id "s", so Scenarios refuses it as a duplicate.
        assertFalse(Scenarios.add(scenario.clone()));
        assertEquals(scenario, Scenarios.getById("s"));
        assertFalse(Scenarios.remove("other"));
        assertTrue(Scenarios.remove("s"));
        assertEquals(0, Scenarios.size());
    }

    @Test
    public void aCloneEqualsItsScenarioUntilItIsEdited() {
        Scenario scenario = parseScenario();
        Scenario copy = scenario.clone();
        assertEquals(scenario, copy);
        // Editing the copy leaves the original as it was: "a" stays On and, further down, "b" is
        // still in the original after the copy deletes it.
        copy.updateModuleState("a", State.Off);
        assertFalse(scenario.equals(copy));
        assertEquals(State.On, scenario.getModuleState("a"));

        copy = scenario.clone();
        copy.updateModuleBrightness("b", 31);
        assertFalse(scenario.equals(copy));
        copy = scenario.clone();
        copy.deleteModule("b");
        assertFalse(scenario.equals(copy));
        assertTrue(scenario.containsModule("b"));
    }

    @Test
    public void eventsParseTimesDaysActionsAndValues() {
        // The repeated "s1" is dropped and first-seen order is kept. Only three day flags are
        // given, so the remaining four of the seven come out false.
        Event event = Event.jsonStringToJavaObject("{\"_id\":\"e\",\"actions\":[\"s1\",\"s2\",\"s1\"],\"days\":[true,false,true],"
                + "\"sensorConditions\":[{\"sensor\":\"rain\",\"condition\":\"GREATER_THAN\",\"value\":0.5}],"
                + "\"timeConditions\":[{\"from\":\"07:30\",\"to\":\"18:05\"}]}");
        assertEquals(Arrays.asList("s1", "s2"), event.getScenarios());
        assertEquals("[true, false, true, false, false, false, false]", Arrays.toString(event.getDaysOfWeek()));
        assertEquals(0.5, event.getSensorConditions().get(0).getValue(), 0);
        Time[] window = event.getTimeConditions().get(0);
        // Time's hour and minute getters return 7:30 and 18:05, the values written as "07:30" and
        // "18:05".
        assertEquals(Arrays.asList(7, 30, 18, 5), Arrays.asList(window[0].getHours(), window[0].getMinutes(), window[1].getHours(), window[1].getMinutes()));
        // An event with no days array runs on all seven days.
        assertTrue(Arrays.equals(new boolean[] {true, true, true, true, true, true, true}, Event.jsonStringToJavaObject("{\"_id\":\"f\"}").getDaysOfWeek()));
        // "7:30" without a leading zero makes the whole event parse to null, as does a missing _id
        // on the next line.
        assertNull(Event.jsonStringToJavaObject("{\"_id\":\"g\",\"timeConditions\":[{\"from\":\"7:30\",\"to\":\"08:00\"}]}"));
        assertNull(Event.jsonStringToJavaObject("{\"actions\":[]}"));
    }

    @Test
    public void eventsAddRemoveAndFindConditionsAndScenarios() {
        Event event = new Event();
        event.addTimeCondition(new Time(7, 30, 0), new Time(8, 0, 0));
        // contains matches 7:30:59 to the window added at 7:30:00, but removeTimeCondition with
        // those times returns false; only the exact times that were added remove it.
        assertTrue(event.contains(new Time(7, 30, 59), new Time(8, 0, 0)));
        assertFalse(event.removeTimeCondition(new Time(7, 30, 59), new Time(8, 0, 0)));
        assertTrue(event.removeTimeCondition(new Time(7, 30, 0), new Time(8, 0, 0)));

        event.addSensorCondition("wind", "LOWER_THAN", 2.5);
        // Sensor conditions must match on sensor, condition name and value: 2.4 instead of 2.5, or
        // EQUAL_THAN instead of LOWER_THAN, finds nothing.
        assertFalse(event.contains(new SensorCondition("wind", "LOWER_THAN", 2.4)));
        assertFalse(event.removeSensorCondition(new SensorCondition("wind", "EQUAL_THAN", 2.5)));
        assertTrue(event.removeSensorCondition(new SensorCondition("wind", "LOWER_THAN", 2.5)));
        assertTrue(event.getSensorConditions().isEmpty());

        // A scenario id is taken once: the second add returns false, and removing it a second time
        // returns false.
        assertTrue(event.addScenario("s1"));
        assertFalse(event.addScenario("s1"));
        assertTrue(event.contains("s1"));
        assertTrue(event.removeScenario("s1"));
        assertFalse(event.removeScenario("s1"));
    }

    @Test
    public void eventsEqualOnIdDaysConditionsAndScenarios() {
        Event event = Event.jsonStringToJavaObject("{\"_id\":\"e\",\"actions\":[\"s1\"],"
                + "\"sensorConditions\":[{\"sensor\":\"rain\",\"condition\":\"GREATER_THAN\",\"value\":0.5}],"
                + "\"timeConditions\":[{\"from\":\"07:30\",\"to\":\"08:00\"}]}");
        // Each clone below changes one field: id, days, scenarios, sensor conditions or time
        // conditions. Each change alone breaks equality.
        assertTrue(event.equals(event.clone()));

        Event other = event.clone();
        other.setId("f");
        assertFalse(event.equals(other));
        other = event.clone();
        other.setDaysOfWeek(new boolean[] {true, true, true, true, true, true, false});
        assertFalse(event.equals(other));
        other = event.clone();
        other.removeScenario("s1");
        assertFalse(event.equals(other));
        other = event.clone();
        // Clearing the clone's lists through its getters still leaves it unequal to the original,
        // so the clone has lists of its own.
        other.getSensorConditions().clear();
        assertFalse(event.equals(other));
        other = event.clone();
        other.getTimeConditions().clear();
        assertFalse(event.equals(other));
    }
}
