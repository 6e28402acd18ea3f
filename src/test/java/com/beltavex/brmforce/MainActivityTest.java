package com.beltavex.brmforce;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void loginStoresTheAccountAndOpensSearch() throws Exception {
        MainActivity activity = start(MainActivity.class);
        type(activity, R.id.txtUserName, "eng1");
        type(activity, R.id.txtPassword, "pass1");
        click(activity, R.id.btnLogin);
        waitFor(activity::isFinishing);

        assertEquals(SearchActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        SharedPreferences prefs = context().getSharedPreferences("ACT_BRM_FORCE_PREF", 0);
        assertEquals("ACC100", prefs.getString("accountid", ""));
        assertEquals("B01", prefs.getString("branchcode", ""));
        assertEquals("eng1", prefs.getString("lastuserid", ""));
    }
}
