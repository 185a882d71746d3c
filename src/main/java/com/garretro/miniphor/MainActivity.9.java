package com.garretro.miniphor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import java.util.Locale;

/**** Main Program ****/
public class MainActivity extends Activity {

    /* stored values */
    public Scheme theScheme;
    public Spec_Factory theSpecs;

    /* main values */
    public static int visusSupported[];
    int milliContrastVal[];
    public int milliVisusMin;
    public int milliVisusMax;
    int milliContrastDefault;
    int milliContrastAkt;
    boolean bDistDefaultOn;
    boolean bDistFound;
    boolean theMirror;
    boolean defaultRG;
    int defaultSpec;
    int defaultGroup;
    int defaultVisus;
    int defaultMask;
    int theSep; //aktuelle Separation nicht der lizensierte Overhead
    int theSepLicensed;
    int theSSType;
    int theSSTime1, theSSTime2;
    int theOfftime;
    int theRandomMode;
    int fotoBright, fotoContrast, fotoGamma;
    int filterRed, filterGreen;
    int bibalRed, bibalGreen, bibalBackground;
    int colorRed, colorGreen;
    int mkhGrey, mkhSize;
    int whiteBreak;
    int global_dimmer_alpha = 0;

    /* intern values */
    long lTimeOffset;
    String aktiveUntersuchung;
    boolean bInvers;
    boolean bContrastA;
    public boolean bSSActive;
    public boolean bScreenOff;
    public boolean bUseExplicitGC = false;
    public MirrorSensor mirrorSensor;
    boolean bCanBeBeamerBox;
    String BeamerCommandStart;


    /* persistent values */
    int savedDistance;
    int theDistance;
    double thePitch;
    double theScreensize;
    int theDevType;

    /* intern **nach** the.**/
    Bluetooth bt;
    int strg = 1;
    SharedPreferences Pref;
    float xControlVersion = 1.17f;
    float serialVersion = 1.17f;
    public static Point theScreenSizePX;
    ScreenHelper screenHelper;
    Image theWorkImage;
    Dis dist = null;
    /**
     * Offset for a covered mirror sensor in theDistance units, which are the wire value times 10.
     */
    int distOffset3D = 12 * 10;
    License theLicenses = new License();
    Dongle dongle = null;

    MainActivity theMainActivity;
    GDT gdt;

    //----------------------------------------------------------------------------------------------
    public class Miniphor {

        /**
         * Trailing CR and LF are stripped and empty or null commands are ignored. The checks run
         * in a fixed order ('#', '!', '=', '?', 'I', 'O', K48, F, C, beamer, g, U), then the
         * command goes to the scheme or specs.
         */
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
            // Indexes below count bytes in the default charset, not characters.
            byte theB[] = theCommand.getBytes();

            if (theB.length < 1) return;

            // '#' goes to the distance unit only when one exists; otherwise it falls through to
            // the later dispatch.
            if (dist != null && theB[0] == '#') {
                dist.interpreteCommand(theCommand);
                return;
            }

            if (theB[0] == '!') {
                SharedPreferences.Editor editor = Pref.edit();
                // Source 3 stores and echoes the serial version. Otherwise the XControl version is
                // stored under the remote Bluetooth MAC, so each paired unit keeps its own.
                if (strg == 3) {
                    // The text after '!' must parse as a float.
                    serialVersion = Float.valueOf(theCommand.substring(1));
                    editor.putFloat("serialVersion", serialVersion);
                    // For 1.17 this sends "!1.17\r\n".
                    String xx = String.format(Locale.US, "!%3.2f\r\n", serialVersion);
                    send2Strg(xx);
                } else {
                    xControlVersion = Float.valueOf(theCommand.substring(1));
                    String myMAC = bt.GetRemoteMAC();
                    editor.putString(myMAC, theCommand.substring(1));  //aktuelle XControlVersion an MAC gebunden merken
                    String xx = String.format(Locale.US, "!%3.2f\r\n", xControlVersion);
                    send2Strg(xx);
                }
                editor.apply();
                return;
            }

            if (theB[0] == '=') {
                if (theB.length >= 2 && theB[1] == 'D') {
                    // "=D" plus the remote clock in milliseconds; the offset stored is remote
                    // minus local.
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
                        // Child IDs use two digits, so ID 5 becomes "a05"; the second list uses
                        // the prefix 'b'.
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
                    // Flag reply such as "?fR1D1C0I0\r\n". The D part appears only when a distance
                    // unit was found.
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
                // O commands must be exactly two bytes.
                if (theB.length != 2) {
                    if (strg == 1) bt.SendNAK();
                    if (strg == 3) dongle.sendExtSerialNAK();
                    return;
                }
                // Going dark resets the distance to the saved value plus any mirror offset and
                // clears the active examination before blanking the screen.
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
                    if (strg == 1) bt.SendNAK();
                    if (strg == 3) dongle.sendExtSerialNAK();
                    return;
                }
                return;
            }

            // When CheckForScreenOn(true) returns false, this runs the O0 off sequence. It replies
            // only to the current source, tells the dongle's external serial separately, turns the
            // backlight off and also sets bSSActive.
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
                    // 0x30 and 48 are both '0'. Turning the distance sensor default off also
                    // clears the global dimmer and redraws if it was set.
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
                            // A '0' clears parallax only when it matches the axis currently set,
                            // so "FX0" leaves a Y parallax alone.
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
                        // Stepping moves through milliContrastVal and stays at the first or last
                        // entry.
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
                    if (strg == 1) bt.SendNAK();
                    if (strg == 3) dongle.sendExtSerialNAK();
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
                    // Sizes above 33 are formatted with four digits. 40 gives "SS1016" and 24
                    // gives "SS609", and 34 gives "SS0863" with a leading zero.
                    if (theScreensize > 33) {
                        report += String.format(Locale.US, "SS%04d", (int) (25.4 * theScreensize));
                    } else {
                        report += String.format(Locale.US, "SS%03d", (int) (25.4 * theScreensize));
                    }
                    // Current and licensed separation share one field. Separation 12 with license
                    // 5 gives "SX1205", which fits four digits only while theSepLicensed is below
                    // 100.
                    report += String.format(Locale.US, "SX%04d", theSep * 100 + theSepLicensed);
                    report += String.format(Locale.US, "ST%03d", theSSType);
                    // Times are kept in milliseconds and reported in minutes, so 600000 gives
                    // "SZ010".
                    report += String.format(Locale.US, "SZ%03d", theSSTime1 / 1000 / 60);
                    report += String.format(Locale.US, "SA%03d", theSSTime2 / 1000 / 60);
                    report += String.format(Locale.US, "SO%03d", theOfftime / 1000 / 60);
                    report += String.format(Locale.US, "CF%03d%03d%03d%03d%03d%03d", colX[0], colX[1], colX[2], colX2[0], colX2[1], colX2[2]);
                    report += String.format(Locale.US, "CB%03d%03d%03d%03d%03d%03d%03d", colX3[0], colX3[1], colX3[2], colX4[0], colX4[1], colX4[2], Color.blue(bibalBackground));
                    report += String.format(Locale.US, "CC%03d%03d%03d%03d%03d%03d", colX5[0], colX5[1], colX5[2], colX6[0], colX6[1], colX6[2]);
                    // Grey is stored with equal red, green and blue, so its blue channel is the
                    // grey level.
                    report += String.format(Locale.US, "CM%03d%03d", Color.blue(mkhGrey), mkhSize);
                    report += String.format(Locale.US, "F%03d%03d%03d", fotoBright, fotoContrast, fotoGamma);
                    report += String.format(Locale.US, "P%04d%04d", theScreenSizePX.x, theScreenSizePX.y);
                    if (defaultSpec == 0) {
                        // Layout is "A2", group digit, four-digit visus, mask digit, RG digit,
                        // then "00000". Group 1, visus 500, mask 0 and RG on give
                        // "A2105000100000", the same positions that CA2 parses at theB[3] to
                        // theB[9].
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
                            // Each value is three ASCII digits. Brightness and contrast wrap at
                            // 256, so "300" becomes 44, and gamma wraps at 1000. Twelve bytes
                            // means "CF", the mode digit, then nine digits.
                            fotoBright = ((theB[3] - 48) * 100 + (theB[4] - 48) * 10 + (theB[5] - 48)) % 256;
                            fotoContrast = ((theB[6] - 48) * 100 + (theB[7] - 48) * 10 + (theB[8] - 48)) % 256;
                            fotoGamma = ((theB[9] - 48) * 100 + (theB[10] - 48) * 10 + (theB[11] - 48)) % 1000;
                        }
                        int bkg = screenHelper.getlastBGID();
                        int altBkg = screenHelper.getResID(true, bkg, 1, screenHelper.get4O());
                        // If the current background has no alternate picture, a fallback resource
                        // is chosen by device type.
                        if (altBkg == 0) // no special picture installed
                            altBkg = screenHelper.getResID(true, (theDevType == 6) ? 0x100 : 224, 1, screenHelper.get4O());
                        theWorkImage.LoadFromResource(altBkg, true);
                        theWorkImage.Adjust(fotoBright, fotoContrast, fotoGamma);
                        theWorkImage.Show();
                        if (zz == 2) {  // store
                            editor.putInt("Foto.bright", fotoBright);
                            editor.putInt("Foto.contrast", fotoContrast);
                            editor.putInt("Foto.gamma", fotoGamma);
                            editor.apply();
                        } else { // preview only, restore
                            // For a preview, the image was already adjusted with the new values,
                            // but the fields go back to the stored ones.
                            fotoBright = fotoBrightOld;
                            fotoContrast = fotoContrastOld;
                            fotoGamma = fotoGammaOld;
                        }
                    }
                } else if (theB[1] == 'v') {
                    String report = String.format(Locale.US, "v%02d.%02d", getMyVersionMain(), getMyVersionSub());
                    send2Strg(report);
                } else if (theB[1] == 'M') {
                    if (theB.length >= 3 && theB[2] == '0') theMirror = false;
                    if (theB.length >= 3 && theB[2] == '1') theMirror = true;
                    String report = String.format("CM%d\r\n", theMirror ? 1 : 0);
                    send2Strg(report);
                    editor.putBoolean("Mirror", theMirror);
                    editor.apply();
                    RefreshScreen();
                } else if (theB[1] == 'N') {
                    String report = String.format(Locale.US, "N%s%s", theLicenses.GetBlockSnPrefix(), theLicenses.GetBlockSNr());
                    send2Strg(report);
                } else if (theB[1] == 'R') {
                    // Only '0' to '2' change the random mode, but the current mode is always
                    // reported.
                    if (theB.length >= 3 && theB[2] >= '0' && theB[2] <= '2') {
                        theRandomMode = theB[2] - 48;
                        editor.putInt("Random", theRandomMode);
                        editor.apply();
                    }
                    String report = String.format(Locale.US, "CSR%d\r\n", theRandomMode);
                    send2Strg(report);
                } else if (theB[1] == 'S') {
                    if (theB.length < 6) return;
                    if (theB[2] == 'S') {
                        if (theB.length < 7) return;
                        // Four digits are sent and divided by 25.4. "CSS0609" gives a screen size
                        // of about 23.98.
                        int iX = (theB[3] - 48) * 1000 + (theB[4] - 48) * 100 + (theB[5] - 48) * 10 + (theB[6] - 48);
                        theScreensize = iX;
                        theScreensize = theScreensize / 25.4;
                        editor.putFloat("ScreenSize", (float) theScreensize);
                        editor.apply();
                        // Pitch is the diagonal length divided by the pixel diagonal, which
                        // reduces to iX / sqrt(x² + y²). With iX 609 on 1920x1080 this is 609 /
                        // 2202.9, about 0.276.
                        thePitch = theScreensize * 25.4 / (Math.sqrt((theScreenSizePX.x * theScreenSizePX.x) + (theScreenSizePX.y * theScreenSizePX.y)));
                        String report = String.format(Locale.US, "CSS%04d\r\n", iX);
                        send2Strg(report);
                    } else if (theB[2] == 'X') {
                        // Two digits; the length check above already covers them. No reply is sent
                        // for CSX.
                        theSep = (theB[3] - 48) * 10 + (theB[4] - 48) * 1;
                        editor.putInt("Separation", theSep);
                        editor.apply();
                    } else {
                        // Three digits of minutes are stored as milliseconds: "CSZ010" stores
                        // 600000. Any other letter is echoed but stores nothing.
                        int iX = (theB[3] - 48) * 100 + (theB[4] - 48) * 10 + (theB[5] - 48);
                        if (theB[2] == 'T') {
                            theSSType = iX;
                            editor.putInt("ScreenSaverType", theSSType);
                            editor.apply();
                        } else if (theB[2] == 'Z') {
                            theSSTime1 = iX * 60 * 1000;
                            editor.putInt("ScreenSaverTime1", theSSTime1);
                            editor.apply();
                            // Only a change of the first saver time restarts the timer.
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
                        String st2 = String.format(Locale.US, "CS%c%03d\r\n", theB[2], iX);
                        send2Strg(st2);
                    }
                } else if (theB[1] == 'A') {
                    if (theB.length >= 3) {
                        String theTest = "";
                        // The "M" suffix keeps start defaults for a covered mirror sensor under
                        // their own keys, such as "StartSpecM", apart from the plain ones.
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
                                editor.putInt("Invers.DefaultOnOff+suffix", bInvers ? 1 : 0);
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
                            // The spec form "CA2S" plus five digits needs 9 bytes. The scheme form
                            // needs group, four visus digits, mask and RG, which is 10 bytes.
                            // Shorter commands are dropped without a reply.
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
                        // A fresh SpecKreuz is built only to preview the grey and size. Afterwards
                        // the old values are restored unless code2 is 2.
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

                        // The preview is always shown; only code2 == 2 stores the new colours. For
                        // an unknown group the preview is shown but nothing is stored.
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
                    if (strg == 1) bt.SendNAK();
                    if (strg == 3) dongle.sendExtSerialNAK();
                } else if (theB[1] == 'D') {
                    if (theB.length >= 6) {
                        // Each of the four digits may be a space, which counts as 0. The sum is
                        // multiplied by 10, so "CD0500" stores 5000 and replies "CD0500".
                        theDistance = (theB[2] == 32) ? 0 : (theB[2] - 48) * 1000;
                        theDistance += (theB[3] == 32) ? 0 : (theB[3] - 48) * 100;
                        theDistance += (theB[4] == 32) ? 0 : (theB[4] - 48) * 10;
                        theDistance += (theB[5] == 32) ? 0 : (theB[5] - 48);
                        theDistance = (theDistance * 10);
                        editor.putInt("Distance", theDistance);
                        savedDistance = theDistance;
                        editor.apply();
                        // The mirror offset is added only after saving, so savedDistance and the
                        // "Distance" preference never include it.
                        if (mirrorSensor != null && MirrorSensor.isCovered())
                            theDistance += distOffset3D;
                        // On device type 4, the scheme is rebuilt when the distance crosses 1000
                        // stored units (wire value 100). Which side it is on is read from
                        // schemeIDloaded % 100.
                        if (theDevType == 4) {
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
                    // Every CD command replies, including one too short to parse, and the reply
                    // echoes the saved distance in wire units.
                    String st2 = String.format("CD%04d\r\n", savedDistance / 10);
                    send2Strg(st2);
                } else if (theB[1] == 'U' && theB.length >= 3) {
                    if (theB[2] == '0') {
                        bt.sendToTellUser(1);
                        // The reply is a bitmask: 1 for a newer app, 2 for a license update, 4 for
                        // a logo, 8 for a film, 16 for animations. For example, app plus film
                        // gives "CU09".
                        int update = GetMyVersion(3) < GetInternetUpdateVersion(3) ? 1 : 0;
                        bt.sendToTellUser(2);
                        update |= theLicenses.InternetUpdateCheck() == 0 ? 2 : 0;
                        bt.sendToTellUser(3);
                        update |= checkInternetCustomLogo() > 0 ? 4 : 0;
                        bt.sendToTellUser(5);
                        update |= checkInternetFilmUpdate() > 0 ? 8 : 0;
                        bt.sendToTellUser(6);
                        update |= checkInternetAnimUpdate() > 0 ? 16 : 0;
                        bt.sendToTellUser(0);
                        String report = String.format(Locale.US, "CU0%d\r\n", update);
                        send2Strg(report);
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
                        // Visus values are kept in thousandths: 500 is listed as "0.500". Only
                        // values between milliVisusMin and milliVisusMax are listed.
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
                            // Each entry is five bytes "d.ddd" with a leading digit of 0 to 2,
                            // parsed into thousandths. "CVA0.5001.000" yields 500 and 1000 and
                            // replies "CVA02". Parsing stops at the first malformed entry or when
                            // the array is full, and unfilled slots stay 0.
                            if (j >= theNew.length || (i + 4) >= (theB.length) || theB[i] < '0' || theB[i] > '2' || theB[i + 1] != '.' || theB[i + 2] < '0' || theB[i + 2] > '9' || theB[i + 3] < '0' || theB[i + 3] > '9' || theB[i + 4] < '0' || theB[i + 4] > '9') break;
                            theNew[j] = (theB[i] - 48) * 1000;
                            theNew[j] += (theB[i + 2] - 48) * 100;
                            theNew[j] += (theB[i + 3] - 48) * 10;
                            theNew[j] += (theB[i + 4] - 48);
                            j++;
                            i += 5;
                        }
                        theScheme.setVisusByArrowList(theNew);
                        String report = String.format(Locale.US, "CVA%02d\r\n", j);
                        send2Strg(report);
                        return;
                    }
                    bt.SendNAK();
                } else if (theB[1] == 'W' && theB.length >= 3) {
                    // Any digit other than '0' enables the white break with the value 75.
                    whiteBreak = theB[2] == '0' ? 0 : 75;
                    editor.putInt("WhiteBreak", whiteBreak);
                    editor.apply();
                    String report = String.format(Locale.US,"CW%d\r\n",(whiteBreak == 0)? 0 : 1);
                    send2Strg(report);
                } else {
                    if (strg == 1) bt.SendNAK();
                    if (strg == 3) dongle.sendExtSerialNAK();
                }
                return;
            }


            if (theCommand.startsWith(BeamerCommandStart) && bCanBeBeamerBox) {
                if (bUseExplicitGC) Runtime.getRuntime().gc();
                return;
            }

            // A g command that gdt does not accept falls through to the scheme and spec dispatch.
            if(theB[0]== 'g') {
                if (gdt == null) return;
                if (gdt.interpreteCommand(theCommand)) return;
            }

            //Start mit aktive Untersuchungen
            if (theB[0] == 'U') {
                // The prefix up to and including '@' is kept in aktiveUntersuchung and the rest is
                // dispatched. Without an '@', every 'S' becomes "@S", so "U12S34" turns into
                // "U12@S34": the prefix is "U12@" and the command is "S34".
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
                // At least one character must follow '@'. If that character is not 'S', the whole
                // U command goes on unchanged.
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
                    if (strg == 1) bt.SendNAK();
                    if (strg == 2) dongle.errorBeep();
                    if (strg == 3) dongle.sendExtSerialNAK();
                    send2Strg(getSerialDesc());
                }
            } else {
                if (theSpecs.InterpreteCommand(theCommand)) {
                    CheckForScreenOn(false);
                    send2All(theSpecs.GetSerialDesc());
                } else {
                    boolean block = false;

                    // While a spec owns the screen, K21 to K32, K87 to K95 and every F command are
                    // refused with a NAK. All other commands may go to the scheme, which then
                    // deactivates the spec.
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
                        if (strg == 1) bt.SendNAK();
                        if (strg == 2) dongle.errorBeep();
                        if (strg == 3) dongle.sendExtSerialNAK();
                        send2All(theSpecs.GetSerialDesc());
                    } else {
                        if (theScheme.InterpreteCommand(theCommand)) {
                            theSpecs.SetInactive();
                            // The scheme description is sent only when CheckForScreenOn returns
                            // false.
                            if (!CheckForScreenOn(true))
                                send2All(theScheme.GetSerialDesc());
                        } else {
                            if (strg == 1) bt.SendNAK();
                            if (strg == 2) dongle.errorBeep();
                            if (strg == 3) dongle.sendExtSerialNAK();
                            send2All(theSpecs.GetSerialDesc());
                        }
                    }
                }
            }
            if (bUseExplicitGC) Runtime.getRuntime().gc();
        }
    }}
