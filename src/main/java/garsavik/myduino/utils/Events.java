/*
 * Keeps the app-wide list of events in a static list reached through static methods. The list is
 * created only by the private constructor, so getInstance must run once before add, remove,
 * getById, getEvents or size, or they hit a null list. Matching in remove and getById is by id
 * string and stops at the first hit.
 */
package garsavik.myduino.utils;

import java.util.ArrayList;
import java.util.Iterator;

public class Events {

    private static ArrayList<Event> events;
    private static Events mEvents = null;

    private Events(){
        Events.events = new ArrayList<>();
    }

    public static Events getInstance(){
        if (mEvents == null){
            mEvents = new Events();
        }
        return mEvents;
    }

    public static ArrayList<Event> getEvents(){
        return Events.events;
    }

    public static boolean add(Event event){
        return Events.events.add(event);
    }

    public static Event remove(Event event){
        // Removes by id, so any stored event with the same id is removed, even if it is a
        // different object.
        return remove(event.getId());
    }

    public static Event remove(String id){
        for (int i = 0; i < Events.events.size(); i++){
            // Throws NullPointerException if a stored event has a null id.
            if (Events.events.get(i).getId().compareTo(id) == 0){
                return Events.events.remove(i);
            }
        }
        return null;
    }

    public static Event getById(String id){
        Iterator<Event> iterator = Events.events.iterator();
        while (iterator.hasNext()) {
            Event event = iterator.next();
            if (event.getId().compareTo(id) == 0){
                return event;
            }
        }
        return null;
    }

    public static int size(){
        return Events.events.size();
    }
}
