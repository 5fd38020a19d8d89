/*
 * Lists the scenarios in a RecyclerView and opens AddScenario, empty from the FAB or with a row's
 * id and position when a row is tapped. When that activity returns, onActivityResult turns its
 * result code into adapter notifications so the list redraws after a removal, edit or add.
 * Instances must come from newInstance, since the empty constructor leaves the context and FAB
 * null.
 */
package garsavik.myduino;

import garsavik.myduino.utils.Scenarios;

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

public class ScenariosFragment extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * Static, so one adapter is shared by all instances and replaced each time a view is created.
     */
    public static ScenarioAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Used only as the argument key for the section number.
     */
    private static final String ARG_SECTION_NUMBER = "1";

    private Context mContext;
    private FloatingActionButton floatingActionButton;

    public ScenariosFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static ScenariosFragment newInstance(int sectionNumber, Context context, FloatingActionButton fab) {
        ScenariosFragment fragment = new ScenariosFragment();
        // Each instance keeps the context and FAB it was made with. This must run before
        // onCreateView dereferences floatingActionButton.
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
        View rootView = inflater.inflate(R.layout.scenarios_fragment, container, false);

        // Set onClick listener for FAB
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAddScenario();
            }
        });


        mRecyclerView = rootView.findViewById(R.id.listViewScenarios);

        // mContext must be an Activity, since the adapter casts it to one when a switch is
        // toggled.
        mAdapter = new ScenarioAdapter(mContext);
        mAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives the row's adapter position, or -1 when the row is no longer bound.
                int position = mRecyclerView.getChildAdapterPosition(view);
                TextView idTextView = view.findViewById(R.id.id);
                // Reads back the id that onBindViewHolder wrote into the row.
                String scenarioId = idTextView.getText().toString();
                launchDetailScenario(scenarioId, position);
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);


        return rootView;
    }

    private void launchAddScenario(){
        Intent i = new Intent(mContext, AddScenario.class);
        // Request code 10001 marks an add; detail views use 10002, and onActivityResult relies on
        // both.
        startActivityForResult(i, 10001);
    }

    private void launchDetailScenario(String scenarioId, int position){
        Intent i = new Intent(mContext, AddScenario.class);
        i.putExtra("position", position);
        i.putExtra("id", scenarioId);
        startActivityForResult(i, 10002);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 11003 means removal and 11004 a change, both needing a "position" extra; 11002
        // after an add needs no extras.
        if  (requestCode == 10002 && resultCode == 11003){
            // The returning activity must attach extras, or getExtras() returns null and this line
            // throws.
            int position = data.getExtras().getInt("position");
            mAdapter.notifyItemRemoved(position);
        } else if(requestCode == 10002 && resultCode == 11004){
            int position = data.getExtras().getInt("position");
            mAdapter.notifyItemChanged(position);
        } else if(requestCode == 10001 && resultCode == 11002){
            mAdapter.notifyDataSetChanged();
            // The index is the last one after the add, e.g. 2 once three scenarios exist.
            mAdapter.notifyItemInserted(Scenarios.getScenarios().size() - 1);
        }
    }
}
