package com.garretro.miniphor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Timer;

public class MainActivity extends Activity {

	public MirrorSensor mirrorSensor;

	int defaultScheme;
	int defaultGroup;
	int defaultSpec;
	int defaultVisus;
	int defaultMask;
	boolean defaultRG;
	int whiteBreak;
	int distOffset3D = 120;
	Bluetooth bt;
	int theSSTime1; //5 Minuten default_ScreenSaverOff_normal_Time
	int theSSTime2; //30 Minuten default_ScreenSaverOff_lang_Time
	int theRandomMode;
	int theOfftime; //120 Minuten default_Device_Abaltelcod_Time
	int colorRed;
	int colorGreen;
	int filterRed;
	int filterGreen;
	int bibalRed;
	int bibalGreen;
	int bibalBackground;
	int mkhGrey;
	int mkhSize;
	int fotoBright;
	int fotoContrast;
	int fotoGamma;
	double thePitch;

	int theSep;
	int theSepLicensed;

	int theDevType;

	int theDevClass;

	int theDisplay;

	boolean theMirror;
	int theVisusDesc;

	int theSSType;
	boolean bStandbyAlowed;

	String strDownloadDir;
	String strPictureDir;
	String strFileDir; //nur intern
	String strMusicDir;
	String strBlockPicturePath;


	float theMiniFactor;
	public static int[] visusSupported;
	static int wolt;
	float serialVersion = 1.17F;


	UsbStick usbStick;
	Settings settings;


	SharedPreferences Pref;
	Miniphor mMiniphor;
	Schieldata schieldata;
	boolean bContrastA;
	boolean bInvers;
	int milliContrastDefault;
	int milliContrastAkt;
	int filterFus;
	int filterFusGray;
	boolean bDistDefaultOn;
	boolean bDistFound;
	int savedDistance;
	int theDistance;
	double theScreensize;
	public static Point theScreenSizePX;
	License theLicenses = new License();
	int[] cv;
	MainActivity theMainActivity;

	int[][] freekeyFunc;
	int lastUsedKey;
	
	String aktiveUntersuchung;


	boolean bCanBeBeamerBox;
	boolean bCanOnlyBeBeamerBox;

	SerialCS600IR cs600ir = null;
	SerialHuvitzHCP7000 hcp7000 = null;
	SerialCVTIR cvt = null;
	Timer tmrScreenSaver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("onCreate", "");

		strFileDir = getFilesDir().getAbsolutePath();
		strPictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		strMusicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
		strDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		backupAndCheckPrefs();
		// getPreferences uses a file private to this activity, named after its class.
		Pref = getPreferences(Context.MODE_PRIVATE);

		bt = new Bluetooth(this);
		bCanBeBeamerBox = false;
		bCanOnlyBeBeamerBox = false;
		settings = null;
		String s = bt.getName();
		// a device name ending in "_" + six digits + "_1" or "_2" marks a beamer box
		if (s != null) {
			// Names shorter than 9 characters can never be a beamer box. For "Box_123456_1" the
			// suffix is "_123456_1": index 0 and 7 are underscores, 1 to 6 are digits, and 8 is
			// '1' or '2'.
			if (s.length() >= 9) {
				bCanBeBeamerBox = true;
				String suffix = s.substring(s.length() - 9);
				if (suffix.charAt(0) != '_' || suffix.charAt(7) != '_') bCanBeBeamerBox = false;
				if (suffix.charAt(8) != '1' && suffix.charAt(8) != '2') bCanBeBeamerBox = false;
				for (int i = 1; i < 7; i++) {
					if (suffix.charAt(i) < '0' || suffix.charAt(i) > '9') bCanBeBeamerBox = false;
				}
			}
		}

		usbStick = new UsbStick(this);

		cs600ir = new SerialCS600IR(theMainActivity);
		if (!cs600ir.init()) {
			cs600ir.exit();
			cs600ir = null;
		}
		hcp7000 = new SerialHuvitzHCP7000(theMainActivity);
		if (!hcp7000.init()) {
			hcp7000.exit();
			hcp7000 = null;
		}
		cvt = new SerialCVTIR(theMainActivity);
		if (!cvt.init()) {
			cvt.exit();
			cvt = null;
		}

		File fBlock = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		strBlockPicturePath = fBlock.getAbsolutePath() + "/block";
		fBlock = new File(strBlockPicturePath);
		fBlock.mkdirs();

		theLicenses.Init(this);
		if (!theLicenses.IsLoded()) theLicenses.InternetUpdate();
		if (!theLicenses.IsLoded()) theLicenses.loadBlockNetLicense();
		// Licence sources are tried in order: stored, internet, then block net. Beamer box names
		// run in beamer-only mode without a licence. All other devices get one chance through
		// HandleNoLicense, and the activity finishes if none is loaded afterwards.
		if (!theLicenses.IsLoded()) {
			if (bCanBeBeamerBox) {
				bCanOnlyBeBeamerBox = true;
			} else {
				if (!HandleNoLicense()) {
					if (!theLicenses.IsLoded()) {
						Log.i("No License", "finish");
						finish();
						return;
					}
				}
			}
		}
		theLicenses.saveBackup();

		// Device type 6 gets test licences 10105 through 10905 inclusive, 801 numbers.
		if (theLicenses.GetDeviceType() == 6) {
			for (int nr = 10105; nr <= 10905; nr++) {
				theLicenses.AddTestLic(nr);
			}
		}

		// This must run before setContentView further down; Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Separation 8 locks one landscape orientation; all others may flip between both landscape
		// sides by sensor.
		setRequestedOrientation(theLicenses.GetTrennung() == 8 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);


		if (!bCanBeBeamerBox) {
			if (wolt == 0) {
				if (s != null) {
					// Lowercasing with Locale.US keeps the prefix match independent of the device
					// language. The Bluetooth name is replaced by the licence serial only when a
					// licence is actually loaded.
					s = s.toLowerCase(Locale.US);
					if (s.startsWith("jt_smartpc02") || s.startsWith("block_box") || s.startsWith("s82") || s.startsWith("boundary dev") || s.startsWith("nitrogen") || s.startsWith("mxiii-g") || s.startsWith("rk68") || s.startsWith("rk3368") || s.startsWith("galaxy tab s2") || s.startsWith("orbsmart")) {
						s = String.format(Locale.US, "%s%s", theLicenses.GetBlockSnPrefix(), theLicenses.GetBlockSNr());
						if (theLicenses.IsLoded()) bt.setName(s);
					}
				}
			}
		}


		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The screen is kept on, so standby is marked as not allowed to match.
		lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		bStandbyAlowed =false;
		getWindow().setAttributes(lp);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		Display theOutDisplay = null;
		WindowManager theOutWinMan = null;

		theOutWinMan = (WindowManager) getSystemService(WINDOW_SERVICE);
		theOutDisplay = theOutWinMan.getDefaultDisplay();

		theScreenSizePX = new Point();
		// API 17 and later report the full physical size, including system bars. Older versions
		// reach the raw size through reflection.
		if (Build.VERSION.SDK_INT >= 17) {
			theOutDisplay.getRealSize(theScreenSizePX);
		} else {
			Method mGetRawH = null, mGetRawW = null;

			try {
				mGetRawH = Display.class.getMethod("getRawHeight");
				mGetRawW = Display.class.getMethod("getRawWidth");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			try {
				theScreenSizePX.x = (Integer) mGetRawW.invoke(theOutDisplay);
				theScreenSizePX.y = (Integer) mGetRawH.invoke(theOutDisplay);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		setContentView(R.layout.activity_fullscreen);

		theLicenses.CheckDemoDays();

		tmrScreenSaver = new Timer();

		mMiniphor = new Miniphor();
		theDevType = theLicenses.GetDeviceType();
		// Device types 4 and 5 are class 2, type 7 is class 3, every other type is class 1.
		theDevClass = (theDevType == 4 || theDevType == 5)
				? 2
				: (theDevType == 7 ? 3 : 1);



		theDisplay = theLicenses.GetDisplay();



		theSepLicensed = theLicenses.GetTrennung();
		theSep = theSepLicensed;
		// Only licensed separations 1 to 4 may be replaced by the stored "Separation" value; any
		// other licence value is used as is.
		if (theSepLicensed == 1 || theSepLicensed == 2 ||
			    theSepLicensed == 3 || theSepLicensed == 4) theSep = Pref.getInt("Separation", theSep);


		String name = Build.MODEL;
		theScreensize = 24;
		if (name.contentEquals("Nexus 10")) theScreensize = 10;
		else if (name.contentEquals("Nexus 7")) theScreensize = 7;
		else if (name.contentEquals("SM-T713")) theScreensize = 8; //Tab S2 8"
		else if (name.contentEquals("SM-T715")) theScreensize = 8; //GALAXY Tab S2 8"
		else if (name.contentEquals("SM-T719")) theScreensize = 8; //GALAXY Tab S2
		else if (name.contentEquals("Neffos C5 Max")) theScreensize = 5.5;
		else if (theDisplay != 2) {
			if (theDisplay == 3) theScreensize = 7.025;
			else {
				// Reached only for unlisted models whose display is not 2 or 3; display 2 keeps
				// 24.
				switch (theDevType) {
					case 1: theScreensize = 24; break;
					case 2: theScreensize = 24; break;
					case 3: theScreensize = 32; break;
					case 4: theScreensize = 10; break;
					case 5: theScreensize = 7; break;
					case 6: theScreensize = 32; break;
					case 7: theScreensize = 7.025; break;
					default: theScreensize = 32; break;
				}
			}
		}

		// A stored ScreenSize replaces the computed default, but the model list below then
		// overrides it again. For those models a saved size never takes effect. LG-M700 appears
		// only there, so it always ends at 5.12.
		theScreensize = (double)Pref.getFloat("ScreenSize", (float)theScreensize);

		if (name.contentEquals("Nexus 10")) theScreensize = 10;
		else if (name.contentEquals("Nexus 7")) theScreensize = 7;
		else if (name.contentEquals("SM-T713")) theScreensize = 8; //Tab S2 8"
		else if (name.contentEquals("SM-T715")) theScreensize = 8; //GALAXY Tab S2 8"
		else if (name.contentEquals("SM-T719")) theScreensize = 8; //GALAXY Tab S2
		else if (name.contentEquals("Neffos C5 Max")) theScreensize = 5.5;
		else if (name.contentEquals("LG-M700")) theScreensize = 5.12;
		// Millimetres per pixel: diagonal inches times 25.4 over the pixel diagonal. A 10-inch
		// 2560x1600 panel gives 254 / sqrt(2560² + 1600²) = 254 / 3018.9 ≈ 0.084 mm. It relies on
		// theScreenSizePX having been filled above.
		thePitch = theScreensize * 25.4 / Math.sqrt(theScreenSizePX.x*theScreenSizePX.x + theScreenSizePX.y*theScreenSizePX.y);

		schieldata.reset();
		
		visusSupported = new int[] {
		    25, 32, 40, 50, 63, 80, 100, 125, 140, 160,
		    200, 250, 300, 320, 400, 500, 600, 630, 700, 800,
		    900, 1000, 1100, 1200, 1250, 1400, 1500, 1600, 1800, 2000,
		    2200, 2500, 2800, 3000
		};

		// The curve table is set only for device types 1, 2, 4 and 5. Within those, it stays null
		// only for mainboard 13 with a display other than 2. Every other mainboard gets the same
		// values.
		boolean bDoInitCurveValues = (theDevType == 4 || theDevType == 5 || theDevType == 1 || theDevType == 2);
		if (bDoInitCurveValues) {
			int device = theLicenses.GetMainboard();
			if (device != 9) {
				if (device != 13) {
					cv =  new int[] { 99865, 99821, 99819, 99819, 99819, 99817, 99772, 99772, 99770, 99724, 99724, 99677, 99674, 99674, 99628, 99624, 99577, 99531, 99528, 99481, 99481, 99429, 99429, 99381, 99375, 99327, 99279, 99231, 99223, 99126, 99078, 99069, 99020, 98971, 97961, 98867, 98818, 98806, 98756, 98657, 98649, 98599, 98499, 98399, 98385, 98335, 98234, 98219, 98117, 98015, 97997, 97894, 97791, 97772, 97668, 97565, 97542, 97437, 97280, 97280, 97149, 97043, 96938, 96910, 96750, 96644, 96611, 96450, 96288, 96258, 96150, 95987, 95947, 95783, 95619, 95575, 95409, 95243, 95077, 95036, 94869, 94702, 94651, 94426, 94257, 94205, 93977, 93807, 93743, 93571, 93341, 93279, 93048, 92874, 92799, 92564, 92564, 92330, 92031, 91795, 91558, 91473, 91234, 90936, 90860, 90619, 90319, 90207, 89964, 89659, 89416, 89312, 89005, 88759, 88655, 88345, 88035, 87915, 87602, 87289, 87168, 86852, 86536, 86398, 86079, 85696, 85558, 85235, 84913, 84526, 84375, 84049, 83659, 83487, 83092, 82763, 82580, 82181, 81782, 81561, 81157, 80754, 80544, 80136, 79728, 79519, 79038, 78625, 77986, 77986, 77500, 77014, 76804, 76384, 75893, 75708, 75124, 74699, 74355, 73854, 73405, 72832, 2536, 72101, 71522, 71272, 70760, 70175, 69845, 69379, 68713, 68362, 67814, 67141, 66843, 66314, 65785, 65393, 64706, 64095, 63060, 63060, 62442, 61824, 61436, 60890, 60109, 59605, 58972, 58261, 57928, 57291, 56574, 56048, 55323, 54677, 54085, 53268, 52451, 51797, 51400, 50659, 49918, 49291, 48374, 47623, 46959, 46115, 45355, 44842, 43990, 43223, 42537, 41760, 40811, 40121, 39494, 38622, 37663, 36837, 35866, 34982, 34286, 33304, 32321, 31527, 30714, 29810, 28726, 27879, 26965, 25960, 25000, 23981, 22963, 22097, 21067, 20131, 19376, 18242, 17202, 16172, 15120, 14067, 13069, 11907, 10745, 9608, 8333, 7255, 5980, 4861, 3571, 2381, 1205, 0 };
				}
				else if (theLicenses.GetDisplay() == 2) {
					cv =  new int[] { 99865, 99821, 99819, 99819, 99819, 99817, 99772, 99772, 99770, 99724, 99724, 99677, 99674, 99674, 99628, 99624, 99577, 99531, 99528, 99481, 99481, 99429, 99429, 99381, 99375, 99327, 99279, 99231, 99223, 99126, 99078, 99069, 99020, 98971, 97961, 98867, 98818, 98806, 98756, 98657, 98649, 98599, 98499, 98399, 98385, 98335, 98234, 98219, 98117, 98015, 97997, 97894, 97791, 97772, 97668, 97565, 97542, 97437, 97280, 97280, 97149, 97043, 96938, 96910, 96750, 96644, 96611, 96450, 96288, 96258, 96150, 95987, 95947, 95783, 95619, 95575, 95409, 95243, 95077, 95036, 94869, 94702, 94651, 94426, 94257, 94205, 93977, 93807, 93743, 93571, 93341, 93279, 93048, 92874, 92799, 92564, 92564, 92330, 92031, 91795, 91558, 91473, 91234, 90936, 90860, 90619, 90319, 90207, 89964, 89659, 89416, 89312, 89005, 88759, 88655, 88345, 88035, 87915, 87602, 87289, 87168, 86852, 86536, 86398, 86079, 85696, 85558, 85235, 84913, 84526, 84375, 84049, 83659, 83487, 83092, 82763, 82580, 82181, 81782, 81561, 81157, 80754, 80544, 80136, 79728, 79519, 79038, 78625, 77986, 77986, 77500, 77014, 76804, 76384, 75893, 75708, 75124, 74699, 74355, 73854, 73405, 72832, 2536, 72101, 71522, 71272, 70760, 70175, 69845, 69379, 68713, 68362, 67814, 67141, 66843, 66314, 65785, 65393, 64706, 64095, 63060, 63060, 62442, 61824, 61436, 60890, 60109, 59605, 58972, 58261, 57928, 57291, 56574, 56048, 55323, 54677, 54085, 53268, 52451, 51797, 51400, 50659, 49918, 49291, 48374, 47623, 46959, 46115, 45355, 44842, 43990, 43223, 42537, 41760, 40811, 40121, 39494, 38622, 37663, 36837, 35866, 34982, 34286, 33304, 32321, 31527, 30714, 29810, 28726, 27879, 26965, 25960, 25000, 23981, 22963, 22097, 21067, 20131, 19376, 18242, 17202, 16172, 15120, 14067, 13069, 11907, 10745, 9608, 8333, 7255, 5980, 4861, 3571, 2381, 1205, 0 };
				}
			}
			else cv =  new int[] { 99865, 99821, 99819, 99819, 99819, 99817, 99772, 99772, 99770, 99724, 99724, 99677, 99674, 99674, 99628, 99624, 99577, 99531, 99528, 99481, 99481, 99429, 99429, 99381, 99375, 99327, 99279, 99231, 99223, 99126, 99078, 99069, 99020, 98971, 97961, 98867, 98818, 98806, 98756, 98657, 98649, 98599, 98499, 98399, 98385, 98335, 98234, 98219, 98117, 98015, 97997, 97894, 97791, 97772, 97668, 97565, 97542, 97437, 97280, 97280, 97149, 97043, 96938, 96910, 96750, 96644, 96611, 96450, 96288, 96258, 96150, 95987, 95947, 95783, 95619, 95575, 95409, 95243, 95077, 95036, 94869, 94702, 94651, 94426, 94257, 94205, 93977, 93807, 93743, 93571, 93341, 93279, 93048, 92874, 92799, 92564, 92564, 92330, 92031, 91795, 91558, 91473, 91234, 90936, 90860, 90619, 90319, 90207, 89964, 89659, 89416, 89312, 89005, 88759, 88655, 88345, 88035, 87915, 87602, 87289, 87168, 86852, 86536, 86398, 86079, 85696, 85558, 85235, 84913, 84526, 84375, 84049, 83659, 83487, 83092, 82763, 82580, 82181, 81782, 81561, 81157, 80754, 80544, 80136, 79728, 79519, 79038, 78625, 77986, 77986, 77500, 77014, 76804, 76384, 75893, 75708, 75124, 74699, 74355, 73854, 73405, 72832, 2536, 72101, 71522, 71272, 70760, 70175, 69845, 69379, 68713, 68362, 67814, 67141, 66843, 66314, 65785, 65393, 64706, 64095, 63060, 63060, 62442, 61824, 61436, 60890, 60109, 59605, 58972, 58261, 57928, 57291, 56574, 56048, 55323, 54677, 54085, 53268, 52451, 51797, 51400, 50659, 49918, 49291, 48374, 47623, 46959, 46115, 45355, 44842, 43990, 43223, 42537, 41760, 40811, 40121, 39494, 38622, 37663, 36837, 35866, 34982, 34286, 33304, 32321, 31527, 30714, 29810, 28726, 27879, 26965, 25960, 25000, 23981, 22963, 22097, 21067, 20131, 19376, 18242, 17202, 16172, 15120, 14067, 13069, 11907, 10745, 9608, 8333, 7255, 5980, 4861, 3571, 2381, 1205, 0 };
		}
		if (theDevType == 4 || theDevType == 5) {
			if (theScreensize < 20) theMiniFactor = -1;
			else if (theScreensize == 20) theMiniFactor = 0;
			else theMiniFactor = 1;
		}
		theMiniFactor = 1;

		theRandomMode = Pref.getInt("Random", 1);
		int White_in_Blocks = Pref.getInt("WhiteBreak", 0);
		// Any nonzero stored flag turns into a break value of 75.
		whiteBreak = White_in_Blocks == 0 ? 0 : 75;

		theMirror = Pref.getBoolean("Mirror", false);

		theVisusDesc = Pref.getInt("ShowVis", 1);

		theSSType = Pref.getInt("ScreenSaverType", (theDevType == 7) ? 0 : 1);

		// -1 marks a value never stored. Times are milliseconds: 300·1000 is 5 minutes, 1800·1000
		// is 30 minutes.
		theSSTime1 = Pref.getInt("ScreenSaverTime1", -1);
		if (theSSTime1 == -1) {
			theSSTime1 = theDevType == 7 ? 1800 * 1000 : 300 * 1000;
			Pref.edit().putInt("ScreenSaverTime1", theSSTime1);
			Pref.edit().apply();
		}

		theSSTime2 = Pref.getInt("ScreenSaverTime2", -1);
		if (theSSTime2 == -1) {
			// Device class 2 defaults to 5 minutes, all others to 30 minutes.
			theSSTime2 = theDevClass == 2 ? 300 * 1000 : ((theDevType == 7) ? 1800 * 1000 : 1800 * 1000);
			Pref.edit().putInt("ScreenSaverTime2", theSSTime2);
			Pref.edit().apply();
		}

		theOfftime = Pref.getInt("DeviceOffTime", -1);
		if (theOfftime == -1) {
			// Class 2 defaults to 600000 ms (10 minutes); all others to 7200000 ms (2 hours).
			theOfftime = theDevClass == 2 ? 600 * 1000 : 2 * 3600 * 1000;
			Pref.edit().putInt("DeviceOffTime", theOfftime);
			Pref.edit().apply();
		}

		bDistDefaultOn = Pref.getBoolean("DistanceDefaultOn", true);
		bDistFound =  Pref.getBoolean("DistAvail", false);

		String sScheme = "StartScheme";
		// Type 4 starts with scheme 2, type 6 with group 4. The visus default 630 is one of the
		// visusSupported steps.
		defaultScheme = Pref.getInt(sScheme + "", theDevType == 4 ? 2 : 1);
		String sSpec = "StartSpec";
		defaultSpec = Pref.getInt(sSpec + "", 0);
		String sGr = "StartGroup";
		defaultGroup = Pref.getInt(sGr + "", theDevType == 6 ? 4 : 2);
		String sVis = "StartVisus";
		defaultVisus = Pref.getInt(sVis + "", 630);
		String sMask = "StartMask";
		defaultMask = Pref.getInt(sMask + "", 0);

		String sRG = "StartRG";
		// StartRG is stored as an int; any nonzero value means on.
		defaultRG = Pref.getInt(sRG + "", 0) != 0 ? true : false;


		float fSerialVer = 1.17f;
		// The stored value replaces the field's initial 1.17, with the same default.
		serialVersion = Pref.getFloat("serialVersion", fSerialVer);

		int savedDistance2 = 400;
		if (theDevClass == 1) savedDistance2 = 4000;
		savedDistance = Pref.getInt("Distance", savedDistance2);
		// Type 7 distances over 500 drop to 400 without being stored. Values at or below 0 or
		// above 12000 are replaced by 4000 on screens over 20 inches, else 400, and written back.
		if ((theDevType == 7) && (savedDistance > 500)) savedDistance = 400;
		if (savedDistance <= 0 || savedDistance > 12000) {
			savedDistance = theScreensize > 20 ? 4000 : 400;
			SharedPreferences.Editor storeProg = Pref.edit();
			storeProg.putInt("Distance", savedDistance);
			storeProg.apply();
		}
		theDistance = savedDistance;
		// The 3D offset changes only the working distance; savedDistance keeps the stored value.
		if (mirrorSensor != null && MirrorSensor.isCovered()) theDistance += distOffset3D;

		calcMinMaxVisus();

		colorRed = Pref.getInt("Color.red", 0xffff0000);
		colorGreen = Pref.getInt("Color.green", 0xff00ff00);
		filterRed = Pref.getInt("Filter.red", Color.rgb(140,0,65));
		filterGreen = Pref.getInt("Filter.green",  Color.rgb(0,120,65));
		bibalRed = Pref.getInt("BiBal.red", 0xffff0000);
		bibalGreen = Pref.getInt("BiBal.green", 0xff00ff00);
		bibalBackground = Pref.getInt("BiBal.back", (theDevType == 6) ? Color.rgb(50, 50, 50) : 0xff000000);
		mkhGrey = Pref.getInt("MKH.grey", theDevType != 1 ? Color.rgb(127, 127, 127) : 0xffffffff);
		mkhSize = Pref.getInt("MKH.size", 320);
		fotoBright = Pref.getInt("Foto.bright", 100);
		fotoContrast = Pref.getInt("Foto.contrast", 100);
		fotoGamma = Pref.getInt("Foto.gamma", 100);

		milliContrastDefault =  Pref.getInt("ContrastA.DefaultVal", 30000);
		bInvers =  (Pref.getInt("Invers.DefaultOnOff", 0) != 0);
		bContrastA =  (Pref.getInt("ContrastA.DefaultOnOff", 0) != 0);
		milliContrastAkt = 100000;
		aktiveUntersuchung = "";

		freekeyFunc = new int [3][];
		// Keys are numbered 1 to 3 in preference names but stored at index 0 to 2. Entries also
		// count from 1, so "freekey2.3" is the third entry of the second key. A count of 0 gives
		// an empty array.
		for (int i = 1; i <= 3; i++) {
			int anzfk = Pref.getInt(String.format(Locale.US, "freekey%d.num", i), 0);
			freekeyFunc[i-1] = new int[anzfk];
			for (int k = 0; k < anzfk; k++) {
				try {
					freekeyFunc[i - 1][k] = Pref.getInt(String.format(Locale.US, "freekey%d.%d", i, k + 1), 0);
				} catch (Exception e) {
				}
			}
		}
		lastUsedKey = 0;

		// Sums the channels of the two filter colours; only the red sum is capped at 255. With the
		// defaults (140,0,65) + (0,120,65) this gives 140,120,130. The gray is then (140·30 +
		// 120·59 + 130·11) / 100 = 127 by integer division.
		int byVal = Color.red(filterRed) + Color.red(filterGreen);
		if (byVal > 255 ) byVal = 255;
		int bwVal = Color.green(filterRed) + Color.green(filterGreen);
		if (byVal > 255 ) byVal = 255;
		int byeVal =  (Color.blue(filterRed) + Color.blue(filterGreen));
		filterFus = Color.argb(255, byVal, bwVal, byeVal);
		byVal = (Color.red(filterFus)*30 + Color.green(filterFus)*59 + Color.blue(filterFus)*11)/100;
		filterFusGray = Color.argb(255, byVal, byVal, byVal);

		// The mirror sensor exists only with separation 8 on API 21 or later.
		if (theSep == 8 && Build.VERSION.SDK_INT >= 21 ) {
			mirrorSensor = new MirrorSensor(this);
		}


		// Images left in the internal files directory are moved into DCIM/block under Spec_Factory
		// names, using bases 22000, 22100 and 22200. The source is deleted whether or not the copy
		// succeeded.
		String from = strFileDir + "/Logo.jpg";
		File fCh = new File(from);
		if (fCh.exists()) {
			String to = strBlockPicturePath + "/" + Spec_Factory.getBaseFilename(22000, 0) + ".jpg";
			try {
				copyFile(from, to);
			} catch (IOException e) { }
			(new File(from)).delete();
		}
		// Index 0 is "foto.jpg", later ones "foto1.jpg", "foto2.jpg" and so on. The first missing
		// number ends the scan, so files after a gap stay in place.
		for (int i = 0;; i++) {
			if (i == 0) from = String.format(Locale.US, "%s/foto.jpg", strFileDir);
			else from = String.format(Locale.US, "%s/foto%d.jpg", strFileDir, i);
			fCh = new File(from);
			if (!fCh.exists()) break;
			String to = strBlockPicturePath + "/" + Spec_Factory.getBaseFilename(22100, i) + ".jpg";
			try {
				copyFile(from, to);
			} catch (IOException e) { }
			(new File(from)).delete();
		}
		for (int i = 0;; i++) {
			// Slides start at "Slide0.jpg" and stop at the first missing number.
			from = String.format(Locale.US, "%s/Slide%d.jpg", strFileDir, i);
			fCh = new File(from);
			if (!fCh.exists()) break;
			String to = strBlockPicturePath + "/" + Spec_Factory.getBaseFilename(22200, i) + ".jpg";
			try {
				copyFile(from, to);
			} catch (IOException e) { }
			(new File(from)).delete();
		}


		CheckFilesForThisVersion cffvt = new CheckFilesForThisVersion();
		cffvt.start();

		// A downloaded APK for this device type is removed on every start.
		File fNewApk = new File(getDownloadPath() + "/" + getApknameFromDevtype());
		if (fNewApk.exists()) fNewApk.delete();



	}

}
