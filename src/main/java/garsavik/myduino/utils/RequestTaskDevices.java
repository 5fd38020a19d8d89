package garsavik.myduino.utils;

import garsavik.myduino.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTaskDevices extends AsyncTask<String, String, String> {
	// Request type constants
	public static final int EVENT = 4000;
	public static final int SCENARIO = 3000;
	public static final int MODULE = 2000;
	
	// HTTP method constants
	public static final int DELETE = 1003;
	public static final int PUT = 1002;
	public static final int POST = 1001;
	public static final int GET = 1000;
	// Resource identifiers taken from the parameters
	private String house;
	private String scenarioId;
	private String eventId;
	private String unit;

	// Other properties
	private Resources resources;
	private HttpURLConnection urlConnection;
	private Context mContext;
	private String baseURL;
	private String msg;
	private String TAG;
	private String json;
	private int method;
	private int type;
	private boolean error = true;
	private boolean badRequest = false;
	private static int TIMEOUT;
	private static int READTIMEOUT;
	private SharedPreferences preferences;

	private ProgressDialog progressDialog;

	/**
	 * Initialize a RequestTask with the given method.
	 * 
	 * @param context
	 *            the activity where the asyncTask is created
	 * @param method
	 */
	public RequestTaskDevices(Context context, int method) {
		this.mContext = context;
		this.resources = context.getResources();
		this.method = method;
	}

	/**
	 * Initialize attributes.
	 * 
	 * @param context
	 * @param method
	 * @param type
	 */
	public RequestTaskDevices(Context context, int method, int type) {
		this.mContext = context;
		this.resources = context.getResources();
		this.method = method;
		this.type = type;
		
		initializeLogger();
	}

	/**
	 * Initialize attributes.
	 * 
	 * @param context
	 * @param method
	 * @param type
	 * @param json
	 */
	public RequestTaskDevices(Context context, int method, int type, JSONObject json) {

		this.mContext = context;
		this.resources = context.getResources();
		this.json = json.toString();
		this.method = method;
		this.type = type;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Set the log tag and the progress dialog message.
	 * 
	 */
	private void initializeLogger() {
		if (method == GET && type == MODULE) {
			TAG = "GET_REQUEST";
			msg = resources.getString(R.string.async_get_modue);
		} else if (method == POST && type == MODULE) {
			TAG = "POST_REQUEST";
			msg = resources.getString(R.string.async_create_module);
		} else if (method == PUT && type == MODULE) {
			TAG = "PUT_REQUEST";
			msg = resources.getString(R.string.async_update_module);
		} else if (method == DELETE && type == MODULE) {
			TAG = "DELETE_REQUEST";
			msg = resources.getString(R.string.async_delete_module);
		} else if (method == GET && type == SCENARIO) {
			TAG = "GET_REQUEST";
			msg = resources.getString(R.string.async_get_scenario);
		} else if (method == POST && type == SCENARIO) {
			TAG = "POST_REQUEST";
			msg = resources.getString(R.string.async_create_scenario);
		} else if (method == PUT && type == SCENARIO) {
			TAG = "PUT_REQUEST";
			msg = resources.getString(R.string.async_update_scenario);
		} else if (method == DELETE && type == SCENARIO) {
			TAG = "DELETE_REQUEST";
			msg = resources.getString(R.string.async_delete_scenario);
		} else if (method == GET && type == EVENT) {
			TAG = "GET_REQUEST";
			msg = resources.getString(R.string.async_get_event);
		} else if (method == POST && type == EVENT) {
			msg = resources.getString(R.string.async_create_event);
		} else if (method == PUT && type == EVENT) {
			TAG = "PUT_REQUEST";
			msg = resources.getString(R.string.async_update_event);
		} else if (method == DELETE && type == EVENT) {
			TAG = "DELETE_REQUEST";
			msg = resources.getString(R.string.async_delete_event);
		}
	}

	private void setUpConnection() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		TIMEOUT = Integer.parseInt(preferences.getString("timeout", "6000"));
		READTIMEOUT = Integer.parseInt(preferences.getString("readtimeout", "6000"));
		int port = Integer.parseInt(preferences.getString("port", "3000"));
		baseURL = preferences.getString("url", "") + ":" + port;

		switch (type) {
		case MODULE:
			baseURL += "/modules/";
			break;

		case SCENARIO:
			baseURL += "/scenarios/";
			break;
			
		case EVENT:
			baseURL += "/events/";
			break;
		}
	}

	/**
	 * Set up the progress dialog.
	 * 
	 */
	private void setUpProgressDialog() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle(resources.getString(R.string.wait));
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}

	/**
	 * Prepares the log message, the base URL and the progress dialog.
	 */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		initializeLogger();
		setUpConnection();
		setUpProgressDialog();
		urlConnection = null;
	}

	/**
	 * Completes the URL with the given parameters and performs the request
	 * with the configured method. Errors are reported through publishProgress.
	 * 
	 * @return the response body, or an empty string on error.
	 */
	@Override
	protected String doInBackground(String... params) {
		String response = "";

		if (type == MODULE && params.length > 0) {
			// parse the parameters to variables.
			if (params.length > 0) {
				house = params[0];
				baseURL += house + "/";
			}
			if (params.length > 1) {
				unit = params[1];
				baseURL += unit;
			}
		}
		
		// With the parameter does not make any sense to filter by parameter
		else if (type == SCENARIO && method != GET && method != POST) {
			// I get the scenario id from the parameters
			if (params.length > 0) {
				scenarioId = params[0];
				baseURL += scenarioId + "/";
			} 
		} 

		// With the parameter does not make any sense to filter by parameter
		else if (type == EVENT  && method != GET && method != POST) {
			// I get the event id from the parameters
			if (params.length > 0) {
				eventId = params[0];
				baseURL += eventId + "/";
			}
		}

		try {
			ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {

				URL url = new URL(baseURL);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(TIMEOUT);
				urlConnection.setReadTimeout(READTIMEOUT);

				switch (method) {
				case GET:
					response = getRequest();
					break;

				case POST:
					response = postRequest();
					break;

				case PUT:
					response = putRequest();
					break;

				case DELETE:
					response = deleteRequest();
					break;
				}

				error = false;
			} else {
				throw new WiFiConnectionException("WiFiError"); // just to
																// leave the
																// try statement.
			}
		} catch (MalformedURLException e) {
			String text = resources.getString(R.string.malformedURL_error, baseURL);
			publishProgress(text);
		} catch (ProtocolException e) {
			publishProgress(e.getMessage());
		} catch (WiFiConnectionException e) {
			publishProgress(resources.getString(R.string.wifi_error));
		} catch (SocketTimeoutException e) {
			publishProgress("Socket timeout exception");
		} catch (IllegalArgumentException e) {
			publishProgress("IllegalArgumentException. The connection timeout cannot be negative.");
		} catch (Exception e) {
			publishProgress(e.getMessage());
		} finally {
			if (urlConnection != null) {
				// close the connection
				urlConnection.disconnect();
			}
		}

		return response;
	}

	/**
	 * Preforms a GET request at the current URL connection.
	 * 
	 * @return the response body.
	 * @throws Exception if some error happens during the get request.
	 */
	private String getRequest() throws Exception {
		urlConnection.setRequestMethod("GET");
		InputStream inputstream = urlConnection.getInputStream();
		BufferedReader r = new BufferedReader(new InputStreamReader(inputstream));
		StringBuilder input = new StringBuilder();
		for (String line; (line = r.readLine()) != null;) {
			input.append(line);
		}

		showResponseDetails(urlConnection, input.toString());
		return input.toString();
	}

	/**
	 * Deletes a resource at the current URL connection.
	 * 
	 * @return the response body.
	 * @throws Exception if some error happens during the delete request.
	 */
	private String deleteRequest() throws Exception {

		urlConnection.setRequestMethod("DELETE");
		InputStream inputstream = urlConnection.getInputStream();
		BufferedReader r = new BufferedReader(new InputStreamReader(inputstream));
		StringBuilder input = new StringBuilder();

		for (String line; (line = r.readLine()) != null;) {
			input.append(line);
		}

		showResponseDetails(urlConnection, input.toString());

		return input.toString();
	}

	/**
	 * Performs a PUT request at the current URL connection.
	 * Updating a resource on the server.
	 * 
	 * @return the response body.
	 * @throws Exception if some error happens during the put request.
	 */
	private String putRequest() throws Exception {

		String data = (json != null) ? json : "";
		urlConnection.setRequestMethod("PUT");
		urlConnection.setDoOutput(true);
		urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
		urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		urlConnection.setRequestProperty("Accept", "application/json");

		OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());

		wr.write(data);
		wr.flush();

		BufferedReader bufferedReader = null;

		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
			badRequest = true;
			InputStream errorStream = urlConnection.getErrorStream();
			bufferedReader = new BufferedReader(new InputStreamReader(errorStream));
		} else {
			InputStream inputstream = urlConnection.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(inputstream));
		}

		StringBuilder input = new StringBuilder();

		for (String line; (line = bufferedReader.readLine()) != null;) {
			input.append(line);
		}

		showResponseDetails(urlConnection, input.toString());
		return input.toString();
	}

	/**
	 * Performs a POST request at the current URL connection.
	 * Creating a resource on the server.
	 * 
	 * @return the response body.
	 * @throws Exception if some error happens during the post request.
	 */
	private String postRequest() throws Exception {

		String data = (json != null) ? json : "";
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoOutput(true);
		urlConnection.setFixedLengthStreamingMode(data.getBytes().length);
		urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		urlConnection.setRequestProperty("Accept", "application/json");

		OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());

		wr.write(data);
		wr.flush();

		BufferedReader bufferedReader = null;

		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
			badRequest = true;
			InputStream errorStream = urlConnection.getErrorStream();
			bufferedReader = new BufferedReader(new InputStreamReader(errorStream));
		} else {
			InputStream inputstream = urlConnection.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(inputstream));
		}

		StringBuilder input = new StringBuilder();

		for (String line; (line = bufferedReader.readLine()) != null;) {
			input.append(line);
		}

		showResponseDetails(urlConnection, input.toString());
		return input.toString();
	}

	/**
	 * Shows the server response details. If the server sends more headers,
	 * add them here.
	 * 
	 * @param urlConnection the urlConnection I used to make the request.
	 * @param content the server response body.
	 * @throws IOException
	 */
	private void showResponseDetails(HttpURLConnection urlConnection, String content) throws IOException {
		// Response data
		Log.i(urlConnection.getRequestMethod() + " request to URL", urlConnection.getURL().toString());
		Log.i("Response code", "" + urlConnection.getResponseCode());
		Log.i("Response message", urlConnection.getResponseMessage());
		Log.i("Response connection", "" + urlConnection.getHeaderField("Connection"));
		Log.i("Response content-type", urlConnection.getHeaderField("Content-Type"));
		Log.i("Response body", content);
	}

	@Override
	protected void onProgressUpdate(String... error) {
		Toast.makeText(mContext, error[0], Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPostExecute(String response) {

		if (!error && !badRequest) {
			
			switch (type) {
				case MODULE:
					processModuleResponse(response);
					break;
				case SCENARIO:
					processScenarioResponse(response);
					break;
				
				case EVENT:
					processEventResponse(response);
					break;
					
				default:
					processGlobalResponse(response);
					break;
			}	
       	}
		
	    progressDialog.dismiss();
	}

	private void processGlobalResponse(String response) {
		try {
			JSONObject home = new JSONObject(response);

			if (home.has("modules") && home.getJSONArray("modules").length() > 0) {
				String modules = home.getString("modules");
				processGETResponse(modules);
			}
			
			if (home.has("scenarios") && home.getJSONArray("scenarios").length() > 0) {
				String scenarios = home.getString("scenarios");
				processScenarioGETResponse(scenarios);
			}	
			
			if (home.has("events") && home.getJSONArray("events").length() > 0) {
				String events = home.getString("events");
				processEventGETResponse(events);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Process the result depending of the method.
	 * @param response the server response.
	 */
	private void processModuleResponse(String response) {
		switch (method) {
		case GET:
			processGETResponse(response);
			break;

		case POST:
			processPOSTResponse(response);
			break;

		case PUT:
			processPUTResponse(response);
			break;

		case DELETE:
			processDELETEResponse(response);
			break;
		}
	}

	/**
	 * Adds the received modules to the home, or updates the ones
	 * that are already there.
	 * 
	 * @param response
	 */
	private void processGETResponse(String response) {
		ArrayList<Module> res = Module.jsonStringToObjectArray(response);

		for (Module unit : res) {
			int index = X10Home.indexOf(unit);
			if (index < 0) {
				X10Home.add(unit);
			} else {
				Module myUnit = X10Home.get(index);
				
				myUnit.setDescription(unit.getDescription());
				myUnit.setId(unit.getId());
				myUnit.setBrightness(unit.getBrightness());
				myUnit.setState(unit.getState());
				myUnit.setType(unit.getType());
				myUnit.setId(unit.getId());
			}
		}
	}

	/**
	 * Adds the module to the home.
	 * 
	 * @param response the server response
	 */
	private void processPOSTResponse(String response) {

		Module module = Module.jsonStringToJavaObject(response);
		X10Home.add(module);
	}

	/**
	 * Updates the module.
	 * 
	 * @param response the server response.
	 */
	private void processPUTResponse(String response) {

		Module module = Module.jsonStringToJavaObject(response);
		Module mModule = X10Home.getById(module.getId());

		if (mModule != null) {
			mModule.setType(module.getType());
			mModule.setDescription(module.getDescription());
			mModule.setState(module.getState());
			mModule.setBrightness(module.getBrightness());
			Toast.makeText(mContext, resources.getString(R.string.update_unit_success, house + unit), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Removes the module from the home.
	 * 
	 * @param response the server response.
	 */
	private void processDELETEResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			int ok = jsonObject.getInt("ok");
			int n = jsonObject.getInt("n");
			if (ok == 1 && n > 0) {
				Toast.makeText(mContext, resources.getString(R.string.delete_unit_success, house + unit), Toast.LENGTH_LONG).show();
				X10Home.remove(house, unit);
			} else {
				Toast.makeText(mContext, resources.getString(R.string.error_delete_module), Toast.LENGTH_LONG).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Process the result depending of the method.
	 * @param response the server response
	 */
	private void processScenarioResponse(String response) {
		switch (method) {
		case GET:
			processScenarioGETResponse(response);
			break;

		case POST:
			processScenarioPOSTResponse(response);
			break;

		case PUT:
			processScenarioPUTResponse(response);
			break;

		case DELETE:
			processScenarioDELETEResponse(response);
			break;
		}
	}

	/**
	 * Process the the GET response from the server.
	 * 
	 * @param response the server response
	 */
	private void processScenarioGETResponse(String response) {
		ArrayList<Scenario> res = Scenario.jsonStringToObjectArray(response);

		for (Scenario scenario : res) {
			Scenario mScenario = Scenarios.getById(scenario.getId());
			if (mScenario == null) {
				Scenarios.add(scenario);
			} else {
				mScenario.setDescription(scenario.getDescription());
				mScenario.setIcon(scenario.getIcon());
				mScenario.setActive(scenario.isActive());
				mScenario.setModules(scenario.getModulesIds());
			}
		}
	}

	/**
	 * After doing a PUT request, I update the values of the scenario.
	 * 
	 * @param response
	 */
	private void processScenarioPUTResponse(String response) {
		Scenario scenario = Scenario.jsonStringToJavaObject(response);
		Scenario mScenario = Scenarios.getById(scenario.getId());

		if (mScenario != null) {
			mScenario.setActive(scenario.isActive());
			mScenario.setIcon(scenario.getIcon());
			mScenario.setDescription(scenario.getDescription());
			mScenario.setModules(scenario.getModulesIds());
			mScenario.setBrightnessHashMap(scenario.getBrightnessHashMap());
			mScenario.setStateHashMap(scenario.getStateHashMap());
			Toast.makeText(mContext, resources.getString(R.string.update_scenario_success, mScenario.getDescription()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Process the POST response of the scenario and add it to the scenarios list.
	 * 
	 * @param response The server response
	 */
	private void processScenarioPOSTResponse(String response) {
		Scenario scenario = Scenario.jsonStringToJavaObject(response);
		Scenarios.add(scenario);
	}

	/**
	 * Process the delete response. If it was deleted remove the object from the list.
	 * 
	 * @param response the server response
	 */
	private void processScenarioDELETEResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			int ok = jsonObject.getInt("ok");
			int n = jsonObject.getInt("n");
			if (ok == 1 && n > 0) {
				Toast.makeText(mContext, resources.getString(R.string.delete_scenario_success), Toast.LENGTH_LONG).show();
				Scenarios.remove(scenarioId);
	
			} else {
				Toast.makeText(mContext, resources.getString(R.string.error_delete_scenario), Toast.LENGTH_LONG).show();
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Process the result depending of the method.
	 * @param response
	 */
	private void processEventResponse(String response) {
		switch (method) {
		case GET:
			processEventGETResponse(response);
			break;

		case POST:
			processEventPOSTResponse(response);
			break;

		case PUT:
			processEventPUTResponse(response);
			break;

		case DELETE:
			processEventDELETEResponse(response);
			break;
		}
	}

	
	/**
	 * Process the the GET response from the server.
	 * 
	 * @param response the response of the server.
	 */
	private void processEventGETResponse(String response) {
		ArrayList<Event> res = Event.jsonStringToObjectArray(response);

		for (Event event : res) {
			Event mEvent = Events.getById(event.getId());
			
			if (mEvent == null) 
				Events.add(event);
			else {
				mEvent.setDaysOfWeek(event.getDaysOfWeek());
				mEvent.setScenarios(event.getScenarios());
				mEvent.setTimeConditions(event.getTimeConditions());
				mEvent.setSensorConditions(event.getSensorConditions());
			}
		}
	}

	/**
	 * After doing a PUT request, I update the values of the event.
	 * 
	 * @param response the server response
	 */
	private void processEventPUTResponse(String response) {
		Event event = Event.jsonStringToJavaObject(response);
		Event mEvent = Events.getById(event.getId());

		if (mEvent != null) {
			mEvent.setDaysOfWeek(event.getDaysOfWeek());
			mEvent.setTimeConditions(event.getTimeConditions());
			mEvent.setSensorConditions(event.getSensorConditions());
			mEvent.setScenarios(event.getScenarios());
			
			Toast.makeText(mContext, resources.getString(R.string.update_event_success), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Process the POST response of the event and add it to the events list.
	 * @param response the server response
	 */
	private void processEventPOSTResponse(String response) {
		Event event = Event.jsonStringToJavaObject(response);
		Events.add(event);
	}

	/**
	 * Process the delete response. If it was deleted remove the object from the list.
	 * 
	 * @param response the server response
	 */
	private void processEventDELETEResponse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			int ok = jsonObject.getInt("ok");
			int n = jsonObject.getInt("n");
			
			if (ok == 1 && n > 0) {
				Toast.makeText(mContext, resources.getString(R.string.delete_event_success), Toast.LENGTH_LONG).show();
				Events.remove(eventId);
			} else {
				Toast.makeText(mContext, resources.getString(R.string.error_delete_event), Toast.LENGTH_LONG).show();
			}
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Just to throw in case of connection problems when doing the request.
	 * 
	 */
	@SuppressWarnings("serial")
	private class WiFiConnectionException extends Exception {
		private WiFiConnectionException(String msg) {
			super(msg);
		}
	}
}
