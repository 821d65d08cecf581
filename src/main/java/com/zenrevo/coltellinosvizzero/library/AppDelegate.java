/*
 * Sets up the application once per process: it picks the interface locale from the stored
 * preference or the device locale, loads a per-language properties file from the assets, reads the
 * app version, creates and opens the database manager, then publishes itself through the static
 * getAppDelegate and loads the wizard manager. The steps in onCreate depend on their order,
 * because loadSettings builds its asset path from the language field that getConfigLanguage fills
 * in. Queries go through SqliteDataManager, and toasts use the NavController that an activity
 * registers through setNavController as their context.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

/**
 * AppDelegate is the main application delegate. It holds references both to the database and the
 * {@link NavController}
 *
 */
public class AppDelegate extends Application {
	
	/**
	 * String with the italian language two letter code
	 */
	public static final String ITALIAN_LANGUAGE = "it";
	/**
	 * String with the english language two letter code
	 */
	public static final String ENGLISH_LANGUAGE = "en";
	/**
	 * String with the german language two letter code
	 */
	public static final String GERMAN_LANGUAGE = "de";
	 /**
	 * String with the spanish language two letter code
	 */
    public static final String SPANISH_LANGUAGE = "es";
    /**
     * Language codes compared against the stored preference and the device locale.
     */
    public static final String SWEDISH_LANGUAGE = "sv";
    public static final String RUSSIAN_LANGUAGE = "ru";
    public static final String FRENCH_LANGUAGE = "fr";
    
	/**
	 * SharedPreferences file that holds the "language" key; getConfigLanguage reads it and
	 * setConfigLanguage writes it.
	 */
	private static final String PREFS_NAME = "abbprefs";
	/**
	 * Assigned near the end of onCreate, so getAppDelegate returns null to any code that runs
	 * before that point.
	 */
	private static AppDelegate application = null;
	
	/**
	 * Instance of the {@link NavController}
	 * @see NavController
	 */
	private NavController navController = null;
	
	private SqliteDataManager sqliteDataManager = null;
	private boolean mustUpgrade = false;
	
	private String osVersion = null;
	private String appVersion = null;
	
	private WizardManager wizardManager = null;
	
	/**
	 * Two-letter code chosen by getConfigLanguage or defaultLocale; it also names the assets
	 * folder that settings.properties is read from.
	 */
	private String language = null;
	
	/**
	 * Stays null when the properties file cannot be opened, in which case getSetting answers ""
	 * for every key.
	 */
	private Properties settings = null;
 	
    public void onCreate() {
    	  super.onCreate();
    	  Logger.LogMessage("AppDelegate", "onCreate");
    	  // Build.VERSION.SDK is the API level as a string, for example "8".
    	  osVersion = Build.VERSION.SDK;
    	  Logger.LogMessage("AppDelegate", String.format("osVersion: %s",osVersion));
    	  
    	  // Has to run before loadSettings, because getConfigLanguage sets the language field that
    	  // makes up the asset path.
    	  setInterfaceLanguage();
    	  loadSettings();
    	  
    	  PackageManager pm = getApplicationContext().getPackageManager();
    	  PackageInfo pi;
    	  try {
   	    	// Reads versionName from the package's own info; if the package lookup fails, the
   	    	// version falls back to "1.0".
   	    	pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
   	    	appVersion = pi.versionName;
   	    	Logger.LogMessage("AppDelegate", String.format("appVersion: %s",appVersion));
    	  } catch (PackageManager.NameNotFoundException e1) {
    		appVersion = "1.0";
    	  }
    	  sqliteDataManager = new SqliteDataManager(getApplicationContext());    	  
    	  try {
			// createDataBase runs before openDataBase. An IOException from either is only logged,
			// and startup continues with the same manager object.
			sqliteDataManager.createDataBase();
    		sqliteDataManager.openDataBase();    		  
    	  } 
    	  catch (IOException e) {
    		  Logger.LogException("AppDelegate", e.getMessage());
    	  }    	    
    	  // The instance is published only after the locale, the settings and the database step,
    	  // and before the wizard manager is loaded.
    	  application = this;
    	  wizardManager = new WizardManager();
    	  wizardManager.load();
    	}
    
    /**
     * this method sets the {@link NavController} for your current activity
     * <p>The NavController is a common object for all views, since
     * The navigation controller is responsible for handling sending to adjacent activities</p>
     * @param ctrl The NavController object
     */
    public void setNavController(NavController ctrl){
    	navController = ctrl;
    }
    
    /**
     * this method returns the {@link NavController} instance
     * 
     * @return the Navcontroller object
     */
    public NavController getNavController(){
    	return navController;
    }
    
    public SQLiteDatabase getSqliteDatabase() {
		// Delegates to the manager, which onTerminate sets to null, so this must not be called
		// after termination.
		return sqliteDataManager.getSqliteDatabase();
	}

	public ArrayList<Object> listQuery(String query, String[] args) {
		return sqliteDataManager.listQuery(query, args);
	}
	
	public boolean isMustUpgrade() {
		return mustUpgrade;
	}

	public String getOsVersion() {
		return osVersion;
	}
	
	public WizardManager getWizardManager() {
		return wizardManager;
	}
	
	public void onTerminate(){		
		// The null check makes a second call harmless: the manager is closed once and its
		// reference is dropped.
		if(sqliteDataManager != null) {
			sqliteDataManager.close();
			sqliteDataManager = null;
		}
		
		super.onTerminate();
	}
	/**
	 * this method returns the application instance
	 * 
	 * @return an instance to the Application Delegate
	 */
	public static AppDelegate getAppDelegate(){
		return application;
	}
	
	/**
	 * method to print errors if there is an exception
	 * 
	 * @param msg the error which is thrown
	 */
	public void showError(String msg){
		// The NavController is the toast context, so setNavController must have been called first.
		Toast toast = Toast.makeText(getNavContext(), msg, Toast.LENGTH_LONG);
		toast.show();
	}
	/**
	 * method to return the current activity context of the application delegate
	 * 
	 * @return the NavController instance which is passed
	 */
	public Context getNavContext(){
		// Hands back the registered NavController as a Context, so it is null until
		// setNavController runs.
		return navController;
	}
		
	
	public void setInterfaceLanguage() {
		Logger.LogMessage("AppDelegate","setInterfaceLanguage");
	    // Changes both the JVM default locale and the base context's resource configuration, so
	    // later resource lookups use the chosen language.
	    Locale.setDefault(getConfigLanguage());
	    Configuration config = getBaseContext().getResources().getConfiguration();
	    config.locale = Locale.getDefault();
	    getBaseContext().getResources().updateConfiguration(config,
	        getBaseContext().getResources().getDisplayMetrics());
		
	}
	
	
	/**
	 * defaultLocale runs first and maps the device language, and a stored preference that matches
	 * one of the seven codes then overrides it. Otherwise the device language is looked up in
	 * supported_languages, and if it is missing the first entry is used when that entry is "en" or
	 * "it". Example: with device "fr", no preference and supported_languages {"it","en"}, no entry
	 * matches "fr", list[0] is "it", and the result is ITALIAN with language "it". If list[0] were
	 * "de", the French locale from defaultLocale would be kept.
	 */
	public Locale getConfigLanguage() {
		Logger.LogMessage("AppDelegate","getConfigLanguage");
	    Locale returnedValue = null;
	    // This local SharedPreferences is a different variable from the Properties field of the
	    // same name.
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    returnedValue = defaultLocale();
	    // A missing key gives "", which matches no code and leads to the supported_languages
	    // branch.
	    String tempString = settings.getString("language", "").trim();
	    if (tempString.equals(ITALIAN_LANGUAGE)) {
	    	returnedValue = Locale.ITALIAN;
	    	this.language = tempString;
	    } else if (tempString.equals(ENGLISH_LANGUAGE)) {
	      	returnedValue = Locale.ENGLISH;
	      	this.language = tempString;
	    } else if (tempString.equals(GERMAN_LANGUAGE)) {
	      	returnedValue = Locale.GERMAN;
	      	this.language = tempString;
	    } else if (tempString.equals(SPANISH_LANGUAGE)) {
	      	returnedValue = new Locale(SPANISH_LANGUAGE);
	      	this.language = tempString;
	    } else if (tempString.equals(SWEDISH_LANGUAGE)) {
	      	returnedValue = new Locale(SWEDISH_LANGUAGE);
	      	this.language = tempString;
	    }else if (tempString.equals(RUSSIAN_LANGUAGE)) {
	      	returnedValue = new Locale(RUSSIAN_LANGUAGE);
	      	this.language = tempString;
	    }else if (tempString.equals(FRENCH_LANGUAGE)) {
	      	returnedValue = Locale.FRENCH;
	      	this.language = tempString;
	    }else {
	    	if (getResources().getStringArray(R.array.supported_languages) != null) {
	    		for (String s : getResources().getStringArray(R.array.supported_languages)) {
	    			if (returnedValue.getLanguage().equals(s)) {
	    				this.language = s;
	    				return returnedValue;
	    			}
	      	    }
	    		String[] list = getResources().getStringArray(R.array.supported_languages);
	    		if (list[0].equals(ENGLISH_LANGUAGE)) {
	    			returnedValue = Locale.ENGLISH;
	    			this.language = ENGLISH_LANGUAGE;
	    		}
	    		if (list[0].equals(ITALIAN_LANGUAGE)) {
	    			returnedValue = Locale.ITALIAN;
	    			this.language = ITALIAN_LANGUAGE;
	    		}
	    	} else {
	    		Logger.LogMessage("AppDelegate","Warning! There are no supported languages defined. " +
	    				"You should add a string array to your res/values/strings.xml with the " +
	    				"two letters code of the supported languages. Falling back to English");
	    		returnedValue = Locale.ENGLISH;
	    		this.language = ENGLISH_LANGUAGE;
	    	}
	    }
	    return returnedValue;
	}
	
	/**
	 * Only stores the code with a synchronous commit; the locale changes only the next time
	 * setInterfaceLanguage runs.
	 */
	public void setConfigLanguage(String tempString) {
		Logger.LogMessage("AppDelegate",String.format("setConfigLanguage: %s",tempString));
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("language", tempString);
		editor.commit();
	}
	
	/**
	 * Maps the device language onto one of the seven supported codes, and any other language, such
	 * as "pt", becomes English. It sets the language field as a side effect.
	 */
	private Locale defaultLocale() {
		Locale returnedValue = Locale.getDefault();
		if (returnedValue.getLanguage().equals(ITALIAN_LANGUAGE)) {
			this.language = ITALIAN_LANGUAGE;
			returnedValue = Locale.ITALIAN;
		} else if (returnedValue.getLanguage().equals(GERMAN_LANGUAGE)) {
			this.language = GERMAN_LANGUAGE;
			returnedValue = Locale.GERMAN;
		} else if (returnedValue.getLanguage().equals(SPANISH_LANGUAGE)) {
			this.language = SPANISH_LANGUAGE;
			returnedValue = new Locale(SPANISH_LANGUAGE);
		} else if (returnedValue.getLanguage().equals(SWEDISH_LANGUAGE)) {
			this.language = SWEDISH_LANGUAGE;
			returnedValue = new Locale(SWEDISH_LANGUAGE);
		}else if (returnedValue.getLanguage().equals(RUSSIAN_LANGUAGE)) {
			this.language = RUSSIAN_LANGUAGE;
			returnedValue = new Locale(RUSSIAN_LANGUAGE);
	    }else if (returnedValue.getLanguage().equals(FRENCH_LANGUAGE)) {
			 this.language = FRENCH_LANGUAGE;
			 returnedValue = Locale.FRENCH;
		}else {
			this.language = ENGLISH_LANGUAGE;
			returnedValue = Locale.ENGLISH;
		}
		return returnedValue;
	}
	
	public String getLanguage() {
		return language;
	}
	
	private void loadSettings() {
		Resources res = getResources();
	    AssetManager aManager = res.getAssets();
	    try {
	    	// The path is "<language>/settings.properties", for example "it/settings.properties".
	    	InputStream propsIn = aManager.open(getLanguage() + "/settings.properties");
	    	settings = new Properties();
	    	settings.load(propsIn);
	    	Logger.LogMessage("AppDelegate","loadSettings() - Settings loaded");
	    	Logger.LogMessage("AppDelegate","loadSettings() - Settings: " + settings);
	    } catch (IOException e) {
	    	Logger.LogException("AppDelegate",e.getMessage());
		}
	}

	public String getSetting(String key) {
		// Properties.getProperty returns null for a key that is absent from a loaded file, and ""
		// is returned only when no file was loaded.
		return settings==null?"":settings.getProperty(key);
	}
	
}
