/*
 * Shared setup for the Robolectric tests. Each test gets a fresh ServiceStandIn, and JVM-wide
 * proxy settings send the app's https requests to it, so the service addresses built into the app
 * need no change. The helpers start activities and type and click as a user would. waitFor drives
 * the paused main looper so that messages posted by the screens' worker threads get handled.
 */
package com.beltavex.brmforce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservice.ServiceStandIn;

/** Starts the service stand-in for each test and points the app's https traffic at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ServiceStandIn service;

    @Before
    public void startService() throws Exception {
        // The test reads the port back with getPort rather than assuming one.
        service = new ServiceStandIn(0);
        // These properties apply to the whole JVM, so https connections the app opens go to the
        // loopback port, whatever host the URL names.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(service.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(ServiceStandIn.trusting());
        // A static flag survives from one test to the next in the same JVM; a test that rotates
        // the screen would otherwise leave later tests in landscape.
        ConstantVariables.IS_SCREEN_ROTATED = false;
    }

    @After
    public void stopService() throws Exception {
        service.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** What MainActivity stores after the seeded engineer logs in. */
    protected static void loggedIn() {
        // commit writes synchronously, so the next activity started reads these values.
        context().getSharedPreferences("ACT_BRM_FORCE_PREF", Context.MODE_PRIVATE).edit()
                .putString("loginusername", "eng1").putString("branchcode", "B01")
                .putString("accountid", "ACC100").commit();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context(), type));
    }

    /** Runs the main looper until the worker threads' messages make the condition true. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fifteen seconds of wall-clock time, checked every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Messages from worker threads wait on the main looper until it is idled. Each pass
            // handles whatever has been posted so far before testing the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** Clicks a button of one list row, as a user would, and returns the screen it opens. */
    protected static Intent clickRow(Activity activity, int row, int button) {
        ListView list = activity.findViewById(R.id.listview);
        // Builds the row's view from the adapter with no recycled view and clicks the button
        // inside it.
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
        return nextStarted(activity);
    }

    /** The list's adapter once the screen's worker thread has set it. */
    protected static ListAdapter rows(Activity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent from its queue when it returns it, so each call sees the
        // next activity started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }
}
