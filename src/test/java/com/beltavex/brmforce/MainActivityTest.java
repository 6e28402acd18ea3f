/*
 * Tests the login screen against the local service. A good login stores the account data and opens
 * search. Bad input and unknown devices show the service's text in lblMessage. A missing network
 * sends the user to ErrorActivity, and the menu and close button ask or act as expected.
 */
package com.beltavex.brmforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

    /**
     * Starts a fresh MainActivity for every attempt and presses login once. It does not wait for
     * the result; callers do.
     */
    private static MainActivity login(String user, String password) {
        MainActivity activity = start(MainActivity.class);
        type(activity, R.id.txtUserName, user);
        type(activity, R.id.txtPassword, password);
        click(activity, R.id.btnLogin);
        return activity;
    }

    private static void says(MainActivity activity, String message) throws InterruptedException {
        waitFor(() -> text(activity, R.id.lblMessage).equals(message));
    }

    @Test
    public void loginStoresTheAccountAndOpensSearch() throws Exception {
        MainActivity activity = login("eng1", "pass1");
        // The screen finishes only after the login call completes, so waitFor keeps idling the
        // main looper until it does.
        waitFor(activity::isFinishing);

        assertEquals(SearchActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        SharedPreferences prefs = context().getSharedPreferences("ACT_BRM_FORCE_PREF", Context.MODE_PRIVATE);
        assertEquals("eng1", prefs.getString("loginusername", ""));
        assertEquals("ACC100", prefs.getString("accountid", ""));
        assertEquals("B01", prefs.getString("branchcode", ""));
        // lastuserid, the name that later prefills the login field, is stored as well.
        assertEquals("eng1", prefs.getString("lastuserid", ""));
    }

    @Test
    public void backOnTheStartPageAsksBeforeClosing() throws Exception {
        MainActivity activity = login("eng1", "pass1");
        waitFor(activity::isFinishing);
        SearchActivity search = start(SearchActivity.class, nextStarted(activity));
        // Both halves of the key press are sent, because the platform acts on back when the key
        // comes up.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // The first back only opens a confirmation, and the screen stays until its positive button
        // is pressed.
        assertFalse(search.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(search::isFinishing);
    }

    @Test
    public void loginFailuresShowTheServicesWord() throws Exception {
        // Each attempt uses a new screen, so a message cannot be left over from the attempt
        // before.
        says(login("", "pass1"), "User Name required.");
        says(login("eng1", ""), "Password required.");
        says(login("eng1", "wrong"), "Invalid user name or password");
        TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // The device id is part of the login: an id the service does not know is rejected even
        // with a valid password, while the registered id lets the same account in.
        shadowOf(phone).setDeviceId("490154203237518");
        says(login("eng2", "pass2"), "Unknown mobile: 490154203237518");
        shadowOf(phone).setDeviceId("356938035643809");
        MainActivity registered = login("eng2", "pass2");
        waitFor(registered::isFinishing);
    }

    @Test
    public void withoutAConnectionShowsTheError() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen gives up during start-up, so it is already finishing
        // when start returns and no waiting is needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start(MainActivity.class);
        assertTrue(activity.isFinishing());
        Intent error = nextStarted(activity);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());

        ErrorActivity shown = start(ErrorActivity.class, error);
        // The text reaches ErrorActivity through the intent's error extra.
        assertEquals("Internet connection not available", text(shown, R.id.lblMessage));
    }

    @Test
    public void loginMenuRotatesAndExits() {
        MainActivity activity = start(MainActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_screen_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The rotation choice is a static flag shared by all screens, and exiting writes it to the
        // is_screen_rotated preference.
        assertTrue(ConstantVariables.IS_SCREEN_ROTATED);
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
        assertTrue(context().getSharedPreferences("ACT_BRM_FORCE_PREF", Context.MODE_PRIVATE).getBoolean("is_screen_rotated", false));
    }

    @Test
    public void closeAsksFirst() throws Exception {
        MainActivity activity = start(MainActivity.class);
        click(activity, R.id.btlClose);
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel must leave the screen open. The looper is idled so that any pending finish would
        // have run before the check.
        confirm.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        click(activity, R.id.btlClose);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }
}
