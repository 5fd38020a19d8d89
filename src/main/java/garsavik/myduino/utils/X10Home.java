/*
 * Static registry of Module objects, split into a sensor list for Type.Sensor and a device list
 * for everything else, plus the latest weather readings. As with Scenarios, getInstance must run
 * before other static calls, because only the private constructor creates both lists; Scenario
 * parsing looks modules up here through getById. Lookups search devices first and then sensors,
 * while get, indexOf and toString cover only the device list.
 */
package garsavik.myduino.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class X10Home{

	private static final AtomicInteger count = new AtomicInteger(0);
	private static X10Home mHome = null;
	private static ArrayList<Module> modules = null;
	private static ArrayList<Module> sensors = null;
	
	/**
	 * Latest weather values, 0.0 until the matching setter is called.
	 */
	private static double humidity;
	private static double temperature;
	private static double wind;
	private static double rain;
	private static double snow;
	private static double barometre;
		
	private X10Home(){
		modules = new ArrayList<Module>();
		sensors = new ArrayList<Module>();
	}
	public static X10Home getInstance(){
		if(mHome == null){
			mHome = new X10Home();
		}
		return mHome;
	}
	
	public static ArrayList<Module> getHome(){
		return modules;
	}
	
	/**
	 * Routes by type and returns false if the id is already in that list; the same id may still
	 * sit in the other list, in which case getById returns the device.
	 */
	public static boolean add(Module unit){
		boolean res = false;
		
		if(unit.getType() == Type.Sensor){			
			boolean encontrado = false;
			for(int i = 0; i < sensors.size(); i++){
				if(sensors.get(i).getId().compareTo(unit.getId()) == 0){
					encontrado = true;
					break;
				}
			}
			if(encontrado == false){
				res = sensors.add(unit);
			}
		}
		else{
			boolean encontrado = false;
			for(int i = 0; i < modules.size(); i++){
				if(modules.get(i).getId().compareTo(unit.getId()) == 0){
					encontrado = true;
					break;
				}
			}
			if(encontrado == false){
				res = modules.add(unit);
			}
		}
		
		return res;
	}
	
	/**
	 * Devices are searched before sensors, so a house and unit pair present in both returns the
	 * device.
	 */
	public static Module getByHouseAndUnit(String house, String unit){
		for(int i = 0; i < modules.size(); i++){
			if(modules.get(i).getHouse().compareTo(house) == 0 && modules.get(i).getUnit().compareTo(unit) == 0){
				return modules.get(i);
			}
		}
		for(int i = 0; i < sensors.size(); i++){
			if(sensors.get(i).getHouse().compareTo(house) == 0 && sensors.get(i).getUnit().compareTo(unit) == 0){
				return sensors.get(i);
			}
		}
		return null;
	}
	
	public static Module getById(String id){
		for(int i = 0; i < modules.size(); i++){
			if(modules.get(i).getId().compareTo(id) == 0){
				return modules.get(i);
			}
		}
		for(int i = 0; i < sensors.size(); i++){
			if(sensors.get(i).getId().compareTo(id) == 0){
				return sensors.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Indexes the device list only, like indexOf, while size counts devices plus sensors: 3
	 * devices and 2 sensors give size 5 but valid indexes 0 to 2.
	 */
	public static Module get(int index){
		return modules.get(index);
	}
	
	public static int size(){
		return modules.size() + sensors.size();
	}
	
	/**
	 * The argument must be a Module; matching is by id among devices only, so a sensor gives -1.
	 */
	public static int indexOf(Object obj){
		Module unit = (Module) obj; 
		for(int i = 0; i < modules.size(); i++){
			if(modules.get(i).getId().compareTo(unit.getId()) == 0){
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public String toString(){
		String res = "";
		// Numbering starts at 1 for display.
		int cont = 1;
		for(Module unit: modules){
			res += "Unit " + cont + ": " + unit.toString() + "\n";
			cont++;
		}
		return res;
	}
	
	/**
	 * Removes every match in both lists; i-- after a removal makes the loop recheck the same
	 * index, which now holds the next element, so matches at positions 1 and 2 are both removed.
	 */
	public static boolean remove( String house, String unit){
		boolean encontrado = false;
		
		for(int i = 0; i < modules.size(); i++){
			if(modules.get(i).getHouse().compareTo(house) == 0 && modules.get(i).getUnit().compareTo(unit) == 0){
				modules.remove(i--);
				encontrado = true;
			}
		}
		for(int i = 0; i < sensors.size(); i++){
			if(sensors.get(i).getHouse().compareTo(house) == 0 && sensors.get(i).getUnit().compareTo(unit) == 0){
				sensors.remove(i--);
				encontrado = true;
			}
		}
		
		return encontrado;
	}
	
	public static ArrayList<Module> getSensors(){
		return sensors;
	}
	
	public static ArrayList<Module> getDevices(){
		return modules;
	}
	
	public static void setHumidity(double value){
		humidity = value;
	}
	
	public static double getHumidity(){
		return humidity;
	}
	
	public static void setTemperature(double value){
		temperature = value;
	}
	
	public static double getTemperature(){
		return temperature;
	}
	
	public static void setWind(double value){
		wind = value;
	}
	
	public static double getWind(){
		return wind;
	}
	
	public static void setRain(double value){
		rain = value;
	}
	
	public static double getSnow(){
		return snow;
	}
	
	public static void setSnow(double value){
		snow = value;
	}
	
	public static double getRain(){
		return rain;
	}
	
	public static void setBarometre(double value){
		barometre = value;
	}
	
	public static double getBarometre(){
		return barometre;
	}
	
	/**
	 * Builds a new map from the current readings, so later setter calls do not change the returned
	 * map.
	 */
	public static Map<String,Double> getVirtualSensors(){
		Map<String,Double> res = new HashMap<String,Double>();
		res.put("temperature",temperature);
		res.put("barometre",barometre);
		res.put("rain",rain);
		res.put("snow",snow);
		res.put("wind",wind);
		res.put("humidity",humidity);
		return res;
	}
}
