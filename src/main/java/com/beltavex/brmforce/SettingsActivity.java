/*
 * Edits two stored preferences, whether to save the user name and the font size, and offers
 * clearing the remembered user id and closing the app. onCreate finds the checkbox and radio
 * buttons, then GetPref ticks them from the ACT_BRM_FORCE_PREF preferences; btnSave_Click writes
 * them back. Font sizes are stored as integers 1 to 5 taken from each radio button's tag.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class SettingsActivity extends Activity {

    RadioButton objSamll, objSamllExtra, objMedium, objLarge, objExtraLarge;
    CheckBox objSaveUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        GlobalClass.setFontTheme(this);
        setContentView(R.layout.fragment_settings);


        if (ConstantVariables.IS_SCREEN_ROTATED) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (savedInstanceState == null) {
            GlobalClass.setContent(this);
        }

        objSaveUserName = (CheckBox) findViewById(R.id.chkSaveUserName);
        objSamll = (RadioButton) findViewById(R.id.rdoSmall);
        objSamllExtra = (RadioButton) findViewById(R.id.rdoSmallExtra);
        objMedium = (RadioButton) findViewById(R.id.rdoMedium);
        objLarge = (RadioButton) findViewById(R.id.rdoLarge);
        objExtraLarge = (RadioButton) findViewById(R.id.rdoExtraLarge);
        // GetPref must follow the findViewById calls, because it writes to these fields.
        GetPref();

    }


    void GetPref() {
        SharedPreferences settings = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE);
        // A missing "saveusername" key counts as true.
        objSaveUserName.setChecked(settings.getBoolean("saveusername", true));
        // Stored sizes 1 to 5 map onto the five buttons. A missing key defaults to 2
        // (objSamllExtra), and any other value leaves every button as the layout set it.
        switch (settings.getInt("font_size", 2)) {
            case 1:
                objSamll.setChecked(true);
                break;
            case 2:
                objSamllExtra.setChecked(true);
                break;
            case 3:
                objMedium.setChecked(true);
                break;
            case 4:
                objLarge.setChecked(true);
                break;
            case 5:
                objExtraLarge.setChecked(true);
                break;
            default:
                break;
        }

    }

    public void btnSave_Click(View v) {
        RadioGroup rdGroup = (RadioGroup) findViewById(R.id.rdgFont);

        // The checked button is found through the group, and its tag, not its id, supplies the
        // saved number, e.g. a tag of "3" stores font_size 3, which GetPref maps back to
        // objMedium.
        RadioButton rbTemp = (RadioButton) findViewById(rdGroup.getCheckedRadioButtonId());

        // Save settings
        SharedPreferences.Editor editor = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE).edit();
        editor.putBoolean("saveusername", objSaveUserName.isChecked());
        editor.putInt("font_size", Integer.parseInt(rbTemp.getTag().toString()));
        // commit writes synchronously, so the values are stored before the toast appears.
        editor.commit();
        Toast.makeText(getApplication(), "Settings updated successfully", Toast.LENGTH_LONG).show();
    }


    /**
     * Only "lastuserid" is blanked; the "saveusername" setting is left unchanged.
     */
    public void btnClearUserName_Click(View v) {

        // Save settings
        SharedPreferences.Editor editor = getSharedPreferences("ACT_BRM_FORCE_PREF", MODE_PRIVATE).edit();
        editor.putString("lastuserid", "");
        editor.commit();
        Toast.makeText(getApplication(), "Your request completed successfully", Toast.LENGTH_LONG).show();
    }


    /**
     * Same confirmation as the search screen's Back handling: YES calls
     * GlobalClass.closeAllContexts, NO just closes the dialog.
     */
    public void btnClose_Click(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Close the application?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GlobalClass.closeAllContexts();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Shared menu handling, as on the other screens; the superclass result is still returned.
        MenuItems.Menu(this, id);

        return super.onOptionsItemSelected(item);
    }
}
