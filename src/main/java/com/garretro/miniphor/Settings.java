/*
 * Shows the app's settings as a preference list that is driven by remote-control key codes instead
 * of touch. onResume copies integer settings into string mirrors (keys ending in "S") that
 * ListPreferences can edit, loads the XML rows, fills several lists from the scheme, license and
 * spec data of MainActivity, and builds prefKey, the flat list of row keys that activeParamIndex
 * walks. interpreteRemote moves the marked row, changes its value, or leaves; on the back key,
 * save turns the string mirrors back into integer keys and copies them into MainActivity fields.
 * While the fragment is resumed, listener refreshes the summary and icon of each changed row
 * through adjustSummary.
 */
package com.garretro.miniphor;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

public class Settings extends PreferenceFragment {
	/**
	 * These three are set only in onResume, so adjustSummary, save and interpreteRemote need
	 * onResume to have run first.
	 */
	MainActivity				myActivity;
	PreferenceManager			mgr;
	SharedPreferences 			prefs;

    /**
     * Registered in onResume and unregistered in onPause, so summaries follow preference changes
     * only while the fragment is resumed.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener
    	= new SharedPreferences.OnSharedPreferenceChangeListener() {
   @Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) {
			adjustSummary(p, key);
   }};

	/**
	 * Rewrites the summary text of the row for key from its stored value and clears the row's mark
	 * icon unless it is the active row. Keys that have no row, such as the integer counterparts of
	 * the "S" mirrors, return at once.
	 */
	public void adjustSummary(SharedPreferences p, String key) {
		Preference pref = findPreference(key);
		if (pref == null) {
			return;
			}
		// Until onResume has built prefKey, every row handled here gets the unmark icon. After
		// that, only the row at activeParamIndex keeps its mark.
		if (prefKey == null)
			pref.setIcon(R.drawable.setting_unmark);
		else {
		 	if (!pref.getKey().equals(prefKey[activeParamIndex])) {
		 		pref.setIcon(R.drawable.setting_unmark);
		 		}
			}

		// Distance is stored in millimetres and shown in whole centimetres. For example, 4000
		// gives "400 cm" with no warning, while 3990 gives 399 cm and the too-short text is
		// appended.
		if (key.equals("Distance")) {
			int mm = p.getInt(key, myActivity.theDistance);
    		int cm = mm / 10;
    		String s = String.format(Locale.US, "%s: %d cm",
    				myActivity.getResources().getString(R.string.menu_ls_distance_summary), cm);
			if (cm < 400) {
				s = s + String.format(Locale.US, ". %s", 
						myActivity.getResources().getString(R.string.menu_ls_distance_to_short));
	    		}
	    	// The value is rounded down to whole centimetres before it goes into the activity:
	    	// 3995 becomes 3990. Only the activity field changes, not the stored preference.
	    	myActivity.theDistance = cm*10;
	      	myActivity.calcMinMaxVisus();
	    	// A range note is added only when the reachable range, computed by calcMinMaxVisus in
	    	// thousandths, does not cover the whole table from 50 to 2000.
	    	if (myActivity.milliVisusMax < 2000
	    			|| myActivity.milliVisusMin > 50) {
	    		// Andere Sehbereichsskala wenn nicht normal 
	    		String template = myActivity.getResources().getString(R.string.menu_ls_distance_visusrange);
	    		// These two tables are parallel: the label at each index matches the number at the
	    		// same index.
	    		int visusArray[] = { 50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000 };
	    		String visusString[] = { "0.05", "0.063", "0.08", "0.1", "0.125", "0.16", "0.2", "0.25", "0.32", "0.4", "0.5", "0.63", "0.8", "1.0", "1.25", "1.6", "2.0" };
	    		int i = 0;
	    		// Finds the first table entry that is not below the minimum. A minimum of 70 stops
	    		// at 80, which is shown as "0.08".
	    		for (; myActivity.milliVisusMin > visusArray[i]; i++)
	    			;
	    		int j = visusArray.length - 1;
	    		// Finds the last entry that is not above the maximum. A maximum of 1500 stops at
	    		// 1250, shown as "1.25". Both ends are therefore rounded inward to table steps.
	    		for (; myActivity.milliVisusMax < visusArray[j]; j--)
	    			;
	    		template = template.replace("{min}", visusString[i]);
	    		template = template.replace("{max}", visusString[j]);
	    		s = s + " " + template;
	    		}
			pref.setSummary(s);
			}
		else if (key.equals("ShowVisS")) {
			// For these list rows the stored string is a position in the named resource array, so
			// parsing it gives the index of the displayed name.
			int nr = Integer.valueOf(p.getString(key, "1"));
	    	String s = myActivity.getResources().getStringArray(R.array.visusdesc_names)[nr];
			pref.setSummary(s);
			}
		else if (key.equals("StartGroupS")) {
			int nr = Integer.valueOf(p.getString(key, "1"));
	    	String s = myActivity.getResources().getStringArray(R.array.group_names)[nr];
			pref.setSummary(s);
    		}
		else if (key.equals("StartVisusS")) {
			// Unlike the index-based lists, this value is the visus number itself in thousandths,
			// matching the entry values built in onResume from visusByArrow.
			int milliVisus = Integer.valueOf(p.getString(key, "630"));
			pref.setSummary(myActivity.GetVisusString(milliVisus));
			}
		else if (key.equals("StartMaskS")) {
			int nr = Integer.valueOf(p.getString(key, "0"));
	    	String s = myActivity.getResources().getStringArray(R.array.mask_names)[nr];
			pref.setSummary(s);
		}
		else if (key.equals("StartSchemeS")) {
			// The value is a scheme id as built in onResume. Childset entries have the form
			// n*1000+1 and are passed to getName unchanged.
			int id = Integer.valueOf(p.getString(key, "1"));
			pref.setSummary(myActivity.theScheme.getName(id));
		} else if (key.equals("ScreenSaverTypeS")) {
			int nr = Integer.valueOf(p.getString(key, "1"));
	    	String s = myActivity.getResources().getStringArray(R.array.sstype_names)[nr];
			pref.setSummary(s);
		}
		else if (key.equals("ScreenSaverTime1") || key.equals("ScreenSaverTime2") || key.equals("DeviceOffTime")) {		
			// Times are stored in milliseconds and shown in whole minutes. The default of 360000
			// shows "6min". Anything under 60000, such as 30000, gives 0 and shows the "never"
			// text.
			int t = p.getInt(key, 360000) / 60000;
			String s = t == 0 ? myActivity.getResources().getString(R.string.never)
					          : String.format(Locale.US, "%dmin", t);
	    	pref.setSummary(s);
	    	}
		else if (key.startsWith("freekey")) {
			int n = Integer.valueOf(p.getString(key, "0"));
			int i = 0; 
			for (; i < idFreeKey.length; i++) {
				if (idFreeKey[i] == n) {
					pref.setSummary(cseFreeKey[i]);
					break;
					}
				}
			if (i == idFreeKey.length)
				pref.setSummary("?");  // Sollte nicht vorkommen
			}					
		else if (key.equals("Filter.red")) {
			pref.setSummary("ToDo");
			}
		else if (key.equals("Filter.green")) {
			pref.setSummary("ToDo");
			}
		}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// A new instance starts at the top, and the row heights are measured again on the first
		// scroll.
		lineHeight 	= null;
        aktScrollpos = 0; 
    }

	@Override
    public void onResume() {
        super.onResume();
		myActivity = (MainActivity)getActivity();
		mgr = getPreferenceManager(); 
		// All keys on this screen are read from and written to the shared preference file with
		// this name.
		mgr.setSharedPreferencesName("MainActivity");
		prefs = mgr.getSharedPreferences();
		prefs.registerOnSharedPreferenceChangeListener(listener);
		getView().setBackgroundColor(Color.WHITE);
		// The distance as it was on entry; key 48 in interpreteRemote restores it.
		originalDistance = prefs.getInt("Distance", 4000);
	
		// Screensaver und Vollbild-Timer anhalten, Systemleisten zeigen
		myActivity.tmrScreenSaver.cancel();	
		// The timer is cancelled and dropped here; onPause starts a new one through StartSST.
		// Clearing the visibility flags shows the system bars while the settings are open.
		myActivity.tmrScreenSaver = null;
		myActivity.stopFullscreenTimer();
		View decorView = myActivity.getWindow().getDecorView();
		decorView.setSystemUiVisibility(0);
		
		// Einstellungsliste ueberarbeiten 
		SharedPreferences.Editor editor = prefs.edit();
		int nr = prefs.getInt("ShowVis", myActivity.theVisusDesc);
		editor.putString("ShowVisS", String.format(Locale.US, "%d", nr));

		nr = prefs.getInt("StartGroup", myActivity.defaultGroup);
		editor.putString("StartGroupS", String.format(Locale.US, "%d", nr));
		nr = prefs.getInt("StartVisus", myActivity.defaultVisus);
		editor.putString("StartVisusS", String.format(Locale.US, "%d", nr));
		nr = prefs.getInt("StartMask", myActivity.defaultMask);
		editor.putString("StartMaskS", String.format(Locale.US, "%d", nr));

		nr = prefs.getInt("StartScheme", myActivity.defaultScheme);
		editor.putString("StartSchemeS", String.format(Locale.US, "%d", nr));

		nr = prefs.getInt("ScreenSaverType", myActivity.theSSType);
		editor.putString("ScreenSaverTypeS", String.format(Locale.US, "%d", nr));

		int n;
		// For each of the three free-key groups, "freekeyN.num" holds how many entries are stored.
		// When it is 0, only the first mirror is set to "0" so its list has a value. Otherwise
		// each "freekeyN.i" is mirrored. A value stored as another type makes getInt throw, and it
		// is then mirrored as 0.
		for (int gr = 1; gr <= 3; gr++) {
			nr = prefs.getInt(String.format(Locale.US, "freekey%d.num", gr), 0);
			if (nr == 0)
				editor.putString(String.format(Locale.US, "freekey%d.1S", gr), "0"); // default andrucken
			else {
				for (int i = 0; i < nr; i++) {
					String key = String.format(Locale.US, "freekey%d.%d", gr, i+1);
					try {
						n = prefs.getInt(key, 0);
						}
					catch (Exception e) {
						n = 0;
						} 

					editor.putString(key + "S", String.format(Locale.US, "%d", n));
					}
				} // for 
			} // for
		// apply updates the in-memory values before it returns, so the rows inflated below already
		// read the mirrored strings.
		editor.apply();

		// Schreibe die PreferenceItems aus der XML Datei 
		if (getPreferenceScreen() != null)
			getPreferenceScreen().removeAll();
		// The screen is emptied first so that a repeated onResume does not add the XML rows a
		// second time.
		addPreferencesFromResource(R.xml.preferences);
		
		// In der Liste der Start-Sehbereiche nur die vorhandenen Anzeigen 
		int nVisi = myActivity.theScheme.visusByArrow.length;
		// The start-visus choices are exactly the entries of visusByArrow: the label comes from
		// GetVisusString, and the value is the number in decimal.
		ListPreference pref = (ListPreference)findPreference("StartVisusS"); 
		CharSequence cseList[] = new CharSequence[nVisi];
		CharSequence csvList[] = new CharSequence[nVisi];
		for (int i = 0; i < nVisi; i++) {
			cseList[i] = myActivity.GetVisusString(myActivity.theScheme.visusByArrow[i]);
			csvList[i] = String.format(Locale.US, "%d", myActivity.theScheme.visusByArrow[i]);
			}
		pref.setEntries(cseList);
		pref.setEntryValues(csvList);
		
		// In der Liste der Startscheme nur die vorhandenen Schemas 
		int schemes[] = myActivity.theLicenses.getLicensedSchemes();
		int nSchemes = schemes.length;
		// Holds the numbers of licensed childsets. They are collected only when scheme 1 is
		// licensed, and run from 2 up, since the loop starts at i = 1 and stores i + 1.
		int licChildNummers[] = new int[20];
		int nLicChildsets = 0;
		if (myActivity.theLicenses.IsSchemeLicensed(1) > 0) { // Es ist FA licensiert (ohne FA gibt es keine Childsets)
			for (int i = 1; i < myActivity.theScheme.childSetName.length; i++)
				if (myActivity.theLicenses.IsChildsetLicensed(i+1) > 0)
					licChildNummers[nLicChildsets++] = i + 1;
			}
		// Mache die Liste mit den zum Start waehlbaren Scheme
		// (Standard FA wird freigehalten und ist immer in der Schemaliste)
		pref = (ListPreference)findPreference("StartSchemeS");
		// One extra slot is reserved for scheme 0, which is always first with value "0". Licensed
		// schemes follow by id, then the childsets. For example, childset 3 gets the value "3001"
		// and the label of scheme 1 followed by the childset name in brackets.
		n = nSchemes + nLicChildsets;
		csvStartScheme = new CharSequence[n+1];
		cseStartScheme = new CharSequence[n+1]; 
		cseStartScheme[0] = myActivity.theScheme.getName(0);	// FA anziehen, IMMER drin
		csvStartScheme[0] = "0";	// FA anziehen
		for (int i = 0; i < nSchemes; i++) {	// Liste der Schemas
			n = schemes[i];
			cseStartScheme[i+1] = myActivity.theScheme.getName(n);
			csvStartScheme[i+1] = String.format(Locale.US, "%d", n);
			}
		for (int i = nSchemes; i < nSchemes + nLicChildsets; i++) {	// Liste der Childsets zu FA
			n = licChildNummers[i-nSchemes];
			cseStartScheme[i+1] = myActivity.theScheme.getName(1) + " (" + myActivity.theScheme.childSetName[n] + ")";
			csvStartScheme[i+1] = String.format(Locale.US, "%d", n * 1000 + 1);
			}
		pref.setEntries(cseStartScheme);
		pref.setEntryValues(csvStartScheme);	

		// In der Liste des Screensaver die gewaehlbaren machen
		pref = (ListPreference)findPreference("ScreenSaverTypeS"); 
		// The first two screen-saver types are always offered, and types 2 and 3 only when their
		// tests are licensed. Values stay positions in sstype_names, so with only the second
		// license the values are "0", "1", "3", and adjustSummary still finds the right name.
		int nScreenSaver = 2;	// BLINK und Pfeile am Anfang 
		if (myActivity.theLicenses.IsTestLicensed(22100) > 0)	// Stereo
			nScreenSaver++;		// STEREO Screensaver auch
		if (myActivity.theLicenses.IsTestLicensed(22200) > 0)	// BALLS 
			nScreenSaver++;		// BALLS Screensaver auch	
		cseList = new CharSequence[nScreenSaver];
		csvList = new CharSequence[nScreenSaver];
		CharSequence cseSSStr[] = getResources().getStringArray(R.array.sstype_names);
		// 1. Basis Screensaver 
		cseList[0] = cseSSStr[0];				csvList[0] = "0";
		cseList[1] = cseSSStr[1];				csvList[1] = "1";
		int ss = 2;
		if (myActivity.theLicenses.IsTestLicensed(22100) > 0) {
			cseList[ss] = cseSSStr[2];			csvList[ss++] = String.format(Locale.US, "%d", 2);				
			}
		if (myActivity.theLicenses.IsTestLicensed(22200) > 0) {
			cseList[ss] = cseSSStr[3];			csvList[ss] = String.format(Locale.US, "%d", 3);				
			}
		pref.setEntries(cseList);
		pref.setEntryValues(csvList);	
			
		// Mache die Liste der Funktionen und Tests zusammen und Importiere Sie
		cseFunctions = myActivity.getResources().getStringArray(R.array.function_names);
		int n1 = cseFunctions.length;
		csvFunctions = new CharSequence[n1];
		for (int i = 0; i < n1; i++)
			csvFunctions[i] = String.format("%d", i);

	    cseTests = myActivity.theSpecs.getNameList();
	    int n2 = cseTests.length;
	    csvTests = new CharSequence[n2];
	    int ids[] = myActivity.theSpecs.getIdList(); 
		for (int i = 0; i < n2; i++) {
			csvTests[i] = String.format(Locale.US, "%d", ids[i]); 
			}	    
		cseFreeKey = new CharSequence[n1 + n2];
		csvFreeKey = new CharSequence[n1 + n2];
		idFreeKey = new int[n1 + n2];
		for (int i = 0; i < n1; i++) {
			cseFreeKey[i] = cseFunctions[i];
			csvFreeKey[i] = csvFunctions[i];
			idFreeKey[i] = i; 
			}
		for (int i = 0; i < n2; i++) {
			cseFreeKey[i + n1] = cseTests[i];
			csvFreeKey[i + n1] = csvTests[i];
			idFreeKey[i + n1] = ids[i];
			}
		
		// Neu Zusammengestellte Liste in die 3 Freikeys incorporieren
		for (int gr = 1; gr <= 3; gr++) {
			// Only the first entry of each group, "freekeyN.1S", is given this list.
			ListPreference pfk = (ListPreference)findPreference(String.format(Locale.US, "freekey%d.1S", gr));
			pfk.setEntries(cseFreeKey);
			pfk.setEntryValues(csvFreeKey);
			}
		
		// The listener reports only later changes, so every row summary is filled in once here.
		adjustSummary(prefs, "Mirror");
		adjustSummary(prefs, "Distance");
		adjustSummary(prefs, "ShowVisS");
		adjustSummary(prefs, "StartGroupS");
		adjustSummary(prefs, "StartVisusS");
		adjustSummary(prefs, "StartMaskS");
		adjustSummary(prefs, "StartSchemeS");
		adjustSummary(prefs, "ScreenSaverTypeS");
		adjustSummary(prefs, "ScreenSaverTime1");
		adjustSummary(prefs, "ScreenSaverTime2");
		adjustSummary(prefs, "DeviceOffTime");
		adjustSummary(prefs, "freekey1.1S");		
		adjustSummary(prefs, "freekey2.1S");		
		adjustSummary(prefs, "freekey3.1S");		
		adjustSummary(prefs, "Filter.red");		
		adjustSummary(prefs, "Filter.green");		

		// Liste aller Keys der Einstellungszeilen
		n = 0;
		// Every top-level item is treated as a PreferenceGroup. Their children are counted, then
		// flattened in display order, so a position in prefKey is the row order that the arrow
		// keys follow.
		int nPrefGroups = getPreferenceScreen().getPreferenceCount();
		for (int i = 0; i < nPrefGroups; i++)
			n += ((PreferenceGroup)getPreferenceScreen().getPreference(i)).getPreferenceCount();
		prefKey = new CharSequence[n];
		n = 0;
		for (int i = 0; i < nPrefGroups; i++) {
			PreferenceGroup pg = (PreferenceGroup)getPreferenceScreen().getPreference(i);
			int nPrefs = pg.getPreferenceCount();
			for (int ii = 0; ii < nPrefs; ii++)
				prefKey[n++] = pg.getPreference(ii).getKey();
			}
		
		// VersionsString an Ueberschrift anhaengen
		Preference pt = (PreferenceGroup)getPreferenceScreen().getPreference(0);
		pt.setTitle(pt.getTitle() + "  (" + myActivity.theLicenses.GetBlockSnPrefix()
				+ myActivity.theLicenses.GetBlockSNr() + "  Version "
				+ myActivity.getMyVersionString() + ")");

		// Cursor auf aktuelle Stelle setzen
		activeParamIndex = myActivity.Pref.getInt("Settings.LastUsedLine", 0);
		if (activeParamIndex > 7)
			activeParamIndex = 7;	// Beim Erstenmal soll die Zeile erscheinen, wo die Taste erscheint 
		if (activeParamIndex < 0 || activeParamIndex >= prefKey.length)
			activeParamIndex = 0;
		Preference pf = findPreference(prefKey[activeParamIndex]);
		if (pf != null) 
			pf.setIcon(R.drawable.setting_mark);
		pt = findPreference("update_check");
		pt.setIcon(R.drawable.setting_unmark);
		// The update row is triggered by a click, or by keys 28 and 26 through interpreteRemote.
		pt.setOnPreferenceClickListener(updateClickListerner);
	}
		
	@Override
    public void onPause() {
		super.onPause();

    	// Vorzeigen ausschalten
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        // The change listener is unregistered here.
        
        // Statuszeile wieder ausmachen
		Window w = myActivity.getWindow(); 
		View decorView = w.getDecorView();
		// Hide the navigation bar.
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		// Reverses what onResume did: the navigation bar is hidden again, and FLAG_FULLSCREEN is
		// set while FLAG_FORCE_NOT_FULLSCREEN is cleared.
		decorView.setSystemUiVisibility(uiOptions);
		WindowManager.LayoutParams attrs = w.getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		w.setAttributes(attrs);		
		// Er braucht den Screensaver Starter 
		myActivity.StartSST();

		SharedPreferences.Editor editor = myActivity.Pref.edit();
		// Stored in the activity's own preferences, where onResume reads it next time.
		editor.putInt("Settings.LastUsedLine", activeParamIndex);
        editor.apply();
	}

    /**
     * Vertical pixel offset the list was last scrolled to with scrollTo.
     */
    int           aktScrollpos;          // Scrollposition, bzw. Pixelstelle, die ganz oben steht
	int 		  activeParamIndex; 	// Index der aktiven Zeile in prefKey
	CharSequence  prefKey[];
    
    /**
     * Row heights are measured once, on the first call to adjustScroll after onCreate; null means
     * they are not measured yet.
     */
    int[]         lineHeight;            // Zeilenhoehe in Pixel
    int	          frameHeight;
    int           dividerHeight;         // Pixelhoehe eines Zeilendividers. Normalerweise genau 1
    /**
     * Keeps the marked row visible. On the first call it measures every adapter row, sums the
     * heights and dividers into frameHeight, and gives the list frame that height. It then adds up
     * the heights of the rows above the active one to get the active row's pixel offset.
     */
    private void adjustScroll() {
    	if (getView() == null)
    		return;
    	ListView list = (ListView)getView().findViewById(android.R.id.list);
    	Adapter adapt = list.getAdapter();
    	if (adapt == null)
    		return;
        if (lineHeight == null) {
        	lineHeight = new int[adapt.getCount()];
            frameHeight = 0;
            dividerHeight = list.getDividerHeight();
            for (int i = 0, l = adapt.getCount(); i < l; i++) {
            	View lineview = adapt.getView(i, null, list);
            	lineview.measure(0, 0);
            	lineview.getHeight();
            	int hh = lineview.getMeasuredHeight();
            	int bb = lineview.getBaseline();
            	lineview.getBottom();
            	Rect r = new Rect();
            	lineview.getDrawingRect(r);
            	lineHeight[i] = hh
            					+ bb
            					+ dividerHeight*20;		// Warum funktioniert es wohl? 
            	frameHeight += lineHeight[i];
            	}
            frameHeight += dividerHeight * adapt.getCount();	// incl. Default Divider
            // Hoehe aendern.
            FrameLayout frame = (FrameLayout)getActivity().findViewById(R.id.fl_listview_frame);
            ViewGroup.LayoutParams params = frame.getLayoutParams();
            params.height = frameHeight;
            frame.setLayoutParams(params);
        	}

        Preference pref = findPreference(prefKey[activeParamIndex]);
        int abs = 0;
        int i = 0;
        while (!prefKey[i].equals(pref.getKey())) {
        	abs += lineHeight[i++] + dividerHeight;
        	}
        // A row above the visible top is brought in with half of its height above the top edge,
        // but never above 0.
        if (abs < aktScrollpos) {		// Wenn es drueber liegt, dann reinschieben
        	aktScrollpos = abs - lineHeight[activeParamIndex] / 2;
        	if (aktScrollpos < 0)
        		aktScrollpos = 0;
           	list.scrollTo(0, aktScrollpos);
        	}
        else {
        	// Going down, the list scrolls one row height once the row passes 90 % of the screen
        	// height less half a row. With a 1000 px screen and 100 px rows the limit is 850, so a
        	// row at offset 900 with scroll 0 moves the scroll to 100.
        	int maxShow = MainActivity.theScreenSizePX.y * 90 / 100; 
            if ((abs - aktScrollpos) > maxShow - lineHeight[activeParamIndex]/2) {
            	// Es raucht rechts herunter = Scrolle nach unten bis Ziel auf vorletzter Zeise
            	aktScrollpos += lineHeight[activeParamIndex];
            	list.scrollTo(0, aktScrollpos);
            	}
        	}
    	}
	
	/* ***************************** TASTENSTEUERUNG ***********************************************
	 */
	// Voreinstellungen 
	int originalDistance;
    Preference.OnPreferenceClickListener updateClickListerner = 
			new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
					return updateCheck();
                    }
    	};
    
    /**
     * Each step that returns 0, the license update and then the logo update, replaces the
     * "checking" toast with its own message. A newer version, compared through GetMyVersion(3) and
     * GetInternetUpdateVersion(3), starts the download 100 ms later on the activity's handler. The
     * result is true if any step acted, and the click listener passes it on as handled.
     */
    boolean updateCheck() {
		if (!myActivity.IsInternetConnected()) {
			Toast.makeText(myActivity, R.string.menu_update_no_internet_toast, Toast.LENGTH_LONG).show();
			return false;
			}
		boolean somethingDone = false;
		Toast toast = Toast.makeText(myActivity, R.string.menu_update_check_toast, Toast.LENGTH_LONG);
		toast.show(); 
		
		if (myActivity.theLicenses.InternetUpdate() == 0) {
			toast.cancel();
			Toast.makeText(myActivity, R.string.menu_update_license_ok_toast, Toast.LENGTH_LONG).show();
			somethingDone = true;
			}
		if (myActivity.internetCustomLogoUpdate() == 0) {
			toast.cancel();
			Toast.makeText(myActivity, R.string.menu_update_logo_ok_toast, Toast.LENGTH_LONG).show();
			somethingDone = true;
			}
		float v1 = myActivity.GetMyVersion(3);
		float v2 = myActivity.GetInternetUpdateVersion(3);
		if (v1 < v2) {
			// Newer Software available. Download and Install
			toast.cancel();
			Toast.makeText(myActivity, R.string.menu_update_download_toast, Toast.LENGTH_SHORT).show(); 
			// Update-Zeile umbenennen
		    Preference pt = findPreference("update_check");
		    pt.setTitle(R.string.menu_update_downloading);
			// Timer um noch den Forgroundscreen zu zeigen und erst dann per Intent die Anwendung zu wechseln
			myActivity.mMsgHandler.postDelayed(new Runnable() { 
				@Override
				public void run() {
					myActivity.InternetUpdate();
					}
				}
			, 100);
			somethingDone = true;
			}
		if (!somethingDone)
			Toast.makeText(myActivity, R.string.menu_update_notfound_toast, Toast.LENGTH_LONG).show();
		return somethingDone;
	    }
    
    
	/**
	 * Parallel arrays: each "cse" array holds the shown labels and the "csv" array of the same
	 * name holds the stored values at the same positions.
	 */
	CharSequence cseFunctions[], csvFunctions[], cseTests[], csvTests[], cseFreeKey[], csvFreeKey[], cseStartScheme[], csvStartScheme[];
	int[] idFreeKey;
	
	/**
	 * Converts the string mirrors back into integer keys, then reads the settings back into
	 * MainActivity fields. Reading right after apply works because apply updates the in-memory
	 * values first.
	 */
	public void save() {
		int n;
		// Alles eintueten
		SharedPreferences.Editor editor = prefs.edit();
		n = Integer.valueOf(prefs.getString("ShowVisS", "1"));
		editor.putInt("ShowVis", n);
		// Sicher das Register Einschalten
		if (n != 0)
			editor.putBoolean("ShowVisus", true);
		
		editor.putInt("StartGroup", Integer.valueOf(prefs.getString("StartGroupS", "0")));
		editor.putInt("StartVisus", Integer.valueOf(prefs.getString("StartVisusS", "0")));
		editor.putInt("StartMask", Integer.valueOf(prefs.getString("StartMaskS", "0")));
		editor.putInt("StartScheme", Integer.valueOf(prefs.getString("StartSchemeS", "1")));
		editor.putInt("ScreenSaverType", Integer.valueOf(prefs.getString("ScreenSaverTypeS", "0")));
		int nFreeKeys;
		for (int gr = 1; gr <= 3; gr++) {
  	     	 // Counts the consecutive nonzero mirrors from "freekeyN.1S" up; the first "0" or
  	     	 // missing key ends the count. With 1S = "5", 2S = "0" and 3S = "7", the count is 1
  	     	 // and 3S is not saved.
  	     	 for (nFreeKeys = 0; Integer.valueOf(prefs.getString(String.format(Locale.US, "freekey%d.%dS", gr, nFreeKeys+1), "0")) != 0; nFreeKeys++)
					;	// Bis
  	     	editor.putInt(String.format(Locale.US, "freekey%d.num", gr), nFreeKeys);	// Beschreibe wie viel Freekeys belegt sind
  	     	// Jetzt Die Keys ueberschreiben 
  	     	for (int i = 1; i <= nFreeKeys; i++) {
  	     		n = Integer.valueOf(prefs.getString(String.format(Locale.US, "freekey%d.%dS", gr, i), "0"));
				editor.putInt(String.format(Locale.US, "freekey%d.%d", gr, i), n);
  	     		}
  	     	}
  		editor.apply();
		
		// Jetzt so viele Variablen wie moeglich 
		myActivity.theMirror = prefs.getBoolean("Mirror", myActivity.theMirror);
		myActivity.theDistance = prefs.getInt("Distance", myActivity.theDistance);
		myActivity.savedDistance = myActivity.theDistance; 
		myActivity.theVisusDesc = prefs.getInt("ShowVis", myActivity.theVisusDesc);
		myActivity.defaultGroup = prefs.getInt("StartGroup", myActivity.defaultGroup);
		myActivity.defaultVisus = prefs.getInt("StartVisus", myActivity.defaultVisus);
		myActivity.defaultMask = prefs.getInt("StartMask", myActivity.defaultMask);
		myActivity.defaultScheme = prefs.getInt("StartScheme", myActivity.defaultScheme);
		myActivity.theSSType = prefs.getInt("ScreenSaverType", myActivity.theSSType);
		myActivity.theSSTime1 = prefs.getInt("ScreenSaverTime1", myActivity.theSSTime1);
		myActivity.theSSTime2 = prefs.getInt("ScreenSaverTime2", myActivity.theSSTime2);
		myActivity.theOfftime = prefs.getInt("DeviceOffTime", myActivity.theOfftime);
		// Jetzt Freikeys einlesen
		myActivity.freekeyFunc = new int[3][];
		for (int gr = 1; gr <= 3; gr++) {
  	     	nFreeKeys = prefs.getInt(String.format(Locale.US, "freekey%d.num", gr), 0);
  	     	if (nFreeKeys > 0) {
  	     		myActivity.freekeyFunc[gr-1] = new int[nFreeKeys];
  	     		for (int i = 0; i < nFreeKeys; i++) {
  	     			String key = String.format(Locale.US, "freekey%d.%d", gr, i + 1);
  	     			myActivity.freekeyFunc[gr-1][i] = prefs.getInt(key, 0);
  	     			}
  	     		}
  	     	} // for 
		myActivity.strg = MainActivity.STRG_BT;	// Dont zurueckspringen 
		}

	/**
	 * Handles one remote key code. A return of false tells the caller to leave the settings
	 * screen; true keeps the screen open, and this includes codes that are not handled here.
	 */
	public boolean interpreteRemote(int onKey) {
		if (onKey == 27) {	// Taste ZURUECK
			this.save();
			return false;	// Back to MainActivity
			}			
		if (onKey == 48) {
			// Writes the activity's current values back over the rows listed here, with the
			// distance taken from the value on entry, and leaves without calling save. The
			// start-list mirrors are not written back, but their integer keys stay as they were,
			// because only save copies them over.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("Mirror", myActivity.theMirror);
			myActivity.theDistance = originalDistance;
			myActivity.savedDistance = originalDistance; 
			editor.putInt("Distance", originalDistance);
			editor.putInt("ShowVis", myActivity.theVisusDesc);
			editor.putInt("ScreenSaverTime1", myActivity.theSSTime1);
			editor.putInt("ScreenSaverTime2", myActivity.theSSTime2);
			editor.putInt("DeviceOffTime", myActivity.theOfftime);
			editor.apply();
			return false;	// Mache nichts mehr!
			}
				
		if (onKey == 23) {		// Arrow up  
			if (activeParamIndex == 0)
				myActivity.dongle.errorBeep();
			else {
				findPreference(prefKey[activeParamIndex]).setIcon(R.drawable.setting_unmark);
				activeParamIndex--;
				findPreference(prefKey[activeParamIndex]).setIcon(R.drawable.setting_mark);
				// Delete Activeline Pointer und wieder an neue Stelle malen
				adjustScroll();
				}
			return true;
			} 
		
		else if (onKey == 31) {			// Arrow down 
			// At either end of prefKey the mark does not move and the dongle beeps.
			if (activeParamIndex == prefKey.length-1) // Alle Zeilen durch
				myActivity.dongle.errorBeep();
			else {
				findPreference(prefKey[activeParamIndex]).setIcon(R.drawable.setting_unmark);
				activeParamIndex++;
				findPreference(prefKey[activeParamIndex]).setIcon(R.drawable.setting_mark);
				// Delete Activeline Pointer und wieder an neue Stelle malen
				adjustScroll();
				}
			return true;
			}
		
		else if (onKey == 28 || onKey == 26) {	// Wert der aktiven Zeile aendern
            Preference pt = findPreference(prefKey[activeParamIndex]);
            // The row type is chosen by class-name suffix, and the checks run in this order.
            // Changing a value through these preferences stores it, which fires listener and
            // refreshes the summary.
            String classname = pt.getClass().getName();
            if (classname.endsWith("CheckBoxPreference")) {
            	CheckBoxPreference pc = (CheckBoxPreference)pt;
            	pc.setChecked(!pc.isChecked());
            	}
            else if (classname.endsWith("NumberPickerPreference")) {
            	NumberPickerPreference pnp = (NumberPickerPreference)pt;
            	boolean b;
            	// Key 28 steps up and key 26 steps down; the picker's false result means no step
            	// was possible, which beeps.
            	if (onKey == 28)
            		b = pnp.inc();
            	else
            		b = pnp.dec();
            	if (!b)
            		myActivity.dongle.errorBeep();
            	}
            		
            else if (classname.endsWith("ListPreference")) {
            	ListPreference pl = (ListPreference)pt;
            	CharSequence[] e = pl.getEntries();
            	String v = pl.getValue();
            	int nr = pl.findIndexOfValue(v);
            	boolean b = true;
            	// Key 28 moves to the next entry and key 26 to the previous one. At the last or
            	// first entry, or when the value is not in the list (index -1 going back), nothing
            	// is set and the dongle beeps. With three entries at index 2, key 28 beeps and
            	// stays on index 2.
            	if (onKey == 28) {
            		if (nr == (e.length-1)) {
            			b = false;	// Am Ende der Liste
            			nr = 0;
            			}
            		else
            			nr++;
            		}
            	if (onKey == 26) {
            		if (nr <= 0) {
            			b = false;	// Am Anfang der Liste
            			}
            		else
            			nr--;
            		}
            	if (!b)
            		myActivity.dongle.errorBeep();
            	else
            		pl.setValueIndex(nr);
            	}         		
             else if (pt.getKey().equals("update_check")) {
            	updateCheck();
		        }
            else {
            	Log.e(pt.getKey() + " has unkown class", pt.getClass().getName());
            	}
			}

		// jedenfalls 
		return true;
		}
}
