/*
 * Shared HTTP text media types, the platform user agent and an app-name lookup keyed by a
 * subscription code; loading the class fails unless AppConfig2.getInstance() is non-null.
 */
package app.core;

import android.content.Context;

import app.util2.AppConfig2;
import app.util2.FileUtility;
import app.util2.PrefsHelper;

import java.util.Objects;

import okhttp3.MediaType;

public abstract class AppConstants {
	static {
		Objects.requireNonNull(AppConfig2.getInstance());
	}

	public static final String EMPTY = "";
	/**
	 * text/plain メディア・タイプ
	 */
	public static final MediaType plainTextType = MediaType.get("text/plain");
	/**
	 * text/plain; charset=utf-8 メディア・タイプ
	 */
	public static final MediaType plainUtf8TextType = MediaType.get("text/plain; charset=utf-8");
	
	/**
	 * Read once at class load; null if the http.agent system property is unset.
	 */
	public static final String userAgent = System.getProperty("http.agent");

	public static String getAppName(Context context, String userSubba){   
		 // These four codes match ignoring case, so "emm" qualifies, while "IMI" below must match
		 // exactly, so "imi" returns null; a null userSubba throws NullPointerException.
		 if (userSubba.compareToIgnoreCase("EMM") == 0
			 || userSubba.compareToIgnoreCase("iTAM") == 0
			 || userSubba.compareToIgnoreCase("BETA") == 0
			 || userSubba.compareToIgnoreCase("NPM") == 0) {
			  String   _hashed  = FileUtility.getDeviceAndroidId(context);
			  return _hashed;   
		  } else if (userSubba.compareTo("IMI") == 0) {
			  Objects.requireNonNull(AppConfig2.getInstance());
			  String _name = PrefsHelper.getString2(context, "prefKey_appName", AppConstants.EMPTY);
			  return _name;  
		  } else{
			  return null;
		  }   		
	  }
}
