/*
 * Static handler for options-menu ids shared by the app's screens. Menu keeps the calling context
 * in ctx and, by id, starts the matching screen or the system location settings, flips screen
 * orientation, or asks whether to close the app. It returns false for ids it does not know, so the
 * caller can fall back to its own handling. closeActivity builds its dialog from ctx, so it
 * depends on Menu having set ctx first.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public abstract class MenuItems {
    /**
     * Context of the last Menu call; closeActivity shows its dialog on it.
     */
    static Context ctx;
    public static void closeActivity(){
        // Shows a YES/NO dialog on ctx; only YES calls GlobalClass.closeAllContexts.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Confirm");
        builder.setMessage("Close the application?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                GlobalClass.closeAllContexts();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Returns true for every handled id, including those that only change state. Stores ctemp
     * before anything else so later dialog code has a context.
     */
    public static boolean Menu(Context ctemp, int id){
        ctx = ctemp;
        if (id == R.id.action_device_check) {
            Intent intent = new Intent(ctx, DeviceCheckActivity.class);
            ctx.startActivity(intent);
        } else
        if (id == R.id.action_score_card) {
            Intent intent = new Intent(ctx, ScoreCardActivity.class);
            ctx.startActivity(intent);
        } else
        if (id == R.id.action_fx_dashboard) {
            Intent intent = new Intent(ctx, FxDashboardActivity.class);
            ctx.startActivity(intent);
        } else
        if (id == R.id.action_gart_trouble_tickets) {
            Intent intent = new Intent(ctx, GARTWiseTroubleTicketsActivity.class);
            ctx.startActivity(intent);
        } else
        if (id == R.id.action_search) {
            Intent intent = new Intent(ctx, SearchActivity.class);
            ctx.startActivity(intent);
        } else if (id == R.id.action_etr_related) {
            Intent intent = new Intent(ctx, ETRRelatedActivity.class);
            ctx.startActivity(intent);
        } else if (id == R.id.action_category_wise_complaints) {
            Intent intent = new Intent(ctx, CustomerCategoryWiseComplaintsActivity.class);
            ctx.startActivity(intent);
        } else if (id == R.id.action_gps_settings) {
            Intent intent = new Intent(
                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            ctx.startActivity(intent);
        } else if (id == R.id.action_change_password) {
            Intent intent = new Intent(ctx, ChangePasswordActivity.class);
            ctx.startActivity(intent);
        } else if (id == R.id.action_screen_rotate) {
            // ctx must be an Activity here. Portrait asks for landscape and sets the flag true;
            // landscape asks for portrait and clears it. Any other orientation value changes
            // nothing.
            switch (ctx.getResources().getConfiguration().orientation){
                case Configuration.ORIENTATION_PORTRAIT:
                    ((Activity)ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    ConstantVariables.IS_SCREEN_ROTATED = true;
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:
                    ((Activity)ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    ConstantVariables.IS_SCREEN_ROTATED = false;
                    break;
            }
        } else if (id == R.id.action_utilities) {
            Intent intent = new Intent(ctx, UtilitiesActivity.class);
            ctx.startActivity(intent);
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(ctx, SettingsActivity.class);
            ctx.startActivity(intent);
        } else if (id == R.id.action_exit) {
            // show() does not wait for an answer, so the orientation flag is written to
            // preferences whether the user picks YES or NO; commit writes it synchronously.
            MenuItems.closeActivity();
            SharedPreferences.Editor editor = ctx.getSharedPreferences(
                    "ACT_BRM_FORCE_PREF", Context.MODE_PRIVATE).edit();
            editor.putBoolean("is_screen_rotated", ConstantVariables.IS_SCREEN_ROTATED);
            editor.commit();
        } else {
            // Unknown ids leave the event to the caller.
            return false;
        }
        return true;
    }
}
