package com.garretro.miniphor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.garretro.optotypelibrary.Optotype;
import com.ftdi.j2xx.D2xxManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class MainActivity extends Activity {
	
	@SuppressWarnings("unused")
	final public boolean debug = false;
    boolean			bStandbyAlowed;
    boolean			defaultRG;
    boolean		    bDistDefaultOn;
    boolean		    bDistFound;
    public static Point	theScreenSizePX;
    public static D2xxManager ftD2xx;
    private static String myWifiMacAdress;
    String remoteMAC;
    String aktiveUntersuchung;
   

    int			filterFus;
    int			filterFusGray;
    int			filterRed;
    int			filterGreen;
    int			colorRed;
    int			colorGreen;
    int			theDistance;
    int			bibalBackground;
    int			bibalRed;
    int			bibalGreen;
    int			savedDistance;
    int			defaultVisus;
    int			defaultMask;
    int			defaultGroup;
    int			defaultScheme;
    int			defaultSpec;
    int			milliContrastAkt;
    int			milliContrastDefault;
    private   int[]		askingUserFor;

    @SuppressWarnings("unused")
	int howManyFTDIsFound=0;
    public int   milliVisusMax;
    public int   milliVisusMin;
    int			freekeyFunc[][];
    int			theSSType;
    public static int	[] visusSupported;
    int			theSSTime1;
    int			theSSTime2;
    int			lastUsedKey;
    public boolean     bSSActive;
    public boolean     bScreenOff;
    int			theDisplay, theOfftime, theVisusDesc;
    double		thePitch;
    double		theScreensize;
    Timer 		tmrCheckFullscreen;
    float		theMiniFactor;
    int			theRandomMode, theDevClass;
    int			theSepLicensed, theDevType; 
    long		lTimeOffset;
    
    Bitmap      globalBitmap;

    // //////////////////////////////////////////////////////
    // Foto parameters
    int fotoBright;
    int	fotoContrast;
    int fotoGamma;
    int whiteBreak;
    
    // //////////////////////////////////////////////////////

    // //////////////////////////////////////////////////////
    // Display Typen
    public static final int	DISP_TV= 1;
    public static final	int DISP_AUO_M240HTN= 2;
    public static final	int DISP_TV4K= 4;
    public static final int DISP_KOE_TX18= 3;
    // //////////////////////////////////////////////////////

    String strPictureDir, strBlockPicturePath, strDownloadDir, strMusicDir;
    public final static int MSG_FROM_SCREENSAVERTIMER = 14, MSG_SHOW_WORKIMAGE=15, MSG_SET_TESTZEICHENANDSHOW=16,
    						MSG_SET_STEREOTESTZEICHENANDSHOW=17, MSG_ALLOW_STANDBY=18, MSG_UPDATE_GLOBAL_BITMAP=20,
    						MSG_UPDATE_DIMMER = 31, MSG_IR_REC = 33, MSG_EXTSER_REC = 34, MSG_DONGLE_REC = 35,
    						MSG_TOPCON_IR = 36, MSG_NIDEK_REC = 37, MSG_CSPOLA_REC = 38, MSG_CSPOLA_IR_REC = 39, MSG_LUMIMETER_REC = 40, MSG_RC420Rec = 41;
    public final static int MSG_UPDATE_FOTO=64, MSG_UPDATE_BACKGROUND=65,
    						MSG_UPDATE_SLIDE=66, MSG_UPDATE_APK=67, MSG_UPDATE_FILM=68,
    						MSG_UPDATE_TESTPG3=69, MSG_UPDATE_STEREOFOTO=63, MSG_UPDATE_LOGO = 62,
    						MSG_UPDATE_LICENSE = 61, MSG_CAM_COVER_STATE_CHANGED = 52, MSG_USB_CHANGED = 11,
    						MSG_MUST_RESIZE = 10, MSG_CVTRec = 43, MSG_HCP7000Rec = 42,
    						MSG_DEBUG = 55, MSG_REGLER_CHANGE = 50, MSG_IRREGLER_CHANGE = 51,
    						MSG_START_DARKTIMER = 12, MSG_START_DEVICE_OFF_TIMER = 13;
    
    public final static int	DEV_POLAPHOR= 1, DEV_POLAPHORHD= 2, DEV_POLAPHORBOX= 3, DEV_MINIPHOR= 4, DEV_MIKROPHOR= 5,
                            DEV_POLASKOP=6, DEV_BINOPHOR=7;
    /**
     * Indexed by the DEV_* constants, from DEV_POLAPHOR = 1 to DEV_BINOPHOR = 7. Index 0 matches
     * no device constant.
     */
    public static final CharSequence[] DEVICENAME = {"Sehzeichen", "Polaphor", "PolaphorHD", "PolaphorBox", "Miniphor",
                            "Mikrophor", "PolaSkop3D", "Binophor"};
    @SuppressWarnings("unused")
	public final static int	DISP2_NONE= 0, DISP2_ADAFRUIT= 1;
    public final static int	INV_UNKNOWN= 0, INV_POWSYS=1, INV_ERG=2, INV_MICROSEMI=3, INV_PROMATE_JOT=4, INV_PANEL=5, INV_PROMATE_V7B=6, INV_ERG_SFDZDB4=7;
    @SuppressWarnings("unused")
	public final static int	MB_EPIA_TC=1, MB_EPIA_EK=2, MB_ADV_VCN700=3, MB_JETWAY_J7=4, MB_ADV_VCN7002=5,
                            MB_EPIA_M830=6, MB_WADE8071=7, MB_M910=8, MB_NEXUS10=9, MB_NEXUS7=10, MB_JOYIT_II=11,
                            MB_ORBSMART_S82=12, MB_NITROGEN6X=13, MB_ORBSMART_S83=14, MB_GALAXY_S2=15, MB_MK68=16,
                            MB_ORBSMART_S84=17, MB_ORBSMART_S84_2=18, MB_MK68_FHD=19;
    boolean		bCanBeBeamerBox, bContrastA, bInvers, bCanOnlyBeBeamerBox;
    int		mkhSize, mkhGrey;
    static int	wolt;

    // //////////////////////////////////////////////////////
    // Zusatzhardware
    public final static int SEP_RG= 0, SEP_RET_GL= 1, SEP_RET_GR= 2;
    public final static int SEP_SBS_OL= 3, SEP_SBS_OR= 4, SEP_DISP2L= 5, SEP_DISP2R= 6;
    public final static int SEP_AREA= 7, SEP_MIRRORS= 8, SEP_SBS_LR= 9;
    public final static int SEP_SINGLE_R= 21, SEP_SINGLE_L= 22;

    public final static int SCREEN_ORIENTATION_MIRROR_SEP=0;

    public final static int SHOWVIS_NONE= 0, SHOWVIS_VISUS= 1, SHOWVIS_FRACT_M= 2, SHOWVIS_FRACT_FT= 3, SHOWVIS_LOGMAR= 4;
    public final static int KF_NONE= 0, KF_DEFAULTS= 1, KF_VERTMASK= 2, KF_CONTRASTA= 3, KF_RG= 4, KF_V07= 5, KF_HIDEVISUS= 6;

    public final static int SSType_None=0, SSType_Logo=1, SSType_Foto=2, SSType_Slide=3;

    public final static int DC_UNKNOWN=0, DC_FAR=1, DC_NEAR=2, DC_TABLE=3;

    public final static int PERMISSION_GRANTED=0, PERMISSION_DENIED=-1, PERMISSION_GETTING=4096;
    public final static int PERMISSION_ID_CAMERA=1, PERMISSION_ID_USB=2;

    // //////////////////////////////////////////////////////
    // Zusatzhardware: Remotecontrols
    final   public static int		      STRG_BT= 1, STRG_IR= 2, STRG_SERIAL= 3, STRG_NIDEK= 4; // die Eingänge, welche die Zeichen auswerten
    static  cRemoteKey        RemoteKey;


    // //////////////////////////////////////////////////////

    boolean theMirror;
    int 	theSep;

    /*
     * diverse Hilfsklassen
     */
    Optotype			theOptotype;
    public Scheme	    theScheme;
    public Spec_Factory	theSpecs;

    Miniphor	mMiniphor;
    ScreenHelper	screenHelper = null;
    Bluetooth		bt;
    TouchTracker	ttracker;
    UpdateFromPath	ufp;
    UsbStick		usbStick;
    int[]			cv = null;
    int[]			milliContrastVal = new int[] {1000, 2000, 5000, 7500, 10000, 15000, 20000, 30000, 50000, 75000, 100000};

    public MediaPlayer	soundPlayer;
    private int		soundLastID = 0;

    public CustomMsgHandler mMsgHandler;
    Settings				settings;
    Screen2					screen2;
    Schieldata				schieldata = new Schieldata();

    SharedPreferences           Pref;
    
    String PatID, strFileDir = null;

	/**
	 * Prefix for beamer commands: ESC followed by "BS_".
	 */
	String BeamerCommandStart= String.format(Locale.US, "%cBS_", 0x1B);
    public final static int DOCKING_STATE_UNKNOWN=0, DOCKING_STATE_DISCONNECTED =1, DOCKING_STATE_CHARGING=2;
    int dockingState = DOCKING_STATE_UNKNOWN;

    // GC-Strategie: default auf nicht Explicit
	public boolean bUseExplicitGC = false;

    int strg = STRG_BT;
    float xControlVersion = 1.17F;
    float serialVersion = 1.17F;
    int global_dimmer_alpha = 0;
    Dis dist= null;
    boolean onPauseCausedByDistancePowerOn=false;
    int distOffset3D = 120;
    boolean showNavBar = false;
    License theLicenses = new License();

    Dongle				dongle = null;
    FTDIModule			rahmen = null;
    SerialCS600			cs600 = null;
    SerialCS600IR		cs600ir = null;
    SerialHuvitzHCP7000	hcp7000 = null;
    SerialCVTIR			cvt = null;
    SerialRC420			rc420 = null;

    public Regler		regler = null;
    public IRRegler		irregler = null;
    public MirrorSensor	mirrorSensor = null;
    View 				ivKeyboardInput= null;
    GDT					gdt = null;
    MainActivity		theMainActivity = this;

    Image		theWorkImage = null;
    Image		theWorkImageLeft = null;
    Image		theWorkImageRight = null;
    
    @SuppressWarnings("unused")
	final String strNAK = String.format("%c\r\n",0x15);

    
    public class Schieldata    {
        int xSteps=0, ySteps=0, stepsProDpt=8, distance=1000;
        double dPixelProStep;
        int[] supportedTests;

        public Schieldata() {
            // Example: distance 1000 and stepsProDpt 8 give 0.125, and with thePitch 2.5 that
            // becomes 0.125 / 0.25 = 0.5. This runs while the outer field schieldata is
            // initialised, so thePitch may still be 0 here; reset() recomputes it with the current
            // thePitch.
            dPixelProStep = (double) distance / ( (double)stepsProDpt * 1000) / ((double)thePitch/10.);

            supportedTests = new int[]{8037,8137,8237,8337,8437,8537,8637,8737,5037,5237,5337,5137};
        }
        void reset()	{
            xSteps=0; ySteps=0;
            dPixelProStep = (double) distance / ( (double)stepsProDpt * 1000) / ((double)thePitch/10.);
        }
    }


private BroadcastReceiver mBatteryChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        int newDockingState;
        // Only charging, full and discharging change the docking state. Any other status,
        // including the -1 default for a missing extra, leaves the state as it is.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
            // A full battery counts as still docked, the same as charging.
            case BatteryManager.BATTERY_STATUS_FULL:
                newDockingState = DOCKING_STATE_CHARGING;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                newDockingState = DOCKING_STATE_DISCONNECTED;
                break;
            default:
                return; // nothing to do
        }

        // nichts zu tun
        if (newDockingState == dockingState) return;

        // ansonsten neuer Docking state zu bearbeiten
        dockingState = newDockingState;
        switch (dockingState) {
            case DOCKING_STATE_CHARGING:
                toast("charging...");
                if (dist != null) {
                    theDistance = savedDistance;
                    // The 3D offset goes only into theDistance. The sensor still gets the plain
                    // savedDistance.
                    if ((mirrorSensor != null) && (MirrorSensor.isCovered()))theDistance += distOffset3D;
                    dist.setSollDist(savedDistance);
                    allowStandby(true);
                }
                if (theSpecs != null) theSpecs.SetInactive();
                if (theWorkImage != null) {
                    // Blank the work image and publish it as globalBitmap before posting the
                    // redraw message, so the handler draws black. The "O0" message reports the
                    // screen-off state to the controller.
                    theWorkImage.Fill(Color.BLACK);
                    globalBitmap = theWorkImage.GetBitmap();
                    bScreenOff = true;
                    StopSST();
                    bt.Send("O0\r\n");
                    mMsgHandler.obtainMessage(MSG_UPDATE_GLOBAL_BITMAP).sendToTarget();
                }
                break;
            case DOCKING_STATE_DISCONNECTED:
                CheckForScreenOn(true);
                toast("not charging...");
                // After undocking, the distance sensor stays active only when bDistDefaultOn is
                // set.
                if (dist != null) dist.standby(! bDistDefaultOn);
                break;
            default:
                toast("charging state unknown .. .");
                break;
        }
    }
};

    Timer		tmrScreenSaver = null;
    Image		imgVerlaufR = null;
    Image		imgVerlaufG = null;
    private boolean		bBSD = true;
    private byte[]		licByteBufferFromBlockNet = null;
    private String		licFilenameFromBlockNet = null;

    /**
     * A change to Distance alters the visual acuity range the screen can show, so the range is
     * recalculated and reported again.
     */
    SharedPreferences.OnSharedPreferenceChangeListener pcl = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (key.equals("Distance")) {
                // The optotype cache is refilled only for the Bluetooth controller.
                if (strg == STRG_BT) new FillCacheWithOptotypes().start();
                calcMinMaxVisus();

                // unterstuetzte Visusstufen an die Steuerung melden
                if ((strg == STRG_BT) || (strg == STRG_SERIAL)) {
                    // Lists every supported level inside the current range as "%5.3f". Example:
                    // visusSupported {500,1000,2000} with min 500 and max 1000 gives
                    // "CV0.5001.000\r\n".
                    String strCV = "CV";
                    for (int cntr = 0; cntr < visusSupported.length; cntr++) {
                        if ((visusSupported[cntr] >= milliVisusMin) && (visusSupported[cntr] <= milliVisusMax))
                            strCV += String.format(Locale.US, "%5.3f", visusSupported[cntr] / 1000.0f);
                    }
                    send2Strg(strCV + "\r\n");
                }
            }
            // Photo tone settings and separation settings both change the prerendered backgrounds,
            // so the cache is rebuilt.
            if (key.equals("Foto.bright") || key.equals("Foto.contrast") || key.equals("Foto.gamma"))
                screenHelper.refreshCachedBackgrounds(true);
            if (key.equals("Separation") || key.startsWith("MirrorSep"))
                screenHelper.refreshCachedBackgrounds(true);
        }
    };

    /**
     * Indexed by PERMISSION_ID_CAMERA (1) and PERMISSION_ID_USB (2). Slot 0 matches no
     * PERMISSION_ID_* value.
     */
    final String[] permissionString = new String[] {"", "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Returns a new array one longer, with aValue placed in ascending order; anArray must already
     * be sorted ascending. A null array gives null. With uniqueOnly, an array already holding
     * aValue is returned unchanged. Example: {1,3,5} plus 4 gives {1,3,4,5}, and {1,3,5} plus 7
     * gives {1,3,5,7}. Without uniqueOnly a duplicate goes after the equal elements, since only a
     * larger element triggers the insert.
     */
    int [] addIntToArray(int [] anArray, int aValue, boolean uniqueOnly) {
        if (null==anArray) return null;
        int [] returnArray = null; int outputIdx = 0;

        if (uniqueOnly) {
            for (int cntr=0; cntr<anArray.length;cntr++) {
                if (anArray[cntr]==aValue) return anArray;
            }
        }

        returnArray = new int[anArray.length+1];

        for (int i=0; i<anArray.length; i++) {
            // Insert aValue before the first larger element. The i == outputIdx test holds only
            // until the insert, because outputIdx then runs one ahead of i, so the value goes in
            // at most once.
            if ((anArray[i] > aValue) && (i == outputIdx)) {
                returnArray[outputIdx++] = aValue;
            }
            returnArray[outputIdx++] = anArray[i];
        }

        // case arr[maxidx] < value, value is the max-item
        if (anArray.length == outputIdx) returnArray[outputIdx] = aValue;

        return returnArray;
    }

    /**
     * anArray must not be null; unlike the helpers around it, there is no null check.
     */
    boolean isIntInArray(int [] anArray, int aValue) {
        for (int i=0; i < anArray.length; i++) {
            if (anArray[i] == aValue) return true;
        }
        return false;
    }

    /**
     * Drops every occurrence of aValue and keeps the order of the rest. The first pass counts
     * matches so the result has the exact size. If aValue is absent the result is a new array with
     * the same contents; a null array gives null.
     */
    int[] removeIntFromArray(int [] anArray, int aValue)  {
        if (null==anArray) return null;

        int cntrOfValues = 0;
        for (int cntr=0; cntr<anArray.length;cntr++) {
            if (anArray[cntr]==aValue) cntrOfValues++;
        }

        int [] returnArray = new int[anArray.length-cntrOfValues];

        int outCntr = 0;
        for (int cntr=0; cntr<anArray.length;cntr++) {
            if (anArray[cntr]!=aValue) returnArray[outCntr++] = anArray[cntr];
        }

        return returnArray;
    }

    void AddLog(String aLogText) {
        // lTimeOffset shifts the device clock before the stamp is built.
        long lCurrentTime = lTimeOffset + System.currentTimeMillis();
        String strAppRootPath= theMainActivity.getApplicationContext().getFilesDir().getAbsolutePath();
        String strLog;

        Date date = new Date(lCurrentTime);

        // The Date getters work in the local time zone and count years from 1900 and months from
        // 0, hence the +1900 and +1. The milliseconds come from the raw value, so 1234 ms ends the
        // stamp in ":234".
        strLog= String.format(Locale.US,
                "%04d-%02d-%02d - %02d.%02d.%02d:%03d",
                date.getYear()+1900,  date.getMonth()+1, date.getDate(), date.getHours(), date.getMinutes(),
                date.getSeconds(), lCurrentTime % 1000);

        strLog+=" - "+aLogText+"\r\n";

        File f = new File(strAppRootPath, "LogFile.txt");
        FileOutputStream fosOut = null;
        try {
            // Opens in append mode, so each call adds one line to LogFile.txt in the app files
            // directory. Errors are only printed; logging never throws to the caller.
            fosOut = new FileOutputStream(f, true);

            try {
                fosOut.write(strLog.getBytes());
                fosOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    View.OnKeyListener  onKeyListener = new View.OnKeyListener() {
          @Override public boolean onKey(View v, int keyCode, KeyEvent event) {

              // On every device other than the Binophor, all keys are consumed and do nothing.
              if (theDevType != DEV_BINOPHOR) return true;

              if (event.getAction() == KeyEvent.ACTION_DOWN) {

                  SpecBinophor specBinophor = theSpecs.getSpecBinophor();
                  // Without a Binophor spec, key downs are still consumed.
                  if (null==specBinophor) return true;

                  if (keyCode == KeyEvent.KEYCODE_0) {
                      specBinophor.setBacklight(3);
                      theMainActivity.bt.makeVisible();
                      return true;
                  } else if (keyCode == KeyEvent.KEYCODE_1) {
                      // A zero from InternetUpdateCheck means a license update is available. The
                      // install result is reported as "CU120" on success and "CU121" otherwise.
                      if (theLicenses.InternetUpdateCheck()== 0) {
                          Toast.makeText(theMainActivity, "License Update available", Toast.LENGTH_SHORT).show();
                          int licResult;
                          if (0 == (licResult= theLicenses.InternetUpdate())) {
                              send2Strg(String.format(Locale.US, "CU12%d\r\n",0));
                          } else {
                              send2Strg(String.format(Locale.US, "CU12%d\r\n",1));
                          }
                          Toast.makeText(theMainActivity, "License Update installed", Toast.LENGTH_SHORT).show();
                      }

                      float fMiniVer= GetMyVersion(3);
                      float fMiniVerOnline= GetInternetUpdateVersion(3);
                      // The app updates itself only when the online version is newer than the
                      // installed one.
                      if (fMiniVer < fMiniVerOnline)	{
                          Toast.makeText(theMainActivity, String.format(Locale.US, "Update from %4.3f to %4.3f", fMiniVer, fMiniVerOnline),Toast.LENGTH_SHORT).show();
                          specBinophor.setBacklight(3);
                          InternetUpdate();
                      }
                      return true;
                  }
              }

		  // Key ups, and keys other than 0 and 1, fall through to the default handling.
		  return false;
	  }
  };
		
}
