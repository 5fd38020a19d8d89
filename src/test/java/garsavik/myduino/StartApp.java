/*
 * Runs MainActivity under Robolectric with its preferences filled from system properties, and
 * prints what each tab lists and the weather readings instead of asserting. The standard
 * http.proxyHost and http.proxyPort properties point plain HTTP requests that honour them at
 * localhost on the weather port. It waits for the loading dialog to close before reading the tabs.
 * It then waits for either a temperature or a new toast before printing the readings.
 */
package garsavik.myduino;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test (surefire runs it only when asked for by name): the app in its
 * host, MainActivity under Robolectric, with its settings pointed at the stand-ins
 * (-Dhome.port, -Dweather.port), printing what each tab lists once the home has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The preferences are committed before the activity is built, so its first load reads
        // these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", System.getProperty("home.url", "http://localhost"))
                .putString("port", System.getProperty("home.port", "3000"))
                .putString("city", System.getProperty("city", "Madrid"))
                .putString("country", System.getProperty("country", "ES")).commit();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", System.getProperty("weather.port", "3001"));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog taken right after setup is the one awaited as the home's load.
        final Dialog loading = ShadowDialog.getLatestDialog();
        AppTestCase.await("the home", () -> !loading.isShowing());
        // The toast is kept so the later wait can tell when a newer toast replaces it.
        final String homeMessage = ShadowToast.getTextOfLatestToast();
        System.out.println("Home loaded; message: " + homeMessage);
        String[] tabs = {"Modules", "Scenarios", "Events", "Sensors"};
        for (int i = 0; i < tabs.length; i++) {
            AppTestCase.selectTab(main, i);
            System.out.println(tabs[i] + ": " + AppTestCase.rows(main));
        }
        final TextView temperature = (TextView) main.findViewById(R.id.temperature_value);
        // The wait ends on either a temperature or a toast other than the home's. String.valueOf
        // compares a missing toast as "null" instead of throwing.
        AppTestCase.await("the weather", () -> temperature.length() > 0
                || !String.valueOf(homeMessage).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        int[] readings = {R.id.temperature_value, R.id.humidity_value, R.id.barometre_value, R.id.rain_value, R.id.snow_value, R.id.wind_value};
        String weather = "";
        for (int id : readings) {
            // Each label is the view's resource name without "_value"; for example,
            // temperature_value prints as "temperature".
            weather += main.getResources().getResourceEntryName(id).replace("_value", "") + " "
                    + ((TextView) main.findViewById(id)).getText() + "  ";
        }
        System.out.println("Weather: " + weather);
        System.out.println("Weather message: " + ShadowToast.getTextOfLatestToast());
    }
}
