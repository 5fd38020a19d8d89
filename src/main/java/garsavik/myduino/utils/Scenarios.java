/*
 * Keeps the application's single list of Scenario objects in static state, with lookup, insert and
 * removal keyed by scenario id. getInstance must be called before any static method, because only
 * the private constructor creates the list; until then every method that touches it throws a
 * NullPointerException.
 */
package garsavik.myduino.utils;

import java.util.ArrayList;
import java.util.Iterator;

public class Scenarios{
	private static Scenarios mScenarios = null;
	private static ArrayList<Scenario> scenarios = null;
	
	private Scenarios(){
		scenarios = new ArrayList<Scenario>();
	}
	
	public static Scenarios getInstance(){
		if(mScenarios == null){
			mScenarios = new Scenarios();
		}
		return mScenarios;
	}
	
	public static ArrayList<Scenario> getScenarios(){
		return scenarios;
	}
	
	public static int size(){
		return scenarios.size();
	}
	
	/**
	 * Returns false without inserting when a stored scenario has the same id, so ids stay unique
	 * in the list.
	 */
	public static boolean add(Scenario scenario){
		boolean res = false;
		boolean encontrado = false;
		
		for(int i = 0; i < scenarios.size(); i++){
			if(scenarios.get(i).getId().compareTo(scenario.getId()) == 0){
				encontrado = true;
				res = false;
				break;
			}
		}
		
		if (encontrado == false){
			res = scenarios.add(scenario);
		}
		
		return res;
	}
	
	/**
	 * Uses Scenario.equals, which compares every field and module entry, unlike indexOf(String),
	 * which matches on id alone.
	 */
	public static int indexOf(Scenario scenario){
		return scenarios.indexOf(scenario);
	}
	
	public static Scenario get(int index){
		return scenarios.get(index);
	}
	
	public static Scenario getById(String id){
		Iterator<Scenario> iterator = scenarios.iterator();
		while(iterator.hasNext()){
			Scenario s = iterator.next();
			if(s.getId().compareTo(id) == 0){
				return s;
			}
		}
		return null;
	}
	
	public static int indexOf(String id){
		for(int i = 0; i < scenarios.size(); i++){
			if(scenarios.get(i).getId().compareTo(id) == 0){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns true only when a scenario with this id was found and removed.
	 */
	public static boolean remove(String id){
		boolean encontrado = false;
		int index = indexOf(id);
		if(index >= 0 ){
			scenarios.remove(index);
			encontrado = true;
		}
		return encontrado;
	}
	
	@Override
	public String toString(){
		String res = "[";
		for(Scenario s: scenarios){
			res += s.toString() + ", ";
		}
		res += "]";
		return res;
	}
}
