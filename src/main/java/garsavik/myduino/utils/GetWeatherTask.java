/*
 * Fetches the current weather for the city set in the preferences on a background thread, then
 * parses it on the UI thread. The order of steps is onPreExecute, then doInBackground, then
 * onPostExecute. onPreExecute marks the run as failed and loads the timeouts; doInBackground
 * downloads the body and clears the error flag only on success. onPostExecute then reads
 * temperature, humidity, pressure, rain, snow and wind, passes them to the X10Home setters and,
 * when a root view was given, shows them in its text views. Failures during the download appear as
 * toasts through publishProgress.
 */
package garsavik.myduino.utils;

import garsavik.myduino.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWeatherTask extends AsyncTask<String, String, Void> {

    String myCity;
    String server = "http://api.openweathermap.org";
    String resource = "/data/2.5/weather?units=metric&method=json&appid=YOUR_API_KEY&q=";

    /**
     * These are static, so every task instance shares the timeouts that were last loaded in
     * onPreExecute.
     */
    private static int TIMEOUT;
    private static int READTIMEOUT;

    private boolean error;
    private Context mContext;
    private Resources mResources;
    private String response;
    private SharedPreferences preferences;
    private View rootView;
    private double temperature, humidity, barometre, wind, rain, snow;

    public GetWeatherTask(Context context){
        this(context, null);
    }

    /**
     * With the defaults, myCity becomes "Madrid,ES". It is read once here, so a preference change
     * affects only tasks created afterwards.
     */
    public GetWeatherTask(Context context, View rootView) {
        this.mContext = context;
        this.mResources = mContext.getResources();
        this.rootView = rootView;

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.myCity = preferences.getString("city", "Madrid") + "," + preferences.getString("country", "ES");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The flag starts as true so that onPostExecute skips parsing unless doInBackground
        // reaches its last step without an exception.
        error = true;
        // Preference values are stored as strings of milliseconds; text that is not a number makes
        // parseInt throw here, before any download starts.
        TIMEOUT = Integer.parseInt(preferences.getString("timeout", "6000"));
        READTIMEOUT = Integer.parseInt(preferences.getString("readtimeout", "6000"));
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        // The unencoded form is used only for logging and error messages, while the real request
        // encodes the city, so "Madrid,ES" becomes "Madrid%2CES".
        String strURL = server + resource + myCity;
        try {
            URL url = new URL(server + resource + URLEncoder.encode(myCity, "UTF-8"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(TIMEOUT); // time before Connection Timeout Error
            urlConnection.setReadTimeout(READTIMEOUT); // time before Read Timeout Error
            urlConnection.setRequestMethod("GET");
            InputStream stream = urlConnection.getInputStream();
            response = convertStreamToString(stream);
            showResponseDetails(strURL, urlConnection, response);
            // Cleared only after the body has been read and logged, so an IOException at any
            // earlier step leaves the flag set.
            error = false;
        } catch (MalformedURLException e) {
            publishProgress(mResources.getString(R.string.malformedURL_error, strURL));
            e.printStackTrace();
        } catch (IOException e) {
            publishProgress("IOException");
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... error){
        // Runs on the UI thread, which is why doInBackground reports failures through
        // publishProgress instead of showing a toast itself.
        Toast.makeText(mContext, "Downloading JSON::" + error[0], Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPostExecute(Void args) {
        if (!error) {
            try {
                JSONObject res = new JSONObject(response);
                JSONObject main = res.getJSONObject("main");
                temperature = main.getDouble("temp");
                humidity = main.getDouble("humidity");
                barometre = main.getDouble("pressure");

                /** RAIN AND SNOW CHECKING ***/
                rain = 0.0;
                // Prefers "1h", then "2h", then "3h". If a "rain" object has none of these keys,
                // getDouble throws, and the catch below skips every X10Home update for this run.
                if (res.has("rain")) {
                    JSONObject rainJSON = res.getJSONObject("rain");
                    if (rainJSON.has("1h"))
                        rain = rainJSON.getDouble("1h");
                    else if (rainJSON.has("2h"))
                        rain = rainJSON.getDouble("2h");
                    else
                        rain = rainJSON.getDouble("3h");
                }

                snow = 0.0;
                if (res.has("snow")) {
                    JSONObject snowJSON = res.getJSONObject("snow");
                    if (snowJSON.has("1h"))
                        snow = snowJSON.getDouble("1h");
                    else if (snowJSON.has("2h"))
                        snow = snowJSON.getDouble("2h");
                    else
                        snow = snowJSON.getDouble("3h");
                }

                // Unlike rain and snow, "wind" is required; if it is missing, the task stops here
                // and no value is stored.
                JSONObject windJSON = res.getJSONObject("wind");
                wind = windJSON.getDouble("speed");

                X10Home.setHumidity(humidity);
                X10Home.setBarometre(barometre);
                X10Home.setRain(rain);
                X10Home.setSnow(snow);
                X10Home.setTemperature(temperature);
                X10Home.setHumidity(humidity);
                X10Home.setWind(wind);

                // Tasks created without a view only update the X10Home values.
                if (rootView != null){
                    updateVirtualSensorsView();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateVirtualSensorsView(){
        // Each value is found by first looking up its row layout and then the value view inside
        // it, so the root view must hold all six rows.
        TextView t = rootView.findViewById(R.id.temperature_layout).findViewById(R.id.temperature_value);
        t.setText(Double.toString(X10Home.getTemperature()));
        TextView t1 = rootView.findViewById(R.id.humidity_layout).findViewById(R.id.humidity_value);
        t1.setText(Double.toString(X10Home.getHumidity()));
        TextView t2 = rootView.findViewById(R.id.barometre_layout).findViewById(R.id.barometre_value);
        t2.setText(Double.toString(X10Home.getBarometre()));
        TextView t3 = rootView.findViewById(R.id.rain_layout).findViewById(R.id.rain_value);
        t3.setText(Double.toString(X10Home.getRain()));
        TextView t4 = rootView.findViewById(R.id.snow_layout).findViewById(R.id.snow_value);
        t4.setText(Double.toString(snow));
        TextView t5 = rootView.findViewById(R.id.wind_layout).findViewById(R.id.wind_value);
        t5.setText(Double.toString(X10Home.getWind()));

    }


    /**
     * Adds "\n" after every line, the last one included. The stream is closed even if a read
     * fails, and then the failure is passed on, so a cut download never counts as complete.
     */
    private static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    private void showResponseDetails(String url, HttpURLConnection urlConnection, String content) throws IOException {
        // Runs after the body has been read, so the response code is already known here.
        int responseCode = urlConnection.getResponseCode();
        // the API key is masked before logging the URL
        Log.i("GET request to URL", url.replaceAll("appid=[^&]*", "appid=***"));
        Log.i("Response Code", responseCode + " " + urlConnection.getResponseMessage());
        Log.i("Response connection", "" + urlConnection.getHeaderField("Connection"));
        Log.i("Response content-type", urlConnection.getHeaderField("Content-Type"));
        Log.i("Response content", content);
    }
}
