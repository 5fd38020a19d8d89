package garsavik.myduino;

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
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the modules returned by X10Home.getDevices(). Adding and opening a module both launch
 * AddUnit; request code 10001 marks an add and 10002 marks a detail view.
 */
public class ModulesFragment extends Fragment {

    private RecyclerView mRecyclerView;
    /**
     * Static, and replaced on every onCreateView, so onActivityResult always notifies the adapter
     * built most recently.
     */
    public static ModuleAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private static final String ARG_SECTION_NUMBER = "1";

    private Context mContext;
    private FloatingActionButton floatingActionButton;

    public ModulesFragment() {
    }

    /**
     * Returns a new instance of this fragment for the given section number.
     */
    public static ModulesFragment newInstance(int sectionNumber, Context context, FloatingActionButton fab) {
        // Each instance keeps the context and FAB it was made with. This must run before
        // onCreateView, which uses floatingActionButton without a null check.
        ModulesFragment fragment = new ModulesFragment();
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
        View rootView = inflater.inflate(R.layout.devices_fragment, container, false);


        // Set onClick listener for FAB
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchAddUnit();
            }
        });


        ArrayList<garsavik.myduino.utils.Module> modules = X10Home.getDevices();

        mRecyclerView = rootView.findViewById(R.id.listViewDevices);

        mAdapter = new ModuleAdapter(mContext, modules);

        mAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = mRecyclerView.getChildAdapterPosition(view);
                // The module id is read back from the row's R.id.id TextView, so ModuleAdapter
                // must put the id in that view.
                TextView idTextView = view.findViewById(R.id.id);
                String moduleId = idTextView.getText().toString();
                launchDetailUnit(moduleId, position);
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);



        return rootView;
    }


    public void launchAddUnit(){
        Intent i = new Intent(mContext, AddUnit.class);
        startActivityForResult(i, 10001);
    }

    public void launchDetailUnit(String id, int position){
        Intent i = new Intent(mContext, AddUnit.class);
        i.putExtra("id", id);
        i.putExtra("position", position);
        startActivityForResult(i, 10002);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // AddUnit's result codes are 11003 (removed), 11004 (changed) and 11002 (created). For the
        // first two, data must be non-null and carry a "position" extra.
        if (requestCode == 10002 && resultCode == 11003) { // If we are removing an item
            int position = data.getExtras().getInt("position");
            mAdapter.notifyItemRemoved(position);

        } else if (requestCode == 10002 && resultCode == 11004) { // If we are modifing a module
            int position = data.getExtras().getInt("position");
            mAdapter.notifyItemChanged(position);

        } else if (requestCode == 10001 && resultCode == 11002) { // If we are creating a module
            mAdapter.notifyDataSetChanged();
            // The index passed is the last one after the add, e.g. 4 once the list holds five
            // modules.
            mAdapter.notifyItemInserted(X10Home.getDevices().size() - 1);
        }

    }
}
