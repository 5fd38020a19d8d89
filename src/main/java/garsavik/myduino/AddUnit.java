/*
 * Activity screen that creates a new X10 module or edits an existing one, and in edit mode also
 * switches the module's state and dimmer brightness. onCreate chooses the mode from whether the
 * intent carries an "id" extra and looks the module up in X10Home; setUpView then wires the views
 * and, when editing, copies the module into the working fields. Dialogs change only those fields.
 * Save, the state button and the seek bar turn them into JSON for a RequestTaskDevices call. A
 * background thread polls that task until it finishes, then checks success on the UI thread, sets
 * a result code and closes the screen. Delete first refuses modules used by any scenario.
 */
package garsavik.myduino;

import garsavik.myduino.utils.RequestTaskDevices;
import garsavik.myduino.utils.Scenario;
import garsavik.myduino.utils.Scenarios;
import garsavik.myduino.utils.State;
import garsavik.myduino.utils.Type;
import garsavik.myduino.utils.X10Home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUnit extends AppCompatActivity {

    private Context mContext;
    private TextView houseSummary;
    private TextView unitSummary;
    private TextView descriptionSummary;
    private TextView typeSummary;
    private SeekBar seekBar;
    private TextView tooltip;

    private View layoutHouse;
    private View layoutUnit;
    private View layoutDescription;
    private View layoutType;
    private RelativeLayout layoutBrightness;
    private View layoutState;

    private ImageButton stateButton;

    private Resources resources;
    /**
     * Module id taken from the intent extra; the local ints named id in fillFields and
     * sendJSONTask are drawable resource ids, not this field.
     */
    private String id;
    /**
     * Working copies of the module's values: dialogs and controls write here, and after a PUT they
     * are compared with x10Module to decide whether the update took effect.
     */
    private State moduleState;
    private Type moduleType;
    private int moduleBrightness;
    private String moduleHouse;
    private String moduleUnit;
    private String moduleDescription;
    private garsavik.myduino.utils.Module x10Module;
    /**
     * Stays true unless onCreate finds an "id" extra; it selects POST or PUT on save, which menu
     * items show, and which rows are visible.
     */
    private boolean createMode = true;
    /**
     * List position passed in by the caller and handed back in the result intent after an update
     * or delete.
     */
    private int position;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In edit mode the title is the house code followed by the unit code, e.g. "A" and "3"
        // give "A3", and only Delete is shown; in create mode only Cancel is shown. This relies on
        // onCreate having set resources and x10Module first.
        getMenuInflater().inflate(R.menu.new_unit_menu, menu);

        ActionBar actionBar = getSupportActionBar();
        // The Up arrow is turned off, so Cancel or Back are the ways out without saving.
        actionBar.setDisplayHomeAsUpEnabled(false);

        MenuItem del = menu.findItem(R.id.menu_action_delete);
        MenuItem cancel = menu.findItem(R.id.menu_action_cancel);

        if (!createMode) {
            String moduleId = x10Module.getHouse() + x10Module.getUnit();
            actionBar.setTitle(moduleId);
            cancel.setVisible(false);
        } else {
            actionBar.setTitle(resources.getString(R.string.title_activity_add_module));
            del.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret;

        // Save and Cancel act at once; Delete only opens a confirmation, and the deletion happens
        // from its OK button.
        switch (item.getItemId()) {
            case R.id.menu_action_save:
                save();
                ret = true;
                break;
            case R.id.menu_action_cancel:
                finish();
                ret = true;
                break;
            case R.id.menu_action_delete:
                confirmDialog();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_unit);

        mContext = this;
        resources = getResources();

        // Edit mode needs the "id" extra; a missing "position" extra reads as 0 because
        // Bundle.getInt falls back to 0.
        if (getIntent().hasExtra("id")) {
            id = getIntent().getExtras().getString("id");
            position = getIntent().getExtras().getInt("position");
            x10Module = X10Home.getById(id);
            createMode = false;

        }

        // Must run after createMode and x10Module are set, since both setUpView and bindEvents
        // branch on them.
        setUpView();
    }


    /**
     * Looks up every view the other methods touch; it must run before bindEvents, whose null
     * checks would otherwise fail.
     */
    private void instantiateViewElements() {
        houseSummary = findViewById(R.id.house_summary);
        unitSummary = findViewById(R.id.unit_summary);
        descriptionSummary = findViewById(R.id.description_summary);
        typeSummary = findViewById(R.id.type_summary);
        seekBar = findViewById(R.id.seekbar);
        tooltip = findViewById(R.id.tooltip);

        layoutHouse = findViewById(R.id.house_layout);
        layoutUnit = findViewById(R.id.unit_layout);
        layoutDescription = findViewById(R.id.description_layout);
        layoutType = findViewById(R.id.type_layout);
        layoutBrightness = findViewById(R.id.brightness_layout);
        stateButton = findViewById(R.id.state);
        layoutState = findViewById(R.id.state_layout);
    }

    private void setUpView() {

        instantiateViewElements();
        bindEvents();

        // A new module has no state or brightness yet, so those rows are hidden, and the type
        // starts as Sensor so moduleType is never null when createX10Module checks the fields.
        if (createMode) {
            layoutState.setVisibility(View.GONE);
            layoutBrightness.setVisibility(View.GONE);
            moduleType = Type.Sensor;
            typeSummary.setText(moduleType.toString());
        } else {
            fillFields();
        }
    }


    /**
     * Copies the stored module into the working fields and the summaries, then locks the house and
     * unit rows, since those two codes identify the module in every PUT and DELETE request.
     */
    private void fillFields() {
        moduleHouse = x10Module.getHouse();
        moduleUnit = x10Module.getUnit();
        moduleBrightness = x10Module.getBrightness();
        moduleType = x10Module.getType();
        moduleDescription = x10Module.getDescription();

        houseSummary.setText(moduleHouse);
        unitSummary.setText(moduleUnit);
        descriptionSummary.setText(moduleDescription);
        typeSummary.setText(moduleType.toString());
        seekBar.setProgress(moduleBrightness);

        layoutHouse.setEnabled(false);
        layoutHouse.setClickable(false);

        layoutUnit.setEnabled(false);
        layoutUnit.setClickable(false);

        // The brightness row appears only for dimmers.
        if (x10Module.getType() == Type.Dimmer) {
            layoutBrightness.setVisibility(View.VISIBLE);
        } else {
            layoutBrightness.setVisibility(View.GONE);
        }

        // Sensors have no switchable state, so their state row is hidden; for other types the row
        // keeps the visibility set in the layout.
        if (x10Module.getType() == Type.Sensor) {
            layoutState.setVisibility(View.GONE);
        }

        moduleState = x10Module.getState();

        // On maps to ic_on and Off to ic_off; any other state, such as Unknown, keeps
        // ic_undefined.
        int id = R.drawable.ic_undefined;

        if (moduleState == State.On) {
            id = R.drawable.ic_on;
        } else if (moduleState == State.Off) {
            id = R.drawable.ic_off;
        }

        // R.id.state is the same view held in stateButton.
        ImageView imageView = findViewById(R.id.state);
        imageView.setImageResource(id);
    }

    private void bindEvents() {
        // Fails at once with an AssertionError if the layout lacks a row, instead of failing later
        // on a click.
        if (layoutHouse == null)
            throw new AssertionError("Object cannot be null");
        layoutHouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseHouseDialog();
            }
        });

        if (layoutUnit == null)
            throw new AssertionError("Object cannot be null");
        layoutUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseUnitDialog();
            }
        });

        if (layoutDescription == null)
            throw new AssertionError("Object cannot be null");
        layoutDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionDialog();
            }
        });

        if (layoutType == null)
            throw new AssertionError("Object cannot be null");
        layoutType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseTypeDialog();
            }
        });

        // The state toggle exists only in edit mode. It reads the last stored state from
        // x10Module, not from moduleState: Off or Unknown turns it On, and any other state turns
        // it Off.
        if (!createMode) {
            if (stateButton == null)
                throw new AssertionError("Object cannot be null");
            stateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    State newState;
                    moduleState = x10Module.getState();

                    if (moduleState == State.Off || moduleState == State.Unknown) {
                        newState = State.On;
                    } else {
                        newState = State.Off;
                    }
                    updateX10Module(newState);
                }
            });

        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Places the tooltip centre over the thumb, staying within the bar's width; this
                // assumes a maximum progress of 100 and uses integer maths. Example with left 0,
                // right 500, tooltip width 40, progress 50: 0 + 250 - 20 + 20 = 250, so left is
                // 230. At progress 0 left is 0; at 100 left is 460, so the tooltip ends at 500.
                final int xPos = 0
                        + seekBar.getLeft()
                        + (seekBar.getRight() - seekBar.getLeft()) * progress / 100
                        - tooltip.getWidth() * progress / 100
                        + tooltip.getWidth() / 2;

                final int left = xPos - tooltip.getWidth() / 2;
                int top = 5;
                int right = 0;
                int bottom = 0;

                // A new LayoutParams replaces the old one on each change, and the left margin
                // alone moves the tooltip sideways, 5 pixels from the top.
                final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(left, top, right, bottom);
                tooltip.setLayoutParams(lp);

                String p = String.format(Locale.getDefault(), "%d", progress);

                tooltip.setText(p);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tooltip.setVisibility(View.VISIBLE);
            }

            // Brightness is sent once, when the finger lifts, rather than on each progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int newBright = seekBar.getProgress();

                tooltip.setVisibility(View.GONE);
                updateX10Module(newBright);
            }
        });
    }


    private void save() {
        // Editing sends a PUT and creating sends a POST.
        if (!createMode) {
            updateX10Module();
        } else if (createMode) {
            createX10Module();
        }
    }

    private void createX10Module() {
        // All four values must have been chosen. The description counts as set even when empty,
        // because the dialog stores an empty string, not null.
        if (moduleUnit == null || moduleHouse == null || moduleDescription == null || moduleType == null) {
            Toast.makeText(mContext, resources.getString(R.string.add_unit_fill_all_fields), Toast.LENGTH_LONG).show();
        } else {

            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("house", moduleHouse);
                jsonObject.put("unit", moduleUnit);
                // The type goes as the enum's ordinal, so the order of the Type constants decides
                // the number sent.
                jsonObject.put("type", moduleType.ordinal());
                jsonObject.put("description", moduleDescription);

                sendJSONTask(jsonObject, RequestTaskDevices.POST);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void updateX10Module() {

        try {
            // Only type and description are sent; house and unit, which cannot change in edit
            // mode, are passed as execute arguments by sendJSONTask.
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("type", moduleType.ordinal());
            jsonObject.put("description", moduleDescription);

            sendJSONTask(jsonObject, RequestTaskDevices.PUT);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void updateX10Module(State state) {

        try {
            // No request is made when the stored state already has the same command.
            if (x10Module.getState().getCommand() != state.getCommand()) {

                // Set before sending so the check after the PUT expects the new state.
                moduleState = state;

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("state", state.getCommand());
                sendJSONTask(jsonObject, RequestTaskDevices.PUT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateX10Module(int brightness) {

        try {

            // Skips the request when the stored brightness already matches; the working value is
            // set first so the check after the PUT expects it.
            if (x10Module.getBrightness() != brightness) {
                moduleBrightness = brightness;

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("brightness", brightness);

                sendJSONTask(jsonObject, RequestTaskDevices.PUT);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendJSONTask(JSONObject jsonObject, final int method) {
        // Creates the async request for the module endpoint with the given method and JSON body.
        final RequestTaskDevices sendJSON = new RequestTaskDevices(mContext, method, RequestTaskDevices.MODULE, jsonObject);

        // A PUT addresses the module by house and unit, while a POST carries both inside the JSON
        // body.
        if (method == RequestTaskDevices.PUT) {
            sendJSON.execute(moduleHouse, moduleUnit);
        } else if (method == RequestTaskDevices.POST) {
            sendJSON.execute();
        }

        // A plain thread waits for the task so the UI thread is not blocked. It checks once a
        // second, so the result can show up to a second after the request ends.
        Thread waitingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (sendJSON.getStatus() != AsyncTask.Status.FINISHED) { //Thread waiting for async request to complete
                        TimeUnit.SECONDS.sleep(1);
                    }
                    // Toasts, setResult and finish must run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (method == RequestTaskDevices.POST) {

                                garsavik.myduino.utils.Module x10Module;
                                // A POST counts as successful only if X10Home now holds a module
                                // with the chosen house and unit; the caller then receives result
                                // code 11002.
                                x10Module = X10Home.getByHouseAndUnit(moduleHouse, moduleUnit);
                                if (x10Module != null) {
                                    Toast.makeText(mContext, resources.getString(R.string.create_unit_success), Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent();
                                    setResult(11002, intent);
                                    finish();
                                } else {
                                    Toast.makeText(mContext, resources.getString(R.string.error_create_module), Toast.LENGTH_LONG).show();
                                }
                            } else if (method == RequestTaskDevices.PUT) {

                                // A PUT counts as successful only if all four working values match
                                // the module object. This covers state and brightness changes too,
                                // so a successful toggle or slider change also closes the screen.
                                if (moduleDescription.compareTo(x10Module.getDescription()) != 0 ||
                                        moduleType != x10Module.getType() ||
                                        moduleState != x10Module.getState() ||
                                        moduleBrightness != x10Module.getBrightness()) { // something went wrong

                                    Toast.makeText(mContext, resources.getString(R.string.error_update_module), Toast.LENGTH_LONG).show();

                                } else {
                                    int id = R.drawable.ic_undefined;

                                    if (moduleState == State.On) {
                                        id = R.drawable.ic_on;
                                    } else if (moduleState == State.Off) {
                                        id = R.drawable.ic_off;
                                    }
                                    // The icon follows the same On, Off, otherwise undefined
                                    // mapping as fillFields before the caller receives 11004 and
                                    // the position.
                                    stateButton.setImageResource(id);

                                    Intent intent = new Intent();
                                    intent.putExtra("position", position);
                                    setResult(11004, intent);
                                    finish();
                                }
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

    private void deleteModule() {
        // A module referenced by any scenario, matched by id, is not deleted; the user gets a
        // toast and no request is sent.
        for (Scenario scenario : Scenarios.getScenarios()) {
            for (garsavik.myduino.utils.Module module : scenario.getModules()) {
                if (module.getId().compareTo(x10Module.getId()) == 0) {

                    Toast.makeText(mContext, resources.getString(R.string.module_in_use), Toast.LENGTH_LONG).show();

                    return;
                }
            }
        }

        int sizeBefore;
        // Sensors and other devices live in separate lists, so the size is taken from the list
        // matching the module's type, to compare after the request.
        if (x10Module.getType() != Type.Sensor) {
            sizeBefore = X10Home.getDevices().size();
        } else {
            sizeBefore = X10Home.getSensors().size();
        }

        final RequestTaskDevices deleteRequest = new RequestTaskDevices(mContext, RequestTaskDevices.DELETE, RequestTaskDevices.MODULE);

        // The module to delete is addressed by its house and unit codes.
        deleteRequest.execute(x10Module.getHouse(), x10Module.getUnit());

        // Fixed copy of the starting size for the waiting thread's callback.
        final int size = sizeBefore;

        Thread waitingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (deleteRequest.getStatus() != AsyncTask.Status.FINISHED) { //Thread waiting for async request to complete
                        TimeUnit.SECONDS.sleep(1);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int newSize;
                            if (x10Module.getType() != Type.Sensor) {
                                newSize = X10Home.getDevices().size();
                            } else {
                                newSize = X10Home.getSensors().size();
                            }

                            // Deletion counts as successful only if the list holding this module's
                            // kind got shorter. Sensors and other devices are kept in separate
                            // lists, and the stored module's type picks which one to count.
                            if (size > newSize) {
                                Intent intent = new Intent();
                                intent.putExtra("position", position);
                                // Result code 11003 with the position tells the caller which row
                                // was removed.
                                setResult(11003, intent);
                                finish();
                            } else { // something went wrong

                                Toast.makeText(mContext, resources.getString(R.string.error_delete_module), Toast.LENGTH_LONG).show();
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

    public void confirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The title is formatted with the module's code, such as "A3"; OK deletes and No just
        // closes the dialog.
        builder.setTitle(resources.getString(R.string.delete_unit_dialog_title, x10Module.getHouse() + x10Module.getUnit()));
        builder.setMessage(resources.getString(R.string.confirmation_message));
        builder.setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deleteModule();
            }
        });

        builder.setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    private void chooseHouseDialog() {
        final CharSequence[] houses = resources.getTextArray(R.array.houses);
        // Maps each house letter to its index in the houses array so the current choice can be
        // pre-checked; A is 0 and O is 14, so this table must follow that array's order.
        Map<String, Integer> map = new HashMap<>();
        map.put("A", 0);
        map.put("B", 1);
        map.put("C", 2);
        map.put("D", 3);
        map.put("E", 4);
        map.put("F", 5);
        map.put("G", 6);
        map.put("H", 7);
        map.put("I", 8);
        map.put("J", 9);
        map.put("K", 10);
        map.put("L", 11);
        map.put("M", 12);
        map.put("N", 13);
        map.put("O", 14);


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(resources.getString(R.string.house_summary));

        // -1 means no item is pre-checked, which is the case for a new module with no house chosen
        // yet.
        int choice = -1;

        if (moduleHouse != null) {
            choice = map.get(moduleHouse);
        }

        builder.setSingleChoiceItems(houses, choice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking an item stores its text and closes the dialog without needing a confirm
                // button.
                moduleHouse = houses[which].toString();
                houseSummary.setText(moduleHouse);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void chooseUnitDialog() {
        final CharSequence[] units = resources.getTextArray(R.array.units);

        // Unit keys run "1" to "9" and then "A" to "F" for 10 to 15; one is subtracted for the
        // array index, so "A" gives 10 and pre-checks index 9.
        Map<String, Integer> map = new HashMap<>();
        map.put("1", 1);
        map.put("2", 2);
        map.put("3", 3);
        map.put("4", 4);
        map.put("5", 5);
        map.put("6", 6);
        map.put("7", 7);
        map.put("8", 8);
        map.put("9", 9);
        map.put("A", 10);
        map.put("B", 11);
        map.put("C", 12);
        map.put("D", 13);
        map.put("E", 14);
        map.put("F", 15);


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(resources.getString(R.string.unit_summary));

        int choice = -1;

        if (moduleUnit != null) {
            choice = map.get(moduleUnit) - 1;
        }

        builder.setSingleChoiceItems(units, choice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moduleUnit = units[which].toString();
                unitSummary.setText(moduleUnit);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void chooseTypeDialog() {
        // Position i here must describe the same type as label i in R.array.types, since the
        // chosen index reads both arrays.
        final Type[] types = {Type.Unknown, Type.Appliance, Type.Dimmer, Type.Sensor};
        final CharSequence[] typesToString = resources.getTextArray(R.array.types);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(resources.getString(R.string.type_summary));

        // No type is pre-checked, even in edit mode.
        builder.setSingleChoiceItems(typesToString, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moduleType = types[which];
                typeSummary.setText(typesToString[which]);

                // Row visibility follows the new type only in edit mode; in create mode state and
                // brightness stay hidden until the module exists.
                if (!createMode) {
                    if (moduleType == Type.Dimmer) {
                        layoutBrightness.setVisibility(View.VISIBLE);
                    } else {
                        layoutBrightness.setVisibility(View.GONE);
                    }

                    if (moduleType == Type.Sensor) {
                        layoutState.setVisibility(View.GONE);
                    } else {
                        layoutState.setVisibility(View.VISIBLE);
                    }
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void descriptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.description));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);


        // The whole existing text is pre-selected so typing replaces it.
        if (moduleDescription != null) {
            input.setText(moduleDescription);
            input.setSelection(0, moduleDescription.length());
        }

        builder.setView(input);


        builder.setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK stores whatever was typed, including an empty string; No leaves the
                // description unchanged.
                moduleDescription = input.getText().toString();
                descriptionSummary.setText(moduleDescription);
            }
        });
        builder.setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
