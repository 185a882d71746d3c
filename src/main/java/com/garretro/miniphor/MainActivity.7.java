package com.garretro.miniphor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;


public class MainActivity extends Activity {

    int strg = 1;

    boolean bStandbyAlowed;

    ScreenHelper screenHelper;

    public static Point theScreenSizePX;

    SharedPreferences Pref;
    int lastUsedKey;
    int[][] freekeyFunc;

    Bitmap globalBitmap;

    Bluetooth bt;

    Settings settings;

    UsbStick usbStick;

    Miniphor mMiniphor;

    public boolean bSSActive;
    public boolean bScreenOff;

    public Regler regler;
    public IRRegler irregler;

    GDT gdt;

    public Scheme theScheme;

    public Spec_Factory theSpecs;


    boolean bContrastA;

    float xControlVersion = (float) 1.17;
    int global_dimmer_alpha = 0;

    int milliContrastAkt;
    int milliContrastDefault;
    int savedDistance;
    String strBlockPicturePath;
    int theDistance;
    int theSep;
    int theSepLicensed;
    UpdateFromPath ufp;
    Dis dist = null;
    int distOffset3D = 120;
    boolean showNavBar = false;
    License theLicenses = new License();
    Dongle dongle = null;
    Image theWorkImage;
    Image theWorkImageLeft;
    Image theWorkImageRight;

    class CustomMsgHandler extends Handler {
        WeakReference<MainActivity> mMainActivity;


        @Override
        public void handleMessage(Message msg) {
            MainActivity tMainActivity = mMainActivity.get();

            switch (msg.what) {

                case 10: {
                    if (!tMainActivity.showNavBar) {
                        tMainActivity.getWindow().getDecorView().setSystemUiVisibility(0x00000002);
                    }
                    break;
                }

                case 11:
                    if (ufp != null) {
                        if (ufp.isAlive()) ufp.interrupt();
                    }
                    ufp = new UpdateFromPath(tMainActivity, usbStick.getNewStickPath(), true, false, true);
                    ufp.start();
                    break;

                case 12:
                    tMainActivity.StartScreenOffTImer();
                    break;

                case 13:
                    tMainActivity.startDeviceOffTimer();
                    break;

                case 14:
                    if (theSpecs.InterpreteCommand(String.format("%cS0011000s%05d", 27, msg.arg2))) {
                        send2All(theSpecs.GetSerialDesc());
                    }
                    break;

                case 15:
                    tMainActivity.screenHelper.setTestfeld(0);
                    tMainActivity.screenHelper.setTestzeichen(tMainActivity.theWorkImage);
                    tMainActivity.screenHelper.setDesc(null);
                    tMainActivity.screenHelper.setContrast(100000);
                    tMainActivity.screenHelper.show();
                    break;

                case 16:
                    tMainActivity.screenHelper.setTestzeichenAndShow(tMainActivity.theWorkImage);
                    break;

                case 17:
                    tMainActivity.screenHelper.setTestzeichen(tMainActivity.theWorkImageLeft, tMainActivity.theWorkImageRight);
                    break;

                case 18:
                    allowStandby(true);
                    break;

                case 20: {
                    ImageView timg = (ImageView) tMainActivity.findViewById(R.id.LayerTestZeichen);
                    timg.setImageBitmap(tMainActivity.globalBitmap);
                    timg.invalidate();
                    break;
                }

                case 31:
                    if (tMainActivity == null) break;
                    if (tMainActivity.theWorkImage == null) break;
                    if ((tMainActivity.theSep == 5) || (tMainActivity.theSep == 6)) break;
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

                case 33: {
                    strg = 2;
                    int keyCode = msg.arg1;
                    // key 33 opens the settings fragment
                    if (keyCode == 33 && tMainActivity.settings == null) {
                        CheckForScreenOn(false);
                        lastUsedKey = 0;
                        tMainActivity.settings = new Settings();
                        FrameLayout frameLayout = new FrameLayout(tMainActivity);
                        frameLayout.setId(10101012);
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

                case 34: {
                    strg = 3;
                    String extRecdString = tMainActivity.dongle.getExtRecdString();
                    if (extRecdString != "?" && tMainActivity.theLicenses.serialLicense() == 0) {
                        break;
                    }
                    tMainActivity.mMiniphor.InterpreteCommand(extRecdString);
                    break;
                }

                case 35:
                    if (tMainActivity == null || tMainActivity.dongle == null) break;
                    tMainActivity.dongle.GetAndInterprete();
                    break;

                case 36:
                    strg = 2;
                    mMiniphor.InterpreteTopconIR(msg.arg1);
                    break;

                case 37:
                    strg = 4;
                    mMiniphor.InterpreteNidek(msg.arg1);
                    break;

                case 40: {
                    int fi = theSpecs.GetFIfromID(101);
                    ((SpecBinophorKalib) theSpecs.test[fi]).getReced();
                    break;
                }

                case 50:
                    regler.interpreteReced();
                    break;

                case 51:
                    irregler.interpreteReced();
                    break;

                case 52: {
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
                            setRequestedOrientation(theSep == 8 ? 0 : 6);
                        }
                    }
                    break;
                }

                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69: {
                    String meldung = "?";
                    final int was = msg.what;
                    switch (was) {
                        case 61:
                            meldung = "Soll die neue Konfigurationsdatei importiert werden?";
                            break;
                        case 62:
                            meldung = "Soll das neue Logo importiert werden?";
                            break;
                        case 63:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll das neue Stereofoto importiert werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Stereofotos importiert werden?", msg.arg1);
                            break;
                        case 64:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll das neue Foto importiert werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Fotos importiert werden?", msg.arg1);
                            break;
                        case 65:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll das neue Hintergrundbild importiert werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Hintergrundbilder importiert werden?", msg.arg1);
                            break;
                        case 66:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll das neue Bild für eine Slideshow importiert werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Bilder für eine Slideshow importiert werden?", msg.arg1);
                            break;
                        case 67:
                            meldung = "Soll ein Software-Update durchgeführt werden?";
                            break;
                        case 68:
                            meldung = (msg.arg1 == 1) ?
                                    "Soll der neue Film eingepflegt werden?" :
                                    String.format(Locale.US, "Sollen die %d neuen Filme eingepflegt werden?", msg.arg1);
                            break;
                        case 69:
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
                                        case 61:
                                            ufp.updateLicenseSilent();
                                            break;
                                        case 62:
                                            ufp.updateLogoSilent();
                                            break;
                                        case 63:
                                            ufp.updateStereofotoSilent();
                                            break;
                                        case 64:
                                            ufp.updateFotoSilent();
                                            break;
                                        case 65:
                                            ufp.updateBackgroundsSilent();
                                            break;
                                        case 66:
                                            ufp.updateSlideSilent();
                                            break;
                                        case 67:
                                            ufp.updateApkSilent();
                                            break;
                                        case 68:
                                            ufp.updateFilmSilent();
                                            break;
                                        case 69:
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

                case 1005:
                    tMainActivity.btReConnect();
                    break;

                case 3001:
                    if (bt == null) {
                        Log.d("MsgHandler", "bt=null -> Reconnect...");
                        btReConnect();
                        break;
                    }
                    strg = 1;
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

                case 3002: {
                    String mac = tMainActivity.bt.GetRemoteMAC();
                    tMainActivity.xControlVersion = Float.valueOf(tMainActivity.Pref.getString(mac, "1.17"));
                    break;
                }

                case 3004: {
                    String tmpGesamt = bt.getTransferFilename((byte) msg.arg1, (byte) msg.arg2);
                    switch (msg.arg1) {
                        case 100: {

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

                        case 101:
                            if (tMainActivity.gdt != null) {
                                tMainActivity.gdt.saveGDTfile(tmpGesamt);
                            }
                            break;

                        case 21:
                        case 22:
                        case 23:
                        case 24: {
                            int baseNumber;
                            int extensionType = 1;
                            if (msg.arg1 == 21) {
                                baseNumber = 22000;
                            } else if (msg.arg1 == 22) {
                                baseNumber = 22100;
                                msg.arg2++;
                            } else if (msg.arg1 == 23) {
                                baseNumber = 22132;
                                msg.arg2++;
                                extensionType = 3;
                            } else if (msg.arg1 == 24) {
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

                case 3005:
                    Log.e("Bluetooth", "MESSAGE_BT_NoAdapter received");
                    if (bt == null) {
                        bt = new Bluetooth(tMainActivity);
                    } else {
                        bt.loadAndOn(true);
                    }
                    break;

                case 3007:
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
}
