/*
 * Screen for creating or editing a scenario, which is a list of X10 modules, each with a target
 * brightness (dimmers) or an on/off state. An "id" extra in the launching intent switches it to
 * edit mode on a clone of the stored scenario; otherwise it starts from an empty Scenario. One row
 * is inflated per module into listViewUnits, and the row's seek bar or switch writes changes
 * straight into mScenario. Saving turns mScenario into JSON and runs a RequestTaskDevices task
 * with POST or PUT. A background thread polls that task once a second, then on the UI thread
 * checks Scenarios to judge success, sets a result code and finishes; deleting follows the same
 * polling pattern.
 */
package garsavik.myduino;

import garsavik.myduino.utils.Event;
import garsavik.myduino.utils.Events;
import garsavik.myduino.utils.Module;
import garsavik.myduino.utils.RequestTaskDevices;
import garsavik.myduino.utils.Scenario;
import garsavik.myduino.utils.Scenarios;
import garsavik.myduino.utils.State;
import garsavik.myduino.utils.Type;
import garsavik.myduino.utils.X10Home;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddScenario extends AppCompatActivity {
    private Context mContext;
    private Scenario mScenario;
    private LinearLayout listViewUnits;
    private LinearLayout descriptionLayout;
    private TextView descriptionSummary;
    private RelativeLayout iconLayout;
    private ImageView iconImageView;
    private Resources resources;
    /**
     * Stays true unless the intent has an "id" extra; it decides which menu items show, whether
     * the icon and description are pre-filled, and whether saving uses POST or PUT.
     */
    private boolean createMode = true;
    /**
     * Drawable resource id of the last icon picked in iconDialog, also copied into mScenario.
     */
    private int idIcon;
    /**
     * List position from the launching intent, sent back in the result intent after an update or
     * delete; it stays 0 in create mode.
     */
    private int position;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_unit_menu, menu);
        MenuItem delete = menu.findItem(R.id.menu_action_delete);
        MenuItem cancel = menu.findItem(R.id.menu_action_cancel);
        ActionBar actionBar = getSupportActionBar();
        // With the up arrow hidden, the screen is left through save, cancel, delete or the back
        // key.
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Edit mode hides Cancel and titles the bar with the scenario description; create mode
        // hides Delete, since there is nothing stored to delete yet.
        if (!createMode) {
            cancel.setVisible(false);
            actionBar.setTitle(mScenario.getDescription());
        } else
            delete.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Each of the three menu actions is consumed and returns true; any other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_action_save:
                save();
                result = true;
                break;
            case R.id.menu_action_cancel:
                finish();
                result = true;
                break;
            case R.id.menu_action_delete:
                confirmDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        resources = mContext.getResources();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_scenario);

        // createMode must be settled here, before setUpView, because setUpView fills the icon and
        // description only when editing.
        if (getIntent().hasExtra("id")) {
            createMode = false;
            String id = getIntent().getExtras().getString("id");
            position = getIntent().getExtras().getInt("position");
            // Edits go to the result of clone(), not to the stored object, so after a PUT the
            // stored scenario can be compared with mScenario to judge success.
            mScenario = Scenarios.getById(id).clone();

        } else
            mScenario = new Scenario();

        setUpView();
        // listViewUnits must be found before fillListViewModules, because addUnitLayout appends
        // every row to it.
        listViewUnits = findViewById(R.id.listViewScenarioUnits);
        fillListViewModules();
    }


    private void setUpView() {
        descriptionSummary = findViewById(R.id.add_scenario_description_summary);
        iconImageView = findViewById(R.id.icon);
        descriptionLayout = findViewById(R.id.description_layout);
        iconLayout = findViewById(R.id.icon_layout);

        // A missing layout view fails at startup with an AssertionError instead of leaving a row
        // that cannot be tapped.
        if (descriptionLayout != null)
            descriptionLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    descriptionDialog();
                }
            });
        else
            throw new AssertionError("Object cannot be null");

        if (iconLayout != null)
            iconLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    iconDialog();
                }
            });
        else
            throw new AssertionError("Object cannot be null");

        if (!createMode) {
            iconImageView.setImageResource(mScenario.getIcon());
            descriptionSummary.setText(mScenario.getDescription());
        }

        findViewById(R.id.add_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addModuleToScenario(view);
            }
        });
    }

    public void addModuleToScenario(View v) {
        chooseModuleDialog();
    }

    /**
     * The id is the row label, house plus unit, so the first character is the house and the rest
     * the unit: "A12" gives house "A" and unit "12".
     */
    public void removeModuleFromScenario(String id, View listElement) {
        Module module;
        String house;
        String unit;

        house = id.substring(0, 1);
        unit = id.substring(1);

        module = X10Home.getByHouseAndUnit(house, unit);
        boolean deleted = mScenario.deleteModule(module.getId());
        // The row is removed only if the scenario really dropped the module, keeping the list and
        // mScenario in step.
        if (deleted)
            listViewUnits.removeView(listElement);
    }

    private void fillListViewModules() {
        ArrayList<Module> scenarioUnits;
        scenarioUnits = mScenario.getModules();

        // add a row for each module of the scenario
        for (int i = 0; i < scenarioUnits.size(); i++) {
            Module unit = scenarioUnits.get(i);
            if (unit.getType() == Type.Dimmer) {
                int brightness = mScenario.getModuleBrightness(unit.getId());
                addUnitLayout(unit, brightness);
            } else {
                State state = mScenario.getModuleState(unit.getId());
                addUnitLayout(unit, state.getCommand());
            }
        }
    }

    /**
     * For a dimmer, value is the seek bar progress; for any other type it is compared with
     * State.On's command to set the switch.
     */
    private void addUnitLayout(final Module module, int value) {
        final LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View listElement;
        listElement = vi.inflate(R.layout.element_list_scenario_units, null);
        String moduleId = module.getHouse() + module.getUnit();

        final TextView unitIdLabel = listElement.findViewById(R.id.unit_label);
        // The label holds house plus unit, and the delete handler parses this same text back to
        // find the module.
        unitIdLabel.setText(moduleId);

        ImageView delete = listElement.findViewById(R.id.imageViewDelete);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeModuleFromScenario(unitIdLabel.getText().toString(), listElement);
            }
        });

        final SeekBar seekBar = listElement.findViewById(R.id.brightnessSeekBar);

        final SwitchCompat switchState = listElement.findViewById(R.id.switch_state);

        Type type = module.getType();
        if (type == Type.Dimmer) {
            seekBar.setProgress(value);
            switchState.setVisibility(View.GONE);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                TextView tooltip = listElement.findViewById(R.id.tooltip_scenario);

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // This puts the tooltip's left margin at seekLeft + (barWidth − tooltipWidth)
                    // × progress / 100, in integer maths. With a bar from 0 to 500, a 40-wide
                    // tooltip and progress 50: xPos = 0 + 250 − 20 + 20 = 250, left = 230, so the
                    // tooltip moves from the bar's left edge toward its right edge minus its own
                    // width.
                    int xPos = seekBar.getLeft() + (seekBar.getRight() - seekBar.getLeft()) * progress / 100 - tooltip.getWidth() * progress / 100 + tooltip.getWidth() / 2;
                    int left = xPos - tooltip.getWidth() / 2;
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(left, 10, 0, 0);
                    tooltip.setLayoutParams(lp);
                    String p = String.format(Locale.getDefault(), "%d", progress);
                    tooltip.setText(p);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tooltip.setVisibility(View.VISIBLE);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The brightness reaches the scenario only when the drag ends, not on each
                    // progress step.
                    int newBright = seekBar.getProgress();
                    tooltip.setVisibility(View.GONE);
                    mScenario.updateModuleBrightness(module.getId(), newBright);
                }
            });
        } else {
            seekBar.setVisibility(View.GONE);
            // Each tap writes On or Off into mScenario from the switch's checked state.
            switchState.setChecked(value == State.On.getCommand());
            switchState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScenario.updateModuleState(module.getId(), switchState.isChecked() ? State.On : State.Off);
                }
            });
        }
        listViewUnits.addView(listElement);
    }

    private void save() {
        // A scenario with no modules is never sent; the user gets a toast and stays on the screen.
        if (mScenario.getModules().size() <= 0)
            Toast.makeText(mContext, resources.getString(R.string.empty_modules_array), Toast.LENGTH_LONG).show();
        else {
            // POST creates a new scenario and PUT updates an existing one.
            if (createMode)
                sendJSON(RequestTaskDevices.POST);
            else
                sendJSON(RequestTaskDevices.PUT);
        }
    }

    public void confirmDialog() {
        // OK runs deleteScenario, which may still refuse if an event uses this scenario; the
        // negative button just closes the dialog.
        Builder builder = new Builder(mContext);
        builder.setTitle(resources.getString(R.string.delete_scenario_dialog_title, mScenario.getDescription()));
        builder.setMessage(resources.getString(R.string.confirmation_message));
        builder.setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteScenario();
            }
        });

        builder.setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void chooseModuleDialog() {
        final ArrayList<Module> units = X10Home.getDevices();
        // Labels are built in the order of X10Home.getDevices(), so the index the dialog returns
        // maps straight back into that list.
        CharSequence[] ids = new CharSequence[units.size()];
        for (int i = 0; i < units.size(); i++)
            ids[i] = units.get(i).getHouse() + units.get(i).getUnit();


        Builder builder = new Builder(this);
        builder.setTitle(resources.getString(R.string.unit_summary));
        // No item is preselected (-1), and a tap acts at once without a confirm button.
        builder.setSingleChoiceItems(ids, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Module device = X10Home.getDevices().get(which);

                // A module already in the scenario is skipped, so no duplicate rows appear, but
                // the dialog still closes.
                if (!mScenario.containsModule(device.getId())) {
                    // New modules start at brightness 0 or State.Off, as their row shows them.
                    if (device.getType() == Type.Dimmer)
                        mScenario.addModule(device, 0);
                    else
                        mScenario.addModule(device, State.Off);

                    addUnitLayout(X10Home.getDevices().get(which), 0);
                }
                dialog.dismiss();
            }
        }).setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void descriptionDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(resources.getString(R.string.description));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        String description = mScenario.getDescription();
        // Selecting the whole current description lets typing replace it; a new scenario may have
        // none, so null is checked first.
        if (description != null) {
            input.setText(description);
            input.setSelection(0, description.length());
        }
        builder.setView(input);

        builder.setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK updates both the scenario and the summary text; the negative button leaves
                // both unchanged.
                mScenario.setDescription(input.getText().toString());
                descriptionSummary.setText(input.getText().toString());

            }
        });

        builder.setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void iconDialog() {
        // items and ids are parallel arrays, so the name at an index matches the drawable at the
        // same index.
        CharSequence[] items = {"bed", "pop_corn", "video_recorder", "switch_on", "old_television", "lamp", "livingroom_curtain_tool", "stove", "extractor", "film_strip"};
        Builder builder = new Builder(this);

        final int[] ids = {R.drawable.bed, R.drawable.pop_corn, R.drawable.video_recorder, R.drawable.switch_on, R.drawable.old_television, R.drawable.lamp, R.drawable.livingroom_curtain_tool, R.drawable.stove, R.drawable.extractor, R.drawable.film_strip};
        // The first icon is always shown as checked, whatever the scenario's current icon is.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                idIcon = ids[which];
                iconImageView.setImageResource(idIcon);
                mScenario.setIcon(idIcon);
                dialog.dismiss();
            }
        }).setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Builds {"modules":[{"module":id, "brightness":n} or {"module":id, "state":command}],
     * "description", "icon", "active"}, with one element per module, and returns null if a
     * JSONException occurs.
     */
    private JSONObject buildJSON() {
        JSONObject requestData = null;

        HashMap<String, Integer> brightness = mScenario.getBrightnessHashMap();
        HashMap<String, State> state = mScenario.getStateHashMap();

        try {
            JSONArray jsonUnitsArray = new JSONArray();

            // insert modules
            for (int i = 0; i < mScenario.getModules().size(); i++) {
                Module unit = mScenario.getModules().get(i);
                JSONObject element = new JSONObject();
                String moduleId = unit.getId();
                element.put("module", moduleId);

                // The brightness and state maps are keyed by module id, the same key written as
                // "module".
                if (unit.getType() == Type.Dimmer)
                    element.put("brightness", brightness.get(moduleId));

                if (unit.getType() != Type.Dimmer)
                    element.put("state", state.get(moduleId).getCommand());

                jsonUnitsArray.put(element);
            }

            requestData = new JSONObject();

            requestData.put("modules", jsonUnitsArray);
            requestData.put("description", mScenario.getDescription());
            requestData.put("icon", mScenario.getIcon());
            requestData.put("active", mScenario.isActive());

        } catch (JSONException e) {
            e.printStackTrace();
            requestData = null;
        }

        return requestData;
    }

    /**
     * Sends the scenario and waits off the UI thread for the task; success is judged afterwards
     * from Scenarios, not from a value the task returns.
     */
    void sendJSON(final int method) {
        JSONObject jsonObject = buildJSON();
        // Creating (POST) sends an empty id, and updating (PUT) sends the existing scenario's id.
        String id = method == RequestTaskDevices.PUT ? mScenario.getId() : "";

        // A snapshot taken before the request; a POST counts as successful only if
        // Scenarios.size() has grown past it.
        final int size = Scenarios.size();

        final RequestTaskDevices sendJSONTask = new RequestTaskDevices(mContext, method, RequestTaskDevices.SCENARIO, jsonObject);
        sendJSONTask.execute(id);

        // Polling on a separate thread keeps the UI thread free; the result is seen up to a second
        // after the task finishes.
        Thread waitingThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (sendJSONTask.getStatus() != AsyncTask.Status.FINISHED)
                        TimeUnit.SECONDS.sleep(1);

                    // Toasts, setResult and finish touch the activity, so they run on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            switch (method) {
                                case RequestTaskDevices.POST:
                                    if (size < Scenarios.size()) {
                                        Toast.makeText(mContext, resources.getString(R.string.create_scenario_success), Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent();
                                        // 11002 reports a created scenario; no position is sent
                                        // because the new scenario has none yet.
                                        setResult(11002, intent);
                                        finish();
                                    } else
                                        Toast.makeText(mContext, resources.getString(R.string.error_create_scenario), Toast.LENGTH_LONG).show();
                                    break;
                                case RequestTaskDevices.PUT:
                                    // After a PUT the stored scenario must equal the edited clone;
                                    // if not, the user sees an error and stays on the screen.
                                    if (Scenarios.getById(mScenario.getId()).equals(mScenario)) {
                                        Intent intent = new Intent();
                                        intent.putExtra("position", position);
                                        // 11004 reports an update, together with the list position
                                        // given when the screen opened.
                                        setResult(11004, intent);
                                        finish();
                                    } else
                                        Toast.makeText(mContext, resources.getString(R.string.error_update_scenario), Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        });

        waitingThread.start();
    }

    /**
     * Deletes on the server only when no event refers to this scenario, then polls as sendJSON
     * does.
     */
    void deleteScenario() {

        // Every event's scenario ids are scanned, and the first match stops the delete with a
        // toast before any request is sent.
        for (Event event : Events.getEvents())
            for (String s : event.getScenarios())
                if (mScenario.getId().compareTo(s) == 0) {
                    Toast.makeText(mContext, resources.getString(R.string.scenario_in_use), Toast.LENGTH_LONG).show();
                    return;
                }

        // Success is judged by Scenarios.size() dropping below this snapshot.
        final int size = Scenarios.size();

        final RequestTaskDevices delReq = new RequestTaskDevices(mContext, RequestTaskDevices.DELETE, RequestTaskDevices.SCENARIO);
        delReq.execute(mScenario.getId());

        Thread waitingThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (delReq.getStatus() != AsyncTask.Status.FINISHED)
                        TimeUnit.SECONDS.sleep(1);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // If the count did not drop, nothing is shown and the screen stays
                            // open; on success 11003 returns with the list position.
                            if (size > Scenarios.size()) {
                                Intent intent = new Intent();
                                intent.putExtra("position", position);
                                setResult(11003, intent);
                                finish();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        waitingThread.start();
    }
}
