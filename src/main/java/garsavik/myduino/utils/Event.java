/*
 * Holds one automation rule: an id, time windows, sensor threshold conditions, the scenario ids it
 * triggers and a seven-slot weekday mask. Static decoders turn JSON text into events through
 * JSONObjectToEvent, which fills a fresh Event by calling the same add methods that callers use.
 * Each condition kind has matching add, remove and contains methods, and contains is what clone
 * and equals rely on. The getters hand out the live internal lists and array, so changes made
 * through them alter the event itself.
 */
package garsavik.myduino.utils;

import java.sql.Time;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    private String id;
    /**
     * Each entry is a two-element array where index 0 is the start time and index 1 is the end
     * time, as written by addTimeCondition.
     */
    private ArrayList<Time[]> timeConditions = new ArrayList<>();
    private ArrayList<SensorCondition> sensorConditions = new ArrayList<>();
    private ArrayList<String> scenarios = new ArrayList<>();
    /**
     * Index 0 is Monday and index 6 is Sunday; toString and the JSON "days" decoder both depend on
     * this order and on the length of seven.
     */
    private boolean[] daysOfWeek = {true, true, true, true, true, true, true}; // Lunes -> Domingo

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up in
     * this event.
     */
    public void setSensorConditions(ArrayList<SensorCondition> sensorConditions){
        this.sensorConditions = sensorConditions;
    }

    public void setTimeConditions(ArrayList<Time[]> timeConditions){
        this.timeConditions = timeConditions;
    }

    public void setScenarios(ArrayList<String> scenarios){
        this.scenarios = scenarios;
    }

    public void setDaysOfWeek(boolean[] daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    /**
     * Returns the internal array rather than a copy; clone copies it explicitly for that reason.
     */
    public boolean[] getDaysOfWeek(){
        return daysOfWeek;
    }

    /************************************/
    /* TIME CONDITIONS METHODS SECTION */
    /***********************************/

    /**
     * Adds a time condition to the list of time conditions.
     *
     * @param fromTime  initial time
     * @param toTime    end time
     * @return always true
     */
    public boolean addTimeCondition(Time fromTime, Time toTime){
        Time[] newCondition = {fromTime, toTime};
        timeConditions.add(newCondition);
        return true;
    }

    /**
     * Matches with Time.compareTo, which compares the full stored instant, so seconds and the date
     * part must also match, unlike contains, which checks only hours and minutes. Only the first
     * match is removed.
     */
    public boolean removeTimeCondition(Time fromTime, Time toTime){
        for (int i = 0; i < timeConditions.size(); i++){
            if (fromTime.compareTo(timeConditions.get(i)[0]) == 0 && toTime.compareTo(timeConditions.get(i)[1]) == 0){
                timeConditions.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only hours and minutes, so 08:30:15 and 08:30:00 count as the same window here.
     * equals relies on this method to compare time conditions.
     */
    public boolean contains(Time fromTime, Time toTime){
        for (int i = 0; i < timeConditions.size(); i++){
            if (fromTime.getHours() == (timeConditions.get(i)[0].getHours())
                    && fromTime.getMinutes() == (timeConditions.get(i)[0].getMinutes())
                    && toTime.getHours() == (timeConditions.get(i)[1].getHours())
                    && toTime.getMinutes() == (timeConditions.get(i)[1].getMinutes())
                    )
                return true;
        }
        return false;
    }

    /**
     * Returns the live list, so callers can add or remove conditions without going through this
     * class.
     */
    public ArrayList<Time[]> getTimeConditions(){
        return timeConditions;
    }

    /**************************************/
    /* SENSOR CONDITIONS METHODS SECTION */
    /**************************************/

    public void addSensorCondition(String sensor, String condition,  double value){
        // Duplicates are allowed here; nothing checks whether an equal condition is already
        // present.
        SensorCondition wc = new SensorCondition(sensor, condition, value);
        sensorConditions.add(wc);
    }

    /**
     * Two conditions match when sensor and condition strings are equal and the values are exactly
     * equal as doubles. Only the first matching entry is removed.
     */
    public boolean removeSensorCondition(SensorCondition wc){
        for (int i = 0; i < sensorConditions.size(); i++){
            if (wc.getSensor().compareTo(sensorConditions.get(i).getSensor()) == 0
                    && wc.getCondition().compareTo(sensorConditions.get(i).getCondition()) == 0
                    && wc.getValue() == sensorConditions.get(i).getValue()){
                sensorConditions.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same three-field test as removeSensorCondition, so a condition found here is one
     * that removeSensorCondition would remove.
     */
    public boolean contains(SensorCondition wc){
        for (int i = 0; i < sensorConditions.size(); i++){
            if (wc.getSensor().compareTo(sensorConditions.get(i).getSensor()) == 0
                    && wc.getCondition().compareTo(sensorConditions.get(i).getCondition()) == 0
                    && wc.getValue() == sensorConditions.get(i).getValue())
                return true;
        }
        return false;
    }

    public ArrayList<SensorCondition> getSensorConditions(){
        return sensorConditions;
    }

    /**********************************/
    /* SCENARIOS METHODS SECTION */
    /*********************************/

    public boolean addScenario(String scenarioId){
        // Rejects an id that is already present and returns false, so the scenario list never
        // holds duplicates when it is filled through this method.
        for (int i = 0; i < scenarios.size(); i++){
            if (scenarios.get(i).compareTo(scenarioId) == 0)
                return false;
        }
        return scenarios.add(scenarioId);
    }

    public boolean removeScenario(String scenarioId){
        for (int i = 0; i < scenarios.size(); i++){
            if (scenarios.get(i).compareTo(scenarioId) == 0){
                scenarios.remove(i);
                return true;
            }
        }
        return false;
    }

    public boolean contains(String scenarioId){
        for (int i = 0; i < scenarios.size(); i++){
            if (scenarios.get(i).compareTo(scenarioId) == 0)
                return true;
        }
        return false;
    }

    public ArrayList<String> getScenarios() {
        return scenarios;
    }



    /******************************/
    /* JSON DECODER METHODS */
    /******************************/

    public static ArrayList<Event> jsonStringToObjectArray(String jsonString) {

        // The list is created before parsing starts, so a failure part-way through returns the
        // events decoded so far instead of null. For example, if the third element is invalid, the
        // first two are returned.
        ArrayList<Event> res = null;
        try {
            res = new ArrayList<>();
            JSONArray arr = new JSONArray(jsonString);
            for (int i = 0; i < arr.length(); i++){
                Event event = JSONObjectToEvent(arr.getJSONObject(i));
                res.add(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Returns null when the text is not a JSON object or when a required field such as "_id" is
     * missing.
     */
    public static Event jsonStringToJavaObject(String jsonString) {
        Event event = null;
        try {
            JSONObject obj = new JSONObject(jsonString);
            event = JSONObjectToEvent(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return event;
    }



    /**
     * Only "_id" is required. The other keys are optional, and when a key is absent the matching
     * field keeps its default: empty lists, or all seven days set to true.
     */
    private static Event JSONObjectToEvent(JSONObject obj) throws Exception{
        Event event = new Event();
        event.setId(obj.getString("_id"));
        if (obj.has("sensorConditions")){
            JSONArray jsonWeatherCond = obj.getJSONArray("sensorConditions");
            for (int i = 0; i < jsonWeatherCond.length(); i++){
                JSONObject jsonCondition = jsonWeatherCond.getJSONObject(i);
                String sensor = jsonCondition.getString("sensor");

                String condition = jsonCondition.getString("condition");
                double value = jsonCondition.getDouble("value");
                event.addSensorCondition(sensor, condition, value);
            }
        }
        if (obj.has("timeConditions")){
            JSONArray jsonTimeCond = obj.getJSONArray("timeConditions");
            for (int i = 0; i < jsonTimeCond.length(); i++){
                JSONObject jsonCondition = jsonTimeCond.getJSONObject(i);
                String fromStr = jsonCondition.getString("from");
                String toStr = jsonCondition.getString("to");
                // Expects "HH:MM" text. For "08:30", substring(0,2) gives 8 and substring(3) gives
                // 30, which yields an 08:30:00 time. A one-digit hour such as "8:30" makes
                // parseInt fail on "8:".
                int hour = Integer.parseInt(fromStr.substring(0,2));
                int min = Integer.parseInt(fromStr.substring(3));
                Time from = new Time(hour, min,0);

                hour = Integer.parseInt(toStr.substring(0, 2));
                min = Integer.parseInt(toStr.substring(3));
                Time to = new Time(hour, min, 0);

                event.addTimeCondition(from, to);
            }
        }
        if (obj.has("days")){
            JSONArray jsonArray = obj.getJSONArray("days");
            // Days missing from a shorter array stay false, so [true, true] enables only Monday
            // and Tuesday. An array longer than seven raises an index exception, which the public
            // decoders catch.
            boolean[] daysOfWeek = {false, false, false, false, false, false, false};
            for (int i = 0; i < jsonArray.length(); i++){
                daysOfWeek[i] = jsonArray.getBoolean(i);
            }
            event.setDaysOfWeek(daysOfWeek);
        }
        if (obj.has("actions")) {
            JSONArray jsonActions = obj.getJSONArray("actions");
            for (int i = 0; i < jsonActions.length(); i++){
                // The cast requires each action to be a JSON string; a number here raises
                // ClassCastException, which the decoders catch.
                String scenarioId = (String) jsonActions.get(i);
                event.addScenario(scenarioId);
            }
        }
        return event;
    }


    @Override
    public String toString(){
        String res;
        // Names follow the same Monday-first order as daysOfWeek, and only the enabled days are
        // printed.
        String[] dayName = {"Lunes", "Martes", "Miercoles", "Jueves", "Viernes", "Sabado", "Domingo" };

        res = "{\n" + "\tID: " + id + ",\n";

        res += "\tACTIONS: [";
        for (String id:scenarios) {
            res += id + ",";
        }

        res += "]\n\tWEATHER_CONDITIONS: [";
        for (SensorCondition wc: sensorConditions) {
            res += wc.getSensor() + " " + wc.getCondition() + " " + wc.getValue() + ", ";
        }

        res += "]\n\tTIME_CONDITIONS: [";
        for (Time[] tc: timeConditions) {
            res += "from " + tc[0] + " to " + tc[1] + ", ";
        }

        res += "]\n\tDAYS_OF_WEEK: [";
        for (int i=0; i<daysOfWeek.length; i++){
            res += daysOfWeek[i] ? dayName[i]+", " : "";
        }

        res += "]\n}";

        return res;
    }

    @Override
    public Event clone(){
        Event newEvent = new Event();
        newEvent.setId(this.getId());
        // The day mask is copied so the clone and the original do not share one array.
        newEvent.setDaysOfWeek(this.getDaysOfWeek().clone());

        for (String id : this.getScenarios())
            newEvent.addScenario(id);

        // New SensorCondition objects are built, so the clone never shares condition instances
        // with the original.
        for (SensorCondition sc : this.getSensorConditions())
            newEvent.addSensorCondition(sc.getSensor(), sc.getCondition(), sc.getValue());

        // New two-element arrays are made, but they hold the same Time objects as the original, so
        // changing a Time in place affects both events.
        for(Time[] tc : this.getTimeConditions())
            newEvent.addTimeCondition(tc[0], tc[1]);

        return newEvent;
    }

    /**
     * This method takes an Event parameter, so it overloads Object.equals instead of overriding
     * it; collection methods that call equals(Object) still compare by identity.
     */
    public boolean equals(Event o) {
        if (this == o) {
            return true;
        } else if (this.getId() == null ? o.getId() == null : this.getId().equals(o.getId())) {
            for (int i=0; i < daysOfWeek.length; i++){
                if (this.daysOfWeek[i] != o.getDaysOfWeek()[i])
                    return false;
            }

            // Each check asks whether every item of this event is in o, not the reverse, so if o
            // has extra conditions or scenarios the result can still be true.
            for (int i=0; i < this.getSensorConditions().size(); i++){
                if (!o.contains(this.getSensorConditions().get(i)))
                    return false;
            }

            for (int i=0; i < this.getTimeConditions().size(); i++){
                if (!o.contains(this.getTimeConditions().get(i)[0], this.getTimeConditions().get(i)[1]))
                    return false;
            }

            for (int i=0; i < this.getScenarios().size(); i++){
                if (!o.contains(this.getScenarios().get(i)))
                    return false;
            }

            return true;
        }
        return false;
    }

}
