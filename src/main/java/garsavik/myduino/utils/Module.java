/*
 * Describes one controllable unit by house and unit codes, type, on/off state, brightness and
 * description, with an id set by the JSON decoders. JSONObjectToX10Object turns numeric JSON codes
 * into the Type and State constants and fills in defaults for missing optional keys. The public
 * decoders wrap it for a single object or an array, and they report parse failures by printing the
 * stack trace instead of throwing.
 */
package garsavik.myduino.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Module {

    private String id;
    private String house, unit, description;
    private Type type;
    private int brightness;
    private State state;

    /**
     * Used for units that are not yet stored: the id stays null, the state is Unknown and the
     * brightness is 0.
     */
    public Module(String house, String unit, String description, Type type){
        this.description = description;
        this.house = house;
        this.unit = unit;
        this.type = type;
        this.state = State.Unknown;
        this.brightness = 0;
    }

    /**
     * Sets everything except the id, which stays null until setId is called.
     */
    public Module(String house, String unit, String description, Type type, State state, int brightness){
        this.description = description;
        this.house = house;
        this.unit = unit;
        this.type = type;
        this.state = state;
        this.brightness = brightness;
    }

    public Module(String id, String house, String unit, String description, Type type, State state, int brightness){
        this.id = id;
        this.description = description;
        this.house = house;
        this.unit = unit;
        this.type = type;
        this.state = state;
        this.brightness = brightness;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public String toString(){
        // Calls type.getName(), so the type must not be null here.
        return "\n{ ID = " + id + ", HOUSE = " + house + ", UNIT = " + unit + ", TYPE = " + type.getName() + ", STATE = " + state + ", BRIGHTNESS = " + brightness + "}";
    }


    /******************************/
    /* JSON DECODER METHODS */
    /******************************/

    public static ArrayList<Module> jsonStringToObjectArray(String jsonString) {

        ArrayList<Module> res = null;
        try {
            // The list is created before parsing, so a failure part-way through returns the
            // modules decoded so far instead of null.
            res = new ArrayList<>();
            JSONArray arr = new JSONArray(jsonString);
            for (int i = 0; i < arr.length(); i++){
                Module x10unit = JSONObjectToX10Object(arr.getJSONObject(i));
                res.add(x10unit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    /**
     * Returns null if the text is not a JSON object or a required key is missing.
     */
    public static Module jsonStringToJavaObject(String jsonString) {
        Module x10unit = null;
        try {
            JSONObject obj = new JSONObject(jsonString);
            x10unit = JSONObjectToX10Object(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x10unit;
    }



    private static Module JSONObjectToX10Object(JSONObject obj) throws Exception{
        // "house", "unit" and "_id" are required; getString throws if any of them is absent, and
        // the public decoders catch that.
        String house = obj.getString("house");
        String unit = obj.getString("unit");
        String id = obj.getString("_id");

        boolean isOn;
        State on = State.Unknown;
        if (obj.has("state")) {
            // Only a value equal to State.On's command counts as On; any other number counts as
            // Off. If the key is absent, the state stays Unknown.
            isOn = obj.getInt("state") == State.On.getCommand();
            if (isOn) {
                on = State.On;
            } else {
                on = State.Off;
            }
        }

        Type type = Type.Unknown;
        if (obj.has("type")){
            // Codes 1, 2 and 3 map to Appliance, Dimmer and Sensor. Any other code, or a missing
            // key, leaves the type as Unknown.
            switch (obj.getInt("type")) {
                case 1: type = Type.Appliance; break;
                case 2: type = Type.Dimmer; break;
                case 3: type = Type.Sensor; break;
            }
        }

        // Missing optional keys default to a brightness of 0 and an empty description, matching
        // what the short constructor sets for brightness.
        int brightness = 0;
        if (obj.has("brightness")) {
            brightness = obj.getInt("brightness");
        }

        String description = "";
        if (obj.has("description")) {
            description = obj.getString("description");
        }

        Module x10unit = new Module(id, house, unit, description, type, on, brightness);
        return x10unit;
    }

}
