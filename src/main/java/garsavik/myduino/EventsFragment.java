/*
 * Shows the events tab. newInstance stores the context and the shared FAB on a new fragment and
 * fills the sensor-position map. onCreateView then makes the FAB open AddEvent for a new event,
 * and makes each row open AddEvent with that event's id and position. onActivityResult turns
 * AddEvent's result codes into a single-item notify on the static adapter; the list itself is not
 * touched there. The fragment has to come from newInstance, because the empty constructor leaves
 * the context and FAB null, and onCreateView uses both.
 */
package garsavik.myduino;

import garsavik.myduino.utils.Events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Lists events. AddEvent handles both adding (request 10001) and opening an existing event
 * (request 10002).
 */
public class EventsFragment extends Fragment {

    /**
     * Sensor value (R.array.weather_values) to its index in R.array.weather, used by AddEvent to
     * name the sensor of a condition. Filled by newInstance.
     */
    public static HashMap<String, Integer> sensorTranslationPos = new HashMap<>();

    private RecyclerView mRecyclerView;
    /**
     * Static and rebuilt on each onCreateView; onActivityResult notifies the latest instance.
     */
    public static EventAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private static final String ARG_SECTION_NUMBER = "3";

    private Context mContext;
    private FloatingActionButton floatingActionButton;

    public EventsFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static EventsFragment newInstance(int sectionNumber, Context context, FloatingActionButton fab) {
        EventsFragment fragment = new EventsFragment();
        fragment.mContext = context;
        fragment.floatingActionButton = fab;

        // Position i of the values array becomes the entry value -> i, so a value repeated in the
        // array keeps its last index. The static map is refilled on every call, which only
        // rewrites the same entries.
        String[] sensorValues = context.getResources().getStringArray(R.array.weather_values);
        for (int i = 0; i < sensorValues.length; i++) {
            sensorTranslationPos.put(sensorValues[i], i);
        }

        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.events_fragment, container, false);

        // Set onClick listener for FAB
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAddEvent();
            }
        });

        mRecyclerView = rootView.findViewById(R.id.listViewEvents);

        // The row listener is set before setAdapter, because rows take the listener when they are
        // inflated.
        mAdapter = new EventAdapter(mContext);
        mAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter position is taken from the clicked row view and passed along, so
                // that AddEvent can return it for notifyItemRemoved or notifyItemChanged.
                int position = mRecyclerView.getChildAdapterPosition(view);
                TextView idTextView = view.findViewById(R.id.id);
                // The id is read from the row's text, which onBindViewHolder set from Event.getId.
                String eventId = idTextView.getText().toString();
                launchDetailEvent(eventId, position);
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    private void launchAddEvent(){
        Intent i = new Intent(mContext, AddEvent.class);
        // Started through the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(i, 10001);
    }

    private void launchDetailEvent(String eventId, int position){
        Intent i = new Intent(mContext, AddEvent.class);
        i.putExtra("position", position);
        i.putExtra("id", eventId);
        startActivityForResult(i, 10002);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 11003 means removed, 11004 changed, 11002 created, as AddEvent sets them.
        if  (requestCode == 10002 && resultCode == 11003){
            // The position is the one launchDetailEvent put in the intent; for example, the first
            // row sends 0 and gets notifyItemRemoved(0).
            int position = data.getExtras().getInt("position");
            mAdapter.notifyItemRemoved(position);
        } else if(requestCode == 10002 && resultCode == 11004){
            int position = data.getExtras().getInt("position");
            mAdapter.notifyItemChanged(position);
        } else if(requestCode == 10001 && resultCode == 11002){
            // A created event is taken to be the last of Events. With one event already present,
            // the new row is notified at index 1.
            mAdapter.notifyItemInserted(Events.size() - 1);
        }
    }
}
