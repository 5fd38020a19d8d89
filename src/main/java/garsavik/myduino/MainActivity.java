package garsavik.myduino;

import garsavik.myduino.utils.Events;
import garsavik.myduino.utils.RequestTaskDevices;
import garsavik.myduino.utils.Scenarios;
import garsavik.myduino.utils.X10Home;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The main screen: tabs Modules, Scenarios, Events and Sensors over one FAB. Each tab's fragment
 * takes the FAB when its view is created, so the FAB adds to the tab on screen.
 */
public class MainActivity extends AppCompatActivity {

    private FloatingActionButton floatingActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static lists of the home exist only once these have run.
        X10Home.getInstance();
        Scenarios.getInstance();
        Events.getInstance();

        setContentView(R.layout.activity_main);
        floatingActionButton = findViewById(R.id.fab);

        TabLayout tabLayout = findViewById(R.id.tabs);
        int[] titles = {R.string.tab_modules, R.string.tab_scenarios, R.string.tab_events, R.string.tab_sensors};
        for (int title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        showTab(0);

        // Loads the whole home (modules, scenarios, events), then refreshes the lists on screen.
        new RequestTaskDevices(this, RequestTaskDevices.GET) {
            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                refreshLists();
            }
        }.execute();
    }

    private void showTab(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = ScenariosFragment.newInstance(position + 1, this, floatingActionButton);
                break;
            case 2:
                fragment = EventsFragment.newInstance(position + 1, this, floatingActionButton);
                break;
            case 3:
                fragment = SensorsFragment.newInstance(position + 1, this, floatingActionButton);
                break;
            default:
                fragment = ModulesFragment.newInstance(position + 1, this, floatingActionButton);
                break;
        }
        // Now, so that a fragment restored after a rotation, which has no FAB, is gone before it
        // would make its view.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
    }

    private void refreshLists() {
        // An adapter is null until its tab has been shown once.
        if (ModulesFragment.mAdapter != null) {
            ModulesFragment.mAdapter.notifyDataSetChanged();
        }
        if (ScenariosFragment.mAdapter != null) {
            ScenariosFragment.mAdapter.notifyDataSetChanged();
        }
        if (EventsFragment.mAdapter != null) {
            EventsFragment.mAdapter.notifyDataSetChanged();
        }
        if (SensorsFragment.mAdapter != null) {
            SensorsFragment.mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
