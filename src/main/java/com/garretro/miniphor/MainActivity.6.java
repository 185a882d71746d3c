package com.garretro.miniphor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.garretro.optotypelibrary.Optotype;
import com.ftdi.j2xx.D2xxManager;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class MainActivity extends Activity
{
    static int wolt = 0;

    Image theWorkImage;
    Image theWorkImageLeft;
    Image theWorkImageRight;

    public boolean bSSActive;

    String strFileDir;

    public boolean bScreenOff;

    int defaultScheme;
    int theSep;
    int theDevType;
    int theDistance;
    boolean bDistDefaultOn;
    SharedPreferences Pref;
    int defaultSpec;
    boolean bInvers;

    Bluetooth bt;
    UsbStick usbStick;
    GDT gdt;
    MainActivity theMainActivity;


    boolean onPauseCausedByDistancePowerOn = false;

    private BroadcastReceiver mBatteryChangeReceiver;

    public static Point theScreenSizePX;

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
        if (theDevType == 7) {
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
            if (theDevType == 4) {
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
            if (((theDevType == 4) & (defaultScheme == 2)))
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

        if (theDevType == 4) {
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

        if (theDevType == 7) {
            theWorkImage.Fill(0xff000000);
            theWorkImage.Show();
            bScreenOff = true;
        }

        if ((theSep == 5) || (theSep == 6)) {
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

        if (theDevType == 7) {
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
        Bitmap LocalCopy;

        LocalCopy = Bitmap.createScaledBitmap(OriginalBMP, iNewWidth, iNewHeight, true);

        return(LocalCopy);
    }


 	class CustomMsgHandler extends Handler
 	{
 	    WeakReference<MainActivity> mMainActivity;


 	    CustomMsgHandler(MainActivity activity) {
 	    	mMainActivity = new WeakReference<MainActivity>(activity);
 	    }
 	}


    @Override
    public void onBackPressed() {
        if (settings == null) {
            super.onBackPressed();
        } else {
            // message 33 with key code 27 (escape)
            Message msg = Message.obtain(mMsgHandler, 33);
            msg.arg1 = 27;
            mMsgHandler.sendMessage(msg);
        }
    }

    int global_dimmer_alpha = 0;
    View.OnKeyListener onKeyListener;
    SharedPreferences.OnSharedPreferenceChangeListener pcl;
    ScreenHelper screenHelper;
    View ivKeyboardInput;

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

    public static D2xxManager ftD2xx = null;

    int howManyFTDIsFound = 0;

    TouchTracker ttracker;
    UpdateFromPath ufp;

    public Regler regler;
    public IRRegler irregler;
	public MirrorSensor mirrorSensor;
    public CustomMsgHandler mMsgHandler;
    
    public String GetInternetLicPath() {
    	return ("http://downloads.vendor.example/Miniphor/lics/");
    }
    
    public Scheme theScheme;
    
    public Spec_Factory theSpecs;
    
    Optotype theOptotype;

    Dongle dongle = null;
    SerialCS600 cs600 = null;

    SerialCS600IR cs600ir = null;
    SerialHuvitzHCP7000 hcp7000 = null;
    SerialCVTIR cvt = null;
	
	SerialRC420 rc420 = null;
    
    Dis dist = null;

    Screen2 screen2 = null;

    License theLicenses = new License();

    Settings settings;
}
