/*
 * Lets a user create a new event or edit an existing one; edit mode is chosen when the starting
 * intent carries an "id" extra. onCreate loads the Event, then setUpView and the two fill methods
 * turn its days, time conditions, sensor conditions and scenario ids into check boxes and inflated
 * rows. Dialogs append conditions and scenarios to mEvent and add matching rows, and a row's
 * delete icon removes it from the list and calls the matching remove method on mEvent. Saving
 * serialises mEvent with buildJSON and sends it through RequestTaskDevices. A helper thread then
 * waits for that task and reads Events to decide whether to finish with a result code.
 */
package garsavik.myduino;

import garsavik.myduino.utils.Event;
import garsavik.myduino.utils.Events;
import garsavik.myduino.utils.RequestTaskDevices;
import garsavik.myduino.utils.Scenario;
import garsavik.myduino.utils.Scenarios;
import garsavik.myduino.utils.SensorCondition;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEvent extends AppCompatActivity {
    /**
     * Maps the condition keys held by a SensorCondition to the drawable shown in its row; it is
     * filled at the start of onCreate, before any row is built.
     */
    final HashMap<String, Integer> conditionImage = new HashMap<>();
    private Context mContext;
    /**
     * Stays true unless onCreate finds an "id" extra. It decides which menu items show, the title,
     * and whether save uses POST or PUT.
     */
    private boolean createMode = true;
    /**
     * The event being worked on. Every dialog and delete handler changes this object, and
     * buildJSON reads it when saving.
     */
    private Event mEvent;
    /**
     * List position taken from the intent in edit mode; it is only handed back as the "position"
     * extra of the update and delete results.
     */
    private int position;
    private LinearLayout listViewConditions, listViewActions;
    private Resources resources;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_unit_menu, menu);
        // Create mode hides delete, and edit mode hides cancel and switches the title. createMode
        // and resources are already set, because onCreate runs before the menu is built.
        MenuItem delete     = menu.findItem(R.id.menu_action_delete);
        MenuItem cancel     = menu.findItem(R.id.menu_action_cancel);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        if(!createMode) {
            cancel.setVisible(false);
            actionBar.setTitle(resources.getString(R.string.title_activity_edit_event));
        }else{
            delete.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Each of the three menu ids handled here is consumed and reports true; any other id, such
        // as a system item, goes to the superclass.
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
                // Delete is not immediate: only the confirmation dialog's OK button calls
                // deleteEvent.
                confirmDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keys must match the entries of R.array.condition_value, since conditions built from that
        // array are looked up here. A condition with no key gives null, and unboxing it in
        // addWeatherConditionLayout then throws NullPointerException.
        conditionImage.put("LOWER_THAN", R.drawable.ic_action_lower_than);
        conditionImage.put("LOWER_EQUAL_THAN", R.drawable.ic_action_lower_equal_than);
        conditionImage.put("EQUAL_THAN", R.drawable.ic_action_equal);
        conditionImage.put("GREATER_EQUAL_THAN", R.drawable.ic_action_greater_equal_than);
        conditionImage.put("GREATER_THAN", R.drawable.ic_action_greater_than);

        mContext  = this;
        resources = mContext.getResources();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event);

        // Edit mode takes the event from Events by id and calls clone(); edits land on that
        // object, and the PUT check in sendJSON compares the stored event with it.
        if (getIntent().hasExtra("id")) {
            String id = getIntent().getExtras().getString("id");
            mEvent = Events.getById(id).clone();
            position = getIntent().getExtras().getInt("position");
            createMode = false;
        }else{
            // Create mode starts from a new Event, whose id is later sent with the POST request.
            mEvent = new Event();
        }
        setUpView();

        // Both containers must be found before the fill calls, since every row helper adds into
        // them.
        listViewConditions = findViewById(R.id.listViewScenarioConditions);
        listViewActions    = findViewById(R.id.listViewScenarioActions);

        fillListViewConditions();
        fillListViewActions();
    }

    private void setUpView() {
            int[] ids = {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday, R.id.saturday, R.id.sunday};
            // Index i ties ids[i] to daysOfWeek[i], so 0 is Monday and 6 is Sunday, the same order
            // that updateDaysOfWeek and buildJSON use.
            for (int i = 0; i < 7; i++) {
                final CheckBox cb = findViewById(ids[i]);
                boolean[] daysOfWeek = mEvent.getDaysOfWeek();
                // setChecked runs before the listener is attached, so loading the saved state
                // doesn't fire updateDaysOfWeek.
                cb.setChecked(daysOfWeek[i]);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateDaysOfWeek(cb);
                    }
                });
            }

        findViewById(R.id.add_condition_to_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addConditionToEvent(view);
            }
        });

        findViewById(R.id.add_action_to_event).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addActionToEvent(view);
            }
        });
    }


    /**
     * Both button handlers ignore the clicked view and just open the matching picker dialog.
     */
    public void addConditionToEvent(View v) {
        chooseConditionTypeDialog();
    }

    public void addActionToEvent(View v) {
        chooseScenarioDialog();
    }

    private void addWeatherConditionLayout(final String sensor, final String condition, final double value) {
        // Labels come from R.array.weather at the index that EventsFragment.sensorTranslationPos
        // gives for the sensor key. A key missing from that map gives null, and unboxing it
        // throws.
        final String[] sensorName = resources.getStringArray(R.array.weather);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // Holds the three values so the delete handler can pass them to removeSensorCondition; it
        // is a new object, not one taken from mEvent.
        final SensorCondition wc = new SensorCondition(sensor, condition, value);
        final View listElement          = inflater.inflate(R.layout.element_list_weather_condition, null);
        TextView          tvSensor      = listElement.findViewById(R.id.sensor);
        ImageView         ivCondition   = listElement.findViewById(R.id.condition);
        TextView          tvValue       = listElement.findViewById(R.id.value);
        ImageView         delete        = listElement.findViewById(R.id.imageViewDelete);

        int sensorPos = EventsFragment.sensorTranslationPos.get(sensor);
        tvSensor.setText(sensorName[sensorPos]);
        int imgResource = conditionImage.get(condition);
        ivCondition.setImageResource(imgResource);
        // Formats with two decimals in the default locale, so 21.5 shows as "21.50", or as "21,50"
        // where the comma is the decimal mark.
        tvValue.setText(String.format("%.2f", value ));

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the time and action rows, this row leaves the list whatever
                // removeSensorCondition does.
                listViewConditions.removeView(listElement);
                mEvent.removeSensorCondition(wc);
            }
        });
        listViewConditions.addView(listElement);
    }

    private void addTimeConditionLayout(final Time from, final Time to) {
        // Zero-padded, so 7:05 shows as "07:05".
        String strFrom = String.format("%02d:%02d", from.getHours(), from.getMinutes());
        String strTo = String.format("%02d:%02d", to.getHours(), to.getMinutes());

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View listElement        = inflater.inflate(R.layout.element_list_time_condition, null);

        TextView          fromTextView= listElement.findViewById(R.id.scenario);
        TextView          toTextView  = listElement.findViewById(R.id.to);
        ImageView         delete      = listElement.findViewById(R.id.imageViewDelete);

        fromTextView.setText(strFrom);
        toTextView.setText(strTo);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed only when removeTimeCondition returns true, which keeps the
                // list and mEvent in step.
                if ( mEvent.removeTimeCondition(from, to) ) {
                    listViewConditions.removeView(listElement);
                }
            }
        });

        listViewConditions.addView(listElement);
    }

    private void addActionLayout(final Scenario scenario) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final View listElement            = inflater.inflate(R.layout.element_list_action, null);

        TextView          textView        = listElement.findViewById(R.id.scenario);
        ImageView         delete          = listElement.findViewById(R.id.imageViewDelete);

        textView.setText(scenario.getDescription());

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule for actions: the row goes only if mEvent accepted the removal of that
                // scenario id.
                if ( mEvent.removeScenario(scenario.getId()) ) {
                    listViewActions.removeView(listElement);
                }
            }
        });

        listViewActions.addView(listElement);
    }

    private void fillListViewConditions() {
        // Each time condition is a two-element array, with index 0 the start and index 1 the end.
        // Time rows are added first, then sensor rows, each in the order mEvent returns them.
        ArrayList<Time[]> timeConditions = mEvent.getTimeConditions();

        for (int i = 0; i < timeConditions.size(); i++) {
            final Time[] condition = timeConditions.get(i);
            addTimeConditionLayout(condition[0], condition[1]);
        }

        ArrayList<SensorCondition> sensorConditions = mEvent.getSensorConditions();

        for (SensorCondition wc : sensorConditions) {
            addWeatherConditionLayout(wc.getSensor(), wc.getCondition(), wc.getValue());
        }
    }

    private void fillListViewActions() {
        // Actions are stored as scenario ids; each id is resolved through Scenarios.getById to get
        // the description shown in its row.
        ArrayList<String> ids = mEvent.getScenarios();
        for ( int i = 0; i < ids.size(); i++) {
            Scenario scenario = Scenarios.getById(ids.get(i));
            addActionLayout(scenario);
        }
    }

    private void save() {
        // An event with no scenarios gets a toast and is never sent, in either mode.
        if( mEvent.getScenarios().size() <= 0 ) {
            Toast.makeText(mContext, resources.getString(R.string.empty_scenarios_array), Toast.LENGTH_LONG).show();
        }else {
            if( createMode ) {
                // POST for a new event, PUT for an edit. sendJSON switches on the same codes
                // afterwards.
                sendJSON( RequestTaskDevices.POST );
            }else{
                sendJSON( RequestTaskDevices.PUT );
            }
        }
    }

    public void updateDaysOfWeek(CheckBox cb) {
        // Writes the box state into the array returned by getDaysOfWeek, at the index of the
        // matching day. An id that matches none of the seven days changes nothing.
        boolean[] daysOfWeek = mEvent.getDaysOfWeek();
        switch( cb.getId() ) {
            case R.id.monday:
                daysOfWeek[0] = cb.isChecked();
                break;
            case R.id.tuesday:
                daysOfWeek[1] = cb.isChecked();
                break;
            case R.id.wednesday:
                daysOfWeek[2] = cb.isChecked();
                break;
            case R.id.thursday:
                daysOfWeek[3] = cb.isChecked();
                break;
            case R.id.friday:
                daysOfWeek[4] = cb.isChecked();
                break;
            case R.id.saturday:
                daysOfWeek[5] = cb.isChecked();
                break;
            case R.id.sunday:
                daysOfWeek[6] = cb.isChecked();
                break;
        }
    }

    /**
     * Reachable only in edit mode, because the delete menu item is hidden when creating.
     */
    public void confirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(resources.getString( R.string.delete_event_dialog_title));
        builder.setMessage(resources.getString(R.string.confirmation_message));


        builder.setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteEvent();
            }
        })
            .setNegativeButton(resources.getString(android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        builder.show();
    }

    private void chooseConditionTypeDialog(){
        // Item 0 opens the chain of time pickers and item 1 the sensor dialog. The -1 means no
        // item starts selected, and the dialog closes after the first tap.
        final CharSequence[] conditionTypes = {resources.getString( R.string.title_time_condition_dialog ), resources.getString( R.string.title_sensor_condition_dialog )};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(resources.getString(R.string.title_condition_type_dialog));
        builder.setSingleChoiceItems(conditionTypes, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        timePickerDialog();
                        break;
                    case 1:
                        sensorConditionDialog();
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void sensorConditionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View  v                 = this.getLayoutInflater().inflate(R.layout.sensor_condition_dialog, null);

        builder.setView(v)
            .setTitle(resources.getString(R.string.title_sensor_condition_dialog))
            .setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Spinner positions index these arrays directly, so sensor position 2 stores
                    // sensorValue[2].
                    String[]    conditionValue    = resources.getStringArray(R.array.condition_value);
                    String[]    sensorValue       = resources.getStringArray(R.array.weather_values);

                    int         selSensor         = ((Spinner) v.findViewById(R.id.spinner_sensors)).getSelectedItemPosition();
                    int         selCondition      = ((Spinner) v.findViewById(R.id.spinner_conditions)).getSelectedItemPosition();
                    String      value             = ((EditText) v.findViewById(R.id.value)).getText().toString();

                    // Position 0 of either spinner counts as no selection, and empty text or text
                    // that is no number, such as "-", is rejected. R.array.weather_values and
                    // R.array.condition_value must line up index for index with the spinner entries.
                    if(selSensor > 0 && selCondition > 0 && (value.compareTo("") != 0)) {
                        try {
                            // Double.parseDouble is evaluated before addSensorCondition is called,
                            // so text that fails to parse reaches the catch with mEvent and the
                            // list untouched.
                            mEvent.addSensorCondition(sensorValue[selSensor], conditionValue[selCondition], Double.parseDouble(value));
                            addWeatherConditionLayout(sensorValue[selSensor], conditionValue[selCondition], Double.parseDouble(value));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        dialog.cancel();
                    }
                }
            })
            .setNegativeButton(resources.getString( android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show();
    }

    private void timePickerDialog(){
        // Both pickers open at the current hour and minute and follow the device's 12 or 24 hour
        // setting.
        Calendar c = Calendar.getInstance();
        final int currentHour = c.get(Calendar.HOUR_OF_DAY);
        final int currentMinute = c.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialogFrom = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Hour and minute are read from the picker itself, which holds the same values as
                // the callback arguments.
                final int min  = timePicker.getCurrentMinute();
                final int hour = timePicker.getCurrentHour();
                final Time timeFrom = new Time(hour, min, 0);

                // The end picker opens only after a start is set. Dismissing either picker adds
                // nothing, and the end is taken as chosen, with no comparison against the start.
                TimePickerDialog timePickerDialogTo = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        int min = timePicker.getCurrentMinute();
                        int hour = timePicker.getCurrentHour();
                        Time timeTo = new Time(hour, min, 0);

                        // The condition is stored in mEvent and shown as a row only once both
                        // times exist.
                        mEvent.addTimeCondition(timeFrom, timeTo);
                        addTimeConditionLayout(timeFrom, timeTo);
                    }
                }, currentHour, currentMinute, DateFormat.is24HourFormat(mContext));
                timePickerDialogTo.setTitle(resources.getString(R.string.title_time_condition_to));
                timePickerDialogTo.show();
            }
        }, currentHour, currentMinute, DateFormat.is24HourFormat(mContext));

        timePickerDialogFrom.setTitle(resources.getString(R.string.title_time_condition_from));
        timePickerDialogFrom.show();
    }


    private void chooseScenarioDialog() {
        // checked holds one flag per scenario and starts all false; the multi-choice listener
        // keeps it in step with the boxes the user toggles.
        final ArrayList<Scenario> scenarios = Scenarios.getScenarios();
        final String[] scenariosDescription = new String[scenarios.size()];
        final boolean[] checked             = new boolean[scenarios.size()];

        for( int i = 0; i < scenarios.size(); i++ ) {
            scenariosDescription[i] = scenarios.get(i).getDescription();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(resources.getString(R.string.title_scenariopicker));

        builder.setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // On OK each ticked index maps back to its scenario, and a row is added only for
                // ids that addScenario accepts.
                for ( int i = 0; i < checked.length; i++) {
                    if(checked[i]) {
                        String scenarioId = scenarios.get(i).getId();
                        if( mEvent.addScenario( scenarioId )) {
                            addActionLayout(Scenarios.getById(scenarioId));
                        }
                    }
                }
            }
        })
            .setNegativeButton(resources.getString( android.R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            })
            .setMultiChoiceItems( scenariosDescription, checked, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick( DialogInterface dialog, int which, boolean isChecked ) {
                    checked[which] = isChecked;
                }
            });

        builder.show();
    }


    private JSONObject buildJSON() {
        // The object built here has this shape: {"id", "actions": scenario ids, "days": one
        // boolean per day, "sensorConditions": [{"sensor","value","condition"}], "timeConditions":
        // [{"from","to"}]}.
        JSONObject event = null;
        try {
            JSONArray jsonScenariosArray = new JSONArray(mEvent.getScenarios());

            ArrayList<Time[]> timeConditions = mEvent.getTimeConditions();
            JSONArray jsonTimeConditions    = new JSONArray();

            for (int index = 0; index < timeConditions.size(); index++) {
                Time[] condition = timeConditions.get(index);
                // Times go out as "HH:MM", so a start of 8:30 and an end of 17:00 give
                // {"from":"08:30","to":"17:00"}.
                String from = String.format("%02d", condition[0].getHours()) + ":" + String.format("%02d", condition[0].getMinutes());
                String to   = String.format("%02d", condition[1].getHours()) + ":" + String.format("%02d", condition[1].getMinutes());

                JSONObject timeCondition = new JSONObject();
                timeCondition.put("from", from);
                timeCondition.put("to", to);
                jsonTimeConditions.put(timeCondition);
            }


            ArrayList<SensorCondition> sensorConditions = mEvent.getSensorConditions();
            JSONArray jsonsensorConditions = new JSONArray();

            for( SensorCondition wc: sensorConditions ) {
                String condition = wc.getCondition();
                double value     = wc.getValue();
                String sensor    = wc.getSensor();

                JSONObject sensorCondition = new JSONObject();
                sensorCondition.put("sensor", sensor);
                // JSONObject.put rejects NaN and infinite doubles with JSONException, so a value
                // typed as "NaN" makes the whole method return null.
                sensorCondition.put("value", value);
                sensorCondition.put("condition", condition);
                jsonsensorConditions.put(sensorCondition);
            }

            JSONArray jsonArray = new JSONArray();
            boolean[] daysOfWeek = mEvent.getDaysOfWeek();
            for ( int i = 0; i < daysOfWeek.length; i++ ) {
                jsonArray.put(daysOfWeek[i]);
            }

            event = new JSONObject();
            event.put("id", mEvent.getId());
            event.put("actions", jsonScenariosArray);
            event.put("days", jsonArray);
            event.put("sensorConditions", jsonsensorConditions);
            event.put("timeConditions", jsonTimeConditions);
        } catch (JSONException e) {
            // Any JSON failure returns null instead of a partial object.
            e.printStackTrace();
            event = null;
        }
        return event;
    }

    void sendJSON(final int method) {
        // Whatever buildJSON returns, null included, is passed to RequestTaskDevices unchanged.
        JSONObject jsonObject = buildJSON();
        // Event count is taken before the request. A POST counts as created only if Events has
        // grown by the time the task finishes, for example 4 before and 5 after.
        final int size = Events.size();

        final RequestTaskDevices sendJSON = new RequestTaskDevices( mContext, method, RequestTaskDevices.EVENT, jsonObject );
        // The event id is the task's single argument, for POST as well as PUT.
        sendJSON.execute(mEvent.getId());

        Thread waitingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Polls the task once a second off the UI thread, so the outcome is seen up to
                    // a second after the task finishes. Success is judged from Events rather than
                    // from any value the task returns.
                    while( sendJSON.getStatus() != AsyncTask.Status.FINISHED) {
                        TimeUnit.SECONDS.sleep(1);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Check whether the request took effect on the stored events
                            switch( method ) {
                                case RequestTaskDevices.POST:
                                    if( size < Events.size() ) {
                                        Toast.makeText( mContext, resources.getString( R.string.create_event_success ), Toast.LENGTH_LONG).show();
                                        Intent intent = new Intent();
                                        // Create success returns result code 11002 with an empty
                                        // intent, while the PUT branch returns 11004 and adds the
                                        // position.
                                        setResult( 11002, intent );
                                        finish();
                                    }else{
                                        Toast.makeText(mContext, resources.getString(R.string.error_create_event), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                case RequestTaskDevices.PUT:
                                    // An update counts only when the stored event with this id
                                    // equals the edited object; otherwise the activity stays open
                                    // with an error toast.
                                    if( Events.getById(mEvent.getId()).equals(mEvent)) {
                                        Intent intent = new Intent();
                                        intent.putExtra("position", position);
                                        setResult( 11004, intent );
                                        finish();
                                    }else{
                                        Toast.makeText(mContext, resources.getString(R.string.error_update_event), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                            }
                        }
                    });


                } catch (InterruptedException e) {
                    // An interrupt ends the wait without posting anything, so no toast appears and
                    // the activity stays open.
                    e.printStackTrace();
                }
            }
        });
        waitingThread.start();
    }

    private void deleteEvent() {
        // Uses the same snapshot and polling as sendJSON. The delete counts only if Events shrank;
        // if not, the activity stays open with no message.
        final int size = Events.size();
        final RequestTaskDevices delReq = new RequestTaskDevices( mContext, RequestTaskDevices.DELETE, RequestTaskDevices.EVENT);
        delReq.execute(mEvent.getId());

        Thread waitingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while( delReq.getStatus() != AsyncTask.Status.FINISHED) {
                        TimeUnit.SECONDS.sleep(1);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(size > Events.size() ) {
                                Intent resultData = new Intent();
                                resultData.putExtra("position", position);
                                // Returns the list position with result code 11003 before closing.
                                setResult( 11003, resultData );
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
