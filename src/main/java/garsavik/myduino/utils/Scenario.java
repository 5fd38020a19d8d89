/*
 * Holds one scenario: an id, description, icon, active flag and an ordered list of module ids,
 * each paired with either an on/off State or a brightness level kept in two maps keyed by that id.
 * Scenarios are built from JSON by the static parsers, which resolve each module id through
 * X10Home, so the home's modules must be loaded before parsing or those entries are dropped.
 * clone, equals and toString all walk the id list and read both maps for each id.
 */
package garsavik.myduino.utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scenario{
	private String id;
	private String description;
	/**
	 * The brightness and state maps are keyed by these same ids; addModule does not check whether
	 * an id is already present.
	 */
	private ArrayList<String> modules;
	private boolean active;
	private int icon;
	private HashMap<String,Integer> moduleBrightness;
	private HashMap<String,State> moduleState;
	
	/**
	 * Both constructors call this, so every Scenario starts with empty collections and inactive;
	 * it touches neither icon nor description, so calling it after setting them is harmless.
	 */
	private void initialize(){
		modules = new ArrayList<String>();
		moduleBrightness = new HashMap<String,Integer>();
		moduleState = new HashMap<String,State>();
		this.active = false;
	}
	
	public Scenario(){
		initialize();
	}
	
	public Scenario(String description, int icon){
		this.icon = icon;
		this.description = description;
		initialize();
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	/**
	 * Returns the live map, not a copy, so changes made by the caller affect this scenario.
	 */
	public HashMap<String,State> getStateHashMap() {
		return moduleState;
	}

	public void setStateHashMap(HashMap<String,State> states) {
		this.moduleState = states;
	}

	public boolean containsModule(String unit){
		return modules.contains(unit);
	}

	/**
	 * Drops the id from both maps and from the list; List.remove(Object) takes out only the first
	 * matching id and reports whether one was found.
	 */
	public boolean deleteModule(String id){
		moduleBrightness.remove(id);
		moduleState.remove(id);
		return modules.remove(id);
	}

	/**
	 * The two overloads differ only in which map receives an entry, so a module added with a State
	 * reports brightness -1.
	 */
	public void addModule(Module x10Module, State state){
		moduleState.put(x10Module.getId(), state);
		modules.add(x10Module.getId());
	}

	public void addModule(Module x10Module, int brightness){
		moduleBrightness.put(x10Module.getId(), brightness);
		modules.add(x10Module.getId());
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void updateModuleBrightness(String id, int brightness){
		moduleBrightness.put(id, brightness);
	}
	
	public void updateModuleState(String id, State state){
		moduleState.put(id, state);
	}

	public void setModules(ArrayList<String> modules) {
		this.modules = modules;
	}

	/**
	 * Resolves each id through X10Home.getById at call time; an id no longer registered there
	 * yields a null element.
	 */
	public ArrayList<Module> getModules() {
		ArrayList<Module> res = new ArrayList<Module>();
		for(String id: modules){
			res.add(X10Home.getById(id));
		}
		return res;
	}
	
	public ArrayList<String> getModulesIds(){
		return modules;
	}

	public HashMap<String,Integer> getBrightnessHashMap() {
		return moduleBrightness;
	}

	public void setBrightnessHashMap(HashMap<String,Integer> moduleBrightness) {
		this.moduleBrightness = moduleBrightness;
	}
	
	/**
	 * -1 means the module has no brightness entry, for example one added with a State; clone and
	 * toString rely on this value.
	 */
	public int getModuleBrightness(String id){
		return (moduleBrightness.get(id) != null) ? moduleBrightness.get(id) : -1;
	}
	
	public State getModuleState(String id){
		return moduleState.get(id);
	}
	
	@Override
	public Scenario clone(){
		// Fresh list and maps are built so edits to the copy leave this scenario untouched; State
		// values are enum constants and are shared.
		Scenario newScenario = new Scenario();
		newScenario.setId(this.getId());
		newScenario.setActive(this.isActive());
		newScenario.setDescription(this.getDescription());
		newScenario.setIcon(this.getIcon());
		ArrayList<String> mods = new ArrayList<String>();
		HashMap<String,Integer> modB = new HashMap<String,Integer>();
		HashMap<String,State> modS = new HashMap<String,State>();
		// An entry is copied only if it exists, so a state-only module gets no brightness entry in
		// the copy.
		for(String id: modules){
			mods.add(id);
			if(this.getModuleBrightness(id) != -1){
				modB.put(id, this.getModuleBrightness(id));
			}
			if(this.getModuleState(id) != null){
				modS.put(id, this.getModuleState(id));
			}
		}
		newScenario.setModules(mods);
		newScenario.setStateHashMap(modS);
		newScenario.setBrightnessHashMap(modB);
		
		return newScenario;
	}
	
	@Override
	public boolean equals(Object o){
		if (this == o) { // check for self-comparison
			return true;
		}
		if (!(o instanceof Scenario)){
			return false;
		}

		//cast to native object is now safe
		Scenario s = (Scenario) o;
		
		if(this.isActive() != s.isActive()){
			return false;
		}
		if(this.getIcon() != s.getIcon()){
			return false;
		}
		if(!this.getDescription().equals(s.getDescription())){
			return false;
		}
		if(this.getId().compareTo(s.getId()) != 0){
			return false;
		}
		// With equal sizes, each id here must also be in s with the same brightness (-1 on both if
		// absent) and the same State; comparing enum constants with != is exact because each
		// constant is a single instance.
		if(this.getModulesIds().size() != s.getModulesIds().size()){
			return false;
		}
		for(String id: modules){
			if(!s.containsModule(id) || ((s.getModuleBrightness(id) != this.getModuleBrightness(id)) || (s.getModuleState(id) != this.getModuleState(id)))){
				return false;
			}
		}
		return true; 
	}
	
	@Override
	public String toString(){
		String res = "{\n\tID: " + this.id + ",\n\tDESCRIPTION: " + this.description + ",\n\tACTIVE: " + this.active + ",\n\tICON: " + this.icon + ",\n\tUNITS: [";
		for(String id: modules){
			res += "{\n\t\tmodule: " + id + ",";
			res += (this.getModuleBrightness(id) != -1)? "\n\t\tbrightness: " + this.getModuleBrightness(id) + "," : "" ;
			res += (this.getModuleState(id) != null)? "\n\t\tstate: " + this.getModuleState(id).toString() + "," : "" ;
			res += "\n\t}," ;
		}
		res += "]\n}";
		
		return res;
	}
	
	/**
	 * The list is created before parsing, so on an error it returns what was parsed so far: empty
	 * if the text is not a JSON array, or the first i scenarios if element i fails.
	 */
	public static ArrayList<Scenario> jsonStringToObjectArray(String jsonString){
	
		ArrayList<Scenario> res = null;
		try {
			res = new ArrayList<Scenario>();
			JSONArray arr = new JSONArray(jsonString);
			for (int i = 0; i < arr.length(); i++) {
				Scenario scenario = JSONObjectToScenario( arr.getJSONObject(i) );
				res.add(scenario);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * Returns null if the text is not a JSON object or a required field is missing.
	 */
	public static Scenario jsonStringToJavaObject(String jsonString){
		
		Scenario scenario = null;		
		try {
			JSONObject obj = new JSONObject(jsonString);
			scenario = JSONObjectToScenario(obj); 
		}  catch (Exception e) {
			e.printStackTrace();
		}
		
		return scenario;
	}
	
	private static Scenario JSONObjectToScenario(JSONObject obj) throws Exception {
		Scenario scenario = new Scenario();
		
		// Only active is optional; a missing icon, description, _id or modules field makes the get
		// call throw, which the public parsers catch.
		if(obj.has("active")){
			scenario.setActive(obj.getBoolean("active"));
		}
		else{
			scenario.setActive(false);
		}
		
		scenario.setIcon(obj.getInt("icon"));
		scenario.setDescription(obj.getString("description"));
		scenario.setId(obj.getString("_id"));
		
		JSONArray jsonModules = obj.getJSONArray("modules");
		
		for(int i = 0; i < jsonModules.length(); i++) {
			JSONObject jsonUnit = jsonModules.getJSONObject(i);
			String moduleId = jsonUnit.getString("module");
			Module x10Unit = X10Home.getById(moduleId);
			// Ids not yet known to X10Home are skipped without notice.
			if(x10Unit != null){
				// state takes precedence over brightness; only the On command value 2 maps to On,
				// so 3, 0 or any other number becomes Off, and an entry with neither key is not
				// added.
				if(jsonUnit.has("state")){
					scenario.addModule(x10Unit, (jsonUnit.getInt("state") == State.On.getCommand())? State.On: State.Off );
				}
				else if(jsonUnit.has("brightness")){
					int brightness = jsonUnit.getInt("brightness");
					scenario.addModule(x10Unit, brightness);
				}
			}
		}
		
		return scenario;
	}
}
