/*
 * Feeds a RecyclerView from the static event list. onCreateViewHolder inflates a row and attaches
 * whatever click listener is held at that moment, and onBindViewHolder fills the row's three text
 * views from the event at the position. Because rows read Events.getEvents() directly, callers
 * change that list and then call a notify method. setOnClickListener has to run before rows are
 * created, since rows that are already inflated keep the listener they were given.
 */
package garsavik.myduino;

import garsavik.myduino.utils.Event;
import garsavik.myduino.utils.Events;
import garsavik.myduino.utils.Scenario;
import garsavik.myduino.utils.Scenarios;
import garsavik.myduino.utils.SensorCondition;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.Time;
import java.util.ArrayList;

/**
 * The {@link android.support.v7.widget.RecyclerView.Adapter} class that binds Events to views: the
 * scenarios an event fires, then its conditions.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.ViewHolder> {

    /**
     * Taken from Events.getEvents(), so changes appear after a notify call.
     */
    private ArrayList<Event> events = Events.getEvents();

    /**
     * Caches the row's three TextViews so that binding a recycled row skips the findViewById
     * lookups.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder{

        TextView id;
        TextView actions;
        TextView conditions;

        ViewHolder(View itemView) {
            super(itemView);

            // R.id.id carries the event id, and the fragment's click listener reads it back from
            // this view to know which event to open.
            id = itemView.findViewById(R.id.id);
            actions = itemView.findViewById(R.id.event_actions);
            conditions = itemView.findViewById(R.id.event_conditions);
        }
    }


    private LayoutInflater inflater;
    private View.OnClickListener onClickListener;


    public EventAdapter(Context context){
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.element_list_events, parent, false);
        // The listener is read at creation, not at bind time, so a listener set after this row was
        // inflated never reaches it.
        v.setOnClickListener(onClickListener);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Event event = events.get(position);
        holder.id.setText(event.getId());

        // Scenario descriptions are joined with ", ". An id that Scenarios.getById cannot resolve
        // is shown as the raw id rather than being dropped.
        String actions = "";
        for (String scenarioId : event.getScenarios()) {
            Scenario scenario = Scenarios.getById(scenarioId);
            actions += (actions.isEmpty() ? "" : ", ") + (scenario != null ? scenario.getDescription() : scenarioId);
        }
        holder.actions.setText(actions);

        // For example "07:30-08:15, temperature GREATER_THAN 25.5".
        String conditions = "";
        // tc[0] is the start and tc[1] the end. Only the first entry of either loop gets no
        // leading separator, because conditions is still empty then.
        for (Time[] tc : event.getTimeConditions()) {
            conditions += String.format("%s%02d:%02d-%02d:%02d", conditions.isEmpty() ? "" : ", ",
                    tc[0].getHours(), tc[0].getMinutes(), tc[1].getHours(), tc[1].getMinutes());
        }
        for (SensorCondition sc : event.getSensorConditions()) {
            conditions += (conditions.isEmpty() ? "" : ", ") + sc.getSensor() + " " + sc.getCondition() + " " + sc.getValue();
        }
        holder.conditions.setText(conditions);
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        // Read from the shared list on each call, so a change to Events with no matching notify
        // leaves the view out of step.
        return events.size();
    }
}
