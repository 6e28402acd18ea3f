/*
 * Tests the screens around the main work: downloads into the local database, saved settings,
 * password change, the common menu, the GPS prompt and closing the whole app. Every test starts
 * logged in. The helpers read the same preference file and database the app uses, so the
 * assertions see exactly what the screens wrote.
 */
package com.beltavex.brmforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsAndMenuTest extends AppTestBase {

    @Before
    public void setUp() {
        loggedIn();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("ACT_BRM_FORCE_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Sets the shadow LocationManager that GPSService queries, which decides whether opening a
     * screen shows the location prompt.
     */
    private static void gps(boolean on) {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static int localRows(String table) {
        // Uses the same database name the app screens open, so the counts are the rows the
        // downloads stored.
        SQLiteDatabase db = context().openOrCreateDatabase("DB_ACT_UTILITIES", Context.MODE_PRIVATE, null);
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void downloadsResolutionsCommentsAndMaterials() throws Exception {
        UtilitiesActivity utilities = start(UtilitiesActivity.class);
        // Each download waits for its success toast before the next click, so the three runs never
        // overlap.
        click(utilities, R.id.btnGetResolutions);
        waitForToast("Resolution downloaded successfully");
        click(utilities, R.id.btnGetComments);
        waitForToast("Comments downloaded successfully");
        click(utilities, R.id.btnGetMaterials);
        waitForToast("Materials downloaded successfully");
        assertEquals(6, localRows("TBL_RESOLUTION"));
        assertEquals(6, localRows("TBL_COMMENTS"));
        assertEquals(3, localRows("TBL_MATERIALS"));

        // Binding a free loopback port and closing it at once leaves a port with no listener.
        // Pointing the proxy there makes every connection be refused, which the screens report as
        // no internet connection.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        for (int button : new int[] {R.id.btnGetResolutions, R.id.btnGetComments, R.id.btnGetMaterials}) {
            click(utilities, button);
            // Waits until the progress dialog has closed, meaning the worker thread is done and
            // its toast has been posted.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Internet connection not available", ShadowToast.getTextOfLatestToast());
        }
        // A failed download leaves the stored rows untouched, so the counts match the successful
        // run above.
        assertEquals(6, localRows("TBL_RESOLUTION"));
        assertEquals(6, localRows("TBL_COMMENTS"));
        assertEquals(3, localRows("TBL_MATERIALS"));
    }

    @Test
    public void savesFontSizeAndUserNameChoice() {
        // A stored lastuserid prefills the user name on the login screen.
        prefs().edit().putString("lastuserid", "eng1").commit();
        assertEquals("eng1", text(start(MainActivity.class), R.id.txtUserName));
        SettingsActivity settings = start(SettingsActivity.class);
        ((RadioButton) settings.findViewById(R.id.rdoLarge)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.chkSaveUserName)).setChecked(false);
        click(settings, R.id.btnSave);
        // The Large choice is saved as font size 4.
        assertEquals(4, prefs().getInt("font_size", 0));
        assertEquals(false, prefs().getBoolean("saveusername", true));
        // A new settings screen reads the saved value back and checks Large again.
        assertTrue(((RadioButton) start(SettingsActivity.class).findViewById(R.id.rdoLarge)).isChecked());

        click(settings, R.id.btnClearUserName);
        // Clearing stores an empty user name rather than removing the key, so the null default is
        // not what comes back.
        assertEquals("", prefs().getString("lastuserid", null));
        prefs().edit().putBoolean("saveusername", true).commit();
        // With the saved name cleared, the field stays empty even though saving the name is
        // switched on again.
        assertEquals("", text(start(MainActivity.class), R.id.txtUserName));
    }

    @Test
    public void changedPasswordIsTheOneLoginNeeds() throws Exception {
        ChangePasswordActivity change = start(ChangePasswordActivity.class);
        type(change, R.id.txtOldPassword, "pass1");
        type(change, R.id.txtNewPassword, "secret9");
        // The old password is right here, so the mismatch is the only error. The next attempt
        // fixes the confirmation and breaks the old password instead.
        type(change, R.id.txtConfirmPassword, "secret8");
        click(change, R.id.btnSave);
        waitFor(() -> text(change, R.id.lblMessage).equals("Confirm password was not matched"));
        type(change, R.id.txtConfirmPassword, "secret9");
        type(change, R.id.txtOldPassword, "wrong");
        click(change, R.id.btnSave);
        waitFor(() -> text(change, R.id.lblMessage).equals("Old password is incorrect"));
        type(change, R.id.txtOldPassword, "pass1");
        click(change, R.id.btnSave);
        waitFor(() -> text(change, R.id.lblMessage).equals("Password was changed successfully."));

        MainActivity login = start(MainActivity.class);
        type(login, R.id.txtUserName, "eng1");
        type(login, R.id.txtPassword, "pass1");
        click(login, R.id.btnLogin);
        // After the change the old password is rejected and only the new one logs in, so the
        // change reached the service and not just the screen.
        waitFor(() -> text(login, R.id.lblMessage).equals("Invalid user name or password"));
        type(login, R.id.txtPassword, "secret9");
        click(login, R.id.btnLogin);
        waitFor(login::isFinishing);
    }

    @Test
    public void commonMenuOpensEveryScreen() {
        // With GPS on, the location prompt does not open over the search screen.
        gps(true);
        // LinkedHashMap keeps insertion order, so the items are clicked in a fixed order and each
        // nextStarted matches its own click.
        Map<Integer, Class<?>> screens = new LinkedHashMap<Integer, Class<?>>();
        screens.put(R.id.action_device_check, DeviceCheckActivity.class);
        screens.put(R.id.action_score_card, ScoreCardActivity.class);
        screens.put(R.id.action_fx_dashboard, FxDashboardActivity.class);
        screens.put(R.id.action_gart_trouble_tickets, GARTWiseTroubleTicketsActivity.class);
        screens.put(R.id.action_search, SearchActivity.class);
        screens.put(R.id.action_etr_related, ETRRelatedActivity.class);
        screens.put(R.id.action_category_wise_complaints, CustomerCategoryWiseComplaintsActivity.class);
        screens.put(R.id.action_change_password, ChangePasswordActivity.class);
        screens.put(R.id.action_utilities, UtilitiesActivity.class);
        screens.put(R.id.action_settings, SettingsActivity.class);
        SearchActivity search = start(SearchActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            shadowOf(search).clickMenuItem(screen.getKey());
            assertEquals(screen.getValue().getName(), nextStarted(search).getComponent().getClassName());
        }
        // This item opens system settings by action rather than a screen class, so the action is
        // compared instead.
        shadowOf(search).clickMenuItem(R.id.action_gps_settings);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(search).getAction());

        shadowOf(search).clickMenuItem(R.id.action_screen_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, search.getRequestedOrientation());
        shadowOf(search).clickMenuItem(R.id.action_exit);
        assertTrue(prefs().getBoolean("is_screen_rotated", false));
        // Exit from the common menu asks before closing, while the rotation choice is already
        // saved.
        assertEquals("Close the application?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void asksToTurnLocationOnWhenGpsIsOff() {
        gps(true);
        start(SearchActivity.class);
        // null means this start showed no prompt at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        gps(false);
        SearchActivity search = start(SearchActivity.class);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work run before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(search).getNextStartedActivity().getAction());
    }

    @Test
    public void closingTheApplicationFinishesEveryRegisteredScreen() throws Exception {
        gps(true);
        Activity search = start(SearchActivity.class);
        Activity utilities = start(UtilitiesActivity.class);
        SettingsActivity settings = start(SettingsActivity.class);
        // Called directly with a null view because the handler is public; the confirmation's
        // positive button then closes the app.
        settings.btnClose_Click(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(settings::isFinishing);
        // The other screens were never touched, yet confirming close in settings finishes them
        // too.
        assertTrue(search.isFinishing());
        assertTrue(utilities.isFinishing());
    }
}
