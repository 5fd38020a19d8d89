/*
 * Binds the scenarios from Scenarios.getScenarios() to RecyclerView rows, one row per scenario,
 * showing its id, description, icon and active state. Row clicks go to a listener the owning
 * fragment supplies, while each row's switch starts an update of that scenario's active flag
 * through a RequestTaskDevices PUT. A background thread then waits for that task and, back on the
 * UI thread, sets the switch from the stored flag and warns the user if the flag did not change.
 */
package garsavik.myduino;

import garsavik.myduino.utils.RequestTaskDevices;
import garsavik.myduino.utils.Scenario;
import garsavik.myduino.utils.Scenarios;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link android.support.v7.widget.RecyclerView.Adapter} class that binds Scenarios to views.
 *
 */
public class ScenarioAdapter extends RecyclerView.Adapter<ScenarioAdapter.ViewHolder> {

    /**
     * Read once when the adapter is built; item lookups and the item count both use this list, so
     * the owner must call the notify methods after it changes.
     */
    private ArrayList<Scenario> scenarios = Scenarios.getScenarios();

    protected class ViewHolder extends RecyclerView.ViewHolder{

        TextView id;
        TextView description;
        ImageView icon;
        SwitchCompat switchCompat;

        ViewHolder(View itemView) {
            super(itemView);

            id = itemView.findViewById(R.id.id);
            description = itemView.findViewById(R.id.scenario_description);
            icon = itemView.findViewById(R.id.scenario_icon);
            switchCompat = itemView.findViewById(R.id.switchCompat);
        }
    }


    private Context mContext;
    private LayoutInflater inflater;
    private View.OnClickListener onClickListener;


    /**
     * The context must be an Activity, because updateScenarioState casts it to one to post work to
     * the UI thread.
     */
    public ScenarioAdapter(Context context){
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;

    }


    public Scenario getItem(int position) {
        return scenarios.get(position);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout according to the view type
        View v = inflater.inflate(R.layout.element_list_scenarios, parent, false);
        // Rows take whatever listener is set when they are created, so setOnClickListener has to
        // be called before the adapter is attached, or earlier rows keep the old one.
        v.setOnClickListener(onClickListener);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Scenario scenario = getItem(position);
        // The id is written as text so the fragment's row click handler can read it back from
        // R.id.id.
        holder.id.setText(String.valueOf(scenario.getId()));
        holder.description.setText(scenario.getDescription());
        holder.icon.setImageResource(scenario.getIcon());
        holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        holder.switchCompat.setChecked(scenario.isActive());

        // Set on click listener
        holder.switchCompat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateScenarioState(scenario, holder.switchCompat);
            }
        });

    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return scenarios.size();
    }

    private void updateScenarioState(final Scenario scenario, final SwitchCompat switchCompat){


        // The current flag is read from Scenarios by id, not from the bound object, so the request
        // flips the stored state.
        final String scenarioId = scenario.getId();
        final boolean isActive = Scenarios.getById(scenarioId).isActive();

        JSONObject jsonObject = new JSONObject();

        try {
            // For example, a stored flag of true sends {"active": false}.
            jsonObject.put("active", !isActive);
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure no request is sent, and the switch keeps the state the click gave it.
            return;
        }

        final RequestTaskDevices updateStateRequest = new RequestTaskDevices(mContext, RequestTaskDevices.PUT, RequestTaskDevices.SCENARIO, jsonObject);
        updateStateRequest.execute(scenarioId);

        // Wait until the asyncTask is ended to update the switch and alert the user if the operation has not been successful.

        Thread waitingThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Polls once per second, so the switch and toast can lag up to a second behind
                    // the task's end.
                    while (updateStateRequest.getStatus() != AsyncTask.Status.FINISHED) {
                        TimeUnit.SECONDS.sleep(1);
                    }

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Resetting from the stored flag undoes the user's toggle whenever the
                            // flag did not change.
                            switchCompat.setChecked(Scenarios.getById(scenarioId).isActive());

                            // A flag equal to the one read before the request counts as a failed
                            // update.
                            if (isActive == Scenarios.getById(scenarioId).isActive()){
                                // Alert the user of the connection error
                                Toast.makeText(mContext , mContext.getResources().getString(R.string.error_update_scenario), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                } catch (InterruptedException e) {
                    // If interrupted, the switch is not reset and no toast is shown.
                    e.printStackTrace();
                }
            }
        });

        waitingThread.start();




    }
}
