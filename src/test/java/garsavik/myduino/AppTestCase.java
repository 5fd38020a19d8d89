/*
 * Base class for end-to-end tests of the app under Robolectric. Before each test it empties the
 * static home lists and starts two node servers from stubs/ on free ports. It then points the
 * app's url and port settings at the home server, and the JVM's HTTP proxy at the weather server;
 * after each test it kills both processes. The helpers open MainActivity and wait for its first
 * load, drive taps, dialogs and menus, hand a finished screen's result back to its opener, and
 * read the home server's JSON directly. All waiting idles the main looper inside a polling loop,
 * because the app's requests finish asynchronously.
 */
package garsavik.myduino;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import garsavik.myduino.utils.Events;
import garsavik.myduino.utils.Scenarios;
import garsavik.myduino.utils.X10Home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the two stand-ins of stubs/ (node processes on free
 * ports): the settings point at the home stand-in, and the JVM's HTTP proxy at the weather one.
 * The home stand-in starts from stubs/home.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Holds the processes in start order; stopHomeStandIn depends on the home server being started
     * first.
     */
    private final List<Process> standIns = new ArrayList<>();
    protected String homeUrl;

    @Before
    public void startStandIns() throws Exception {
        // The home's lists are static, so they outlive a test.
        X10Home.getInstance();
        Scenarios.getInstance();
        Events.getInstance();
        X10Home.getDevices().clear();
        X10Home.getSensors().clear();
        Scenarios.getScenarios().clear();
        Events.getEvents().clear();

        int homePort = startNode("home-server.js", "stubs/home.json");
        int weatherPort = startNode("weather-server.js");
        homeUrl = "http://localhost:" + homePort;
        // The url and port are stored as separate strings. commit writes them synchronously, so
        // the app sees them as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("url", "http://localhost").putString("port", "" + homePort).commit();
        // HttpURLConnection reads these properties, so plain-HTTP requests from the app are sent
        // to the weather server whatever host they name.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + weatherPort);
    }

    @After
    public void stopStandIns() {
        for (Process p : standIns) {
            p.destroy();
        }
    }

    protected int startNode(String script, String... args) throws Exception {
        int port;
        // Port 0 asks the OS for a free port. The socket is closed at once so that node can bind
        // the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        List<String> command = new ArrayList<>();
        command.add("node");
        command.add("stubs/" + script);
        command.add("" + port);
        for (String a : args) {
            command.add(a);
        }
        // The server's stdout goes to target/<script>.log, and its stderr appears in the test
        // console.
        Process p = new ProcessBuilder(command).redirectOutput(new File("target/" + script + ".log"))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        standIns.add(p);
        // Tries a TCP connect every 50 ms for up to 10 s. The first successful connect means node
        // is listening.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException(script + " did not start", e);
                }
                Thread.sleep(50);
            }
        }
        return port;
    }

    protected void stopHomeStandIn() {
        // Index 0 is the home server because startStandIns starts it first. The process stays in
        // standIns, so stopStandIns calls destroy on it again.
        standIns.get(0).destroy();
    }

    /** Runs the main looper until cond holds; the app's own waits poll once a second. */
    protected static void await(String what, Callable<Boolean> cond) throws Exception {
        // Each round idles the main looper so that posted work runs, then checks the condition.
        // After 15 s the test fails, and the message includes the latest toast.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
        }
    }

    /** Sends a request to the home stand-in, as a check of what it holds. */
    protected String server(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(homeUrl + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        // Statuses of 400 and above are read from the error stream, because getInputStream throws
        // for them.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter makes next() return the whole body. An empty body has no token, so
            // the result is "".
            return s.hasNext() ? s.next() : "";
        }
    }

    protected MainActivity openApp() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("the home", new Callable<Boolean>() {
            public Boolean call() {
                // The home counts as loaded once some event exists and the list on screen shows
                // one row per device. This requires stubs/home.json to hold at least one event.
                return !Events.getEvents().isEmpty() && rows(main).size() == X10Home.getDevices().size();
            }
        });
        return main;
    }

    protected static void selectTab(MainActivity main, int position) throws Exception {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(position).select();
        // Idling lets the work posted by the tab change, such as laying out the new list, run
        // before the test reads rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of each row's first shown TextView in the list on screen. */
    protected static List<String> rows(Activity activity) {
        List<String> res = new ArrayList<>();
        RecyclerView list = findList(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Invisible views are skipped, so a hidden field does not become the row's text. A row
            // with no visible TextView gives null.
            TextView text = (TextView) first(list.getChildAt(i), v -> v instanceof TextView && v.getVisibility() == View.VISIBLE);
            res.add(text == null ? null : text.getText().toString());
        }
        return res;
    }

    protected static RecyclerView findList(Activity activity) {
        // Searches only under R.id.container, where MainActivity places the current tab's
        // fragment.
        return (RecyclerView) first(activity.findViewById(R.id.container), v -> v instanceof RecyclerView);
    }

    /** The first view of the tree, depth first, that matches. */
    private static View first(View v, Predicate<View> match) {
        // Depth-first pre-order: a view is tested before its children, so a matching parent wins
        // over any matching child.
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = first(g.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the activity that the app has just asked for, as Android would. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> type) {
        // peek leaves the intent queued, so finishInto can later take it with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        // The child is built from the exact intent the app sent, so extras such as position and id
        // reach it.
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Waits for the child to finish, then hands its result back to the activity that opened it. */
    protected static void finishInto(final Activity from, final Activity child) throws Exception {
        await("the screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return child.isFinishing();
            }
        });
        // Takes the request from the opener's queue so that receiveResult can match it to the
        // fragment that started it.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T tapRow(MainActivity main, int index, Class<T> type) {
        // The index counts attached child views of the list, not adapter positions. The click
        // fires the adapter's row listener.
        findList(main).getChildAt(index).performClick();
        return openNext(main, type);
    }

    protected static <T extends Activity> T tapFab(MainActivity main, Class<T> type) {
        main.findViewById(R.id.fab).performClick();
        return openNext(main, type);
    }

    /** Picks an item of the dialog on screen. */
    protected static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** Types into the text dialog on screen and presses OK. */
    protected static void type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        confirm();
    }

    /** Presses OK on the dialog on screen; the dialog hands the click on through the main looper. */
    protected static void confirm() {
        // Always acts on the latest dialog, so the dialog to confirm must be the last one shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu Delete, then OK on the confirmation. */
    protected static void delete(Activity screen) {
        // Fires the menu item by id without opening the menu on screen.
        shadowOf(screen).clickMenuItem(R.id.menu_action_delete);
        confirm();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected JSONObject serverObject(String path) throws Exception {
        return new JSONObject(server("GET", path, null));
    }

    protected JSONArray serverList(String path) throws Exception {
        return new JSONArray(server("GET", path, null));
    }
}
