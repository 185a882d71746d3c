package com.garretro.miniphor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.garretro.optotypelibrary.Optotype;
import com.ftdi.j2xx.D2xxManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

public class MainActivity extends Activity {
    UsbStick usbStick;
    public boolean bUseExplicitGC = false;
    Dis dist = null;

    boolean onPauseCausedByDistancePowerOn = false;
    int distOffset3D = 120;

    final String[] permissionString;
    private int[] askingUserFor;

    License theLicenses = new License();
    Dongle dongle = null;
    FTDIModule rahmen = null;
    SerialCS600 cs600 = null;
    SerialCS600IR cs600ir = null;
    SerialHuvitzHCP7000 hcp7000 = null;
    SerialRC420 rc420 = null;
    int howManyFTDIsFound = 0;

    public Scheme theScheme;
    Optotype theOptotype;
    public Spec_Factory theSpecs;
    Image theWorkImage;
    Image theWorkImageLeft;
    Image theWorkImageRight;
    public Regler regler;
    public IRRegler irregler;
    public MirrorSensor mirrorSensor;
    GDT gdt;

    ScreenHelper screenHelper;

    public static D2xxManager ftD2xx;

    String strDownloadDir;
    String strFileDir;

    static int wolt;
    boolean bCanBeBeamerBox;
    Bluetooth bt;
    int savedDistance;
    Screen2 screen2;
    int theDevType;
    int theDistance;
    private BroadcastReceiver mBatteryChangeReceiver;
    private boolean bBSD;
    private byte[] licByteBufferFromBlockNet;
    private String licFilenameFromBlockNet;

    private static String myWifiMacAdress = null;

    public String getWifiMACAddress() {
        if (myWifiMacAdress != null) return myWifiMacAdress;

        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean bWifiWasOn = false;
        if (wifiManager != null) {
            bWifiWasOn = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ||
                    wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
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


    public NtlmPasswordAuthentication getBlockNetAuth() {
        if (bBSD)
            return (new NtlmPasswordAuthentication("EXAMPLEDOMAIN", "example.user", "<PASSWORD_1>"));
        else
            return (new NtlmPasswordAuthentication("EXAMPLEDOMAIN", "exampleuser", "<PASSWORD_2>"));
    }

    public String getBlockLicPath() {
        if (bBSD)
            return (String.format(Locale.US, "smb://%d.%d.%d.%d/Eigene Produkte/+Sehzeichengeräte/[übergreifend]/MiniSter/lics", 192, 168, 177, 2));
        else
            return (String.format(Locale.US, "smb://%d.%d.%d.%d/Eigene Produkte/Sehzeichengeräte/MiniSter/lics", 192, 168, 177, 110));
    }


    private boolean HandleNoLicense() {

        if (!bCanBeBeamerBox)
            Toast.makeText(this, "No configuration file found.\nTerminating.", Toast.LENGTH_LONG).show();
        if (wolt != 0) return true;

        String Wifimac = getWifiMACAddress();
        String ApMac = bt.getMacAddress();
        if (ApMac == null) ApMac = "Ad ap te r= nu ll";

        String serial = (Build.SERIAL + Build.HARDWARE).toUpperCase(Locale.US);

        // strip the colons from the first 12 hex digits of each MAC
        byte[] ApMacA = ApMac.getBytes();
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
        for (int i = 0; i < 12; i++) {
            start_log[i * 3 + 0] = WifiMacA[i];
            start_log[i * 3 + 1] = ApMacA[i];
            start_log[i * 3 + 2] = serialA[i];
        }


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
        final boolean bSomeLicEarlierFound = isInBlockNet();
        if (bSomeLicEarlierFound) {
            localLicFile = licByteBufferFromBlockNet;
            localLicFilename = licFilenameFromBlockNet;
        }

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
                    localLicFilename = usbStick.getStickPaths()[0] + "/" + getApknameFromDevtype().substring(0, getApknameFromDevtype().length() - 3) + "cfg";
                    lFile = new File(localLicFilename);
                    if (lFile.exists() == false) bLicFound = false;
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

            int checkNumber = 0;
            if (licInt[4] < 0) licInt[4] += 65536;
            if (licInt[5] < 0) licInt[5] += 65536;


            checkNumber = licInt[4] + (licInt[5] << 16);
            checkNumber += 1;

            Context context = this;
            AlertDialog.Builder alert_box = new AlertDialog.Builder(context);

            final String licPath = String.format("%s", localLicFilename);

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


    @Override
    protected void onPause() {
        super.onPause();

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

        if (bt != null) bt.Send("O" + "0" + "\r\n");
        theDistance = savedDistance;

        if (mirrorSensor != null && MirrorSensor.isCovered()) theDistance += distOffset3D;

        if (dist != null) {
            dist.setSollDist(savedDistance);
            dist.standby(true);
        }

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
                return (4096);      // request still pending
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
                    f.read(prefBytes);
                    f.close();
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

    protected void tonCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


}
