/*
 * MainActivity runs a full-screen optotype and test-chart display. onCreate loads the license,
 * preferences and screen geometry; onResume builds the images, optotypes, Scheme, Spec_Factory and
 * peripheral links; onPause tears them down. Commands from Bluetooth, the USB dongle and serial
 * adapters are posted to CustomMsgHandler and decoded by the inner Miniphor class, which routes
 * them to theScheme or theSpecs and reports the new state to the channel in strg. Timer tasks on
 * tmrScreenSaver step from chart to screensaver, dark screen and device-off, and CheckForScreenOn
 * restarts that chain. Background threads pre-scale optotypes, migrate images and read a license
 * over SMB.
 */
package com.garretro.miniphor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.garretro.optotypelibrary.Optotype;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;


/**
 * The activity owns all display state and peripherals, and inner classes reach them through
 * theMainActivity or these fields. The lifecycle order onCreate, onResume, onPause decides which
 * fields are null at a given moment: onPause nulls theScheme, theSpecs and theWorkImage, and
 * onResume creates them again.
 */
public class MainActivity extends Activity {
	
	@SuppressWarnings("unused")
	final public boolean debug = false;
    /**
     * Set by allowStandby. While it is true, the next Bluetooth command calls allowStandby(false),
     * so keep-screen-on returns as soon as a controller sends something.
     */
    boolean			bStandbyAlowed;
    boolean			defaultRG;
    boolean		    bDistDefaultOn;
    /**
     * Read from the "DistAvail" preference. The "?f" report adds its D0/D1 distance-meter flag
     * only when this is true and dist exists.
     */
    boolean		    bDistFound;
    /**
     * Physical screen size in pixels, filled in onCreate from getRealSize or the raw-size
     * reflection path. It is static so code outside the activity can read it, and every
     * pixel/angle conversion here uses its x and y.
     */
    public static Point	theScreenSizePX;
    /**
     * Obtained in onResume together with a first device count in howManyFTDIsFound. onPause
     * compares a fresh count against that number to detect a device that has just powered up.
     */
    public static D2xxManager ftD2xx;
    /**
     * Cache for getWifiMACAddress. Once it is set, later calls return it without switching Wi-Fi
     * on.
     */
    private static String myWifiMacAdress;
    String remoteMAC;
    /**
     * Prefix of the last "U...@" command, up to and including the '@'. The "O0" command clears it
     * back to an empty string.
     */
    String aktiveUntersuchung;
   

    /**
     * Combined colour of filterRed and filterGreen, computed in onCreate; filterFusGray is its
     * weighted grey. The worked example is at that computation.
     */
    int			filterFus;
    int			filterFusGray;
    int			filterRed;
    int			filterGreen;
    int			colorRed;
    int			colorGreen;
    /**
     * Current viewing distance in millimetres, used by every size formula. It is savedDistance,
     * plus distOffset3D while the mirror sensor is covered, or the distance meter's target taken
     * over in MSG_UPDATE_DIMMER.
     */
    int			theDistance;
    int			bibalBackground;
    int			bibalRed;
    int			bibalGreen;
    /**
     * The "Distance" preference in millimetres. Screen-off, O0, K48 and the charging receiver all
     * restore theDistance from it, so a temporary distance always falls back to this value.
     */
    int			savedDistance;
    /**
     * Start-up defaults from the StartVisus, StartMask, StartGroup, StartScheme and StartSpec
     * preferences, rewritten by the "CA" commands. A defaultSpec of 0 means "show the scheme"; any
     * other value is a test ID passed to theSpecs.
     */
    int			defaultVisus;
    int			defaultMask;
    int			defaultGroup;
    int			defaultScheme;
    int			defaultSpec;
	int milliContrastAkt;							//contrast in 1/1000 percent, 100000 = full
    /**
     * Contrast used when contrast mode is switched on, from the "ContrastA.DefaultVal" preference.
     * Its default 30000 is 30 % in the unit noted above.
     */
    int			milliContrastDefault;
    /**
     * Permission IDs whose request is still outstanding. havePermission answers PERMISSION_GETTING
     * for them until onRequestPermissionsResult removes the ID.
     */
    private   int[]		askingUserFor;

    @SuppressWarnings("unused")
	int howManyFTDIsFound=0;
    /**
     * Range of milli-visus values the current distance and pitch can render, computed by
     * calcMinMaxVisus. The "CV?" reply and the Distance preference listener only report
     * visusSupported entries inside it.
     */
    public int   milliVisusMax;
    public int   milliVisusMin;
    /**
     * Three rows, one per free remote key (codes 37, 41 and 45), each listing the functions that
     * key cycles through. onCreate fills them from the "freekeyN.num" and "freekeyN.k"
     * preferences.
     */
    int			freekeyFunc[][];
    /**
     * One of the SSType_ values. StartSST lowers it from 3 to 2 to 1 when the matching screensaver
     * test is not licensed, and the lowered value stays in this field.
     */
    int			theSSType;
    /**
     * Ascending list of selectable milli-visus steps, set in onCreate. Entries are filtered by
     * milliVisusMin and milliVisusMax before they are reported.
     */
    public static int	[] visusSupported;
	int theSSTime1; //5 Minuten default_ScreenSaverOff_normal_Time
	int theSSTime2; //30 Minuten default_ScreenSaverOff_lang_Time
    /**
     * Remote key code of the previous MSG_IR_REC. A free key advances to its next function only
     * when this equals the newly pressed code.
     */
    int			lastUsedKey;
    /**
     * True while a screensaver test is shown. CheckForScreenOn and O1 use it to know that the next
     * command must bring back the default display.
     */
    public boolean     bSSActive;
	public boolean bScreenOff;						//Screen OFF/ON
    /**
     * theOfftime is the delay in milliseconds before startDeviceOffTimer switches the system off.
     * theVisusDesc selects one of the SHOWVIS_ formats used by GetVisusString.
     */
    int			theDisplay, theOfftime, theVisusDesc;
    /**
     * Millimetres per pixel. onCreate and the "CSS" command derive it from the screen diagonal in
     * inches and the pixel diagonal, and every pixel/angle formula divides by it.
     */
    double		thePitch;
    double		theScreensize;
    /**
     * Runs the navigation-bar watchdog started by startFullscreenTimer. A new timer replaces it on
     * each start, and stopFullscreenTimer cancels it.
     */
    Timer 		tmrCheckFullscreen;
    /**
     * Multiplier in the distance term of CalcFaktor55.
     */
    float		theMiniFactor;
    int			theRandomMode, theDevClass;
    int			theSepLicensed, theDevType; 
    /**
     * Milliseconds added to System.currentTimeMillis() for AddLog timestamps. The "=D" command
     * sets it, so log times follow the controller's clock.
     */
    long		lTimeOffset;
    
    /**
     * Snapshot of the work image for MSG_UPDATE_GLOBAL_BITMAP. The battery receiver only prepares
     * this bitmap, and the handler puts it into the ImageView.
     */
    Bitmap      globalBitmap;

    // //////////////////////////////////////////////////////
    // Foto parameters
    int fotoBright;
    /**
     * Photo adjustment values, 100 each by default, loaded from the Foto.* preferences. The CF
     * command previews or stores new values, and a change of those preferences makes the listener
     * refresh cached backgrounds.
     */
    int	fotoContrast;
    int fotoGamma;
    /**
     * Either 0 or 75, derived from the "WhiteBreak" preference and set by "CW". The "C?" report
     * shows it as 0 or 1.
     */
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
    /**
     * Message codes handled by CustomMsgHandler.handleMessage. The timer tasks in this class post
     * several of them so that view work runs on the handler rather than on a Timer thread.
     */
    public final static int MSG_FROM_SCREENSAVERTIMER = 14, MSG_SHOW_WORKIMAGE=15, MSG_SET_TESTZEICHENANDSHOW=16,
    						MSG_SET_STEREOTESTZEICHENANDSHOW=17, MSG_ALLOW_STANDBY=18, MSG_UPDATE_GLOBAL_BITMAP=20,
    						MSG_UPDATE_DIMMER = 31, MSG_IR_REC = 33, MSG_EXTSER_REC = 34, MSG_DONGLE_REC = 35,
    						MSG_TOPCON_IR = 36, MSG_NIDEK_REC = 37, MSG_CSPOLA_REC = 38, MSG_CSPOLA_IR_REC = 39, MSG_LUMIMETER_REC = 40, MSG_RC420Rec = 41;
    /**
     * The update codes from 61 to 69 share one branch in handleMessage. Each becomes a yes/no
     * dialog and, on yes, the matching UpdateFromPath call.
     */
    public final static int MSG_UPDATE_FOTO=64, MSG_UPDATE_BACKGROUND=65,
    						MSG_UPDATE_SLIDE=66, MSG_UPDATE_APK=67, MSG_UPDATE_FILM=68,
    						MSG_UPDATE_TESTPG3=69, MSG_UPDATE_STEREOFOTO=63, MSG_UPDATE_LOGO = 62,
    						MSG_UPDATE_LICENSE = 61, MSG_CAM_COVER_STATE_CHANGED = 52, MSG_USB_CHANGED = 11,
    						MSG_MUST_RESIZE = 10, MSG_CVTRec = 43, MSG_HCP7000Rec = 42,
    						MSG_DEBUG = 55, MSG_REGLER_CHANGE = 50, MSG_IRREGLER_CHANGE = 51,
    						MSG_START_DARKTIMER = 12, MSG_START_DEVICE_OFF_TIMER = 13;
    
    /**
     * Device types as returned by theLicenses.GetDeviceType(). Switches elsewhere use the literal
     * values 1 to 7 for the same types, so these numbers must stay as they are.
     */
    public final static int	DEV_POLAPHOR= 1, DEV_POLAPHORHD= 2, DEV_POLAPHORBOX= 3, DEV_MINIPHOR= 4, DEV_MIKROPHOR= 5,
                            DEV_POLASKOP=6, DEV_BINOPHOR=7;
    /**
     * Indexed by the DEV_ values, with index 0 as a generic entry, so DEVICENAME[DEV_MINIPHOR] is
     * the fifth string.
     */
    public static final CharSequence[] DEVICENAME = {"Sehzeichen", "Polaphor", "PolaphorHD", "PolaphorBox", "Miniphor",
                            "Mikrophor", "PolaSkop3D", "Binophor"};
    @SuppressWarnings("unused")
	public final static int	DISP2_NONE= 0, DISP2_ADAFRUIT= 1;
    /**
     * Backlight inverter kinds. onResume switches on theLicenses.GetInverter() with the literal
     * values 6 and 7 from this list to configure the dongle backlight.
     */
    public final static int	INV_UNKNOWN= 0, INV_POWSYS=1, INV_ERG=2, INV_MICROSEMI=3, INV_PROMATE_JOT=4, INV_PANEL=5, INV_PROMATE_V7B=6, INV_ERG_SFDZDB4=7;
    @SuppressWarnings("unused")
	public final static int	MB_EPIA_TC=1, MB_EPIA_EK=2, MB_ADV_VCN700=3, MB_JETWAY_J7=4, MB_ADV_VCN7002=5,
                            MB_EPIA_M830=6, MB_WADE8071=7, MB_M910=8, MB_NEXUS10=9, MB_NEXUS7=10, MB_JOYIT_II=11,
                            MB_ORBSMART_S82=12, MB_NITROGEN6X=13, MB_ORBSMART_S83=14, MB_GALAXY_S2=15, MB_MK68=16,
                            MB_ORBSMART_S84=17, MB_ORBSMART_S84_2=18, MB_MK68_FHD=19;
    /**
     * bCanBeBeamerBox comes from the Bluetooth name pattern checked in onCreate, and
     * bCanOnlyBeBeamerBox is set when such a device has no license. bContrastA and bInvers are the
     * current reduced-contrast and inverted-display switches.
     */
    boolean		bCanBeBeamerBox, bContrastA, bInvers, bCanOnlyBeBeamerBox;
    /**
     * mkhSize is a size value from "MKH.size" (default 320) and mkhGrey an opaque grey from
     * "MKH.grey". The "CC4" commands preview or store both, and CalcFaktor55 divides the screen
     * height by mkhSize.
     */
    int		mkhSize, mkhGrey;
    static int	wolt;

    // //////////////////////////////////////////////////////
    // Zusatzhardware
    public final static int SEP_RG= 0, SEP_RET_GL= 1, SEP_RET_GR= 2;
    public final static int SEP_SBS_OL= 3, SEP_SBS_OR= 4, SEP_DISP2L= 5, SEP_DISP2R= 6;
    public final static int SEP_AREA= 7, SEP_MIRRORS= 8, SEP_SBS_LR= 9;
    public final static int SEP_SINGLE_R= 21, SEP_SINGLE_L= 22;

    public final static int SCREEN_ORIENTATION_MIRROR_SEP=0;

    /**
     * Formats used by GetVisusString: decimal visus, 6/x, 20/x and LogMAR.
     */
    public final static int SHOWVIS_NONE= 0, SHOWVIS_VISUS= 1, SHOWVIS_FRACT_M= 2, SHOWVIS_FRACT_FT= 3, SHOWVIS_LOGMAR= 4;
    /**
     * Built-in free-key functions, handled in the same order by the MSG_IR_REC switch: 0 beeps, 1
     * shows defaults, 2 sets mask 3, 3 toggles contrast, 4 toggles red/green, 5 sets visus 700 and
     * 6 toggles the visus label. Larger values are run as test IDs.
     */
    public final static int KF_NONE= 0, KF_DEFAULTS= 1, KF_VERTMASK= 2, KF_CONTRASTA= 3, KF_RG= 4, KF_V07= 5, KF_HIDEVISUS= 6;

    /**
     * Screensaver kinds. StartSST maps 1, 2 and 3 to the test IDs 22000, 22100 and 22200.
     */
    public final static int SSType_None=0, SSType_Logo=1, SSType_Foto=2, SSType_Slide=3;

    /**
     * Device classes chosen in onCreate from the device type. DC_NEAR selects shorter screensaver
     * and off-time defaults and a 400 mm default distance.
     */
    public final static int DC_UNKNOWN=0, DC_FAR=1, DC_NEAR=2, DC_TABLE=3;

    /**
     * PERMISSION_GRANTED and PERMISSION_DENIED have the same values as PackageManager's constants.
     * havePermission can therefore return either checkSelfPermission's answer or the local
     * PERMISSION_GETTING marker in one int.
     */
    public final static int PERMISSION_GRANTED=0, PERMISSION_DENIED=-1, PERMISSION_GETTING=4096;
    /**
     * These IDs are also the indexes into permissionString and the request codes passed to
     * requestPermissions.
     */
    public final static int PERMISSION_ID_CAMERA=1, PERMISSION_ID_USB=2;

    // //////////////////////////////////////////////////////
    // Zusatzhardware: Remotecontrols
    final   public static int		      STRG_BT= 1, STRG_IR= 2, STRG_SERIAL= 3, STRG_NIDEK= 4; // die Eingänge, welche die Zeichen auswerten
    static  cRemoteKey        RemoteKey;


    // //////////////////////////////////////////////////////

    boolean theMirror;
    int theSep; //aktuelle Separation nicht der lizensierte Overhead

    /*
     * diverse Hilfsklassen
     */
    Optotype			theOptotype;
	public Scheme theScheme;						//loaded scheme data
    /**
     * Test factory, null between onPause and onResume. Many paths check it for null, and
     * CheckFilesForThisVersion waits until it is set.
     */
    public Spec_Factory	theSpecs;

    /**
     * The single command interpreter instance. Its fields (the two-code sequence flag, the last
     * matched list entry and the random page counter) therefore persist from one command to the
     * next.
     */
    Miniphor	mMiniphor;
    /**
     * Created once in onResume and kept across pauses. onPause only stops its background caching.
     */
    ScreenHelper	screenHelper = null;
    Bluetooth		bt;
    TouchTracker	ttracker;
    UpdateFromPath	ufp;
    UsbStick		usbStick;
    /**
     * Contrast lookup indexed 0..255 by getContrastColorValue. It stays null for the device setups
     * that skip the table in onCreate, which selects the linear formula instead.
     */
    int[]			cv = null;
    /**
     * Contrast steps in the same 1/1000-percent unit as milliContrastAkt. FC+ and FC- move one
     * entry up or down through getContrastI.
     */
    int[]			milliContrastVal = new int[] {1000, 2000, 5000, 7500, 10000, 15000, 20000, 30000, 50000, 75000, 100000};

    /**
     * Released and set to null by SoundStop, which also resets soundLastID.
     */
    public MediaPlayer	soundPlayer;
    private int		soundLastID = 0;

    /**
     * Created in onResume before bt.Start, which receives it as the target for Bluetooth messages.
     * Timer tasks read this field each time they post.
     */
    public CustomMsgHandler mMsgHandler;
    Settings				settings;
    Screen2					screen2;
    /**
     * Built by the field initializer while thePitch is still 0. Its step size is only usable after
     * onCreate calls schieldata.reset().
     */
    Schieldata				schieldata = new Schieldata();

    /**
     * The activity's private preferences from getPreferences. backupAndCheckPrefs runs before this
     * is assigned, so a restored backup is already in place.
     */
    SharedPreferences           Pref;
    
    /**
     * strFileDir is the app's internal files directory. onCreate sets it first, and it is the base
     * for logo, photo, slide and background files.
     */
    String PatID, strFileDir = null;

	/**
	 * ESC followed by "BS_". InterpreteCommand swallows commands with this prefix when
	 * bCanBeBeamerBox is set.
	 */
	String BeamerCommandStart= String.format(Locale.US, "%cBS_", 0x1B);
    public final static int DOCKING_STATE_UNKNOWN=0, DOCKING_STATE_DISCONNECTED =1, DOCKING_STATE_CHARGING=2;
    /**
     * Last battery-derived state. The receiver acts only when a new state differs from it, so
     * repeated battery broadcasts do nothing.
     */
    int dockingState = DOCKING_STATE_UNKNOWN;

    // GC-Strategie: default auf nicht Explicit
	public boolean bUseExplicitGC = false;

    /**
     * Channel of the last received command. The handler sets it before each interpreter call, and
     * send2Strg plus the NAK/beep paths answer on it.
     */
    int strg = STRG_BT;
    /**
     * Protocol versions reported by the controllers through "!" commands. xControlVersion is
     * restored per Bluetooth MAC on connect; serialVersion is restored from a preference.
     */
    float xControlVersion = 1.17F;
    float serialVersion = 1.17F;
    /**
     * Alpha used by calcFadeColor. FD0 resets it to 0 and redraws the screen.
     */
    int global_dimmer_alpha = 0;
    /**
     * Distance meter link, created only for DEV_MINIPHOR in onResume and null otherwise. Every use
     * checks for null.
     */
    Dis dist= null;
    /**
     * Set by onPause when a new FTDI device appeared. onResume then only reconnects the distance
     * meter and returns without rebuilding the display.
     */
    boolean onPauseCausedByDistancePowerOn=false;
    /**
     * Millimetres (12 * 10 = 120) added to theDistance whenever the mirror sensor reports covered.
     */
    int distOffset3D = 12 * 10;
    /**
     * When false, MSG_MUST_RESIZE hides the navigation bar again.
     */
    boolean showNavBar = false;
	License theLicenses=new License();				//license check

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
    /**
     * Lets anonymous classes and timer tasks refer to the activity without writing
     * MainActivity.this.
     */
    MainActivity		theMainActivity = this;

	Image theWorkImage;								//TransferImage
    /**
     * Separate left and right images used by MSG_SET_STEREOTESTZEICHENANDSHOW. onPause recycles
     * them.
     */
    Image		theWorkImageLeft = null;
    Image		theWorkImageRight = null;
    
    @SuppressWarnings("unused")
	final String strNAK = String.format("%c\r\n",0x15);

    
    // Schieldata zu Schieleinstellungen
    public class Schieldata
    {
        int xSteps = 0;
        int ySteps =0;
        int distance = 1000;  // distance from eye to screen in mm
        int stepsProDpt = 8; // number of steps for 1 Dpt
        /**
         * Pixels moved per step; the formula is in reset.
         */
        double dPixelProStep ;
        /**
         * Test IDs this helper is listed for.
         */
        int [] supportedTests;

        /**
         * thePitch is still 0 when the outer field initializer runs this, so dPixelProStep starts
         * as positive infinity until reset() recomputes it.
         */
        public Schieldata()
        {
            // Step in pixels = distance / (stepsProDpt * 1000) / (thePitch / 10). With 1000 mm, 8
            // steps and a pitch of 0.2767 mm this is 0.125 / 0.02767 ≈ 4.52.
            dPixelProStep =(double) distance / ((double)stepsProDpt * 1000)/((thePitch/10));
            supportedTests = new int[]{8037,8137,8237,
                                       8337,8437,8537,8637,
                                       8737,
                                       5037,
                                       5237,
                                       5337,
                                       5137
                                      };
        }
        /**
         * Clears both step counters and recomputes the step size from the current thePitch.
         * onCreate calls it once the pitch is known.
         */
        void reset()
        {
            xSteps = 0;
            ySteps = 0;
            dPixelProStep =(double) distance / ((double)stepsProDpt * 1000)/((thePitch/10));
        }

    } // class Schieldata


/**
 * Registered in onResume only for DEV_MINIPHOR, and unregistered in onPause when dist exists. It
 * turns power-supply changes into screen-off (charging) or screen-on (unplugged) transitions.
 */
private BroadcastReceiver mBatteryChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        int newDockingState;
        // Returns -1 when the extra is missing, which falls into the default branch and returns.
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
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
        // Charging blanks the display like the O0 path: distance reset, test stopped, black image,
        // "O0" to Bluetooth. The black image is shown through globalBitmap and
        // MSG_UPDATE_GLOBAL_BITMAP.
        switch (dockingState) {
            case DOCKING_STATE_CHARGING:
                toast("charging...");
                if (dist != null) {
                    theDistance = savedDistance;
                    // The same rule as elsewhere: the effective distance gains distOffset3D while
                    // the mirror sensor is covered, but the meter is told savedDistance.
                    if ((mirrorSensor != null) && (MirrorSensor.isCovered()))theDistance += distOffset3D;
                    dist.setSollDist(savedDistance);
                    allowStandby(true);
                }
                if (theSpecs != null) theSpecs.SetInactive();
                if (theWorkImage != null) {
                    theWorkImage.Fill(Color.BLACK);
                    globalBitmap = theWorkImage.GetBitmap();
                    bScreenOff = true;
                    StopSST();
                    bt.Send("O0\r\n");
                    mMsgHandler.obtainMessage(MSG_UPDATE_GLOBAL_BITMAP).sendToTarget();
                }
                break;
            case DOCKING_STATE_DISCONNECTED:
                // CheckForScreenOn(true) brings back the default display and restarts the
                // screensaver timer chain.
                CheckForScreenOn(true);
                toast("not charging...");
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
     * Unregistered early in onResume and registered again at its end, so it is inactive while
     * onResume runs between those two calls.
     */
    SharedPreferences.OnSharedPreferenceChangeListener pcl = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            if (key.equals("Distance")) {
                // The optotype pre-scaling thread is only restarted here when control is over
                // Bluetooth.
                if (strg == STRG_BT) new FillCacheWithOptotypes().start();
                // The visus range is recomputed from the current theDistance before the supported
                // list is reported.
                calcMinMaxVisus();

                // unterstuetzte Visusstufen an die Steuerung melden
                if ((strg == STRG_BT) || (strg == STRG_SERIAL)) {
                    String strCV = "CV";
                    // Each supported value in range is appended as "%5.3f": 630 and 1000 give
                    // "CV0.6301.000".
                    for (int cntr = 0; cntr < visusSupported.length; cntr++) {
                        if ((visusSupported[cntr] >= milliVisusMin) && (visusSupported[cntr] <= milliVisusMax))
                            strCV += String.format(Locale.US, "%5.3f", visusSupported[cntr] / 1000.0f);
                    }
                    send2Strg(strCV + "\r\n");
                }
            }
            // Photo settings and separation both change how cached backgrounds look, so the cache
            // is rebuilt. screenHelper must exist, which holds once onResume has run.
            if (key.equals("Foto.bright") || key.equals("Foto.contrast") || key.equals("Foto.gamma"))
                screenHelper.refreshCachedBackgrounds(true);
            if (key.equals("Separation") || key.startsWith("MirrorSep"))
                screenHelper.refreshCachedBackgrounds(true);
        }
    };

    /**
     * Indexed by the PERMISSION_ID_ values. Index 0 is an empty entry, so ID 1 maps to the camera
     * permission and ID 2 to external storage.
     */
    final String[] permissionString = new String[] {"", "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Returns a new array, one longer, with aValue inserted before the first larger element,
     * assuming anArray is sorted ascending. With uniqueOnly an existing value returns the same
     * array unchanged, and a null array returns null. Example: {2,5,9} plus 6 gives {2,5,6,9}, and
     * plus 10 gives {2,5,9,10}.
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
            // i == outputIdx holds only until the value has been inserted; after that outputIdx
            // runs one ahead of i, so the value is placed exactly once.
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
     * Linear search. A null array throws, so callers such as havePermission test for null first.
     */
    boolean isIntInArray(int [] anArray, int aValue) {
        for (int i=0; i < anArray.length; i++) {
            if (anArray[i] == aValue) return true;
        }
        return false;
    }

    /**
     * Copies every element except aValue into an array shortened by the number of matches, so all
     * duplicates are removed: {1,4,1,7} minus 1 gives {4,7}. An array without the value comes back
     * as a copy of the same length.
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

    /**
     * Appends one line "yyyy-MM-dd - HH.mm.ss:mmm - text" plus CRLF to LogFile.txt in the internal
     * files directory, using the controller-adjusted clock. Failures are only printed.
     */
    void AddLog(String aLogText) {
        long lCurrentTime = lTimeOffset + System.currentTimeMillis();
        String strAppRootPath= theMainActivity.getApplicationContext().getFilesDir().getAbsolutePath();
        String strLog;

        Date date = new Date(lCurrentTime);

        // Date counts years from 1900 and months from 0, hence +1900 and +1. The millisecond field
        // is the remainder of the adjusted time.
        strLog= String.format(Locale.US,
                "%04d-%02d-%02d - %02d.%02d.%02d:%03d",
                date.getYear()+1900,  date.getMonth()+1, date.getDate(), date.getHours(), date.getMinutes(),
                date.getSeconds(), lCurrentTime % 1000);

        strLog+=" - "+aLogText+"\r\n";

        File f = new File(strAppRootPath, "LogFile.txt");
        FileOutputStream fosOut = null;
        try {
            // The true flag opens the file in append mode, so each call adds a line.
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

    /**
     * Keyboard handler attached to the test image for DEV_BINOPHOR only. It returns true,
     * consuming the key, for any other device type.
     */
    View.OnKeyListener  onKeyListener = new View.OnKeyListener() {
          @Override public boolean onKey(View v, int keyCode, KeyEvent event) {

              if (theDevType != DEV_BINOPHOR) return true;

              if (event.getAction() == KeyEvent.ACTION_DOWN) {

                  SpecBinophor specBinophor = theSpecs.getSpecBinophor();
                  if (null==specBinophor) return true;

                  // Key 0 sets backlight level 3 and makes Bluetooth discoverable through
                  // bt.makeVisible().
                  if (keyCode == KeyEvent.KEYCODE_0) {
                      specBinophor.setBacklight(3);
                      theMainActivity.bt.makeVisible();
                      return true;
                  } else if (keyCode == KeyEvent.KEYCODE_1) {
                      // Key 1 first checks for a license update. If InternetUpdateCheck() returns
                      // 0 it installs the new license and reports "CU120" on success or "CU121" on
                      // failure. It then compares the app version with the server version and
                      // starts InternetUpdate() when the server is newer.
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

                      // Both versions use three decimal places, so versionName "1.33" becomes
                      // 1.033 and both sides of the comparison are built the same way.
                      float fMiniVer= GetMyVersion(3);
                      float fMiniVerOnline= GetInternetUpdateVersion(3);
                      if (fMiniVer < fMiniVerOnline)	{
                          Toast.makeText(theMainActivity, String.format(Locale.US, "Update from %4.3f to %4.3f", fMiniVer, fMiniVerOnline),Toast.LENGTH_SHORT).show();
                          specBinophor.setBacklight(3);
                          InternetUpdate();
                      }
                      return true;
                  }
              }

		  // Key-up events and other keys fall through to normal handling.
		  return false;
	  }
  };
		

	/**
	 * Reads the whole text file in 1024-char chunks. An IOException propagates to the caller.
	 */
	public static String loadFileAsString(String filename)
			throws java.io.IOException {
		final int BUFLEN = 1024;
		BufferedReader in = new BufferedReader(new FileReader(filename));
		StringBuffer fileData = new StringBuffer(1000);
		char[] buf = new char[BUFLEN];
		int numRead = 0;

		while ((numRead = in.read(buf)) != -1) {
			String readData = String.valueOf(buf, 0, numRead);
			fileData.append(readData);
		}

		in.close();
		return fileData.toString();
	}

	/**
	 * Reads the Ethernet MAC from sysfs and returns its first 17 characters in upper case, so
	 * "00:1a:2b:3c:4d:5e\n" becomes "00:1A:2B:3C:4D:5E". Returns null if the file cannot be read.
	 */
	public String getStbMacAddress() {
		String strRetMac = null;
		String strPathMac = "/sys/class/net/eth0/address";
		try {
			String strMac = loadFileAsString(strPathMac);
			strRetMac = strMac.toUpperCase().substring(0, 17);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strRetMac;
	}

	/**
	 * Only checks for Logo.jpg in the internal files directory.
	 */
	public boolean isUserlogoAvailable() {
		String path = strFileDir + "/Logo.jpg";
		File f = new File(path);
		return f.exists();
	}

	/**
	 * Looks for a photo first in the internal files directory and then in DCIM/block. A hit in the
	 * block directory is copied into the files directory before returning true, and a failed copy
	 * returns false.
	 */
	public boolean isUserfotoAvailable(int id, boolean bStereo) {
		String fn;
		// Index 0 is the directory the display reads from and index 1 the import source; copies
		// always target pPath[0].
		String pPath[] = { strFileDir + "/", strBlockPicturePath + "/" };

		for (int i = 0; i < pPath.length; i++) {
			// id 0 is "foto.jpg" and any other id n is "foto{n+1}.jpg", so id 2 looks for
			// "foto3.jpg".
			if (id == 0)
				fn = "foto.jpg";
			else
				fn = String.format(Locale.US, "foto%d.jpg", id + 1);
			// A stereo photo counts only when both the right and the left file (names from
			// Image.GetRName and GetLName) exist in the same directory.
			if (bStereo) {
				File f = new File(pPath[i] + Image.GetRName(fn));
				if (f.exists()) {
					f = new File(pPath[i] + Image.GetLName(fn));
					if (f.exists()) {
						if ( i>0) // copy in picture directory
						try {
							copyFile(pPath[i]+Image.GetRName(fn), pPath[0]+Image.GetRName(fn));
							copyFile(pPath[i]+Image.GetLName(fn), pPath[0]+Image.GetLName(fn));
							return true;
						} catch (IOException e) {
						    return false;
						}
						else
							return true;
					}
				}
			} else {
				// A mono photo is found under its plain name or, failing that, under its left-eye
				// name. A left-eye file found in the block directory is copied under the plain
				// name.
				File f = new File(pPath[i] + fn);
				if (f.exists())
					if ( i>0) // copy in picture directory
						try {
							copyFile(pPath[i]+ fn, pPath[0]+ fn);
							return true;
						} catch (IOException e) {
						    return false;
						}
					else
						return true;
				f = new File(pPath[i] + Image.GetLName(fn));	// auch mono in r als l abspeichern
				if (f.exists()) {
					if ( i>0) // copy in picture directory
						try {
							copyFile(pPath[i]+ Image.GetLName(fn), pPath[0]+ fn);
							return true;
						} catch (IOException e) {
						    return false;
						}
					else 
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds a photo path. id 0 uses foto.jpg, fotol.jpg or fotor.jpg depending on offset and eye.
	 * Other ids use a two-digit id, the offset and l/r: id 3, offset 5, left gives "foto035l.jpg",
	 * and id 3, offset 0, right gives "foto030r.jpg".
	 */
	public String getUserfotoFilename(int id, int AbstandOffset, boolean bLeft) {
		String s = strFileDir + "/";

		if (id == 0) {
			if (AbstandOffset == 0)
				s += "foto.jpg";
			else if (bLeft)
				s += "fotol.jpg";
			else
				s += "fotor.jpg";
		} else
			s += String.format(Locale.US, "foto%02d%d%c.jpg", id, AbstandOffset,
					bLeft ? 'l' : 'r');
		return s;
	}

	/**
	 * Returns 3 when the background's .pg3 file for this id and the current separation exists in
	 * the files directory, otherwise 0.
	 */
	public int isUserBGAvailable(int id) {
		String path = strFileDir + "/" + Spec_Factory.getBaseFilename(24000, id)
				+ screenHelper.getFilenameExtension(3, false, theSep) + ".pg3";
		File f = new File(path);
		if (f.exists() == false)
			return 0;
		return 3;
	}

	/**
	 * Counts Slide1.jpg, Slide2.jpg, ... until the first missing number, so Slide1, Slide2 and
	 * Slide4 give 2.
	 */
	public int getNumSlides() {
		int id = 0;
		while (true) {
			String path = String.format(Locale.US, "%s/Slide%d.jpg", strFileDir,
					id + 1);
			File f = new File(path);
			if (f.exists() == false)
				return (id);
			id++;
		}
	}

	/**
	 * If slideshow test 22200 is the active test, it is stopped and the screensaver timer
	 * restarted. The slideshow's files are then removed through SpecSlideshow.
	 */
	public void removeSlideshow() {
		SpecSlideshow s;
		if ( theSpecs.IsActive() )
			if ( theSpecs.GetActivetestID() == 22200) {
				theSpecs.SetInactive();
				StartSST();
			}
		s = theSpecs.getSpecSlideshow();
		if (s != null)
			s.removeSlideshow();
	}

	/**
	 * Touch positions go to the TouchTracker only while it is running; the event is consumed in
	 * every case.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ( ttracker != null)
			if ( ttracker.isRunning()) {
				ttracker.set( (int) event.getX(), (int) event.getY(), event.getAction());
			}
	    return true;
	}
	
	public void toast( String str ) {
		int duration = Toast.LENGTH_SHORT;
		
		Toast toast = Toast.makeText(this, str, duration);
		toast.show();
	}
	
	/**
	 * Parses an optional leading '-' and then decimal digits, stopping at the first non-digit.
	 * "12.5" gives 12, " -7x" gives -7, and an empty or blank string gives 0. Values beyond int
	 * range wrap as int arithmetic does.
	 */
	int atoi(String str) {
		int res = 0;
		boolean bNeg = false;

		str = str.trim();
		if (str.length() == 0)
			return res;
		bNeg = (str.charAt(0) == '-');
		for ( int i = bNeg ? 1 : 0;  i<str.length(); i++) {
			int iValue = str.charAt(i);
			if (( iValue < 48) || ( iValue > 57))
				return 	(bNeg) ? -res : res;
			iValue -= 48;
			res = 10*res + iValue;
		}
		return 	(bNeg) ? -res : res;
	}

	/**
	 * Parses hex digits of either case until the first other character. "1aF" gives 1*256 + 10*16
	 * + 15 = 431, and "ffz9" gives 255.
	 */
	int htoi(String str) {
		int res = 0;
		str = str.trim();
		for (int i = 0; i < str.length(); i++) {
			int iValue= str.charAt(i);
			if ( ( iValue >= 48) && ( iValue <= 57)) 
				iValue -= 48;
			else if ( ( iValue >= 97) && ( iValue <= 102)) 
				iValue = iValue - 97 + 10;
			else if ( ( iValue >= 65) && ( iValue <= 70)) 
				iValue = iValue - 65 + 10;
			else
				return res;
			res = 16*res + iValue;
		}
		return res;
	}

	/**
	 * Returns the index of the first milliContrastVal entry that is at least iGrey, or the last
	 * index. Both 30000 and 25000 give 7, so FC+ from 25000 lands on 50000 and FC- on 20000.
	 */
	int getContrastI(int iGrey) {
		int i = 0;
		// stops at the last entry if no value is large enough
		while ( iGrey > milliContrastVal[i] && i < milliContrastVal.length - 1 )
			i++;
		return i;
	}
	
	/**
	 * Sends a reply to the channel in strg, either Bluetooth or the dongle's external serial line.
	 * For the IR channels nothing is sent, and null or empty strings are ignored.
	 */
	void send2Strg( String strData) {
		if ( strData == null )
			return;
		if ( strData.isEmpty()) 
			return;
		if ( strg == STRG_BT ) {
			if ( bt != null)
				bt.Send(strData);			
		}
		else if ( strg == STRG_SERIAL )
			dongle.sendExtSerial( strData);
	}

	/**
	 * Error replies take the form "E<number>\r\n".
	 */
	void sendError2Strg(int err) {
		send2Strg(String.format(Locale.US, "E%d\r\n", err));
	}
	/**
	 * Unlike send2Strg, sends to Bluetooth and to the dongle's external serial line together, so
	 * both controllers see state changes.
	 */
	void send2All( String strData) {
		if ( strData == null )
			return;
		if ( strData.isEmpty()) 
			return;
		bt.Send(strData);
		if ( dongle != null )
			dongle.sendExtSerialIL(strData);
	}

	/**
	 * True when any of the three free keys has iFunc among its functions; null rows are skipped.
	 */
	public boolean checkFreekeyFunk(int iFunc) {
		for (int i = 0; i < 3; i++) {
			if ( freekeyFunc[i] != null )
				for (int j = 0; j < freekeyFunc[i].length; j++)
					if ( freekeyFunc[i][j] == iFunc )
						return true;
		}
		return false;
	}

	/**
	 * Enabling standby is refused while a Bluetooth file transfer is active. Otherwise
	 * FLAG_KEEP_SCREEN_ON is cleared or set on the window, and enabling also puts the distance
	 * meter into standby.
	 */
	public void allowStandby(boolean on) {
		if ( on )
			if ( bt.isFiletransferActive())
				return;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if ( on )
			params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		else
			params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().setAttributes(params);
        if ( dist != null )
        	if ( on )
        		dist.standby(true);

        bStandbyAlowed = on;
	}

	/**
	 * After 2 s, and then every 100 ms, checks whether the navigation bar has become visible and,
	 * if so, posts MSG_MUST_RESIZE. The handler changes the window flags, not this Timer thread.
	 */
	void startFullscreenTimer() {
		stopFullscreenTimer();
		tmrCheckFullscreen = new Timer();

		TimerTask task = new TimerTask() {
			public void run() {
			    int ui =getWindow().getDecorView().getSystemUiVisibility();
			    if ((ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)== 0)
		            mMsgHandler.obtainMessage(MSG_MUST_RESIZE).sendToTarget();
			}
		};
		// stopFullscreenTimer above cancelled any previous timer, so only one watchdog runs.
		tmrCheckFullscreen.schedule(task, 2000, 100);
	}

	void stopFullscreenTimer() {
		if ( tmrCheckFullscreen != null)
			tmrCheckFullscreen.cancel();
		tmrCheckFullscreen=null;
	}

	/**
	 * Cancels the whole screensaver chain, since the screensaver, dark and device-off tasks all
	 * live on tmrScreenSaver, and stops a running screensaver test. The timer is set to null
	 * because a cancelled java.util.Timer cannot schedule again; StartSST creates a new one.
	 */
	void StopSST() {
		if ( bSSActive ) 
			if ( theSpecs != null)
				theSpecs.SetInactive();
		if ( tmrScreenSaver != null)
			tmrScreenSaver.cancel();
		tmrScreenSaver = null;
	}

	/**
	 * Restarts the chain. After theSSTime1 ms the task starts the screensaver test and posts
	 * MSG_START_DARKTIMER. With a time or type of 0 the dark timer is requested at once and no
	 * screensaver test is shown.
	 */
	void StartSST() {
		if ( tmrScreenSaver != null )
			tmrScreenSaver.cancel();
		tmrScreenSaver = null;
		tmrScreenSaver = new Timer();

		TimerTask task = new TimerTask() {
			public void run() {
				String strTestFI = "22000"; // if no test licensed
				// Falls back when the chosen screensaver is not licensed: slides need test 22200
				// and photos 22100. A type that ends at 1 shows 22000.
				if ( theSSType == 3 ) {
					if ( theLicenses.IsTestLicensed(22200) == 0 )
						theSSType = 2;
				}
				
				if ( theSSType == 2 ) 	{
					if ( theLicenses.IsTestLicensed(22100) == 0 )
						theSSType = 1;
				}

				if ( theSSType == 3 ) {
					strTestFI = "22200";
				} else if ( theSSType == 2 ) {
					strTestFI = "22100";
				} 
				if (theSpecs ==null)
					return;

				// bSSActive is set before the test starts, so the next command knows to leave the
				// screensaver. The test ID travels in arg2, and the handler turns it into an
				// "S0011000s" command.
				bSSActive = true;
				mMsgHandler.obtainMessage(MSG_FROM_SCREENSAVERTIMER, 0, Integer.valueOf( strTestFI)).sendToTarget();
				mMsgHandler.obtainMessage(MSG_START_DARKTIMER).sendToTarget();
			}
		};

		if (  ( theSSTime1 != 0 ) && ( theSSType != 0 )  )
			tmrScreenSaver.schedule(task, theSSTime1);
		else // sofort Sling anzeigen
			mMsgHandler.obtainMessage(MSG_START_DARKTIMER).sendToTarget();
	}

	/**
	 * Second stage. After theSSTime2 ms it blacks out the screen, puts the distance meter into
	 * standby, reports "O0" on both channels, switches the dongle backlight off and requests the
	 * device-off timer. With theSSTime2 0 it goes straight to the device-off stage; nothing is
	 * scheduled while tmrScreenSaver is null.
	 */
	void StartScreenOffTImer() {
		TimerTask task = new TimerTask() {
			public void run()  {
				theDistance = savedDistance;
				if ( mirrorSensor != null)
					if ( MirrorSensor.isCovered() ) {
						theDistance += distOffset3D;
					}
				if ( dist != null ) {
					dist.setSollDist(savedDistance );
					dist.standby(true);
				
				}
				if (theSpecs != null)
					theSpecs.SetInactive();
				// This runs on the Timer thread, so the image is only filled here and is displayed
				// via MSG_SHOW_WORKIMAGE on the handler.
				theWorkImage.Fill(Color.BLACK);
				mMsgHandler.obtainMessage(MSG_SHOW_WORKIMAGE).sendToTarget();
				bScreenOff = true;
				bt.Send("O0\r\n");
				dongle.sendExtSerialIL("O0\r\n");
				dongle.setBacklightOn(false);
				mMsgHandler.obtainMessage(MSG_START_DEVICE_OFF_TIMER).sendToTarget();
			}
		};

		if (  tmrScreenSaver != null )
			if (theSSTime2 != 0)
				tmrScreenSaver.schedule(task, theSSTime2);
			else 
				mMsgHandler.obtainMessage(MSG_START_DEVICE_OFF_TIMER).sendToTarget();
	}

	/**
	 * Third stage, for certain device types only. With IR control it needs a connected dongle and
	 * type 1 or 2; otherwise type 4 or 5. After theOfftime ms it blacks the screen, sends "O0"
	 * everywhere, powers the system off through the dongle and allows standby.
	 */
	void startDeviceOffTimer() {
		TimerTask task = new TimerTask() {
			public void run() {
				theWorkImage.Fill(Color.BLACK);
				mMsgHandler.obtainMessage(MSG_SHOW_WORKIMAGE).sendToTarget();
				send2All("O0\r\n");
				try {
					// The pause gives the "O0" messages time to leave before the dongle switches
					// power off.
					Thread.sleep(250);} catch (InterruptedException e) {}
				dongle.setSystemOn(false);
				mMsgHandler.obtainMessage(MSG_ALLOW_STANDBY).sendToTarget();
			}
		};

		if ( strg == STRG_IR ) {
			if  (theOfftime != 0)
				if ( dongle.isConnected())
					if ( (theDevType == DEV_POLAPHOR) ||  (theDevType == DEV_POLAPHORHD) )
						if (tmrScreenSaver != null)
							tmrScreenSaver.schedule(task, theOfftime);
		} else {
			if (theOfftime != 0)
				if ( (theDevType == DEV_MIKROPHOR) ||  (theDevType == DEV_MINIPHOR) )
					if (tmrScreenSaver != null)
						tmrScreenSaver.schedule(task, theOfftime);
		}
	}

	/**
	 * Restores the start-up display: distance meter standby per its default, scheme defaults, the
	 * invert default, a reset of test 3437 if the factory has it, then either the scheme or the
	 * default test. The resulting description goes to Bluetooth and the dongle.
	 */
	void ShowDefault() {
		if  (theScheme == null)
			return;

		if ( dist != null)
			dist.standby(!(bDistDefaultOn));

		theScheme.LoadDefaults(true);

		bInvers            = (Pref.getInt("Invers.DefaultOnOff", 0) != 0);
		
		// GetFIfromID returns an index into theSpecs.test. Only a positive index is used, and that
		// entry is cast to SpecZFZA.
		int iid = theSpecs.GetFIfromID(3437) ;
		if (iid > 0 )	{
			SpecZFZA z = (SpecZFZA) theSpecs.test[iid];
			z.reset();
		}

		// The contrast default applies only on the scheme path; with a default test the contrast
		// state is left as it is.
		if (defaultSpec == 0) {
			bContrastA = (Pref.getInt("ContrastA.DefaultOnOff", 0) != 0);
			if (bContrastA)
				milliContrastAkt = milliContrastDefault;
			else
				milliContrastAkt = 100000;
			theScheme.show();
			bt.Send(theScheme.GetSerialDesc());
			dongle.sendExtSerialIL(theScheme.GetSerialDesc());
		} else {
			String str = String.format(Locale.US, "%cS0011000s%05d",
					27, defaultSpec);
			if (theSpecs.InterpreteCommand( str) ) {
				bt.Send(theSpecs.GetSerialDesc());
				dongle.sendExtSerialIL(theSpecs.GetSerialDesc());
			} else {
				theScheme.show();
				bt.Send(theScheme.GetSerialDesc());
				dongle.sendExtSerialIL(theScheme.GetSerialDesc());
			}
		}
	}
	
	/**
	 * Called from most command paths. It restarts the screensaver chain and, if the screen was off
	 * or a screensaver was running, switches the display back on, sending "O1" and re-enabling the
	 * backlight only when it was off. Returns true only when it also showed the defaults, so
	 * callers know the display was already redrawn.
	 */
	boolean CheckForScreenOn( boolean bShowDefault) {
		StartSST();
		if ((bScreenOff ) ||  ( bSSActive ) ) {
			if ( bScreenOff ) {
				bt.Send("O1\r\n");
				dongle.sendExtSerialIL("O1\r\n");
				dongle.setBacklightOn(true);
				if ( dist != null )
					dist.standby(!(bDistDefaultOn));
			}
			bScreenOff = false;
			bSSActive = false;			
			if ( bShowDefault ) {
				ShowDefault();
				return true;
			}
			dongle.setBacklightOn(true);
		}
		return false;
	}
	
	/**
	 * Stops any current Bluetooth object and starts a fresh one bound to mMsgHandler.
	 */
	void btReConnect() {
		if ( bt != null) {
			bt.stop();
			bt = null;
		}
		bt = new Bluetooth(this);
		bt.Start(mMsgHandler);
	}

	/**
	 * Only stops the current sound; the ID is not used.
	 */
	void SoundPlay( int iID) {
		SoundStop();
	}
	
	/**
	 * Stops and releases the player and clears the field, so a later SoundStop does nothing.
	 */
	void SoundStop() {
		if ( soundPlayer == null) 
			return;
		soundPlayer.stop();
		soundLastID = 0;
		soundPlayer.release();
		soundPlayer = null;
	}
	
	/**
	 * Returns the smaller of a distance-based factor and the screen height divided by mkhSize; the
	 * pitch cancels in the second term. With distance 4000, factor 1 and pitch 0.25 the first is
	 * 4000/5500/0.25 ≈ 2.91. With 1080 px and size 320 the second is 3.375, so 2.91 is returned.
	 */
	double CalcFaktor55() {
		double f;
		f = theDistance * theMiniFactor / 5500.0;
		f = f / thePitch;

		double f2 = theScreenSizePX.y * thePitch / mkhSize / thePitch;
		if (f < f2)
			return (f);
		else
			return (f2);
	}

	/**
	 * Converts arc seconds to radians, then to an on-screen length in pixels at theDistance via
	 * tan. 3600" (1°) at 4000 mm and pitch 0.25 gives about 279.3 px.
	 */
	double calcPxFromSeconds(double seconds) {
		double	d = ( seconds / 60 / 60) *2*Math.PI / 360;
		d = theDistance * Math.tan(d) / thePitch;
		return d;
	}
	
	/**
	 * Posts a bare message with the given what code to the handler.
	 */
	void call(int iCommand) {
		Message msg = new Message();
		msg.what = iCommand;
		msg.setTarget(mMsgHandler);
		msg.sendToTarget();
	}

	/**
	 * Passes its argument on as the milli-visus value, together with theDistance.
	 */
	public int CalcD( int iPixel) {
		return ( CalcD( theDistance, iPixel ));
	}
	/**
	 * Pixel size of an optotype for a milli-visus value at a distance in mm. The angle π/(21600·V)
	 * is half of 1/V arcminute, and the factor 10 is 2 (full angle) times 5, giving the
	 * 5/V-arcminute size. With 4000 mm, 1000 and pitch 0.25: tan(1.4544e-4) · 40000 / 0.25 ≈
	 * 23.27, rounded to 23. Visus 0 returns 0.
	 */
	public int CalcD(int Distance, int MilliVisus) {
		if ( MilliVisus/ 1000.0 == 0)
			return 0;
		double f = Math.tan( Math.PI / ( MilliVisus/1000.0 *10800*2 ) );
		f = Distance*10.0*f/thePitch;
		return  ( int)(f+0.5);
	}

	/**
	 * Same as CalcD but without rounding, for callers that need fractional pixels.
	 */
	public double dCalcD(int Distance, int MilliVisus) {
		if ( MilliVisus/ 1000.0 == 0)
			return 0;
		double f = Math.tan( Math.PI / ( MilliVisus/1000.0 *10800*2 ) );
		f = Distance*10.0*f/thePitch;
		return  f;
	}
	
	/**
	 * Passes its argument as milli-visus, together with theDistance.
	 */
	public double dCalcD( int iPixel) {
		return ( dCalcD( theDistance, iPixel) );
	}

	/**
	 * Like calcPxFromSeconds but uses sin and rounds: 3600" at 4000 mm and pitch 0.25 gives 69.8 /
	 * 0.25 ≈ 279.2, so 279.
	 */
	public int calcPixelFromAngle( int SecondsArc) {
        double  d =  ( SecondsArc / 60.0 / 60)*Math.PI / 180;
        d = theDistance * Math.sin(d) / thePitch;
		return ( int)(d+0.5);
	}

	/**
	 * Inverse of CalcD. 23 px at pitch 0.25 and 4000 mm gives atan(5.75/40000) = 1.4375e-4 rad,
	 * and π·1000 / (1.4375e-4·21600) ≈ 1011.8, truncated to 1011.
	 */
	public int calcVisusFromPixel( int var) {
		double iVis = Math.atan( var * thePitch / (theDistance*10) );
		iVis = Math.PI * 1000 / (iVis * 21600);
		return ( (int)iVis);
	}
	
	/**
	 * Derives the visus range the screen can render at theDistance. Example with 1920x1080 px,
	 * pitch 0.2768 mm and 4000 mm: iofs is 126 px, so 828 px remain, and a fifth of that (45.8 mm)
	 * spans 39.4 arcmin, giving min 25. The max uses 1.4 px, i.e. 0.333 arcmin: 10/0.333 rounds to
	 * 30, times 100 gives 3000, then capped to 2000 for the types below.
	 */
	public void calcMinMaxVisus()	{
		double	d;
		// Minimales Offset 0,5deg
		int iofs = (int ) ( theDistance * Math.tan( Math.PI/ 360 ) / thePitch);
		int typx;
		if ( theScreenSizePX.y < theScreenSizePX.x )
			typx = theScreenSizePX.y;
		else
			typx = theScreenSizePX.x;

		// The half-degree margin is removed on both sides of the shorter screen edge.
		typx -= 2* iofs;
		double dtypx = typx/5.0 * thePitch;

		d = Math.atan(	dtypx / (2.0*theDistance) );
		// d is half the angle, so d·360/π is the full angle in degrees and ·60 in arcminutes.
		milliVisusMin = ( int)(1000 / ( d*360/Math.PI*60 ) );
		d = Math.atan(	thePitch * 1.4 / (2.0*theDistance) );
		
		// Rounded to whole tenths and then scaled, so the maximum is a multiple of 100.
		milliVisusMax = (int) Math.round( 10 / ( d*360/Math.PI*60 ) ) * 100;

		if ((theDevType == DEV_POLAPHOR) || (theDevType == DEV_POLAPHORHD) || (theDevType == DEV_MINIPHOR) || (theDevType == DEV_MIKROPHOR) ) {
				if ( milliVisusMax > 2000)
					milliVisusMax = 2000;
		}

		// For device class 2 with test 3437 licensed, the maximum is fixed at 1200 whatever the
		// geometry.
		if ( ( theDevClass == 2) && ( theLicenses.IsTestLicensed(3437) > 0 ) ) 
			milliVisusMax = 1200;

	}

  /**
   * Formats a milli-visus value according to theVisusDesc. Default: 630 gives "0.63" and 1000
   * gives "1.0". SHOWVIS_FRACT_M: 500 gives "12" and 630 gives "9.5". SHOWVIS_FRACT_FT: 1000 gives
   * "20". SHOWVIS_LOGMAR: 630 gives "0.2".
   */
  public String GetVisusString(int theVisus)
  {
    String rslt;
    float fVisus = (float) (theVisus / 1000.0);


    switch (theVisusDesc)
    {
      // Denominator of the 6/x notation. Below visus 0.1 one decimal is kept; otherwise a trailing
      // digit 0 or 2 is cut off together with the point.
      case SHOWVIS_FRACT_M: // 6/x
        float fValue = (float) (6.0 / fVisus);
        if ((fVisus < 0.1))
          rslt = String.format(Locale.US, "%1.1f", fValue);
        else
        {
          rslt = String.format(Locale.US, "%1.1f", fValue);
          char c = rslt.charAt(rslt.length() -1);
          if (c == '0')
            rslt = rslt.substring(0, rslt.length() -2);
          else if (c == '2')
            rslt = rslt.substring(0, rslt.length() -2);
          else if ((theVisus < 100) && (c == '8'))
            rslt = String.format(Locale.US, "%0.0f", fValue);
        }

        break;

      case SHOWVIS_FRACT_FT:
        fValue = (float) (20.0 / fVisus);
        rslt = String.format(Locale.US, "%1.1f", fValue);
        if (rslt.charAt(rslt.length() -1) == '0')
          rslt = rslt.substring(0, rslt.length() -2);
        break;

      // LogMAR is log10 of 1/visus, printed with one decimal.
      case SHOWVIS_LOGMAR: // LogMAR
        fValue = (float) Math.log10(1.0 / fVisus);
        rslt = String.format(Locale.US, "%3.1f", fValue);
        break;

      // Decimal visus with three places; trailing zeros are removed, but at least one digit stays
      // after the point.
      default:
        rslt = String.format(Locale.US, "%5.3f", (float) theVisus / 1000.0);
        while (rslt.charAt(rslt.length()-1) == '0')
        {
          if (rslt.charAt(rslt.length() - 2) == '.')
            break;

          rslt=rslt.substring(0, rslt.length()-1);
        }
        break;
    }

    return rslt;
  }

  /**
   * Returns an overlay colour for a contrast in 1/1000 percent. Full contrast gives a fully
   * transparent white. Otherwise it returns grey (175,175,175) with alpha k, which is either
   * linear (30000 gives 255 - 76 = 179) or the index of the cv entry closest to the contrast.
   */
  public int getContrastColorValue(int theContrast)
  {
    if (theContrast == 100000)
    {
      return Color.argb(0, 255, 255, 255);
    }

    // Die Farbe auswählen,
    // die am nächsten ist.
    int DiffValue = 100000;
    int k = 0;

    // Device types 6 and 3, and any device without a cv table, use the linear mapping.
    if ((theDevType == DEV_POLASKOP) || (theDevType == DEV_POLAPHORBOX) || (cv == null))
    {
      k = 255 - (int) ((double) theContrast * 255.0 / 100000);
    }
    else
      for (int i = 0; i < 256; i++)
      {
        int h = Math.abs(cv[i] - theContrast);
        if (h < DiffValue)
        {
          DiffValue = h;
          k = i;
        }
      }

    // Only the alpha varies; the RGB part is fixed.
    return Color.argb(k, 175, 175, 175);
  }

  /**
   * Redraws whatever is current (active test or scheme) and restarts the screensaver chain, so a
   * redraw also counts as activity.
   */
  public void RefreshScreen()
  {
    if (theSpecs == null)
    {
      Log.i("Refresh", "nicht m\ufffdglich");
      return;
    }

    if (theSpecs.IsActive() == true)
      theSpecs.ShowLastTest();
    else
      theScheme.show();

    StartSST();
  }

  /**
   * The state description sent to controllers: "O0" while the screen is off, otherwise the active
   * test's or the scheme's description.
   */
  public String getSerialDesc()
  {
    if (bScreenOff)
      return "O0\r\n";
    if (theSpecs.IsActive() == true)
      return theSpecs.GetSerialDesc();

    return theScheme.GetSerialDesc();
  }

  public int GetDist()
  {
    return theDistance;
  }

  public Resources getMainResources()
  {
    return getResources();
  }


  /**
   * Converts a colour to integer HSV, hue 0..359 and saturation and value scaled to 0..255. Pure
   * red 0xffff0000 gives {0, 255, 255}.
   */
  void HSVfromRGB(int clr, int[] hsv)
  {
    float[] hsv_f = new float[3];

    Color.RGBToHSV(Color.red(clr), Color.green(clr), Color.blue(clr), hsv_f);
    hsv[0] = (int) hsv_f[0];
    hsv[1] = (int) (hsv_f[1] * 255);
    hsv[2] = (int) (hsv_f[2] * 255);
  }

  /**
   * Inverse of HSVfromRGB, taking hue in degrees and saturation and value 0..255. (120, 255, 255)
   * gives opaque green 0xff00ff00.
   */
  int RGBfromHSV(int h, int s, int v)
  {
    float[] hsv = new float[3];
    hsv[0] = h; // 0-360
    hsv[1] = (float) (s / 255.0);
    hsv[2] = (float) (v / 255.0);

    return Color.HSVToColor(hsv);
  }

  /**
   * Draws the colour-adjustment screen: two hue/value gradients with yellow crosshairs at the
   * chosen colours, two swatches, and a preview of the matching test in the chosen colours. The
   * colours go into the activity fields only for the preview and are restored at the end, so
   * storing them is up to the caller.
   */
  public void ShowColors(int theTestIdx,
                         int hv1, int sv1, int vv1,
                         int hv2, int sv2, int vv2,
                         int pIbs)
  {
    Log.i("ShowColors", String.format("%d,%d,%d,  %d,%d,%d", hv1, sv1, vv1, hv2, sv2, vv2));

    int colFadenKreuz = Color.rgb(255, 255, 0);

    theWorkImage.Fill(Color.WHITE);

    // The gradients are built once and cached. Column x shows hue (x+180) mod 360 in the first and
    // (x+300) mod 360 in the second; row y shows value 255 - y.
    if (imgVerlaufR == null)
    {
      imgVerlaufR = new Image(theMainActivity, null, 360, 255);
      int[] clrLine = imgVerlaufR.GetLine(0);
      for (int y = 0; y < 255; y++)
      {
        for (int x = 0; x < 360; x++)
          clrLine[x] = RGBfromHSV((x + 180) % 360, 255, 255 - y);
        imgVerlaufR.SetLine(y, clrLine);
      }
    }
    Bitmap bmVerlaufR = imgVerlaufR.GetBitmap();

    if (imgVerlaufG == null)
    {
      imgVerlaufG = new Image(theMainActivity, null, 360, 255);
      int[] clrLine = imgVerlaufG.GetLine(0);
      for (int y = 0; y < 255; y++)
      {
        for (int x = 0; x < 360; x++)
          clrLine[x] = RGBfromHSV((x + 300) % 360, 255, 255 - y);
        imgVerlaufG.SetLine(y, clrLine);
      }
    }
    Bitmap bmVerlaufG = imgVerlaufG.GetBitmap();

    // The gradients are scaled to 30 % of the image width and placed at 4/20 of the width, at 5/20
    // and 15/20 of the height.
    float fVerlaufScale = theWorkImage.GetWidth() * 0.3f / bmVerlaufG.getWidth();
    int FarbOffs = theWorkImage.GetWidth() * 4 / 20;
    int VerlOffsH_Verl = theWorkImage.GetHeight() * 5 / 20;
    int VerlOffsH_Grün = theWorkImage.GetHeight() * 15 / 20;

    theWorkImage.InsertScaled(bmVerlaufR, fVerlaufScale, FarbOffs, VerlOffsH_Verl);
    theWorkImage.InsertScaled(bmVerlaufG, fVerlaufScale, FarbOffs, VerlOffsH_Grün);


    // red clr
    int hweg = (hv1 - 180 + 360) % 360;
    // The column of hue hv1 in the first gradient is (hv1 - 180) mod 360, measured here relative
    // to column 180. Pure red (hv1 = 0) lands on column 180, with the crosshair exactly at
    // FarbOffs.
    theWorkImage.Line((int) (FarbOffs + (hweg - 180) * fVerlaufScale),
            VerlOffsH_Verl - (int) (127 * fVerlaufScale),
            (int) (FarbOffs + (hweg - 180) * fVerlaufScale),
            VerlOffsH_Verl + (int) (127 * fVerlaufScale),
            1, colFadenKreuz);
    // Horizontal line at the row of value vv1, placed 127 - (255 - vv1) scaled rows above the
    // gradient's reference row, so vv1 = 255 sits 127 rows up.
    theWorkImage.Line((int) (FarbOffs - (180 * fVerlaufScale)),
            VerlOffsH_Verl - (int) (((127 - (255 - vv1)) * fVerlaufScale)),
            (int) (FarbOffs + (180 * fVerlaufScale)),
            VerlOffsH_Verl - (int) (((127 - (255 - vv1)) * fVerlaufScale)),
            1, colFadenKreuz);

    // green clr
    hweg = (hv2 - 60 - 240 + 360) % 360;
    // The second gradient starts at hue 300, so the column of hv2 is (hv2 - 300) mod 360, and pure
    // green (120) again lands on column 180.
    theWorkImage.Line((int) (FarbOffs + (hweg - 180) * fVerlaufScale),
            VerlOffsH_Grün - (int) (127 * fVerlaufScale),
            (int) (FarbOffs + (hweg - 180) * fVerlaufScale),
            VerlOffsH_Grün + (int) (127 * fVerlaufScale),
            1, colFadenKreuz);
    theWorkImage.Line((int) (FarbOffs - (180 * fVerlaufScale)),
            VerlOffsH_Grün - (int) (((127 - (255 - vv2)) * fVerlaufScale)),
            (int) (FarbOffs + (180 * fVerlaufScale)),
            VerlOffsH_Grün - (int) (((127 - (255 - vv2)) * fVerlaufScale)),
            1, colFadenKreuz);


    //
    // Kontrollfeld
    //
    int clr1 = RGBfromHSV((hv1 + 0) % 360, 255, vv1);
    // The swatches use full saturation whatever saturation values were requested.
    int clr2 = RGBfromHSV((hv2 + 0) % 360, 255, vv2);

    // The swatches span half the image width, centred on 0.675 of the width, one above and one
    // below the preview.
    int left = (int) (theWorkImage.GetWidth() * 0.675) - theWorkImage.GetWidth() / 4;
    int right = left + theWorkImage.GetWidth() / 2;
    int top = (int) (theWorkImage.GetHeight() * 5.0 / 20.0) - (int) ((float) imgVerlaufR.GetHeight() * fVerlaufScale) / 2;
    int bottom = theWorkImage.GetHeight() / 2 - theWorkImage.GetHeight() / 4 - theWorkImage.GetHeight() / 20;
    theWorkImage.Rect(left, top, right, bottom, clr1);

    top = (int) (theWorkImage.GetHeight() * 15.0 / 20.0) + (int) ((float) imgVerlaufR.GetHeight() * fVerlaufScale) / 2;
    bottom = theWorkImage.GetHeight() / 2 + theWorkImage.GetHeight() / 4 + theWorkImage.GetHeight() / 20;
    theWorkImage.Rect(left, top, right, bottom, clr2);


    // The fields overwritten for the preview are saved here and restored after it is drawn.
    int tempRed, tempGreen, tempBlackInDark = 0;

    Spec_Base mySpec = null;

    int theMode;

    // Index 1 previews the filter colours with SpecSchober in mode 6085. Index 2 previews the
    // BiBal colours and background with SpecBiBal in mode 3037. Any other index previews the
    // red/green colours with SpecRG in mode 1004.
    if (theTestIdx == 1)
    {
      tempRed = filterRed;
      tempGreen = filterGreen;
      filterRed = clr1;
      filterGreen = clr2;
      mySpec = new SpecSchober(theMainActivity);
      theMode = 6085;
    }
    else if (theTestIdx == 2)
    {
      tempRed = bibalRed;
      tempGreen = bibalGreen;
      tempBlackInDark = bibalBackground;
      bibalRed = clr1;
      bibalGreen = clr2;
      bibalBackground = pIbs;
      mySpec = new SpecBiBal(theMainActivity);
      theMode = 3037;
    }
    else
    {
      tempRed = colorRed;
      tempGreen = colorGreen;
      colorRed = clr1;
      colorGreen = clr2;
      mySpec = new SpecRG(theMainActivity);
      theMode = 1004;
    }

    mySpec.Init(theMainActivity);

    // The test draws into a half-size image, which is inserted at (0.675·width, height/2) and then
    // recycled.
    Image ndlView = new Image(theMainActivity,
            null,
            theWorkImage.GetWidth() / 2,
            theWorkImage.GetHeight() / 2);

    mySpec.GetImage(ndlView, theMode);
    theWorkImage.Insert(ndlView.GetBitmap(),
            (int) (theWorkImage.GetWidth() * 0.675),
            theWorkImage.GetHeight() / 2);
    theWorkImage.Show();

    ndlView.recycle();

    // Restores the saved colours. The CC command with code 2 sets the new colours again afterwards
    // when they are to be kept.
    if (theTestIdx == 1)
    {
      filterRed = tempRed;
      filterGreen = tempGreen;
    }
    else if (theTestIdx == 2)
    {
      bibalRed = tempRed;
      bibalGreen = tempGreen;
      bibalBackground = tempBlackInDark;
    }
    else
    {
      colorRed = tempRed;
      colorGreen = tempGreen;
    }
  }

  /**
   * Copies between any mix of local paths and "smb:" URLs. Two local paths go through copyFile.
   * Otherwise a worker thread copies in 1 MB blocks while this thread polls every 100 ms, so the
   * call still blocks until the copy ends. Returns false on any exception or failed close, and
   * copies the source's modification time when it is known.
   */
  public static boolean copySmbFile(String uSource, String uTarget, NtlmPasswordAuthentication auth)
  {
    // Prüfen ob source Netzwerk ?
    boolean srcIsSmb = uSource.toLowerCase().startsWith("smb:") ? true : false;

    // Prüfen ob target Netzwerk ?
    boolean dstIsSmb = uTarget.toLowerCase().startsWith("smb:") ? true : false;

    // Prüfen ob keiner im Netzwerk liegt
    if ((! srcIsSmb) && (! dstIsSmb))
    {
      try
      {
        return copyFile(uSource, uTarget);
      }
      catch (IOException e)
      {
        return false;
      }
    }

    // A local class, so the copy can read the effectively final arguments; rslt is read after the
    // thread has ended.
    class CopyThread extends Thread
    {
      boolean rslt;

      public void run()
      {
        rslt = true;
        SmbFile sFile = null;
        SmbFile tFile = null;
        InputStream in = null;
        OutputStream out = null;

        try
        {
          long dtLastModified = 0;

          // Source festlegen
          if (srcIsSmb)
          {
            sFile = new SmbFile(uSource, auth);
            in = new SmbFileInputStream(sFile);
            dtLastModified = sFile.lastModified();
          }
          else
          {
            File sFileTmp = new File(uSource);
            in = new FileInputStream(sFileTmp);
            dtLastModified = sFileTmp.lastModified();
          }

          // Target festlegen
          if (dstIsSmb)
          {
            tFile = new SmbFile(uTarget, auth);
            out = new SmbFileOutputStream(tFile);
          }
          else
          {
            File tFileTmp = new File(uTarget);
            out = new FileOutputStream(tFileTmp);
          }

          // Blockweise kopieren
          byte[] buffer = new byte[1024*1024];
          int len;
          // Reads until read returns 0 or -1, writing each block with its actual length.
          do
          {
            if (srcIsSmb) len = in.read(buffer);
            else len = in.read(buffer);

            if (len > 0)
            {
              if (dstIsSmb) out.write(buffer, 0, len);
              else out.write(buffer, 0, len);
            }
          }
          while (len > 0);

          // A source modification time of 0 means unknown, so none is set on the target.
          if (dtLastModified != 0)
          {
            if (dstIsSmb)
            {
              tFile.setLastModified(dtLastModified);
            }
            else
            {
              File tFileTmp = new File(uTarget);
              tFileTmp.setLastModified(dtLastModified);
            }
          }
        }
        catch (Exception ex)
        {
          rslt = false;
        }
        finally
        {
          if (out != null)
          {
            try
            {
              out.close();
            }
            catch (IOException ioex1)
            {
              rslt = false;
            }
          }
          if (in != null)
          {
            try
            {
              in.close();
            }
            catch (IOException ioex2)
            {
              rslt = false;
            }
          }
        }
      }
    }

    // Android raises NetworkOnMainThreadException for network I/O on its main thread, so the SMB
    // streams are opened and used only on the worker thread while this one waits.
    CopyThread executor = new CopyThread();
    executor.start();
    while (executor.isAlive())
    {
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
      }
    }

    return executor.rslt;
  }

  /**
   * Copies one local file with a channel transfer, then gives the copy the source's modification
   * time. An IOException from opening or transferring propagates; the return value is false only
   * when setting the time fails.
   */
  public static boolean copyFile(String sSourceName, String sDestinationName) throws IOException
  {
    boolean bSuccess = true;

    FileInputStream is = null;

    FileOutputStream os = null;

    FileChannel source = null;
    FileChannel destination = null;

    File srcFile = new File(sSourceName);
    long dtLastModified = srcFile.lastModified();
    File dstFile = new File(sDestinationName);

    try
    {
      is = new FileInputStream(srcFile);

      source = is.getChannel();

      os = new FileOutputStream(dstFile);

      destination = os.getChannel();
      // The whole size is requested in one transferFrom call, starting at position 0.
      destination.transferFrom(source, 0, source.size());
    }
    finally
    {
      if (source != null)
        source.close();
      if (is != null)
        is.close();
      if (destination != null)
        destination.close();
      if (os != null)
        os.close();
    }

    if (dstFile.exists())
    {
      bSuccess &= dstFile.setLastModified(dtLastModified);
    }
    return bSuccess;
  }

  /**
   * Uses the active network. No active network counts as offline; a connection still being set up
   * counts as online.
   */
  public boolean IsInternetConnected()
  {
    ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo netInfo=cm.getActiveNetworkInfo();

    return (netInfo != null) && netInfo.isConnectedOrConnecting();
  }

  /**
   * Downloads this device type's APK into the Downloads directory and reports progress to the
   * Bluetooth controller as "CU2nnn" percent. On success it opens the package installer and
   * finishes the activity. It blocks the calling thread until the download ends and returns false
   * when the download failed.
   */
  public boolean InternetUpdate()
  {

    int percDone;
    String srcFileName = null;

    srcFileName = GetInternetUpdateFilename();
    String downloadPath = getDownloadPath();
    (new File(downloadPath)).mkdirs();
    String dstFileName = downloadPath + "/" + getApknameFromDevtype();


    InternetDownload idlSPI = new InternetDownload(srcFileName, dstFileName);
    idlSPI.start();

    int lastPercDone = 0;
    // Progress is polled every 10 ms and sent only when the integer percentage changes; 0.374
    // sends "CU2037".
    while (idlSPI.IsRunning())
    {
      percDone = (int) (idlSPI.GetProgress() * 100);

      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
      }
      if (percDone != lastPercDone)
      {
        bt.Send(String.format(Locale.US, "CU2%03d\r\n", percDone));
      }
      lastPercDone = percDone;
    }

    // The controller is sent "CU2100" at the end even if the last polled value was lower.
    if (lastPercDone != 100)
      bt.Send("CU2100\r\n");

    // A result of 0 means the download succeeded; the installer is started with the file's URI.
    if (idlSPI.GetResult() == 0)
    {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(Uri.fromFile(new File(dstFileName)), "application/vnd.android.package-archive");
      startActivity(i);
      finish();
      return true;
    }

    return false;
  }

    /**
     * Returns the Wi-Fi MAC, switching Wi-Fi on for up to 50 × 100 ms when it was off. The address
     * is read from the wlan0 interface as upper-case, colon-separated hex, falling back to
     * WifiInfo.getMacAddress() if that gave nothing. Wi-Fi is switched off again when it was off
     * before, and on one specific release string. A wlan0 without a hardware address returns null.
     */
    public String getWifiMACAddress() {
        if (myWifiMacAdress != null) return myWifiMacAdress;

        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean bWifiWasOn = false;
        if (wifiManager != null) {
            bWifiWasOn = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ||
                    wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
            // Wi-Fi is switched on only when it was neither enabled nor enabling; the wait gives
            // up after 50 checks.
            if (bWifiWasOn == false) wifiManager.setWifiEnabled(true);
            int timeout = 2 * 25;
            while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED && (timeout--) > 0)
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
        }

        try {                                                           // ab android 6 liefert getConnectionInfo().mac 02:00:00:00:00:00
            List<NetworkInterface> interfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Only the interface named wlan0 (any case) is used. Its bytes are formatted as
            // "%02X:" and the trailing colon removed, so bytes 00 1A ... give "00:1A:...".
            for (NetworkInterface ni : interfaceList) {
                if (!ni.getName().equalsIgnoreCase("wlan0"))
                    continue;
                byte[] hardwareAddress = ni.getHardwareAddress();
                if (hardwareAddress == null) {
                    return null;
                }
                StringBuilder res1 = new StringBuilder();
                for (byte aHardwareAddress : hardwareAddress) {
                    String ss = String.format("%02X:", aHardwareAddress);
                    res1.append(ss);
                }
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);   // last colon
                }
                // Stores the result in the static cache so later calls skip the Wi-Fi work.
                myWifiMacAdress = res1.toString();

            }
        } catch (Exception ignored) {
        }

        if (myWifiMacAdress == null && wifiManager != null) {
            WifiInfo wi = wifiManager.getConnectionInfo();
            myWifiMacAdress = wi.getMacAddress();
        }

        String s = android.os.Build.VERSION.RELEASE;
        if (bWifiWasOn == false || s.equalsIgnoreCase("4.4.3")) {
            if (wifiManager != null) wifiManager.setWifiEnabled(false);          // Do NOT leave our WiFi turned on !
        }

        return (myWifiMacAdress);
    }


    /**
     * Runs CheckBlockNet on its own thread and waits for it in 50 ms steps. Returns true when it
     * loaded a license buffer, which it leaves in licByteBufferFromBlockNet and
     * licFilenameFromBlockNet for HandleNoLicense.
     */
    boolean isInBlockNet() {
        CheckBlockNet cbn = new CheckBlockNet();
        cbn.start();
        while (cbn.isAlive()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
        }
        return (licByteBufferFromBlockNet != null);
    }


    /**
     * Returns one of two NTLM credential sets, chosen by bBSD.
     */
    public NtlmPasswordAuthentication getBlockNetAuth() {
        if (bBSD)
            return (new NtlmPasswordAuthentication("EXAMPLEDOMAIN", "example.user", "<PASSWORD_1>"));
        else
            return (new NtlmPasswordAuthentication("EXAMPLEDOMAIN", "exampleuser", "<PASSWORD_2>"));
    }

    /**
     * Directory of the license files on an SMB share. The host comes from the system property
     * "blocknet.host", with a different fixed default for each bBSD value.
     */
    public String getBlockLicPath() {
        if (bBSD)
            return (String.format(Locale.US, "smb://%s/Eigene Produkte/+Sehzeichengeräte/[übergreifend]/MiniSter/lics", System.getProperty("blocknet.host", "192.168.177.2")));
        else
            return (String.format(Locale.US, "smb://%s/Eigene Produkte/Sehzeichengeräte/MiniSter/lics", System.getProperty("blocknet.host", "192.168.177.110")));
    }


    /**
     * Fallback when no license was loaded. It writes a start.log fingerprint (Wi-Fi MAC, Bluetooth
     * MAC, build serial) to a single USB stick, then looks for a license file on the network share
     * and then on the stick, and asks the user whether to import it. Returns true when a license
     * buffer was found, or at once when wolt is non-zero.
     */
    private boolean HandleNoLicense() {

        if (!bCanBeBeamerBox)
            Toast.makeText(this, "No configuration file found.\nTerminating.", Toast.LENGTH_LONG).show();
        // With a non-zero wolt nothing else is done, and the caller treats the license as handled.
        if (wolt != 0) return true;

        String Wifimac = getWifiMACAddress();
        String ApMac = bt.getMacAddress();
        if (ApMac == null) ApMac = "Ad ap te r= nu ll";

        // Serial and hardware name, concatenated and upper-cased; their first 12 bytes go into the
        // fingerprint.
        String serial = (Build.SERIAL + Build.HARDWARE).toUpperCase(Locale.US);

        // strip the colons from the first 12 hex digits of each MAC
        byte[] ApMacA = ApMac.getBytes();
        // Worked example for "AA:BB:CC:DD:EE:FF": i=2 skips the first colon (idx 1), i=4 the
        // second (idx 2), and so on, so bytes 0..11 become "AABBCCDDEEFF".
        int idx = 0;
        for (int i = 2; i < 12; i++) {
            if (((i + idx + 1) % 3) == 0) idx++;
            ApMacA[i] = ApMacA[i + idx];
        }
        byte[] WifiMacA = Wifimac.toUpperCase(Locale.US).getBytes();
        idx = 0;
        for (int i = 2; i < 12; i++) {
            if (((i + idx + 1) % 3) == 0) idx++;
            WifiMacA[i] = WifiMacA[i + idx];
        }


        byte[] serialA = serial.getBytes();

        // interleave wifi mac, bt mac and serial, then spread with a colon after every two bytes
        byte[] start_log = new byte[12 * 3 + 17];
        // Positions 0..35 interleave the three sources byte by byte: Wi-Fi, Bluetooth, serial,
        // Wi-Fi, and so on.
        for (int i = 0; i < 12; i++) {
            start_log[i * 3 + 0] = WifiMacA[i];
            start_log[i * 3 + 1] = ApMacA[i];
            start_log[i * 3 + 2] = serialA[i];
        }


        // idx starts at 35, the last interleaved byte. Walking both indexes down, each position i
        // with (i+1) % 3 == 0 becomes ':' and the rest take the byte at idx, so 36 data bytes and
        // 17 colons fill the 53 bytes as "xy:xy:...". i never falls below idx, so no byte is
        // overwritten before it is moved.
        idx = 16 + 3 + 17 - 1;
        for (int i = start_log.length - 1; i >= 0; i--) {
            if (((i + 1) % 3) == 0) {
                start_log[i] = ':';
            } else {
                start_log[i] = start_log[idx--];
            }
        }

        byte[] localLicFile = null;
        String localLicFilename = null;
        // A license from the network share takes precedence; the USB stick is searched only when
        // none was found there.
        final boolean bSomeLicEarlierFound = isInBlockNet();
        if (bSomeLicEarlierFound) {
            localLicFile = licByteBufferFromBlockNet;
            localLicFilename = licFilenameFromBlockNet;
        }

        // The stick path needs exactly one stick, and start.log is written to its root before the
        // search.
        if (bSomeLicEarlierFound == false && (usbStick.getNumSticks() == 1)) {
            File lFile = null;
            String lPath = usbStick.getStickPaths()[0];

            File myFile;
            try {
                myFile = new File(lPath, "start.log");
                myFile.createNewFile();
                FileOutputStream o = new FileOutputStream(myFile);
                o.write(start_log);
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            boolean bLicFound = false;

            String[] filegroup = null;
            if (bLicFound == false) {
                // The stick must hold at least five files in "lics" whose names are 16 characters
                // long and end in "cfg".
                File lFile3 = new File(usbStick.getStickPaths()[0] + "/lics");
                filegroup = lFile3.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (name.length() == 16 && name.endsWith("cfg"));
                    }
                });
                if (filegroup == null)
                    bLicFound = false;
                else if (filegroup.length < 5)
                    bLicFound = false;
                else bLicFound = true;
            }

            if (bLicFound) {
                String[] apks = null;
                if (bLicFound == true) {
                    File lFile2 = new File(usbStick.getStickPaths()[0]);
                    // Exactly one APK is expected in the stick root. Its name is matched against
                    // getApknameFromDevtype() for device types 0 to 9, which leaves theDevType set
                    // to the matching type, or to 9.
                    apks = lFile2.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return (name.endsWith("apk"));
                        }
                    });
                    if (apks.length != 1) bLicFound = false;
                    boolean bFound = false;
                    for (int i = 0; i < 10; i++) {
                        theDevType = i;
                        if (getApknameFromDevtype().equals(apks[0])) {
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound) bLicFound = false; // Apk not found
                }


                if (bLicFound) {
                    // The license file is the APK's name with its "apk" ending replaced by "cfg",
                    // in the stick root, so "X.apk" leads to "X.cfg".
                    localLicFilename = usbStick.getStickPaths()[0] + "/" + getApknameFromDevtype().substring(0, getApknameFromDevtype().length() - 3) + "cfg";
                    lFile = new File(localLicFilename);
                    if (lFile.exists() == false) bLicFound = false;
                    // Files shorter than 74 bytes are rejected.
                    if (lFile.length() < 74) bLicFound = false;

                } else localLicFilename = null;
                if (bLicFound) {
                    localLicFile = new byte[(int) (lFile.length())];
                    try {
                        FileInputStream f = new FileInputStream(lFile);
                        f.read(localLicFile);
                        f.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        // Builds 16-bit little-endian words from the file bytes; afterwards the first half of
        // licInt holds those words, e.g. bytes 0x34 0x12 give 0x1234.
        if (localLicFile != null) {
            int[] licInt = new int[localLicFile.length];
            for (int i = 0; i < localLicFile.length; i++) {
                int j = (int) localLicFile[i];
                if (j < 0) j += 256;
                licInt[i] = (short) j;
            }
            // combine little-endian byte pairs into 16 bit words
            for (int i = 0; i < (localLicFile.length) / 2; i++) {
                licInt[i] = localLicFile[i * 2 + 1];
                if (licInt[i] < 0) licInt[i] += 256;
                licInt[i] = (short) (licInt[i] << 8);
                int i1 = (localLicFile[i * 2]);
                if (i1 < 0) i1 += 256;
                licInt[i] += i1;
            }

            // The check number joins words 4 and 5 (bytes 8 to 11) as unsigned values and adds
            // one: bytes 34 12 02 00 give 0x1234 + (2 << 16) + 1 = 135733. The dialog shows it
            // next to the Bluetooth MAC.
            int checkNumber = 0;
            if (licInt[4] < 0) licInt[4] += 65536;
            if (licInt[5] < 0) licInt[5] += 65536;


            checkNumber = licInt[4] + (licInt[5] << 16);
            checkNumber += 1;

            Context context = this;
            AlertDialog.Builder alert_box = new AlertDialog.Builder(context);

            final String licPath = String.format("%s", localLicFilename);

            // "Ja" imports the file via updateFromMasterLic and finishes the activity if that
            // fails; "Nein" finishes in any case. After a successful import from the share, an
            // SmbFile is built for the "Pictures2Copy/" folder next to the license path.
            alert_box.setTitle(getApknameFromDevtype())
                    .setMessage(String.format(Locale.US, "%s %d", bt.getMacAddress(), checkNumber))
                    .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int hmm) {
                            boolean bGotLicenseUpdate = theLicenses.updateFromMasterLic(licPath);
                            if (!bGotLicenseUpdate) finish();
                            else {
                                if (bSomeLicEarlierFound) {
                                    String mCurrentBlockLicenseFile = getBlockLicPath();
                                    NtlmPasswordAuthentication auth = getBlockNetAuth();
                                    String mCurrentDirectory = mCurrentBlockLicenseFile.substring(0, mCurrentBlockLicenseFile.lastIndexOf('/') + 1);
                                    String mPictureDirectory = mCurrentDirectory + "Pictures2Copy/";
                                    try {
                                        new SmbFile(mPictureDirectory, auth);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                        }
                    }).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int hmm) {
                    finish();
                }
            }).show();
        }
        return (localLicFile != null);
    }


    /**
     * Normally releases every peripheral, stops all timers, reports "O0", parks the distance meter
     * and drops the scheme, tests and images, which onResume rebuilds. When the FTDI device count
     * has grown since the last count, the pause is taken as the distance meter box powering up and
     * everything is left running.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // The stored count is updated, so the same device does not trigger this again on the next
        // pause.
        if (ftD2xx != null) {
            int numD2XXDevs = ftD2xx.createDeviceInfoList(this);
            if (numD2XXDevs > howManyFTDIsFound) {
                onPauseCausedByDistancePowerOn = true;
                howManyFTDIsFound = numD2XXDevs;
                return;       // Distancemeter Boxpower wird eingeschaltet
            }
        }
        onPauseCausedByDistancePowerOn = false;

        if (dongle != null) {
            dongle.setBacklightOn(true);
            dongle.stop();
            dongle = null;
        }
        if (cs600 != null) {
            cs600.exit();
            cs600 = null;
        }
        if (rc420 != null) {
            rc420.exit();
            rc420 = null;
        }
        if (cs600ir != null) {
            cs600ir.exit();
            cs600ir = null;
        }
        if (hcp7000 != null) {
            hcp7000.exit();
            hcp7000 = null;
        }
        if (usbStick != null) {
            usbStick.stop();
            usbStick = null;
        }
        if (regler != null) {
            regler.stop();
            regler = null;
        }
        if (irregler != null) {
            irregler.stop();
            irregler = null;
        }
        if (gdt != null) {
            gdt.stop();
            gdt = null;
        }


        StopSST();
        stopFullscreenTimer();

        if (screenHelper != null) screenHelper.stopCachingBackgrounds();

        // Controllers are told the screen is off before Bluetooth is stopped further down.
        if (bt != null) bt.Send("O" + "0" + "\r\n");
        // Distance falls back to savedDistance, plus the 3D offset when covered, and the meter's
        // target to savedDistance.
        theDistance = savedDistance;

        if (mirrorSensor != null && MirrorSensor.isCovered()) theDistance += distOffset3D;

        if (dist != null) {
            dist.setSollDist(savedDistance);
            dist.standby(true);
        }

        // The battery receiver is registered only when dist was created, so dist guards the
        // unregister call.
        if (dist != null && mBatteryChangeReceiver != null) unregisterReceiver(mBatteryChangeReceiver);

        if (dist != null) dist.disConnect();
        dist = null;

        if (theSpecs != null) theSpecs.SetInactive();

        if (bt != null) {
            bt.stop();
            bt = null;
        }
        if (screen2 != null) {
            screen2.disConnect();
            screen2 = null;
        }

        theScheme = null;
        theOptotype = null;
        theSpecs = null;
        theWorkImage = null;

        if (theWorkImageLeft != null) theWorkImageLeft.recycle();
        theWorkImageLeft = null;
        if (theWorkImageRight != null) theWorkImageRight.recycle();
        theWorkImageRight = null;

        if (dongle != null) {
            dongle.stop();
        }
        if (rahmen != null) {
            rahmen.stop();
            rahmen = null;
        }
        if (mirrorSensor != null) {
            mirrorSensor.pause();
        }

        if (bUseExplicitGC) Runtime.getRuntime().gc();
    }


    void DeleteFromCache(String prefixName) {
        String[] list = getCacheDir().list();
        if (list == null) return;
        int sprefix = prefixName.length();

        if (sprefix == 0) {
            for (String value : list) {
                if (value.endsWith(".pg3")) {
                    File tmp = new File(getCacheDir() + "/" + value);
                    tmp.delete();
                }
            }
        } else {
            for (String value : list) {
                if (value.startsWith(prefixName)) {
                    if (!value.endsWith(".pg3")) continue;
                    if ((value.charAt(sprefix) == '_') || (value.charAt(sprefix) == '.')) {
                        File tmp = new File(getCacheDir() + "/" + value);
                        tmp.delete();
                    }
                }
            }
        }
    }

    public int havePermission(int ID) {
        if (askingUserFor != null)
            if (isIntInArray(askingUserFor, ID))
                return (PERMISSION_GETTING);      // request still pending
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (checkSelfPermission(permissionString[ID]));
        else
            return (PackageManager.PERMISSION_GRANTED);
    }

    public void askUserForPermission(int ID) {
        if (askingUserFor == null) askingUserFor = new int[1];
        askingUserFor = addIntToArray(askingUserFor, ID, true);
        ActivityCompat.requestPermissions(this, new String[]{permissionString[ID]}, ID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        askingUserFor = removeIntFromArray(askingUserFor, requestCode);
    }


    private void backupAndCheckPrefs() {
        byte[] prefBytes = null;

        String strPreferenceBackupFile = strFileDir;
        String s = strPreferenceBackupFile.substring(0, strPreferenceBackupFile.lastIndexOf('/'));
        String mPrefFilePath = s + "/shared_prefs/MainActivity.xml";
        s = strDownloadDir + "/" + getResources().getString(R.string.app_name) + ".xml";
        String mArchFilePath = s;

        File file = new File(mPrefFilePath);
        if (!file.exists()) {
            // restore the preferences from the backup copy
            boolean bLoadState = false;
            file = new File(mArchFilePath);
            if (file.exists()) {
                try {
                    prefBytes = new byte[(int) (file.length())];
                    FileInputStream f = new FileInputStream(file);
                    try {
                        f.read(prefBytes);
                    } finally {
                        f.close();
                    }
                    bLoadState = true;
                } catch (IOException ignored) {
                }
            }

            if (bLoadState) {
                SharedPreferences.Editor ed;
                ed = getPreferences(MODE_PRIVATE).edit();
                int i = 0;
                while (i + 1 < prefBytes.length) {
                    while ((i + 1 < prefBytes.length) && (prefBytes[i] <= 32))
                        i++;
                    String line = "";
                    while (prefBytes[i] != '\n') {
                        if (i + 1 >= prefBytes.length) {
                            break;
                        }
                        line += String.format("%c", prefBytes[i]);
                        i++;
                    }
                    Log.i("Prefs", line);
                    while ((i + 1 < prefBytes.length) && (prefBytes[i] <= 32)) i++;

                    String value = "";
                    int startQuote = line.indexOf(" value=\"");
                    if (startQuote > 0) {
                        startQuote += " value=\"".length();
                        int endQuote = line.substring(startQuote).indexOf('\"');
                        value = line.substring(startQuote).substring(0, endQuote);
                    }
                    String varName = "";
                    int endName = line.indexOf(" name=\"");
                    if (endName > 0) {
                        endName += " name=\"".length();
                        int endQuote = line.substring(endName).indexOf('\"');
                        varName = line.substring(endName).substring(0, endQuote);

                        if (line.startsWith("<int ")) {
                            int val = Integer.valueOf(value);
                            ed.putInt(varName, val);
                        } else if (line.startsWith("<long ")) {
                            long val = Long.valueOf(value);
                            ed.putLong(varName, val);
                        } else if (line.startsWith("<float ")) {
                            float val = Float.valueOf(value);
                            ed.putFloat(varName, val);
                        } else if (line.startsWith("<boolean ")) {
                            boolean bVal = value.contentEquals("true");
                            ed.putBoolean(varName, bVal);
                        } else if (line.startsWith("<string ")) {
                            value = line.substring(line.indexOf('>', endName) + 1, line.lastIndexOf("</string>"));
                            ed.putString(varName, value);
                        }
                    }
                }
                ed.apply();

            }

        } else {
            try {
                copyFile(mPrefFilePath, mArchFilePath);
            } catch (IOException ignored) {
            }
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("onCreate", "");

		strFileDir = getFilesDir().getAbsolutePath();
		strPictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		strMusicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
		strDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		backupAndCheckPrefs();
		Pref = getPreferences(Context.MODE_PRIVATE);

		bt = new Bluetooth(this);
		bCanBeBeamerBox = false;
		bCanOnlyBeBeamerBox = false;
		settings = null;
		String s = bt.getName();
		// a device name ending in "_" + six digits + "_1" or "_2" marks a beamer box
		if (s != null) {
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

		if (theLicenses.GetDeviceType() == 6) {
			for (int nr = 10105; nr <= 10905; nr++) {
				theLicenses.AddTestLic(nr);
			}
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(theLicenses.GetTrennung() == 8 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);


		if (!bCanBeBeamerBox) {
			if (wolt == 0) {
				if (s != null) {
					s = s.toLowerCase(Locale.US);
					if (s.startsWith("jt_smartpc02") || s.startsWith("block_box") || s.startsWith("s82") || s.startsWith("boundary dev") || s.startsWith("nitrogen") || s.startsWith("mxiii-g") || s.startsWith("rk68") || s.startsWith("rk3368") || s.startsWith("galaxy tab s2") || s.startsWith("orbsmart")) {
						s = String.format(Locale.US, "%s%s", theLicenses.GetBlockSnPrefix(), theLicenses.GetBlockSNr());
						if (theLicenses.IsLoded()) bt.setName(s);
					}
				}
			}
		}


		WindowManager.LayoutParams lp = getWindow().getAttributes();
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
		theDevClass = (theDevType == DEV_MINIPHOR || theDevType == DEV_MIKROPHOR)
				? DC_NEAR
				: (theDevType == DEV_BINOPHOR ? DC_TABLE : DC_FAR);



		theDisplay = theLicenses.GetDisplay();



		theSepLicensed = theLicenses.GetTrennung();
		theSep = theSepLicensed;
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

		theScreensize = (double)Pref.getFloat("ScreenSize", (float)theScreensize);

		if (name.contentEquals("Nexus 10")) theScreensize = 10;
		else if (name.contentEquals("Nexus 7")) theScreensize = 7;
		else if (name.contentEquals("SM-T713")) theScreensize = 8; //Tab S2 8"
		else if (name.contentEquals("SM-T715")) theScreensize = 8; //GALAXY Tab S2 8"
		else if (name.contentEquals("SM-T719")) theScreensize = 8; //GALAXY Tab S2
		else if (name.contentEquals("Neffos C5 Max")) theScreensize = 5.5;
		else if (name.contentEquals("LG-M700")) theScreensize = 5.12;
		thePitch = theScreensize * 25.4 / Math.sqrt(theScreenSizePX.x*theScreenSizePX.x + theScreenSizePX.y*theScreenSizePX.y);

		schieldata.reset();
		
		visusSupported = new int[] {
		    25, 32, 40, 50, 63, 80, 100, 125, 140, 160,
		    200, 250, 300, 320, 400, 500, 600, 630, 700, 800,
		    900, 1000, 1100, 1200, 1250, 1400, 1500, 1600, 1800, 2000,
		    2200, 2500, 2800, 3000
		};

		boolean bDoInitCurveValues = (theDevType == DEV_MINIPHOR || theDevType == DEV_MIKROPHOR || theDevType == DEV_POLAPHOR || theDevType == DEV_POLAPHORHD);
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
		if (theDevType == DEV_MINIPHOR || theDevType == DEV_MIKROPHOR) {
			if (theScreensize < 20) theMiniFactor = -1;
			else if (theScreensize == 20) theMiniFactor = 0;
			else theMiniFactor = 1;
		}
		theMiniFactor = 1;

		theRandomMode = Pref.getInt("Random", 1);
		int White_in_Blocks = Pref.getInt("WhiteBreak", 0);
		whiteBreak = White_in_Blocks == 0 ? 0 : 75;

		theMirror = Pref.getBoolean("Mirror", false);

		theVisusDesc = Pref.getInt("ShowVis", SHOWVIS_VISUS);

		theSSType = Pref.getInt("ScreenSaverType", (theDevType == DEV_BINOPHOR) ? 0 : 1);

		theSSTime1 = Pref.getInt("ScreenSaverTime1", -1);
		if (theSSTime1 == -1) {
			theSSTime1 = theDevType == DEV_BINOPHOR ? 1800 * 1000 : 300 * 1000;
			Pref.edit().putInt("ScreenSaverTime1", theSSTime1).apply();
		}

		theSSTime2 = Pref.getInt("ScreenSaverTime2", -1);
		if (theSSTime2 == -1) {
			theSSTime2 = theDevClass == DC_NEAR ? 300 * 1000 : ((theDevType == DEV_BINOPHOR) ? 1800 * 1000 : 1800 * 1000);
			Pref.edit().putInt("ScreenSaverTime2", theSSTime2).apply();
		}

		theOfftime = Pref.getInt("DeviceOffTime", -1);
		if (theOfftime == -1) {
			theOfftime = theDevClass == DC_NEAR ? 600 * 1000 : 2 * 3600 * 1000;
			Pref.edit().putInt("DeviceOffTime", theOfftime).apply();
		}

		bDistDefaultOn = Pref.getBoolean("DistanceDefaultOn", true);
		bDistFound =  Pref.getBoolean("DistAvail", false);

		String sScheme = "StartScheme";
		defaultScheme = Pref.getInt(sScheme + "", theDevType == DEV_MINIPHOR ? 2 : 1);
		String sSpec = "StartSpec";
		defaultSpec = Pref.getInt(sSpec + "", 0);
		String sGr = "StartGroup";
		defaultGroup = Pref.getInt(sGr + "", theDevType == DEV_POLASKOP ? 4 : 2);
		String sVis = "StartVisus";
		defaultVisus = Pref.getInt(sVis + "", 630);
		String sMask = "StartMask";
		defaultMask = Pref.getInt(sMask + "", 0);

		String sRG = "StartRG";
		defaultRG = Pref.getInt(sRG + "", 0) != 0 ? true : false;


		float fSerialVer = 1.17f;
		serialVersion = Pref.getFloat("serialVersion", fSerialVer);

		int savedDistance2 = 400;
		if (theDevClass == DC_FAR) savedDistance2 = 4000;
		savedDistance = Pref.getInt("Distance", savedDistance2);
		if ((theDevType == DEV_BINOPHOR) && (savedDistance > 500)) savedDistance = 400;
		if (savedDistance <= 0 || savedDistance > 12000) {
			savedDistance = theScreensize > 20 ? 4000 : 400;
			SharedPreferences.Editor storeProg = Pref.edit();
			storeProg.putInt("Distance", savedDistance);
			storeProg.apply();
		}
		theDistance = savedDistance;
		if (mirrorSensor != null && MirrorSensor.isCovered()) theDistance += distOffset3D;

		calcMinMaxVisus();

		colorRed = Pref.getInt("Color.red", 0xffff0000);
		colorGreen = Pref.getInt("Color.green", 0xff00ff00);
		filterRed = Pref.getInt("Filter.red", Color.rgb(140,0,65));
		filterGreen = Pref.getInt("Filter.green",  Color.rgb(0,120,65));
		bibalRed = Pref.getInt("BiBal.red", 0xffff0000);
		bibalGreen = Pref.getInt("BiBal.green", 0xff00ff00);
		bibalBackground = Pref.getInt("BiBal.back", (theDevType == DEV_POLASKOP) ? Color.rgb(50, 50, 50) : 0xff000000);
		mkhGrey = Pref.getInt("MKH.grey", theDevType != DEV_POLAPHOR ? Color.rgb(127, 127, 127) : 0xffffffff);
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

		int byVal = Color.red(filterRed) + Color.red(filterGreen);
		if (byVal > 255 ) byVal = 255;
		int bwVal = Color.green(filterRed) + Color.green(filterGreen);
		if (byVal > 255 ) byVal = 255;
		int byeVal =  (Color.blue(filterRed) + Color.blue(filterGreen));
		filterFus = Color.argb(255, byVal, bwVal, byeVal);
		byVal = (Color.red(filterFus)*30 + Color.green(filterFus)*59 + Color.blue(filterFus)*11)/100;
		filterFusGray = Color.argb(255, byVal, byVal, byVal);

		if (theSep == SEP_MIRRORS && Build.VERSION.SDK_INT >= 21 ) {
			mirrorSensor = new MirrorSensor(this);
		}


		// Images left in the internal files directory are moved into DCIM/block under Spec_Factory
		// names, using bases 22000, 22100 and 22200. The source is deleted once the copy succeeded.
		String from = strFileDir + "/Logo.jpg";
		File fCh = new File(from);
		if (fCh.exists()) {
			String to = strBlockPicturePath + "/" + Spec_Factory.getBaseFilename(22000, 0) + ".jpg";
			try {
				copyFile(from, to);
				(new File(from)).delete();
			} catch (IOException e) { }
		}
		for (int i = 0;; i++) {
			if (i == 0) from = String.format(Locale.US, "%s/foto.jpg", strFileDir);
			else from = String.format(Locale.US, "%s/foto%d.jpg", strFileDir, i);
			fCh = new File(from);
			if (!fCh.exists()) break;
			String to = strBlockPicturePath + "/" + Spec_Factory.getBaseFilename(22100, i) + ".jpg";
			try {
				copyFile(from, to);
				(new File(from)).delete();
			} catch (IOException e) { }
		}
		for (int i = 0;; i++) {
			from = String.format(Locale.US, "%s/Slide%d.jpg", strFileDir, i);
			fCh = new File(from);
			if (!fCh.exists()) break;
			String to = strBlockPicturePath + "/" + Spec_Factory.getBaseFilename(22200, i) + ".jpg";
			try {
				copyFile(from, to);
				(new File(from)).delete();
			} catch (IOException e) { }
		}


		CheckFilesForThisVersion cffvt = new CheckFilesForThisVersion();
		cffvt.start();

		File fNewApk = new File(getDownloadPath() + "/" + getApknameFromDevtype());
		if (fNewApk.exists()) fNewApk.delete();



	}

    @Override
	protected void onResume()
    {
        super.onResume();
        Log.i("onResume", "");

        if (usbStick == null) {
            usbStick = new UsbStick(this);
        }

        try {
            ftD2xx = D2xxManager.getInstance(this);
            howManyFTDIsFound = ftD2xx.createDeviceInfoList(this);
        } catch (D2xxManager.D2xxException ex) {
            Log.e("FTDI_HT", "getInstance fail!!");
        }

        if (ttracker == null) {
            ttracker = new TouchTracker(this);
        }
        if (gdt == null) {
            gdt = new GDT(this);
        }
        if (theDevType == DEV_BINOPHOR) {
            gdt.start();
        }

        if (bt == null) {
            bt = new Bluetooth(this);
        }

        if ((bt.mAdapter.getState() != BluetoothAdapter.STATE_ON) && (bt.mAdapter.getState() != BluetoothAdapter.STATE_TURNING_ON))
        {
            bt.stop();
            bt.Start(mMsgHandler);
        }


        if (onPauseCausedByDistancePowerOn)
        {
            if (theDevType == DEV_MINIPHOR) {
                    if (dist == null) {
                        dist = new Dis(this);
                    }
                    if (dist.isConnected() == false) {
                        dist.ConnectAndRun();
                    }
                    dist.standby(!bDistDefaultOn);
                    CheckForScreenOn(true);
            }
            return;
        }

        if (screenHelper == null) {
            screenHelper = new ScreenHelper(this);
        }
        Pref.unregisterOnSharedPreferenceChangeListener(pcl);

        bSSActive = false;

        bScreenOff = false;

        ImageView ivTestZeichen = (ImageView)findViewById(R.id.LayerTestZeichen);
        theWorkImage = new Image(this, ivTestZeichen, theScreenSizePX.x, theScreenSizePX.y);
        theWorkImageLeft = new Image(this, ivTestZeichen, theScreenSizePX.x, theScreenSizePX.y);
        theWorkImageRight = new Image(this, ivTestZeichen, theScreenSizePX.x, theScreenSizePX.y);

        theOptotype = new Optotype(this, true);
        theOptotype.LoadLetters();
        theOptotype.LoadNumbers();

        if (theLicenses.IsChildsetLicensed(10) > 0) {
            theOptotype.LoadChilds('L');
        }
        if (theLicenses.IsChildsetLicensed(11) > 0) {
            theOptotype.LoadChilds('M');
        }
        if (theLicenses.IsChildsetLicensed(2) > 0) {
            theOptotype.LoadChilds('M');
        }
        if (theLicenses.IsChildsetLicensed(3) > 0) {
            theOptotype.LoadChilds('N');
        }
        if (theLicenses.IsChildsetLicensed(12) > 0) {
            theOptotype.LoadChilds('O');
        }
        theOptotype.LoadChilds('0');
        if (theLicenses.IsChildsetLicensed(9) > 0) {
            theOptotype.LoadChilds('R');
        }

        theOptotype.LoadChilds('B');

        if (theLicenses.IsChildsetLicensed(4) > 0) {
            theOptotype.LoadChilds('A');
        }
        if (theLicenses.IsChildsetLicensed(6) > 0) {
            theOptotype.LoadChilds('T');
        }
        if (theLicenses.IsChildsetLicensed(8) > 0) {
            theOptotype.LoadChilds('T');
        }
        if (theLicenses.IsChildsetLicensed(7) > 0) {
            theOptotype.LoadChilds('T');
        }
        if (theLicenses.IsChildsetLicensed(13) > 0) {
            theOptotype.LoadChilds('H');
        }
        if (theLicenses.IsChildsetLicensed(14) > 0) {
            theOptotype.LoadChilds('O');
        }
        if (theLicenses.IsChildsetLicensed(15) > 0) {
            theOptotype.LoadChilds('C');
        }
        if (theLicenses.IsChildsetLicensed(16) > 0) {
            theOptotype.LoadChilds('E');
        }
        if (theLicenses.IsChildsetLicensed(17) > 0) {
            theOptotype.LoadChilds('E');
        }


        theSpecs = new Spec_Factory(this);
        theSpecs.Init(this);

        if (wolt != 0) {
            theLicenses.reload();
        }

        File dir = new File(getDownloadPath());
        String[] children = dir.list();
        if (children != null && children.length > 0)
        {
            String f;

            for (int i = 0; i < children.length; i++) {
                f = children[i].toLowerCase();
                if (f.equals("update")) {
                    f = getDownloadPath() + "/" + children[i];
                    ufp = new UpdateFromPath(this, f, false, true, true);
                    ufp.start();
                    break;
                }
            }
        }

        screenHelper.refreshCachedBackgrounds(false);

 		mMsgHandler = new CustomMsgHandler(this);
        bt.Start(mMsgHandler);

        regler = new Regler(this);
        irregler = new IRRegler(this);

        if (dongle == null) {
            dongle = new Dongle(this);
            dongle.start();
            dongle.send("?");
            dongle.setIR(0, 1, theLicenses.irLicense() - 1);
            dongle.setIR(1, 2, (theLicenses.ir2License() >> 4) - 1);
            switch (theDevType) {
                case 1:
                case 2:
                    switch (theLicenses.GetInverter()) {
                        case 6:
                            dongle.setDefaultBacklightBright(200, 100, 0);
                            dongle.setBacklightBright(Pref.getInt("BacklightBright", 200));
                            break;
                        case 7:
                            int val = Pref.getInt("BacklightBright", 193);
                            dongle.setDefaultBacklightBright(255 - val, 256, 0);
                            dongle.setBacklightBright(val);
                            break;
                    }
                    break;
            }
        }

        if (theScheme == null)
        {
            if (((theDevType == DEV_MINIPHOR) & (defaultScheme == 2)))
            {	// device type 4 with scheme 2: choose the scheme by distance
                if (theDistance >= 1000) {
                    theScheme = new Scheme(this, 1);
                }
                if (theDistance < 1000) {
                    theScheme = new Scheme(this, 2);
                }
            } else {
                theScheme = new Scheme(this, defaultScheme);
            }
        }

        if (theLicenses.nidekLicense() != 0)
        {
            dongle.InitNidek();
        }


        if (defaultSpec == 0) {
            theScheme.show();
            bt.Send(theScheme.GetSerialDesc());
        }
        else {
            if (theSpecs.InterpreteCommand(String.format(Locale.US, "%cS0011000s%05d", (char) 27, defaultSpec)))
                bt.Send(theSpecs.GetSerialDesc());
            else {
                theScheme.show();
                bt.Send(theScheme.GetSerialDesc());
            }
        }

        StartSST();
        startFullscreenTimer();

        if (theDevType == DEV_MINIPHOR) {
            if (dist == null) {
                dist = new Dis(this);
            }
            if (dist.isConnected() == false) {
                dist.ConnectAndRun();
            }
            dist.standby(!bDistDefaultOn);
            IntentFilter i = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            registerReceiver(mBatteryChangeReceiver, i);

            if (usbStick != null) {
                String[] none = new String[0];
                usbStick.path2Check = none;
            }
        } else {
            dist = null;
        }

        if (theDevType == DEV_BINOPHOR) {
            theWorkImage.Fill(0xff000000);
            theWorkImage.Show();
            bScreenOff = true;
        }

        if ((theSep == SEP_DISP2L) || (theSep == SEP_DISP2R)) {
            screen2 = new Screen2(this);
            screen2.ConnectAndRun();
            screen2.setBGCol(-1);
            screen2.setFGCol(0xff000000);
            screen2.off();
        } else {
            screen2 = null;
        }

        if (mirrorSensor != null) {
            mirrorSensor.start();
        }

        FillCacheWithOptotypes fcwo = new FillCacheWithOptotypes();
        fcwo.start();

        if (theLicenses.serialLicense() == 4)
        {
            cs600 = new SerialCS600(theMainActivity);
            cs600.init();
        }
        else
        if (theLicenses.serialLicense() == 5)
        {
            rc420 = new SerialRC420(theMainActivity);
            rc420.init();
        }
        if (cs600ir == null) {
            cs600ir = new SerialCS600IR(theMainActivity);
            if (cs600ir.init() == false) {
                cs600ir.exit();
                cs600ir = null;
            }
        }
        if (hcp7000 == null) {
            hcp7000 = new SerialHuvitzHCP7000(theMainActivity);
            if (hcp7000.init() == false) {
                hcp7000.exit();
                hcp7000 = null;
            }
        }
        if (cvt == null) {
            cvt = new SerialCVTIR(theMainActivity);
            if (cvt.init() == false) {
                cvt.exit();
                cvt = null;
            }
        }


        Pref.registerOnSharedPreferenceChangeListener(pcl);

        if (theDevType == DEV_BINOPHOR) {
            ivKeyboardInput = ivTestZeichen;
            ivTestZeichen.setActivated(true);
            ivKeyboardInput.setOnKeyListener(onKeyListener);
            ivKeyboardInput.setFocusable(true);
            ivKeyboardInput.setFocusableInTouchMode(true);
            ivKeyboardInput.requestFocus();
        }
    }

    public int getMyVersionMain() {
        PackageInfo p;

        try {
            p = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (p == null) {
                return (0);
            }
            return (atoi(p.versionName));
        } catch (PackageManager.NameNotFoundException ex) {
            return (0);
        }
    }

    public int getMyVersionSub() {
        PackageInfo p;

        try {
            p = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (p == null) {
                return (0);
            }

            int i;
            for (i = 0; i < p.versionName.length(); i++) {
                if (p.versionName.charAt(i) == '.') {
                    break;
                }
            }

            return (atoi(p.versionName.substring(i + 1)));
        } catch (PackageManager.NameNotFoundException ex) {
            return (0);
        }
    }

    public float GetMyVersion(int p_iPost) {
        float f = getMyVersionMain();
        double nachkomma = getMyVersionSub();
        double Faktor = Math.pow(10, -p_iPost);
        nachkomma *= Faktor;

        f += (float) nachkomma;

        return (f);
    }

    public String getMyVersionString() {
        PackageInfo p;

        try {
            p = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (p == null) {
                return ("0");
            }
            return (p.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            return ("0");
        }
    }

    // Die Datei, die die Versionsnummer enthält
    public String GetInternetUpdateVersionFilename() {
        return (getInternetUpdateURL() + "Version.info");
    }

    public String getApknameFromDevtype()
    {
        String apk = "";

        switch (theDevType) {
            case 1:
            case 2:
            case 3:
                apk = "Polaphor.apk";
                break;
            case 4:
            case 5:
                apk = "Miniphor.apk";
                break;
            case 6:
                apk = "PolaSkop3D.apk";
                break;
            case 7:
                apk = "Binophor.apk";
                break;
        }
        return (apk);
    }


    public String getDownloadPath()
    {
        File sdCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return(sdCardRoot.getAbsolutePath());
    }

    // Ort der Apks auf dem Update-Server
    public String getInternetUpdateURL() {
        String path;

        switch (theDevType) {
            case 1:
            case 2:
            case 3:
                path = "http://downloads.vendor.example/PolaphorBox/Update/";
                break;
            case 4:
            case 5:
                if (Build.MODEL.equals("Nexus 10"))
                    path = "http://downloads.vendor.example/Miniphor1/Update/";
                else
                    path = "http://downloads.vendor.example/Miniphor/Update/";
                break;
            case 6:
                path = "http://downloads.vendor.example/PolaSkop3D/Update/";
                break;
            case 7:
                path = "http://downloads.vendor.example/Binophor/Update/";
                break;
            default:
                path = "";
                break;
        }
        return (path);
    }

    public String getInternetCustomlogoUrl() {
        String url;
        String mac;

        mac = bt.getMacAddress();
        if (mac == null) {
            return (null);
        }
        if (mac.length() != 17) {
            return (null);
        }
        mac = (mac.substring(0, 2) + mac.substring(3, 5) + mac.substring(6, 8) + mac.substring(9, 11) + mac.substring(12, 14) + mac.substring(15, 17) + ".logo").toLowerCase(Locale.US);

        switch(theDevType) {
            case 1:
            case 2:
            case 3: url = "http://downloads.vendor.example/PolaphorBox/Logo/" + mac; break;
            case 4:
            case 5: url = "http://downloads.vendor.example/Miniphor/Logo/" + mac; break;
            case 6: url = "http://downloads.vendor.example/PolaSkop3D/Logo/" + mac; break;
            default: url = "http://downloads.vendor.example/PolaphorBox/Logo/" + mac; break;
        }

        return (url);
    }


    public String GetInternetUpdateFilename()
    {
        return (getInternetUpdateURL() + getApknameFromDevtype());
    }

    public float GetInternetUpdateVersion(int p_iPost) {
        InternetDownload id;

        id = new InternetDownload(GetInternetUpdateVersionFilename());
        id.start();

        while (id.IsRunning()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
            }
        }

        byte[] buffer = id.GetBuffer();

        float f = 0;

        if (buffer != null) {
            char[] data = new char[buffer.length];
            // convert bytes to characters
            for (int i = 0; i < buffer.length; i++) {
                int b = buffer[i];
                data[i] = (char) b;
            }

            String s = String.valueOf(data);
            if (buffer.length > 0) {
                f = atoi(s);
                int d;
                for (d = 0; d < s.length(); d++) {
                    if (s.charAt(d) == '.') {
                        break;
                    }
                }
                float nachkomma = atoi(s.substring(d + 1));
                for (int i = 0; i < p_iPost; i++) {
                    nachkomma /= 10;
                }
                f += nachkomma;
            }
        }

        return (f);
    }

    public int checkInternetCustomLogo()
    {
        int iSize;

        String url = getInternetCustomlogoUrl();
        if (url == null) {
            return (-1);
        }

        InternetDownload id = new InternetDownload(url);
        id.loadInfo();

        // wait for download to finish
        id.start();
        while (id.IsRunning()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
            }
        }

        iSize = id.getFilesize();
        if (iSize <= 0) {
            return (0);
        }

        String filename = strFileDir + "/Logo.jpg";
        File file = new File(filename);
        if (file.length() == iSize) {
            return (0);
        }
        return (1);
    }

    public int checkInternetFilmUpdate() {
        SpecFilm sf = theSpecs.getSpecFilm();
        if (sf == null) {
            return (-1);
        }

        return (sf.checkInternetUpdate());
    }

    public int internetFilmUpdate() {
        SpecFilm sf = theSpecs.getSpecFilm();
        if (sf == null) {
            return (-1);
        }

        return (sf.internetUpdate());
    }

    public int checkInternetAnimUpdate() {
        SpecSkia ss = theSpecs.getSpecSkia();
        if (ss == null) {
            return (-1);
        }

        return (ss.checkInternetUpdate());
    }

    public int internetAnimUpdate() {
        SpecSkia ss = theSpecs.getSpecSkia();
        if (ss == null) {
            return (-1);
        }

        return (ss.internetUpdate());
    }


    public int internetCustomLogoUpdate()
    {
        int i;
        String url = getInternetCustomlogoUrl();
        if (url == null) {
            return (-1);
        }
        String filename = strFileDir + "/Logo.jpg";
        InternetDownload id = new InternetDownload(url, filename);
        id.start();
        // wait for download to finish
        while (id.IsRunning()) {
        }
        i = id.GetResult();
        if (i == 0) {
            screenHelper.refreshCachedBackgrounds(true);
        }

        return (i);
    }



    void startNewActivity(Intent intent) {
        startActivity(intent);
    }


    public Bitmap ResizeBitmap(Bitmap OriginalBMP, int iNewWidth, int iNewHeight)
    {
        return(Bitmap.createScaledBitmap(OriginalBMP, iNewWidth, iNewHeight, true));
    }


 	class CustomMsgHandler extends Handler
 	{
 	    WeakReference<MainActivity> mMainActivity;


 	    CustomMsgHandler(MainActivity activity) {
 	    	mMainActivity = new WeakReference<MainActivity>(activity);
 	    }


        @Override
        public void handleMessage(Message msg) {
            MainActivity tMainActivity = mMainActivity.get();

            switch (msg.what) {

                case MSG_MUST_RESIZE: {
                    if (!tMainActivity.showNavBar) {
                        tMainActivity.getWindow().getDecorView().setSystemUiVisibility(0x00000002);
                    }
                    break;
                }

                case MSG_USB_CHANGED:
                    if (ufp != null) {
                        if (ufp.isAlive()) ufp.interrupt();
                    }
                    ufp = new UpdateFromPath(tMainActivity, usbStick.getNewStickPath(), true, false, true);
                    ufp.start();
                    break;

                case MSG_START_DARKTIMER:
                    tMainActivity.StartScreenOffTImer();
                    break;

                case MSG_START_DEVICE_OFF_TIMER:
                    tMainActivity.startDeviceOffTimer();
                    break;

                case MSG_FROM_SCREENSAVERTIMER:
                    if (theSpecs.InterpreteCommand(String.format(Locale.US, "%cS0011000s%05d", 27, msg.arg2))) {
                        send2All(theSpecs.GetSerialDesc());
                    }
                    break;

                case MSG_SHOW_WORKIMAGE:
                    tMainActivity.screenHelper.setTestfeld(ScreenHelper.TF_NONE);
                    tMainActivity.screenHelper.setTestzeichen(tMainActivity.theWorkImage);
                    tMainActivity.screenHelper.setDesc(null);
                    tMainActivity.screenHelper.setContrast(100000);
                    tMainActivity.screenHelper.show();
                    break;

                case MSG_SET_TESTZEICHENANDSHOW:
                    tMainActivity.screenHelper.setTestzeichenAndShow(tMainActivity.theWorkImage);
                    break;

                case MSG_SET_STEREOTESTZEICHENANDSHOW:
                    tMainActivity.screenHelper.setTestzeichen(tMainActivity.theWorkImageLeft, tMainActivity.theWorkImageRight);
                    break;

                case MSG_ALLOW_STANDBY:
                    allowStandby(true);
                    break;

                case MSG_UPDATE_GLOBAL_BITMAP: {
                    ImageView timg = (ImageView) tMainActivity.findViewById(R.id.LayerTestZeichen);
                    timg.setImageBitmap(tMainActivity.globalBitmap);
                    timg.invalidate();
                    break;
                }

                case MSG_UPDATE_DIMMER:
                    if (tMainActivity == null) break;
                    if (tMainActivity.theWorkImage == null) break;
                    if ((tMainActivity.theSep == SEP_DISP2L) || (tMainActivity.theSep == SEP_DISP2R)) break;
                    if (!tMainActivity.bContrastA) {
                        if (!tMainActivity.bScreenOff) {
                            if (!tMainActivity.bSSActive) {
                                if (tMainActivity.dist != null) if (tMainActivity.theDistance != tMainActivity.dist.getSollDist()) {
                                    tMainActivity.theDistance = tMainActivity.dist.getSollDist();
                                    tMainActivity.RefreshScreen();
                                }
                            }
                        }

                        boolean fadeActive = ((tMainActivity.dist != null) && (tMainActivity.dist.ausblenden != 0));
                        if (fadeActive) {

                            TextView TV = (TextView) tMainActivity.findViewById(R.id.debugPrint);
                            int FadeColor = tMainActivity.calcFadeColor();
                            Log.i("Dist -> Fadecolor", String.format("%d %08x", global_dimmer_alpha, FadeColor));
                            TV.setBackgroundColor(tMainActivity.calcFadeColor());
                            TV.bringToFront();
                        }
                    }
                    break;

                case MSG_IR_REC: {
                    strg = STRG_IR;
                    int keyCode = msg.arg1;
                    // key 33 opens the settings fragment
                    if (keyCode == 33 && tMainActivity.settings == null) {
                        CheckForScreenOn(false);
                        lastUsedKey = 0;
                        tMainActivity.settings = new Settings();
                        FrameLayout frameLayout = new FrameLayout(tMainActivity);
                        frameLayout.setId(R.id.fl_listview_frame);
                        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        setContentView(frameLayout);
                        getFragmentManager().beginTransaction().add(frameLayout.getId(), settings).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).disallowAddToBackStack().commit();
                        break;
                    }
                    if (tMainActivity.settings != null) {
                        // settings consume the key; if not, they are closed
                        if (!tMainActivity.settings.interpreteRemote(keyCode)) {
                            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(tMainActivity.settings).commit();
                            tMainActivity.settings = null;
                            setContentView(R.layout.activity_fullscreen);

                            theWorkImage.recycle();
                            ImageView timg = (ImageView) tMainActivity.findViewById(R.id.LayerTestZeichen);
                            theWorkImage = new Image(tMainActivity, timg, theScreenSizePX.x, theScreenSizePX.y);
                            RefreshScreen();
                            startFullscreenTimer();
                            new FillCacheWithOptotypes().start();
                        }
                        break;
                    }

                    String KeyCommand;
                    // keys 37, 41 and 45 are freely assignable and cycle through their functions
                    if ((keyCode == 37) || (keyCode == 41) || (keyCode == 45)) {
                        int keyIdx = (keyCode == 37) ? 0 : (keyCode == 41) ? 1 : 2;
                        if (freekeyFunc == null) {
                            dongle.errorBeep();
                            break;
                        }
                        if (freekeyFunc[keyIdx] == null) {
                            dongle.errorBeep();
                            break;
                        }
                        if (freekeyFunc[keyIdx].length == 0) {
                            dongle.errorBeep();
                            break;
                        }

                        int lufi = Pref.getInt(String.format(Locale.US, "freekey%d.Lufi", keyIdx), 0);
                        if (lastUsedKey == keyCode) {
                            lufi += 1;
                            if (lufi >= freekeyFunc[keyIdx].length) lufi = 0;

                            SharedPreferences.Editor editor = Pref.edit();
                            editor.putInt(String.format(Locale.US, "freekey%d.Lufi", keyIdx), lufi);
                            editor.apply();
                        }

                        int keyFunc = freekeyFunc[keyIdx][lufi];
                        switch (keyFunc) {
                            case 0:
                                dongle.errorBeep();
                                break;
                            case 1:
                                ShowDefault();
                                break;
                            case 2:
                                if (!theScheme.IsActive() || (theScheme.GetMask() == 3)) {
                                    dongle.errorBeep();
                                    break;
                                } else {
                                    theScheme.SetMask(3);
                                    RefreshScreen();
                                    break;
                                }
                            case 3:
                                if (!theScheme.IsActive()) {
                                    dongle.errorBeep();
                                    break;
                                }
                                if (bContrastA) {
                                    bContrastA = false;
                                    milliContrastAkt = 100000;
                                } else {
                                    bContrastA = true;
                                    milliContrastAkt = milliContrastDefault;
                                }
                                RefreshScreen();
                                break;
                            case 4:
                                if (!theScheme.IsActive()) {
                                    dongle.errorBeep();
                                    break;
                                }
                                theScheme.SetRG(!theScheme.GetRG());
                                RefreshScreen();
                                break;
                            case 5:
                                theScheme.SetVisus(700);
                                RefreshScreen();
                                break;
                            case 6: {
                                if (!theScheme.IsActive()) {
                                    dongle.errorBeep();
                                    break;
                                }

                                theScheme.setShowVisus(!theScheme.getShowVisus());
                                SharedPreferences.Editor editor = tMainActivity.Pref.edit();
                                editor.putBoolean("ShowVisus", theScheme.getShowVisus());
                                editor.apply();
                                RefreshScreen();
                                break;
                            }
                            default:
                                KeyCommand = String.format(Locale.US, "%cS0011000s%05d", 27, keyFunc);
                                mMiniphor.InterpreteCommand(KeyCommand);
                                break;
                        }
                    } else {
                        KeyCommand = String.format(Locale.US, "K%02d", keyCode);
                        tMainActivity.mMiniphor.InterpreteCommand(KeyCommand);
                    }
                    lastUsedKey = keyCode;
                    break;
                }

                case MSG_EXTSER_REC: {
                    strg = STRG_SERIAL;
                    String extRecdString = tMainActivity.dongle.getExtRecdString();
                    if (!"?".equals(extRecdString) && tMainActivity.theLicenses.serialLicense() == 0) {
                        break;
                    }
                    tMainActivity.mMiniphor.InterpreteCommand(extRecdString);
                    break;
                }

                case MSG_DONGLE_REC:
                    if (tMainActivity == null || tMainActivity.dongle == null) break;
                    tMainActivity.dongle.GetAndInterprete();
                    break;

                case MSG_TOPCON_IR:
                    strg = STRG_IR;
                    mMiniphor.InterpreteTopconIR(msg.arg1);
                    break;

                case MSG_NIDEK_REC:
                    strg = STRG_NIDEK;
                    mMiniphor.InterpreteNidek(msg.arg1);
                    break;

                case MSG_LUMIMETER_REC: {
                    int fi = theSpecs.GetFIfromID(101);
                    ((SpecBinophorKalib) theSpecs.test[fi]).getReced();
                    break;
                }

                case MSG_REGLER_CHANGE:
                    regler.interpreteReced();
                    break;

                case MSG_IRREGLER_CHANGE:
                    irregler.interpreteReced();
                    break;

                case MSG_CAM_COVER_STATE_CHANGED: {
                    int oldSep = theSep;
                    theSep = MirrorSensor.isCovered() ? theSepLicensed : 0;
                    if (theSep == 0) {
                        theDistance = savedDistance;
                    } else {
                        theDistance = savedDistance + distOffset3D;
                    }
                    if (theSep != oldSep) {
                        screenHelper.myTF_changed = true;
                        if (theScheme != null && theSpecs != null && !bScreenOff && !bSSActive) {
                            RefreshScreen();
                            send2All(getSerialDesc());
                            // 0 = landscape, 6 = sensor landscape
                            setRequestedOrientation(theSep == SEP_MIRRORS ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                    }
                    break;
                }

                case MSG_UPDATE_LICENSE:
                case MSG_UPDATE_LOGO:
                case MSG_UPDATE_STEREOFOTO:
                case MSG_UPDATE_FOTO:
                case MSG_UPDATE_BACKGROUND:
                case MSG_UPDATE_SLIDE:
                case MSG_UPDATE_APK:
                case MSG_UPDATE_FILM:
                case MSG_UPDATE_TESTPG3: {
                    String meldung = "?";
                    final int was = msg.what;
                    switch (was) {
                        case MSG_UPDATE_LICENSE:
                            meldung = "Soll die neue Konfigurationsdatei importiert werden?";
                            break;
                        case MSG_UPDATE_LOGO:
                            meldung = "Soll das neue Logo importiert werden?";
                            break;
                        case MSG_UPDATE_STEREOFOTO:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll das neue Stereofoto importiert werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Stereofotos importiert werden?", msg.arg1);
                            break;
                        case MSG_UPDATE_FOTO:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll das neue Foto importiert werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Fotos importiert werden?", msg.arg1);
                            break;
                        case MSG_UPDATE_BACKGROUND:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll das neue Hintergrundbild importiert werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Hintergrundbilder importiert werden?", msg.arg1);
                            break;
                        case MSG_UPDATE_SLIDE:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll das neue Bild für eine Slideshow importiert werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Bilder für eine Slideshow importiert werden?", msg.arg1);
                            break;
                        case MSG_UPDATE_APK:
                            meldung = "Soll ein Software-Update durchgeführt werden?";
                            break;
                        case MSG_UPDATE_FILM:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll der neue Film eingepflegt werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Filme eingepflegt werden?", msg.arg1);
                            break;
                        case MSG_UPDATE_TESTPG3:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll das testspezifische Medien-Update eingepflegt werden?" :
                                    String.format(Locale.US, "Sollen die %d testspezifischen Medienupdates eingepflegt werden?", msg.arg1);
                            break;
                    }
                    if (ufp == null) break;
                    new AlertDialog.Builder(tMainActivity)
                            .setTitle("Update")
                            .setMessage(meldung)
                            .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (was) {
                                        case MSG_UPDATE_LICENSE:
                                            ufp.updateLicenseSilent();
                                            break;
                                        case MSG_UPDATE_LOGO:
                                            ufp.updateLogoSilent();
                                            break;
                                        case MSG_UPDATE_STEREOFOTO:
                                            ufp.updateStereofotoSilent();
                                            break;
                                        case MSG_UPDATE_FOTO:
                                            ufp.updateFotoSilent();
                                            break;
                                        case MSG_UPDATE_BACKGROUND:
                                            ufp.updateBackgroundsSilent();
                                            break;
                                        case MSG_UPDATE_SLIDE:
                                            ufp.updateSlideSilent();
                                            break;
                                        case MSG_UPDATE_APK:
                                            ufp.updateApkSilent();
                                            break;
                                        case MSG_UPDATE_FILM:
                                            ufp.updateFilmSilent();
                                            break;
                                        case MSG_UPDATE_TESTPG3:
                                            ufp.updateTestPG3Silent();
                                            break;
                                    }
                                }
                            })
                            .setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                    break;
                }

                case Bluetooth.MESSAGE_NO_INSTREAM:
                    tMainActivity.btReConnect();
                    break;

                case Bluetooth.MESSAGE_RECEIVED_STRING:
                    if (bt == null) {
                        Log.d("MsgHandler", "bt=null -> Reconnect...");
                        btReConnect();
                        break;
                    }
                    strg = STRG_BT;
                    String received = bt.GetReceived();
                    Log.d("MainActivity MsgHandler", "MESSAGE_RECEIVED received:" + received);
                    if (received == null) {
                        Log.d("MainActivity MsgHandler", "bt.GetReceived=null -> Reconnect");
                        btReConnect();
                    } else {
                        // strip trailing control characters, keeping a record separator
                        int end;
                        for (end = received.length() - 1; end > 0 && received.charAt(end) <= ' '
                                && received.charAt(end) != '\u001e'; end--) {}
                        String command = received.substring(0, end + 1);
                        if (bStandbyAlowed) {
                            allowStandby(false);
                        }
                        mMiniphor.InterpreteCommand(command);
                    }
                    break;

                case Bluetooth.MESSAGE_CONNECTED: {
                    String mac = tMainActivity.bt.GetRemoteMAC();
                    tMainActivity.xControlVersion = Float.valueOf(tMainActivity.Pref.getString(mac, "1.17"));
                    break;
                }

                case Bluetooth.MESSAGE_FILEREC_COMPLETE: {
                    String tmpGesamt = bt.getTransferFilename((byte) msg.arg1, (byte) msg.arg2);
                    switch (msg.arg1) {
                        case Bluetooth.FID_APK: {

                            String copyPath = getDownloadPath() + "/" + getApknameFromDevtype();
                            try {
                                copyFile(tmpGesamt, copyPath);

                            } catch (IOException e) {
                                Toast.makeText(tMainActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                                return;
                            }

                            Intent Installing = new Intent(Intent.ACTION_VIEW);
                            Installing.setDataAndType(Uri.fromFile(new File(copyPath)), "application/vnd.android.package-archive");
                            startActivity(Installing);
                            finish();
                            return;
                        }

                        case Bluetooth.FID_GDT_BLO2PVS:
                            if (tMainActivity.gdt != null) {
                                tMainActivity.gdt.saveGDTfile(tmpGesamt);
                            }
                            break;

                        case Bluetooth.FID_Logo:
                        case Bluetooth.FID_Foto:
                        case Bluetooth.FID_Foto3D:
                        case Bluetooth.FID_Slide: {
                            int baseNumber;
                            int extensionType = 1;
                            if (msg.arg1 == Bluetooth.FID_Logo) {
                                baseNumber = 22000;
                            } else if (msg.arg1 == Bluetooth.FID_Foto) {
                                baseNumber = 22100;
                                msg.arg2++;
                            } else if (msg.arg1 == Bluetooth.FID_Foto3D) {
                                baseNumber = 22132;
                                msg.arg2++;
                                extensionType = 3;
                            } else if (msg.arg1 == Bluetooth.FID_Slide) {
                                baseNumber = 22200;
                                if (msg.arg2 == 0) {
                                    removeSlideshow();
                                }
                                msg.arg2++;
                            } else {
                                baseNumber = 0;
                                extensionType = 0;
                            }
                            String tmpPath = strBlockPicturePath + "/tmp";
                            new File(tmpPath).mkdirs();
                            String cmdfile2 = tmpPath + "/" + Spec_Factory.getBaseFilename(baseNumber, msg.arg2)
                                    + screenHelper.getFilenameExtension(extensionType, false, theSep) + "."
                                    + bt.getLastEnding();
                            try {
                                copyFile(tmpGesamt, cmdfile2);
                            } catch (IOException e1) {
                            }
                            new File(tmpGesamt).delete();

                            if (ufp == null) {
                                ufp = new UpdateFromPath(tMainActivity, tmpPath, false, true, false);
                                ufp.start();
                            } else if (ufp.isFertig()) {
                                ufp = new UpdateFromPath(tMainActivity, tmpPath, false, true, false);
                                ufp.start();
                            } else if (!ufp.isAlive()) {
                                ufp = new UpdateFromPath(tMainActivity, tmpPath, false, true, false);
                                ufp.start();
                            }
                            break;
                        }
                    }
                    break;
                }

                case Bluetooth.MESSAGE_BT_NoAdapter:
                    Log.e("Bluetooth", "MESSAGE_BT_NoAdapter received");
                    if (bt == null) {
                        bt = new Bluetooth(tMainActivity);
                    } else {
                        bt.loadAndOn(true);
                    }
                    break;

                case Bluetooth.MESSAGE_BT_EnableFailed:
                    Log.e("Bluetooth", "MESSAGE_BT_EnableFailed received");
                    if (bt == null) {
                        bt = new Bluetooth(tMainActivity);
                    } else {
                        bt.loadAndOn(true);
                    }
                    break;

                default:
                    break;
            }
        }
 	}


    @Override
    public void onBackPressed() {
        if (settings == null) {
            super.onBackPressed();
        } else {
            // message 33 with key code 27 (escape)
            Message msg = Message.obtain(mMsgHandler, MSG_IR_REC);
            msg.arg1 = 27;
            mMsgHandler.sendMessage(msg);
        }
    }

    public int calcFadeColor() {
        int oid = theSpecs.GetActivetestID();

        switch(oid)
        {
            case 1004:
                return(Color.argb(global_dimmer_alpha, 0, 0, 0));
            case 14037:
            case 14237:
                return(Color.argb(global_dimmer_alpha, 0, 0, 0));
            default:
                if (oid != -1)
                {
                    int hgColor = theWorkImage.getBackgroundColor();
                    return(Color.argb(global_dimmer_alpha, Color.red(hgColor), Color.green(hgColor), Color.blue(hgColor)));
                }
                else
                {
                    if (bInvers)
                        return(Color.argb(global_dimmer_alpha, 0, 0, 0));
                    else
                        return(Color.argb(global_dimmer_alpha, 255, 255, 255));
                }
        }
    }

    public static int checkRange(int value, int min, int max) {
        if (value < min) return (min);
        if (value > max) return (max);
        return (value);
    }
    
    public String GetInternetLicPath() {
    	return ("http://downloads.vendor.example/Miniphor/lics/");
    }
    
    //----------------------------------------------------------------------------------------------
	public class Miniphor {
        boolean bInTopconRecSeq = false; // Special: in a 2 byte sequence
		int nidekLastStdI=0;
		int topconRandompage=0;

        public void InterpreteCommand(final String theC) {
            int zz;

            String theCommand = theC;
            if (theCommand == null) return;
            for (; ; ) {
                if (theCommand.length() <= 0) break;
                if (theCommand.endsWith("\r") || theCommand.endsWith("\n"))
                    theCommand = theCommand.substring(0, theCommand.length() - 1);
                else break;
            }
            byte theB[] = theCommand.getBytes();

            if (theB.length < 1) return;

            if (dist != null && theB[0] == '#') {
                dist.interpreteCommand(theCommand);
                return;
            }

            if (theB[0] == '!') {
                SharedPreferences.Editor editor = Pref.edit();
                if (strg == STRG_SERIAL) {
                    serialVersion = Float.valueOf(theCommand.substring(1));
                    editor.putFloat("serialVersion", serialVersion);
                    send2Strg(String.format(Locale.US, "!%3.2f\r\n", serialVersion));
                } else {
                    xControlVersion = Float.valueOf(theCommand.substring(1));
                    String myMAC = bt.GetRemoteMAC();
                    editor.putString(myMAC, theCommand.substring(1));  //aktuelle XControlVersion an MAC gebunden merken
                    send2Strg(String.format(Locale.US, "!%3.2f\r\n", xControlVersion));
                }
                editor.apply();
                return;
            }

            if (theB[0] == '=') {
                if (theB.length >= 2 && theB[1] == 'D') {
                    long lTimeXControl = Long.valueOf(theCommand.substring(2));
                    lTimeOffset = lTimeXControl - System.currentTimeMillis();
                }
                return;
            }

            if (theB[0] == '?') {
                if (theB.length == 1) {
                    String report = theLicenses.getDevName();
                    if (theSepLicensed == 0) report = report + " Light";
                    report = report + " Version " + getMyVersionString() + "\r\n";
                    send2Strg(report);
                    return;
                }
                if (theB[1] == 'c') {
                    int aIDs[] = theLicenses.getChildIDs(true, false);
                    String aIDch = "?c";
                    for (zz = 0; zz < aIDs.length; zz++) {
                        aIDch += String.format(Locale.US, "a%02d", aIDs[zz]);
                    }
                    int bIDs[] = theLicenses.getChildIDs(false, true);
                    for (zz = 0; zz < bIDs.length; zz++) {
                        aIDch += String.format(Locale.US, "b%02d", bIDs[zz]);
                    }
                    aIDch += "\r\n";
                    send2Strg(aIDch);
                    return;
                }
                if (theB[1] == 'f') {
                    String myString = "?fR0";
                    if (theScheme.IsActive())
                        if (theScheme.GetRG()) myString = "?fR1";
                    if (bDistFound && dist != null)
                        if (dist.isConnected() && dist.isOn()) myString += "D1";
                        else myString += "D0";
                    myString += "C0";
                    myString += "I0";
                    if (theLicenses.IsTestLicensed(34832) > 0)
                        myString += "O0X0Y0Z0";
                    myString += "\r\n";
                    send2Strg(myString);
                    return;
                }
                if (theB[1] == 's') {
                    theSpecs.SendList();
                    return;
                }
                if (theB[1] == '?') {
                    send2Strg(getSerialDesc());
                    return;
                }
                return;
            }

            if (theB[0] == 'I') {
                bt.Send(theCommand);
                return;
            }

            if (theB[0] == 'O') {
                if (theB.length != 2) {
                    if (strg == STRG_BT) bt.SendNAK();
                    if (strg == STRG_SERIAL) dongle.sendExtSerialNAK();
                    return;
                }
                if (theB[1] == '0') {
                    theDistance = savedDistance;
                    if (mirrorSensor != null && MirrorSensor.isCovered())
                        theDistance += distOffset3D;
                    aktiveUntersuchung = "";
                    if (dist != null) {
                        dist.setSollDist(savedDistance);
                        dist.standby(true);
                    }

                    theSpecs.SetInactive();
                    theWorkImage.Fill(Color.BLACK);
                    theWorkImage.Show();
                    send2All("O0\r\n");
                    StopSST();
                    bScreenOff = true;
                } else if (theB[1] == '1') {
                    bSSActive = true;
                    CheckForScreenOn(true);
                    if (dist != null) {
                        dist.standby(!bDistDefaultOn);
                    }
                } else if (theB[1] == '?') {
                    String stat = "O0\r\n";
                    if (!bScreenOff) stat = "O1\r\n";
                    send2Strg(stat);
                } else {
                    if (strg == STRG_BT) bt.SendNAK();
                    if (strg == STRG_SERIAL) dongle.sendExtSerialNAK();
                    return;
                }
                return;
            }

            if (theB[0] == 'K' && theB.length >= 3 && theB[1] == '4' && theB[2] == '8') {
                if (!CheckForScreenOn(true)) {
                    theDistance = savedDistance;
                    if (mirrorSensor != null && MirrorSensor.isCovered())
                        theDistance += distOffset3D;
                    if (dist != null) {
                        dist.setSollDist(savedDistance);
                        dist.standby(true);
                    }
                    theSpecs.SetInactive();
                    theWorkImage.Fill(Color.BLACK);
                    theWorkImage.Show();
                    send2Strg("O0\r\n");
                    dongle.sendExtSerialIL("O0\r\n");
                    dongle.setBacklightOn(false);
                    StopSST();
                    bScreenOff = true;
                    bSSActive = true;
                } else if (dist != null) dist.standby(!bDistDefaultOn);
                return;
            }

            // F-commands without return are passed on to Scheme/Specs below
            if (theB[0] == 'F' && theB.length >= 3) {
                if (theB[1] == 'I') {
                    boolean bInversOld = bInvers;
                    bInvers = theB[2] == 0x31;
                    if (bInvers) theScheme.SetRG(false);
                    if (!theScheme.IsActive()) theSpecs.SetInactive();
                    if (bInvers != bInversOld || !theScheme.IsActive()) theScheme.show();
                    send2All(getSerialDesc());
                    return;
                }
                if (theB[1] == 'D') {
                    bDistDefaultOn = theB[2] != 0x30;
                    SharedPreferences.Editor editor = Pref.edit();
                    if (theB[2] == 48) {
                        if (dist != null) dist.standby(true);
                        if (global_dimmer_alpha != 0) {
                            global_dimmer_alpha = 0;
                            RefreshScreen();
                        }
                    } else {
                        if (dist != null) dist.standby(false);
                    }
                    editor.putBoolean("DistanceDefaultOn", (theB[2] != 0x30));
                    editor.apply();
                    return;
                }
                if (theB[1] == 'O') {
                    screenHelper.set4O(theB[2] == '1');
                } else if (theB[1] == 'X' || theB[1] == 'Y' || theB[1] == 'Z') {
                    if (theB.length >= 3) {
                        if (theB[2] == '1') {
                            if (theB[1] == 'X') screenHelper.setParallaxe(1);
                            else if (theB[1] == 'Y') screenHelper.setParallaxe(2);
                            else if (theB[1] == 'Z') screenHelper.setParallaxe(3);
                        } else if (theB[2] == '0') {
                            if (theB[1] == 'X' && screenHelper.getParallaxe() == 1 ||
                                theB[1] == 'Y' && screenHelper.getParallaxe() == 2 ||
                                theB[1] == 'Z' && screenHelper.getParallaxe() == 3) screenHelper.setParallaxe(0);
                        }
                    }
                } else if (theB[1] == 'C' && !(theSpecs.IsActive() && theSpecs.GetActivetestID() == 3507)) {
                    if (theB[2] == '1') {
                        bContrastA = true;
                        milliContrastAkt = milliContrastDefault;
                    } else if (theB[2] == '0') {
                        bContrastA = false;
                        milliContrastAkt = 100000;
                    } else if (theB[2] == '+') {
                        int idx = getContrastI(milliContrastAkt) + 1;
                        if (idx >= milliContrastVal.length) idx = milliContrastVal.length - 1;
                        milliContrastAkt = milliContrastVal[idx];
                    } else if (theB[2] == '-') {
                        int idx = getContrastI(milliContrastAkt) - 1;
                        if (idx < 0) idx = 0;
                        milliContrastAkt = milliContrastVal[idx];
                    } else return;
                    if (theScheme.IsActive()) {
                        if (bContrastA) theScheme.setNextRandom(true);
                        theScheme.show();
                    } else {
                        if (bContrastA) theSpecs.SetInactive();
                        theScheme.show();
                    }
                    send2All(theScheme.GetSerialDesc());
                    return;
                }
            }

            if (theB[0] == 'C') {
                SharedPreferences.Editor editor = Pref.edit();
                if (theB.length < 2) {
                    if (strg == STRG_BT) bt.SendNAK();
                    if (strg == STRG_SERIAL) dongle.sendExtSerialNAK();
                    return;
                }
                if (theB[1] == '?') {
                    int colX[] = new int[3];
                    HSVfromRGB(filterRed, colX);
                    int colX2[] = new int[3];
                    HSVfromRGB(filterGreen, colX2);
                    int colX3[] = new int[3];
                    HSVfromRGB(bibalRed, colX3);
                    int colX4[] = new int[3];
                    HSVfromRGB(bibalGreen, colX4);
                    int colX5[] = new int[3];
                    HSVfromRGB(colorRed, colX5);
                    int colX6[] = new int[3];
                    HSVfromRGB(colorGreen, colX6);
                    String report = "C";
                    report += String.format(Locale.US, "D%04d", savedDistance / 10);
                    report += String.format(Locale.US, "M%d", theMirror ? 1 : 0);
                    report += String.format(Locale.US, "v%02d.%02d", getMyVersionMain(), getMyVersionSub());
                    report += String.format(Locale.US, "I%d", IsInternetConnected() ? 1 : 0);
                    report += String.format(Locale.US, "NB%s%s", theLicenses.GetBlockSnPrefix(), theLicenses.GetBlockSNr());
                    report += String.format(Locale.US, "NM%s", bt.getMacAddress());
                    if (theScreensize > 33) {
                        report += String.format(Locale.US, "SS%04d", (int) (25.4 * theScreensize));
                    } else {
                        report += String.format(Locale.US, "SS%03d", (int) (25.4 * theScreensize));
                    }
                    report += String.format(Locale.US, "SX%04d", theSep * 100 + theSepLicensed);
                    report += String.format(Locale.US, "ST%03d", theSSType);
                    report += String.format(Locale.US, "SZ%03d", theSSTime1 / 1000 / 60);
                    report += String.format(Locale.US, "SA%03d", theSSTime2 / 1000 / 60);
                    report += String.format(Locale.US, "SO%03d", theOfftime / 1000 / 60);
                    report += String.format(Locale.US, "CF%03d%03d%03d%03d%03d%03d", colX[0], colX[1], colX[2], colX2[0], colX2[1], colX2[2]);
                    report += String.format(Locale.US, "CB%03d%03d%03d%03d%03d%03d%03d", colX3[0], colX3[1], colX3[2], colX4[0], colX4[1], colX4[2], Color.blue(bibalBackground));
                    report += String.format(Locale.US, "CC%03d%03d%03d%03d%03d%03d", colX5[0], colX5[1], colX5[2], colX6[0], colX6[1], colX6[2]);
                    report += String.format(Locale.US, "CM%03d%03d", Color.blue(mkhGrey), mkhSize);
                    report += String.format(Locale.US, "F%03d%03d%03d", fotoBright, fotoContrast, fotoGamma);
                    report += String.format(Locale.US, "P%04d%04d", theScreenSizePX.x, theScreenSizePX.y);
                    if (defaultSpec == 0) {
                        report += String.format(Locale.US, "A2%d%04d%d%d00000",
                                defaultGroup, defaultVisus, defaultMask, (defaultRG ? 1 : 0));
                    } else
                        report += String.format(Locale.US, "A2S%05d000000",
                                defaultSpec);
                    report += String.format(Locale.US, "R%d", theRandomMode);
                    report += String.format(Locale.US, "W%d", (whiteBreak != 0) ? 1 : 0);
                    report += "\r\n";
                    send2Strg(report);
                } else if (theB[1] == 'F') {
                    zz = (theB.length >= 3) ? theB[2] - 48 : 0;
                    if ((zz == 1 || zz == 2) && !bt.IsStringReceived("CF")) {
                        int fotoBrightOld = fotoBright;
                        int fotoContrastOld = fotoContrast;
                        int fotoGammaOld = fotoGamma;
                        if (theB.length == 12) {//parameters
                            fotoBright = ((theB[3] - 48) * 100 + (theB[4] - 48) * 10 + (theB[5] - 48)) % 256;
                            fotoContrast = ((theB[6] - 48) * 100 + (theB[7] - 48) * 10 + (theB[8] - 48)) % 256;
                            fotoGamma = ((theB[9] - 48) * 100 + (theB[10] - 48) * 10 + (theB[11] - 48)) % 1000;
                        }
                        int bkg = screenHelper.getlastBGID();
                        int altBkg = screenHelper.getResID(true, bkg, 1, screenHelper.get4O());
                        if (altBkg == 0) // no special picture installed
                            altBkg = screenHelper.getResID(true, (theDevType == DEV_POLASKOP) ? ScreenHelper.BG_LAKE : ScreenHelper.BG_MEER, 1, screenHelper.get4O());
                        theWorkImage.LoadFromResource(altBkg, true);
                        theWorkImage.Adjust(fotoBright, fotoContrast, fotoGamma);
                        theWorkImage.Show();
                        if (zz == 2) {  // store
                            editor.putInt("Foto.bright", fotoBright);
                            editor.putInt("Foto.contrast", fotoContrast);
                            editor.putInt("Foto.gamma", fotoGamma);
                            editor.apply();
                        } else { // preview only, restore
                            fotoBright = fotoBrightOld;
                            fotoContrast = fotoContrastOld;
                            fotoGamma = fotoGammaOld;
                        }
                    }
                } else if (theB[1] == 'v') {
                    send2Strg(String.format(Locale.US, "v%02d.%02d", getMyVersionMain(), getMyVersionSub()));
                } else if (theB[1] == 'M') {
                    if (theB.length >= 3 && theB[2] == '0') theMirror = false;
                    if (theB.length >= 3 && theB[2] == '1') theMirror = true;
                    send2Strg(String.format(Locale.US, "CM%d\r\n", theMirror ? 1 : 0));
                    editor.putBoolean("Mirror", theMirror);
                    editor.apply();
                    RefreshScreen();
                } else if (theB[1] == 'N') {
                    String report = String.format(Locale.US, "N%s%s", theLicenses.GetBlockSnPrefix(), theLicenses.GetBlockSNr());
                    send2Strg(report);
                } else if (theB[1] == 'R') {
                    if (theB.length >= 3 && theB[2] >= '0' && theB[2] <= '2') {
                        theRandomMode = theB[2] - 48;
                        editor.putInt("Random", theRandomMode);
                        editor.apply();
                    }
                    send2Strg(String.format(Locale.US, "CSR%d\r\n", theRandomMode));
                } else if (theB[1] == 'S') {
                    if (theB.length < 6) return;
                    if (theB[2] == 'S') {
                        if (theB.length < 7) return;
                        int iX = (theB[3] - 48) * 1000 + (theB[4] - 48) * 100 + (theB[5] - 48) * 10 + (theB[6] - 48);
                        theScreensize = iX;
                        theScreensize = theScreensize / 25.4;
                        editor.putFloat("ScreenSize", (float) theScreensize);
                        editor.apply();
                        thePitch = theScreensize * 25.4 / (Math.sqrt((theScreenSizePX.x * theScreenSizePX.x) + (theScreenSizePX.y * theScreenSizePX.y)));
                        send2Strg(String.format(Locale.US, "CSS%04d\r\n", iX));
                    } else if (theB[2] == 'X') {
                        theSep = (theB[3] - 48) * 10 + (theB[4] - 48) * 1;
                        editor.putInt("Separation", theSep);
                        editor.apply();
                    } else {
                        int iX = (theB[3] - 48) * 100 + (theB[4] - 48) * 10 + (theB[5] - 48);
                        if (theB[2] == 'T') {
                            theSSType = iX;
                            editor.putInt("ScreenSaverType", theSSType);
                            editor.apply();
                        } else if (theB[2] == 'Z') {
                            theSSTime1 = iX * 60 * 1000;
                            editor.putInt("ScreenSaverTime1", theSSTime1);
                            editor.apply();
                            StartSST();
                        } else if (theB[2] == 'A') {
                            theSSTime2 = iX * 60 * 1000;
                            editor.putInt("ScreenSaverTime2", theSSTime2);
                            editor.apply();
                        } else if (theB[2] == 'O') {
                            theOfftime = iX * 60 * 1000;
                            editor.putInt("DeviceOffTime", theOfftime);
                            editor.apply();
                        }
                        send2Strg(String.format(Locale.US, "CS%c%03d\r\n", theB[2], iX));
                    }
                } else if (theB[1] == 'A') {
                    if (theB.length >= 3) {
                        String theTest = "";
                        if (mirrorSensor != null && MirrorSensor.isCovered()) theTest = "M";

                        if (theB[2] == '1') {
                            if (theSpecs.IsActive()) {
                                defaultSpec = theSpecs.GetActivetestID();
                                editor.putInt("StartSpec" + theTest, defaultSpec);
                            } else {
                                defaultSpec = 0;
                                editor.putInt("StartSpec" + theTest, defaultSpec);

                                defaultGroup = theScheme.GetGroupAkt();
                                editor.putInt("StartGroup" + theTest, defaultGroup);
                                defaultVisus = theScheme.GetVisus();
                                editor.putInt("StartVisus" + theTest, defaultVisus);
                                defaultMask = theScheme.GetMask();
                                editor.putInt("StartMask" + theTest, defaultMask);
                                defaultRG = theScheme.GetRG();
                                editor.putInt("StartRG" + theTest, defaultRG ? 1 : 0);
                                editor.putInt("Invers.DefaultOnOff" + theTest, bInvers ? 1 : 0);
                            }

                            editor.apply();
                            String report;
                            if (defaultSpec == 0) {
                                report = String.format(Locale.US, "CA2%d%04d%d%d00000\r\n",
                                        defaultGroup, defaultVisus, defaultMask, (defaultRG ? 1 : 0));
                            } else {
                                report = String.format(Locale.US, "CA2S%05d000000\r\n", defaultSpec);
                            }
                            send2Strg(report);
                            return;
                        }

                        if (theB[2] == '2' && theB.length >= 4) {
                            if (theB.length < ((theB[3] == 'S') ? 9 : 10)) return;
                            if (theB[3] == 'S') {
                                String num = theCommand.substring(4, 9);
                                defaultSpec = Integer.valueOf(num);
                                editor.putInt("StartSpec" + theTest, defaultSpec);
                            } else {
                                defaultSpec = 0;
                                editor.putInt("StartSpec" + theTest, defaultSpec);

                                defaultGroup = theB[3] - 48;
                                editor.putInt("StartGroup" + theTest, defaultGroup);
                                defaultVisus = (theB[4] - 48) * 1000 + (theB[5] - 48) * 100 + (theB[6] - 48) * 10 + (theB[7] - 48) * 1;
                                editor.putInt("StartVisus" + theTest, defaultVisus);
                                defaultMask = theB[8] - 48;
                                editor.putInt("StartMask" + theTest, defaultMask);
                                defaultRG = (theB[9] - 48 == 1);
                                editor.putInt("StartRG" + theTest, defaultRG ? 1 : 0);
                            }

                            editor.apply();
                            String report;
                            if (defaultSpec == 0) {
                                report = String.format(Locale.US, "CA2%d%04d%d%d00000\r\n",
                                        defaultGroup, defaultVisus, defaultMask, (defaultRG ? 1 : 0));
                            } else {
                                report = String.format(Locale.US, "CA2S%05d000000\r\n",
                                        defaultSpec);
                            }
                            send2Strg(report);
                            return;
                        }
                    }
                } else if (theB[1] == 'B') {
                    String report = "CB" + theSpecs.getImageInfoList() + "\r\n";
                    send2Strg(report);
                } else if (theB[1] == 'C') {
                    if (bt.IsStringReceived("CC")) return;
                    if (theB.length >= 4 && theB[3] == '?') {
                        zz = theB[2] - 48;
                        int colX[] = new int[3];
                        int colY[] = new int[3];
                        if (zz == 1) {
                            HSVfromRGB(filterRed, colX);
                            HSVfromRGB(filterGreen, colY);
                        } else if (zz == 2) {
                            HSVfromRGB(bibalRed, colX);
                            HSVfromRGB(bibalGreen, colY);
                        } else if (zz == 3) {
                            HSVfromRGB(colorRed, colX);
                            HSVfromRGB(colorGreen, colY);
                        }
                        String report;
                        if (zz == 4) {
                            report = String.format(Locale.US, "CC40%03d\r\n", Color.blue(mkhGrey)); //blue wegen grau
                        } else {
                            String st2 = "";
                            if (zz == 2) {
                                int reported = Color.blue(bibalBackground);
                                st2 = String.format(Locale.US, "%03d", reported);
                            }
                            report = String.format(Locale.US, "CC%d0%03d%03d%03d%03d%03d%03d%s\r\n", zz, colX[0], colX[1], colX[2], colY[0], colY[1], colY[2], st2);
                        }
                        send2Strg(report);
                        return;
                    } else if (theB.length == 7 || theB.length == 10) {  //bei MKHs auch Groesse mitsenden
                        if ((theB[2] - 48) != 4) return;
                        int code2 = theB[3] - 48;
                        int cc = (theB[4] - 48) * 100 + (theB[5] - 48) * 10 + (theB[6] - 48);
                        int cs = -1;
                        if (theB.length == 10) cs = (theB[7] - 48) * 100 + (theB[8] - 48) * 10 + (theB[9] - 48);
                        cc = (cc % 256);

                        int mkhGreyOld = mkhGrey;
                        mkhGrey = Color.rgb(cc, cc, cc);
                        int mkhSizeOld = mkhSize;
                        if (cs != -1) mkhSize = cs;
                        Spec_Base theSpec = new SpecKreuz(theMainActivity);
                        theSpec.Init(theMainActivity);
                        theSpec.show(5037);
                        if (code2 == 2) {
                            editor.putInt("MKH.grey", mkhGrey);
                            if (mkhSize != -1) editor.putInt("MKH.size", mkhSize);
                            editor.apply();
                        } else {
                            mkhGrey = mkhGreyOld; //restore
                            mkhSize = mkhSizeOld;
                        }
                        return;
                    } else if (theB.length >= 22) {
                        zz = theB[2] - 48;
                        int code2 = theB[3] - 48;
                        int c1 = (theB[4] - 48) * 100 + (theB[5] - 48) * 10 + (theB[6] - 48);
                        int c2 = (theB[7] - 48) * 100 + (theB[8] - 48) * 10 + (theB[9] - 48);
                        int c3 = (theB[10] - 48) * 100 + (theB[11] - 48) * 10 + (theB[12] - 48);
                        int c4 = (theB[13] - 48) * 100 + (theB[14] - 48) * 10 + (theB[15] - 48);
                        int c5 = (theB[16] - 48) * 100 + (theB[17] - 48) * 10 + (theB[18] - 48);
                        int c6 = (theB[19] - 48) * 100 + (theB[20] - 48) * 10 + (theB[21] - 48);
                        int c7 = 0;
                        if (theB.length >= 25)
                            c7 = (theB[22] - 48) * 100 + (theB[23] - 48) * 10 + (theB[24] - 48);

                        c1 = (c1 % 360);
                        c2 = (c2 % 256);
                        c3 = (c3 % 256);
                        c4 = (c4 % 360);
                        c5 = (c5 % 256);
                        c6 = (c6 % 256);
                        c7 = (c7 % 256);

                        ShowColors(zz, c1, c2, c3, c4, c5, c6, Color.rgb(c7, c7, c7));
                        if (code2 == 2) {
                            String txt = null;
                            int s1 = 0, s2 = 0;
                            if (zz == 1) {
                                filterRed = RGBfromHSV(c1, c2, c3);
                                filterGreen = RGBfromHSV(c4, c5, c6);
                                s1 = filterRed;
                                s2 = filterGreen;
                                txt = "Filter";
                            } else if (zz == 2) {
                                bibalRed = RGBfromHSV(c1, c2, c3);
                                bibalGreen = RGBfromHSV(c4, c5, c6);
                                bibalBackground = Color.rgb(c7, c7, c7);
                                s1 = bibalRed;
                                s2 = bibalGreen;
                                txt = "BiBal";
                            } else if (zz == 3) {
                                colorRed = RGBfromHSV(c1, c2, c3);
                                colorGreen = RGBfromHSV(c4, c5, c6);
                                s1 = colorRed;
                                s2 = colorGreen;
                                txt = "Color";
                            }
                            if (txt == null) return;
                            editor.putInt(txt + ".red", s1);
                            editor.putInt(txt + ".green", s2);
                            if (zz == 2) editor.putInt(txt + ".back", bibalBackground);
                            editor.apply();
                            RefreshScreen();
                        }
                        return;
                    } else if (theB.length == 4 && theB[3] == '1') {
                        zz = theB[2] - 48;
                        int colX[] = new int[3];
                        int colY[] = new int[3];
                        if (zz == 1) {
                            HSVfromRGB(filterRed, colX);
                            HSVfromRGB(filterGreen, colY);
                        } else if (zz == 2) {
                            HSVfromRGB(bibalRed, colX);
                            HSVfromRGB(bibalGreen, colY);
                        } else {
                            HSVfromRGB(colorRed, colX);
                            HSVfromRGB(colorGreen, colY);
                        }

                        if (zz == 0) RefreshScreen();
                        else ShowColors(zz, colX[0], colX[1], colX[2], colY[0], colY[1], colY[2], bibalBackground);
                        return;
                    }
                    if (strg == STRG_BT) bt.SendNAK();
                    if (strg == STRG_SERIAL) dongle.sendExtSerialNAK();
                } else if (theB[1] == 'D') {
                    if (theB.length >= 6) {
                        theDistance = (theB[2] == 32) ? 0 : (theB[2] - 48) * 1000;
                        theDistance += (theB[3] == 32) ? 0 : (theB[3] - 48) * 100;
                        theDistance += (theB[4] == 32) ? 0 : (theB[4] - 48) * 10;
                        theDistance += (theB[5] == 32) ? 0 : (theB[5] - 48);
                        theDistance = (theDistance * 10);
                        editor.putInt("Distance", theDistance);
                        savedDistance = theDistance;
                        editor.apply();
                        if (mirrorSensor != null && MirrorSensor.isCovered())
                            theDistance += distOffset3D;
                        if (theDevType == DEV_MINIPHOR) {
                            if (theDistance >= 1000 && ((theScheme.schemeIDloaded % 100 == 2))) {
                                theScheme = new Scheme(MainActivity.this, 1);
                            }
                            if (theDistance < 1000 && ((theScheme.schemeIDloaded % 100 == 1))) {
                                theScheme = new Scheme(MainActivity.this, 2);
                            }
                        }
                        if (dist != null) dist.setSollDist(theDistance);
                        RefreshScreen();
                    }
                    send2Strg(String.format(Locale.US, "CD%04d\r\n", savedDistance / 10));
                } else if (theB[1] == 'U' && theB.length >= 3) {
                    if (theB[2] == '0') {
                        bt.sendToTellUser(Bluetooth.TELL_UPDATE_SEARCH_APK);
                        int update = GetMyVersion(3) < GetInternetUpdateVersion(3) ? 1 : 0;
                        bt.sendToTellUser(Bluetooth.TELL_UPDATE_SEARCH_CFG);
                        update |= theLicenses.InternetUpdateCheck() == 0 ? 2 : 0;
                        bt.sendToTellUser(Bluetooth.TELL_UPDATE_SEARCH_LOGO);
                        update |= checkInternetCustomLogo() > 0 ? 4 : 0;
                        bt.sendToTellUser(Bluetooth.TELL_UPDATE_SEARCH_FILM);
                        update |= checkInternetFilmUpdate() > 0 ? 8 : 0;
                        bt.sendToTellUser(Bluetooth.TELL_UPDATE_SEARCH_ANIM);
                        update |= checkInternetAnimUpdate() > 0 ? 16 : 0;
                        bt.sendToTellUser(Bluetooth.TELL_GARNIX);
                        send2Strg(String.format(Locale.US, "CU0%d\r\n", update));
                    } else if (theB[2] == '1') {
                        if (GetMyVersion(3) < GetInternetUpdateVersion(3)) InternetUpdate();
                        if (theLicenses.InternetUpdateCheck() == 0) {
                            int result = theLicenses.InternetUpdate();//0-error > update is licensed
                            String report = String.format(Locale.US, "CU12%d\r\n", (result == 0) ? 0 : 1);
                            send2Strg(report);
                        }
                        internetCustomLogoUpdate();
                        internetFilmUpdate();
                        internetAnimUpdate();
                    }
                } else if (theB[1] == 'V' && theB.length >= 3) {
                    if (theB[2] == '?') {
                        String st = "CV";
                        for (zz = 0; zz < visusSupported.length; zz++) {
                            if (visusSupported[zz] >= milliVisusMin && visusSupported[zz] <= milliVisusMax)
                                st += String.format(Locale.US, "%5.3f", visusSupported[zz] / 1000.0f);
                        }
                        st += "\r\n";
                        send2Strg(st);
                        return;
                    }
                    if (theB[2] == 'A') {
                        int theNew[] = new int[visusSupported.length];
                        int i = 3;
                        int j = 0;
                        for (; ; ) {
                            if (j >= theNew.length || (i + 4) >= (theB.length) || theB[i] < '0' || theB[i] > '2' || theB[i + 1] != '.' || theB[i + 2] < '0' || theB[i + 2] > '9' || theB[i + 3] < '0' || theB[i + 3] > '9' || theB[i + 4] < '0' || theB[i + 4] > '9') break;
                            theNew[j] = (theB[i] - 48) * 1000;
                            theNew[j] += (theB[i + 2] - 48) * 100;
                            theNew[j] += (theB[i + 3] - 48) * 10;
                            theNew[j] += (theB[i + 4] - 48);
                            j++;
                            i += 5;
                        }
                        theScheme.setVisusByArrowList(theNew);
                        send2Strg(String.format(Locale.US, "CVA%02d\r\n", j));
                        return;
                    }
                    bt.SendNAK();
                } else if (theB[1] == 'W' && theB.length >= 3) {
                    whiteBreak = theB[2] == '0' ? 0 : 75;
                    editor.putInt("WhiteBreak", whiteBreak);
                    editor.apply();
                    send2Strg(String.format(Locale.US,"CW%d\r\n",(whiteBreak == 0)? 0 : 1));
                } else {
                    if (strg == STRG_BT) bt.SendNAK();
                    if (strg == STRG_SERIAL) dongle.sendExtSerialNAK();
                }
                return;
            }


            if (theCommand.startsWith(BeamerCommandStart) && bCanBeBeamerBox) {
                if (bUseExplicitGC) Runtime.getRuntime().gc();
                return;
            }

            if(theB[0]== 'g') {
                if (gdt == null) return;
                if (gdt.interpreteCommand(theCommand)) return;
            }

            //Start mit aktive Untersuchungen
            if (theB[0] == 'U') {
                int atpos = theCommand.indexOf('@');   //@-Symbol ist gefordert
                if (atpos == -1) {
                    theCommand = theCommand.replace("S", "@S");
                    theB = theCommand.getBytes();   //Wenn 'S' ohne '@' darauf aendern
                    atpos = theCommand.indexOf('@');
                }

                if (atpos == -1) {
                    bt.SendNAK();
                    return;
                }
                if (theB.length < (atpos + 2)) {
                    bt.SendNAK();
                    return;
                }
                if (theB[atpos + 1] == 'S') {
                    aktiveUntersuchung = theCommand.substring(0, atpos + 1);
                    theCommand = theCommand.substring(atpos + 1);
                    theB = theCommand.getBytes();
                }
            }

            /**** Start mit aktive Untersuchungen Ende  ****/

            if ((theScheme.IsActive()) || !(theScheme.IsActive() || theSpecs.IsActive())) {
                if (theScheme.InterpreteCommand(theCommand)) {
                    CheckForScreenOn(false);
                    send2All(theScheme.GetSerialDesc());
                } else if (theSpecs.InterpreteCommand(theCommand)) {
                    CheckForScreenOn(false);
                    theScheme.SetInactive();
                    send2All(theSpecs.GetSerialDesc());
                } else {
                    if (strg == STRG_BT) bt.SendNAK();
                    if (strg == STRG_IR) dongle.errorBeep();
                    if (strg == STRG_SERIAL) dongle.sendExtSerialNAK();
                    send2Strg(getSerialDesc());
                }
            } else {
                if (theSpecs.InterpreteCommand(theCommand)) {
                    CheckForScreenOn(false);
                    send2All(theSpecs.GetSerialDesc());
                } else {
                    boolean block = false;

                    if (theB[0] == 'K') {
                        block = false;
                        if (theB.length >= 3) {
                            zz = (theB[1] - 48) * 10;
                            zz += (theB[2] - 48);
                            if (zz >= 21 && zz < 33) block = true;
                            if (zz >= 87 && zz <= 95) block = true;
                        }
                    }
                    if (theB[0] == 'F') block = true;
                    if (block) {
                        if (strg == STRG_BT) bt.SendNAK();
                        if (strg == STRG_IR) dongle.errorBeep();
                        if (strg == STRG_SERIAL) dongle.sendExtSerialNAK();
                        send2All(theSpecs.GetSerialDesc());
                    } else {
                        if (theScheme.InterpreteCommand(theCommand)) {
                            theSpecs.SetInactive();
                            if (!CheckForScreenOn(true))
                                send2All(theScheme.GetSerialDesc());
                        } else {
                            if (strg == STRG_BT) bt.SendNAK();
                            if (strg == STRG_IR) dongle.errorBeep();
                            if (strg == STRG_SERIAL) dongle.sendExtSerialNAK();
                            send2All(theSpecs.GetSerialDesc());
                        }
                    }
                }
            }
            if (bUseExplicitGC) Runtime.getRuntime().gc();
        }

		void InterpreteNidek(int cmd)
		{
	        Log.w("Nidek Rec",String.format(Locale.US,"0x%06x",cmd));
            //waterfall structure for performance
        	if ((cmd == 0x97fa01) || (cmd == 0x97fb01) || (cmd == 0x97fc01) || (cmd == 0x97fd01)) //only acknowledge
        	{
				dongle.SendNidekOK();
				return;
            }
        	if (cmd == 0x97ea01)				                        //screen dark
        	{													                    	        
    			dongle.SendNidekOK();
    			dongle.setBacklightOn(false);
    			bScreenOff=true;
    			theWorkImage.Fill(0xff000000);
    			theWorkImage.showDirect();
    			return;
    		}
        	if (cmd == 0x97eb01)		//screen light
    		{													                    	        
    			dongle.SendNidekOK();
    			dongle.setBacklightOn(true);
    			RefreshScreen();
    			return;
    		}
        	if (cmd == 0x97f601) //contrast 100%
        	{
        		bContrastA=false;
        		milliContrastAkt=100000;
        		RefreshScreen();
        		send2All(getSerialDesc());
        		return;
        	}
        	if (cmd == 0x97f701) //contrast 25%
        	{
        		bContrastA=true;
        		milliContrastAkt=25000;
        		RefreshScreen();
        		send2All(getSerialDesc());
        		return;
        	}
        	if (cmd == 0x97f801) //contrast 12%
        	{
        		bContrastA=true;
        		milliContrastAkt=12000;
        		send2All(getSerialDesc());
        		RefreshScreen();
        		return;
        	}
        	if (cmd == 0x97f901) //contrast 6%
        	{
        		bContrastA=true;
        		milliContrastAkt=6000;
        		send2All(getSerialDesc());
        		RefreshScreen();
        		return;
        	}
        	if (cmd == 0x97f401) //invert on
        	{
        		bInvers=true;
        		send2All(getSerialDesc());
        		RefreshScreen();
        		return;
        	}
        	if (cmd == 0x97f501) //invert off
        	{
        		bInvers=false;
        		send2All(getSerialDesc());
        		RefreshScreen();
        		return;
        	}
    		if (theScheme.special!=null)
    		{
                for (int i=0; i < theScheme.special.length; i++)      //Test as theScheme.special.length can be 0 up to n!!
                {
                    if (cmd==theScheme.special[i].callCode )     
                    {
                    	if (theSpecs.InterpreteCommand(String.format(Locale.US, "S0011000s%05d",theScheme.special[i].testID)))
                		{//sende Testsuchscreen
                    		dongle.SendNidekOK();
                		    CheckForScreenOn(false);
                		    bt.Send(getSerialDesc());
                		}else dongle.errorBeep();
                    	return;
                    }
                }
    		}
            int shift=0x10;	//offset of the shifted code
            if ((theScheme.GetID()==3)||(theScheme.GetID()==4)||(theScheme.GetID()==17))
            {
            	shift=0x2000;
            }
            else if (theScheme.GetID()==18)
            {
            	shift=0x1900;
            }
            if (theScheme.standard!=null)
            {
	            for (int i=0; i < theScheme.standard.length; i++)      //Test as theScheme.standard.length can be 0 up to n!!
	            {
	                if (
	                	(cmd==theScheme.standard[i].callCode )|| 
	                	(cmd-shift==theScheme.standard[i].callCode)
	                	)     // plain or shifted code
	                {
	                	boolean bShift=(cmd-shift==theScheme.standard[i].callCode);
	                	Scheme.cStandard stdI=theScheme.standard[i];
	                	if ( ((stdI.mask!=0)&&((bShift)))				//keine Nidek Masken
	                	  ||((bShift)&&(stdI.group!=theScheme.standard[nidekLastStdI].group))//kein Gruppenwechsel
	                	  ||((bShift)&&(Math.abs(stdI.page-theScheme.standard[nidekLastStdI].page)>1))//kein Blattüberschritt
	                	)
    	        			{//try the next entry
	                			continue;
    	        			}

                    	nidekLastStdI=i;
                    	theScheme.SetRG(bShift);
                		theScheme.SetGroup(stdI.group);
                		theScheme.setScreen(stdI.page);
                		theScheme.setMask(stdI.mask,stdI.maskX,stdI.maskY);
                		
                		theScheme.SetRandompage(stdI.randompage);
            			dongle.SendNidekOK();
            			theSpecs.SetInactive();
               		    CheckForScreenOn(false);
            			RefreshScreen();
            			bt.Send(getSerialDesc());
            			
            			return;
	                }
	            }
	        }
			dongle.errorBeep();
			Log.e("Nidek unbekannt ", String.format("%06x",cmd));
		}
        void InterpreteTopconIR(int cmd)
        {
    		if (theScheme.schemeIDloaded==19) InterpreteTopconIR_CSV(cmd); 
    					 else InterpreteTopconIR78(cmd);
        }
        void InterpreteTopconIR_CSV(int cmd)
        {
			if (cmd == 6)		//screen dark
    		{
    			dongle.setBacklightOn(false);
    			bScreenOff=true;
    			theWorkImage.Fill(0xff000000);
    			theWorkImage.showDirect();
    			send2All(getSerialDesc());
    		}
			if ( cmd == 3944504 )//reset
			{
    			bInvers=false;
    			bContrastA=false;
    			milliContrastAkt=100000;
    			this.topconRandompage=0;
    			theScheme.setMask(0,0,0);
        	}
        	if (theScheme.standard!=null)//Standard1-9 Einträge
        	{
	            for (int i=0; i < theScheme.standard.length; i++)      //Test as theScheme.standard.length can be 0 up to n!!
	            {
	            	if (theScheme.standard[i].callCode==cmd)
	                {
	            		int gAkt=theScheme.GetGroupAkt();
	            		boolean grupOrg=!((gAkt!=0)&&(gAkt<=4)); //aktuell keine Zahlengruppe
	            		int gFile=theScheme.standard[i].group;							 //hole aktuelle Gruppe;
	            		boolean grupFile=!((gFile!=0)&&(gFile<=4)); //Originaltest
	        			boolean diffGr=	((grupOrg&&!grupFile)||
	        				              (!grupOrg&&grupFile)||
	        				              ((grupOrg&&grupFile)&&gAkt!=gFile));
	        			if (diffGr)
	        				topconRandompage=0;
	                   	boolean result=(((gFile != 0) && (gFile <= 4)) || //Nur bei Gruptest ohne die Lizensierung
	                  			(theLicenses.IsChildsetLicensed(theScheme.group[gFile].childID)>0));
	                	if(result)
	                	{
	                		if (topconRandompage!=0) //wenn nicht aus, die Seite wählen
	                			topconRandompage=(topconRandompage%25)+1; //zaehle topconrandompage hoch
	                		theScheme.SetRandompage(topconRandompage); 
	                		
			            	theScheme.setMask(0,0,0);
			            	theScheme.SetRG(false);
	                		theScheme.SetGroup(theScheme.standard[i].group);
	                		theScheme.setScreen(theScheme.standard[i].page);
	                		theScheme.show();
	                		send2All(theScheme.GetSerialDesc());  //sende Testsuchscreen
                		}
	                	else 
	            			dongle.errorBeep();                            		
	                	return;
	                }
	            }
	        }            
			if (theScheme.special!=null)
			{
	            for (int i=0; i < theScheme.special.length; i++)      //Test as theScheme.special.length can be 0 up to n!!
	            {
	                if (cmd==theScheme.special[i].callCode )
	                {
	                	if(theScheme.special[i].testID==0)
	                	{//einfach nichts tun
		        	        return;
	                	}
	                	if (theSpecs.InterpreteCommand(String.format(Locale.US, "S0011000s%05d",theScheme.special[i].testID)))
	            		{//sende Testsuchscreen
	            		    CheckForScreenOn(false);
	    	    			send2All(getSerialDesc());
	            		}
	            		else dongle.errorBeep(); 
	                	
	        	        return;
	                }
	            }
			}
			//Maskensteuerung      
	        int masktyp=0;
	        int maskxoff=0;
	        int maskyoff=0;
			if (theScheme.mask!=null)
        	{										 
	            for (int i=0; i < theScheme.mask.length; i++)      //Test as theScheme.mask.length can be 0 up to n!!
	            {
	                if (cmd==theScheme.mask[i].callCode)
	                {
	                	int maskWas=theScheme.mask[i].maskWas;
	                	
	                	if (maskWas==0x41) //'A'
	                	{
	                		theScheme.SetRG(true);
	                		theScheme.setMask(0, 0, 0);
	                	}
	                	else
	                		theScheme.SetRG(false);
	                	if (maskWas==0x50) //'P'
	                	{
	                		bInvers^=true;
		            		theScheme.setMask(0, 0, 0);
	                	}
	                	if ((maskWas>=0x100)&&(maskWas<=0x200))
	                	{
	                		masktyp=1; //hohle Maske
	                		maskxoff=(maskWas-0x100)/0x10;
	                		maskyoff=(maskWas)&0xf;
	                		theScheme.setMask(masktyp, maskxoff, maskyoff);
	                	}
		                else if ((maskWas>=0x20)&&(maskWas<=0x22))
	                	{
	                		masktyp=2; //Zeilenmaske
	                		maskxoff=0;
	                		maskyoff=maskWas&0xf;
	                		theScheme.setMask(masktyp, maskxoff, maskyoff);
	                	}
		                else if ((maskWas>=0x30)&&(maskWas<=0x35))
	                	{
	                		masktyp=3;  //Spaltenmaske
	                		maskxoff=maskWas&0xf;
	                		maskyoff=0;
	                		theScheme.setMask(masktyp, maskxoff, maskyoff);
	                	}
		                else
		                {
		                	int oldScreen=theScheme.getScreenAkt();
		                	switch(maskWas)
		                	{
		                	case 0x00: theScheme.setMask(0, 0, 0);
		                		break;
		                	case 0x01: theScheme.setMask(1, 0, 0);
		                		break;
		                	case 0x02: theScheme.setMask(2, 0, 0);
			            		break;
		                	case 0x03: //links rechts
		                	{
		                		int X=theScheme.screenShown.matrix.sizeX;
		                		theScheme.setMask(3,X/2,0);
			            		break;
		                	}
		                	case 0x05: theScheme.moveMaskUp(1);
			            		break;
		                	case 0x06: theScheme.moveMaskRight(1);
			            		break;
		                	case 0x07: theScheme.moveMaskDown(1);
			            		break;
		                	case 0x08: theScheme.moveMaskLeft(1);
			            		break;
		                	default:
		                		break;
		                	}
							if(theScheme.getScreenAkt()!=oldScreen)
							{ //Blattwechsel
								if (this.topconRandompage!=0) //wenn nicht aus, die Seite wählen
									this.topconRandompage=(this.topconRandompage%25)+1; //zaehle topconrandompage hoch
							}
							theScheme.SetRandompage(topconRandompage); 
		                }
	                	CheckForScreenOn(false);
		        		theScheme.show();
		        		send2All(theScheme.GetSerialDesc());   //sende Testsuchscreen
		        		return;
	                }
	        	}
        	}//test masks			            
			//Randompage verwalten!!!!
			if (theScheme.randompage!=null)
        	{
	            for (int i=0; i < theScheme.randompage.length; i++)      //Test randompages for key  !!
	            {
	                if (cmd==theScheme.randompage[i].callCode)     //Test as theScheme.randompage.length can be 0 up to n!!
	                {
					    if (theSpecs.IsActive())
					    	dongle.errorBeep(); //bei laufenden Spec keine Aktion
						else
						{
		                	topconRandompage=theScheme.randompage[i].seite;
		                	theScheme.setMask(0,0,0);
		                	theScheme.SetRandompage(theScheme.randompage[i].seite);
		                	CheckForScreenOn(false);
		                	theScheme.show();
		                	send2All(theScheme.GetSerialDesc());
						}
	                	return;
	                }
	            }        		
        	}//test randompages        
			if (theScheme.contrastfilter!=null) //Ctrl1-9 Einträge
        	{
	            for (int i=0; i < theScheme.contrastfilter.length; i++)      //Test as theScheme.contrastfilter.length can be 0 up to n!!
	            {
	                if (cmd==theScheme.contrastfilter[i].callCode)
	                {				    	
					    if (theSpecs.IsActive())
					    	dongle.errorBeep(); //bei laufenden Spec keine Aktion				    	
						else
						{

							milliContrastAkt=theScheme.contrastfilter[i].milliContrast;//ändere globalen Kontrast			                	
							if(milliContrastAkt!=100000)
							{
								bContrastA=true;
							}
							else
								bContrastA=false;
		                	
		                	
		                	if (topconRandompage!=0) //wenn nicht aus, die Seite wählen
		                		topconRandompage=(topconRandompage%25)+1; //zaehle topconrandompage hoch
		                	theScheme.setMask(0,0,0);
			            	theScheme.SetRG(false);
                		    theScheme.SetRandompage(topconRandompage);
		                	
		                	CheckForScreenOn(false);
		                	theScheme.show();
		                	send2All(theScheme.GetSerialDesc());
						}
	                	return;
	                }
	            }        		
        	}//test contrastfilters        
        }

        void InterpreteTopconIR78(int dwCodeRep)
        {
            int dwCode =0;

            int Code = dwCodeRep;
            if (this.bInTopconRecSeq)
            {
                // second code of a 2 byte sequence: select the mask
                this.bInTopconRecSeq = false;

                switch (Code)
                {
                    case 29:
                        theScheme.setMask(1, 1, 0);
                        break;
                    case 30:
                        theScheme.setMask(1, 0, 1);
                        break;
                    case 31:
                        theScheme.setMask(2, 0, 3);
                        break;
                    case 32:
                        theScheme.setMask(4, 0, 3);
                        break;
                    case 33:
                        theScheme.setMask(2, 0, 1);
                        break;
                    case 34:
                        theScheme.setMask(0, 1, 1);
                        break;
                    case 35:
                        theScheme.setMask(2, 1, 1);
                        break;
                    case 37:
                        theScheme.setMask(4, 0, 1);
                        break;
                    case 38:
                        theScheme.setMask(4, 1, 1);
                        break;
                    case 39: // First IR code of a 2 byte Seq
                        this.bInTopconRecSeq = true;
                        break;
                    case 40:
                        theScheme.setMask(1, 1, 1);
                        break;
                    case 41:
                        theScheme.setMask(0, 0, 1);
                        break;
                    case 42:
                        theScheme.setMask(1, 0, 1);
                        break;
                    case 43:
                        theScheme.setMask(2, 0, 1);
                        break;
                    case 44:
                        theScheme.setMask(3, 0, 1);
                        break;
                    case 45:
                        theScheme.setMask(0, 1, 1);
                        break;
                    case 46:
                        theScheme.setMask(1, 1, 1);
                        break;
                    case 47:
                        theScheme.setMask(2, 1, 1);
                        break;
                    case 48:
                        theScheme.setMask(3, 1, 1);
                        break;
                    case 49:
                        theScheme.setMask(0, 2, 1);
                        break;
                    case 50:
                        theScheme.setMask(1, 2, 1);
                        break;
                    case 51:
                        theScheme.setMask(2, 2, 1);
                        break;
                    case 52:
                        theScheme.setMask(3, 2, 1);
                        break;
                    case 53:
                        theScheme.setMask(4, 2, 1);
                        break;
                }

            }
            else
                switch (Code)
                {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        theScheme.SetGroup(4);
                        theScheme.setScreen(Code - 1);
                        theSpecs.SetInactive();
                        theScheme.SetMask(0);
                        break;
                    case 7:
                        dwCode = 4304;
                        break;
                    case 8:
                        dwCode = 1004;
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        theScheme.SetGroup(1);
                        theScheme.setScreen(Code - 9);
                        theScheme.SetMask(0);
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        theScheme.SetGroup(3);
                        theScheme.setScreen(Code - 13);
                        theScheme.SetMask(0);
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        theScheme.SetGroup(0);
                        theScheme.setScreen(Code - 17);
                        theScheme.SetMask(0);
                        break;
                    case 21:
                        dwCode = 7104;
                        break;
                    case 22:
                        dwCode = 10004;
                        break;
                    case 23:
                        dwCode = 2036;
                        break;
                    case 24:
                        dwCode = 3237;
                        break;
                    case 25:
                        dwCode = 8437;
                        break;
                    case 26:
                        dwCode = 8037;
                        break;
                    case 27:
                        dwCode = 5037;
                        break;
                    case 28:
                        dwCode = 5237;
                        break;
                    case 31:
                        dwCode = 15037;
                        break;
                    case 32:
                        dwCode = 9084;
                        break;

                    case 33:
                        if (!theSpecs.IsActive() && (theScheme.screenShown.matrix.sizeX >= 3 || theScheme.GetMask() == 3))
                        {
                            if (theScheme.GetMask() != 3)
                                theScheme.setMask(3,0,0);
                            else
                                theScheme.setMask(0,0,0);
                            theScheme.SetRG(false);
                        }
                        else
                            dongle.errorBeep();
                        break;

                    case 35:
                        if (theSpecs.IsActive())
                            dongle.errorBeep();
                        else
                            if (theScheme.getMaskY()>0)
                                theScheme.setMaskY(theScheme.getMaskY()-1);
                            else
                            {
                                if (theScheme.DecrementScreenAkt())
                                {
                                    if (theScheme.GetMask()==1 || theScheme.GetMask()==2)
                                        theScheme.setMaskY(theScheme.screenShown.matrix.sizeY-1);
                                }
                                else
                                    dongle.errorBeep();
                            }
                        break;
                    case 36: // on/off
                        InterpreteCommand(String.format(Locale.US, "K%d", cRemoteKey.rkPwr));
                        break;
                    case 37:
                        if (!theSpecs.IsActive() && (theScheme.screenShown.matrix.sizeY >= 3 || theScheme.GetMask() == 2))
                        {
                            if (theScheme.GetMask() != 2)
                                theScheme.setMask(2,0,0);
                            else
                                theScheme.setMask(0,0,0);
                            theScheme.SetRG(false);
                        }
                        else
                            dongle.errorBeep();
                        break;
                    case 38:
                        if (theScheme.GetMask() != 0 && theScheme.GetMask() != 2 && !theSpecs.IsActive())
                        {
                            InterpreteCommand(String.format(Locale.US, "K%d", cRemoteKey.rkLeft));
                        }
                        else
                            dongle.errorBeep();
                        break;
                    case 39: // First IR code of a 2 byte Seq
                        this.bInTopconRecSeq = true;
                        break;
                    case 40:
                        if (theScheme.GetMask() != 0 && theScheme.GetMask() != 2 && !theSpecs.IsActive())
                        {
                            InterpreteCommand(String.format(Locale.US, "K%d", cRemoteKey.rkRight));
                        }
                        else
                            dongle.errorBeep();
                        break;
                    case 41:
                        if (!theSpecs.IsActive() && (theScheme.screenShown.matrix.sizeY >= 3 || theScheme.GetMask() == 1))
                        {
                            if (theScheme.GetMask() != 1)
                                theScheme.setMask(1, 0,0);
                            else
                                theScheme.setMask(0, 0,0);
                            theScheme.SetRG(false);
                        }
                        else
                            dongle.errorBeep();
                        break;
                    case 42:
                        if (!theSpecs.IsActive() && (theScheme.screenShown.matrix.sizeX >= 3))
                        {
                            theScheme.SetRG(!theScheme.GetRG());
                            theScheme.setMask(0,0,0);
                        }
                        else
                            dongle.errorBeep();
                        break;
                    case 43:
                        if (theSpecs.IsActive())
                            dongle.errorBeep();
                        else
                            if (theScheme.GetMask() == 1 || theScheme.GetMask() == 2)
                            {
                                if (theScheme.getMaskY() < theScheme.screenShown.matrix.sizeY - 1)
                                    theScheme.setMaskY(theScheme.getMaskY()+1);
                                else
                                {
                                    if (theScheme.IncrementScreenAkt())
                                        theScheme.setMaskY(0);
                                    else
                                        dongle.errorBeep();
                                }
                            }
                            else
                            {
                                if (theScheme.IncrementScreenAkt())
                                    theScheme.setMaskY( 0);
                                else
                                    dongle.errorBeep();
                            }
                        break;
                    case 44:
                        theScheme.setMask(0,0,0);
                        theScheme.SetRG(false);
                        break;
                    case 45:
                    case 46:
                        theScheme.setMask(2,0, Code-45);
                        break;
                    case 47:
                    case 48:
                    case 49:
                        theScheme.setMask(2,0, Code-47);
                        break;
                    case 50:
                    case 51:
                        theScheme.setMask(3,Code-50,0);
                        break;
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                        theScheme.setMask(3,Code-52,0);
                        break;

                    case 56: // Second Code => reset
                        if (!this.bInTopconRecSeq)
                            return;
                        this.bInTopconRecSeq = false;
                        break;
                }
            if (dwCode != 0)
            {
                theSpecs.InterpreteCommand(String.format(Locale.US, "S0011000s%05d", dwCode));
            }
            else
                theSpecs.SetInactive();

            if (theSpecs.IsActive())
            {
                theScheme.SetRG(false);
                theScheme.setMask(0,0,0);
            }
            if (theScheme.GetMask() != 0)
                theScheme.SetRG(false);
            if (!this.bInTopconRecSeq)
            {
                if (Code!=36) // this code for on/off
                    CheckForScreenOn(false);
                RefreshScreen();
                bt.Send(getSerialDesc());
            }

        }

    } // Miniphor


	private class FillCacheWithOptotypes extends Thread
	{

		public void run()
		{
			Thread.currentThread().setName("FillCacheWithOptotypes");

			if (theScheme==null)
				return;
			if (theScheme.visusByArrow==null)
				try { Thread.sleep(2000); } catch (InterruptedException e) {}
			if (theScheme.visusByArrow==null)
				return;
			if (theOptotype==null)
				try { Thread.sleep(2000); } catch (InterruptedException e) {}
			if (theOptotype==null)
				return;

			final int nVisu = theScheme.visusByArrow.length;
			String [] types = new String[]{"numbers", "letters", "child"};

			for (int i=0; i<nVisu; i++)
			{
				for (String type : types)
				{
					if (theOptotype==null)
						return;
					String[] names = theOptotype.GetNames(type);
					if (names==null)
						return;

					for (String strName : names)
					{
						if (theScheme==null)
							return;
						if (i >= theScheme.visusByArrow.length)
							break;
						theOptotype.SignAlpha(type, strName, theDistance, theScheme.visusByArrow[i], thePitch);
					}
				}
				Log.i("Prescale Optotypes", String.format(Locale.US, "%d / %d OK", i + 1, nVisu));
			}
		}
	}


	private class CheckFilesForThisVersion extends Thread
	{
		boolean check(String oldPath, String newFile)
		{
			File fOld = new File(oldPath);
			if (!fOld.exists())
				return false;

			File fNewDir = new File(newFile.substring(0, newFile.lastIndexOf('/')));
			fNewDir.mkdirs();
			try
			{
				copyFile(oldPath, newFile);
			}
			catch (IOException ex)
			{
				return false;
			}
			fOld.delete();
			return true;
		}


		public void run()
		{
			Thread.currentThread().setName("CheckFilesForThisVersion");

			while (theSpecs == null)
				try { sleep(500); } catch (InterruptedException e) {}

			int nFileMain = Pref.getInt("LastRunVersionMain", 1);
			int nFileSub = Pref.getInt("LastRunVersionSub", 32);
			int nMain = getMyVersionMain();
			int nSub = getMyVersionSub();
			if (nFileMain > nMain)
				return;
			if (nFileMain == nMain && nFileSub >= nSub)
				return;

			String strTmp = strBlockPicturePath + "/tmp";

			boolean bUpdate = false;
			int nCount;

			if (nFileMain == 1 && nFileSub < 33)
			{
				File fDir = new File(strFileDir);
				String[] all = fDir.list();
				int nSlide = 0;
				int nFoto = 0;

				for (int i = 0; i < all.length; i++)
				{
					String str = all[i].toLowerCase();

					if (str.startsWith("logo") && str.endsWith("jpg"))
						bUpdate |= check(strFileDir + "/" + all[i], strTmp + "/logo.jpg");

					if (str.startsWith("slide") && str.endsWith("jpg"))
						nSlide++;
					if (str.startsWith("foto") && str.endsWith("jpg"))
						nFoto++;
				}

				if (nSlide > 0)
				{
					String[] slideNames = new String[nSlide];
					nCount = 0;
					for (int i = 0; i < all.length; i++)
					{
						String str = all[i].toLowerCase();

						if (str.startsWith("slide") && str.endsWith("jpg"))
						{
							slideNames[nCount] = all[i];
							nCount++;
						}
					}

					// sort slide names ascending
					for (int i = 0; i < nSlide - 1; i++)
						for (int j = nSlide - 1; j > i; j--)
						{
							if (slideNames[i].compareTo(slideNames[j]) > 0)
							{
								String s = slideNames[j];
								slideNames[j] = slideNames[i];
								slideNames[i] = s;
							}
						}

					for (int i = 0; i < nSlide; i++)
						bUpdate |= check(strFileDir + "/" + slideNames[i], strTmp + "/" + Spec_Factory.getBaseFilename(22200, i + 1) + ".jpg");
				}

				if (nFoto > 0)
				{
					String[] fotoNames = new String[nFoto];
					nCount = 0;
					for (int i = 0; i < all.length; i++)
					{
						String str = all[i].toLowerCase();

						if (str.startsWith("foto") && str.endsWith("jpg"))
						{
							fotoNames[nCount] = all[i];
							nCount++;
						}
					}

					// sort foto names descending
					for (int i = 0; i < nFoto - 1; i++)
						for (int j = nFoto - 1; j > i; j--)
							if (fotoNames[j].compareTo(fotoNames[i]) > 0)
							{
								String s = fotoNames[j];
								fotoNames[j] = fotoNames[i];
								fotoNames[i] = s;
							}

					for (int i = 0; i < nFoto; i++)
						bUpdate |= check(strFileDir + "/" + fotoNames[i], strTmp + "/" + Spec_Factory.getBaseFilename(22100, i + 1) + ".jpg");
				}
			}

			if (bUpdate)
				new UpdateFromPath(theMainActivity, strTmp, false, true, true).start();
		}

	}
	private class CheckBlockNet extends Thread
	{
		boolean bError = false;

		public void run()
		{
			licByteBufferFromBlockNet = null;
			NtlmPasswordAuthentication auth = getBlockNetAuth();
			licFilenameFromBlockNet = getBlockLicPath() + "/master.cfg";

			try
			{
				SmbFile file = new SmbFile(licFilenameFromBlockNet, auth);
				if (file.exists())
				{
					SmbFileInputStream is = new SmbFileInputStream(file);
					licByteBufferFromBlockNet = new byte[(int) file.length()];
					is.read(licByteBufferFromBlockNet);
					is.close();
				}
			}
			catch (MalformedURLException e)
			{
				bError = true;
			}
			catch (SmbException e)
			{
				bError = true;
			}
			catch (UnknownHostException e)
			{
				bError = true;
			}
			catch (IOException e)
			{
				bError = true;
			}

			if (bError)
				licByteBufferFromBlockNet = null;
		}
	}

    public static final class cRemoteKey {

        public static final int rkNone = 0;
        public static final int rkG0 = 1;
        public static final int rkV0 = 2;
        public static final int rkV1 = 3;
        public static final int rkV2 = 4;
        public static final int rkG1 = 5;
        public static final int rkV3 = 6;
        public static final int rkV4 = 7;
        public static final int rkV5 = 8;
        public static final int rkG2 = 9;
        public static final int rkV6 = 10;
        public static final int rkV7 = 11;
        public static final int rkV8 = 12;
        public static final int rkG3 = 13;
        public static final int rkV9 = 14;
        public static final int rkV10 = 15;
        public static final int rkV11 = 16;
        public static final int rkG4 = 17;
        public static final int rkV12 = 18;
        public static final int rkV13 = 19;
        public static final int rkV14 = 20;
        public static final int rkM0 = 21;
        public static final int rkLeft0 = 22;
        public static final int rkUp = 23;
        public static final int rkRight0 = 24;
        public static final int rkM2 = 25;
        public static final int rkLeft = 26;
        public static final int rkOK = 27;
        public static final int rkRight = 28;
        public static final int rkM1 = 29;
        public static final int rkLeft2 = 30;
        public static final int rkDn = 31;
        public static final int rkRight2 = 32;
        public static final int rkMenu = 33;
        public static final int rkS0 = 33;
        public static final int rkS1 = 34;
        public static final int rkS2 = 35;
        public static final int rkS3 = 36;
        public static final int rkS4 = 37;
        public static final int rkS5 = 38;
        public static final int rkS6 = 39;
        public static final int rkS7 = 40;
        public static final int rkS8 = 41;
        public static final int rkS9 = 42;
        public static final int rkS10 = 43;
        public static final int rkS11 = 44;
        public static final int rkS12 = 45;
        public static final int rkS13 = 46;
        public static final int rkS14 = 47;
        public static final int rkS15 = 48;
        public static final int rkPwr = 48;
        public static final int rkFract12 = 61;
        public static final int rkFract10 = 62;
        public static final int rkFract3 = 63;
        public static final int rkLong = 64;
        public static final int rkFract9 = 65;
        public static final int rkFract4 = 66;
        public static final int rkFract6 = 67;
        public static final int rkFract8 = 68;
        public static final int rkFract2 = 60;
        public static final int rkRightLong = 90;
        public static final int rkLeftLong = 92;
        public static final int rkOKLong = 91;
        public static final int rkUpLong = 87;
        public static final int rkDnLong = 95;
        public static final int rkFree1 = 37;
        public static final int rkFree2 = 41;
        public static final int rkFree3 = 45;




    } // class cRemoteKey

}
