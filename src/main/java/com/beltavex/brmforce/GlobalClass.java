/*
 * Keeps process-wide static state that activities share: a list of registered contexts that
 * closeAllContexts finishes, a string table, a material flag, and a font theme chosen from the
 * saved font size. The fields are static, so they live as long as the process rather than any
 * single activity.
 */
package com.beltavex.brmforce;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Hashtable;

public class GlobalClass extends Application {
	/**
	 * Created lazily by the first setContent call and only added to, so entries remain after their
	 * activity finishes.
	 */
	private static ArrayList<Context> contents;
	private static Hashtable<String, String> htData;
	private static Boolean isNoMaterialUsed;
	private static double latitude, longitude;
	 
	public static void setContent(Context aContent) {
	      if (contents == null) {
	    	  contents = new ArrayList<Context>();
	      }
	      contents.add(aContent);
	}  
	
	/**
	 * Finishes every registered context in registration order; each entry must be an Activity or
	 * the cast throws.
	 */
	public static void closeAllContexts() {
	  for (Integer i=0; i < contents.size(); i++) {   
	     ((Activity) contents.get(i)).finish();
	  }
	}
	
	public static void setHashTable(Hashtable<String, String> table) {
		htData = table;
	}
	public static Hashtable<String, String> getHashTable() {
		return htData;
	}
	
	public static void setMaterialStatus(Boolean status) {
		isNoMaterialUsed  = status;
	}
	
	public static Boolean getMaterialStatus() {
		return isNoMaterialUsed;
	}
	
	/**
	 * Must be called before setContentView, since the theme applies only to views inflated after
	 * it.
	 */
	public static void setFontTheme(Context aContent) {
		SharedPreferences settings = aContent.getSharedPreferences(
				"ACT_BRM_FORCE_PREF", Context.MODE_PRIVATE);
		// When nothing is saved the default 2 selects FontSizeExtraSmall; any value outside 1 to 5
		// leaves the theme unchanged.
		int intFont = settings.getInt("font_size", 2);
		
		switch(intFont){
			case 1: //Small
				aContent.setTheme(R.style.FontSizeSmall);
				break;
			case 2: //Extra Small
				aContent.setTheme(R.style.FontSizeExtraSmall);
				break;
			case 3: //Medium
				aContent.setTheme(R.style.FontSizeMedium);
				break;
			case 4: //Large
				aContent.setTheme(R.style.FontSizeLarge);
				break;
			case 5: //Extra Large
				aContent.setTheme(R.style.FontSizeExtraLarge);
				break;
		}
	}
}
