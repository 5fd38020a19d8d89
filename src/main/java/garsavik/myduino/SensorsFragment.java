package garsavik.myduino;

import garsavik.myduino.utils.GetWeatherTask;
import garsavik.myduino.utils.X10Home;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The sensors tab shows real sensors from X10Home.getSensors() in a RecyclerView and weather data
 * in a separate LinearLayout. Adding and opening a sensor go through AddUnit with the same request
 * and result codes as modules.
 */
public class SensorsFragment extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * Static and replaced on every onCreateView.
     */
    public static ModuleAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The bundle key is "4" here; any code reading the section number must use this same string.
     */
    private static final String ARG_SECTION_NUMBER = "4";

    private Context mContext;
    private FloatingActionButton floatingActionButton;

    public SensorsFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static SensorsFragment newInstance(int sectionNumber, Context context, FloatingActionButton fab) {
        // Each instance keeps the context and FAB it was made with; they must be set before
        // onCreateView uses the FAB.
        SensorsFragment fragment = new SensorsFragment();
        fragment.mContext = context;
        fragment.floatingActionButton = fab;
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sensors_fragment, container, false);


        // Set onClick listener for FAB
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAddSensor();
            }
        });

        // First, we will retrieve sensors and then weatherData

        ArrayList<garsavik.myduino.utils.Module> modules = X10Home.getSensors();

        mRecyclerView = rootView.findViewById(R.id.listViewRealSensors);

        mAdapter = new ModuleAdapter(mContext, modules);

        mAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = mRecyclerView.getChildAdapterPosition(view);
                TextView idTextView = view.findViewById(R.id.id);
                String moduleId = idTextView.getText().toString();
                launchDetailSensor(moduleId, position);
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);


        // The weather layout is not managed by the adapter, so the result notifications below
        // never refresh it.
        LinearLayout layout = rootView.findViewById(R.id.listViewVirtualSensors);

        // Get weather data
        getWeatherData(layout);

        return rootView;
    }

    /**
     * Receives the weather LinearLayout, not the fragment root. Uses getContext() rather than
     * mContext; it is non-null here because the call comes from onCreateView.
     */
    public void getWeatherData(View rootView){

        GetWeatherTask getWeatherTask = new GetWeatherTask(getContext(), rootView);
        getWeatherTask.execute();

    }


    public void launchAddSensor(){
        Intent i = new Intent(mContext, AddUnit.class);
        startActivityForResult(i, 10001);
    }

    public void launchDetailSensor(String id, int position){
        Intent i = new Intent(mContext, AddUnit.class);
        i.putExtra("id", id);
        i.putExtra("position", position);
        startActivityForResult(i, 10002);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Requires data with a "position" extra for codes 11003 and 11004.
        if (requestCode == 10002 && resultCode == 11003) { // If we are removing an item
            int position = data.getExtras().getInt("position");
            mAdapter.notifyItemRemoved(position);

        } else if (requestCode == 10002 && resultCode == 11004) { // If we are modifing a module
            int position = data.getExtras().getInt("position");
            mAdapter.notifyItemChanged(position);

        } else if (requestCode == 10001 && resultCode == 11002) { // If we are creating a module
            mAdapter.notifyDataSetChanged();
            // The index is the last sensor's after the add, e.g. 1 for two sensors.
            mAdapter.notifyItemInserted(X10Home.getSensors().size() - 1);
        }

    }
}
