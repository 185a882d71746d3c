/*
 * Draws eight coincidence test figures as a left and right stereo image pair. Each figure is two
 * open brackets, one per eye. A figure is horizontal or vertical, black-on-white or inverse, and
 * with or without a centre circle. show renders the chosen figure through screenHelper. When a
 * regler or irregler device is connected, Start also runs a polling thread that shifts the two
 * halves through schieldata xSteps/ySteps, redraws into the activity's work images, and posts a
 * show message plus a serial description. InterpreteCommand, the threads and GetSerialDesc share
 * lastID, bChangeRL, the negation flags and the geometry that CalcSizes writes on every
 * GetStereoImages call.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.Locale;

class SpecHaken implements Spec_Base {
    /**
     * Assigned by the constructor and by Init; every other method assumes it is a MainActivity.
     */
    MainActivity myActivity;
    /**
     * Decided once, in the first show call, from whether either controller is connected; it
     * selects schieldata-based sizing and the offsets used throughout.
     */
    boolean bInteraktiv = true;

    SpecHaken(Context st) {
        myActivity = (MainActivity) st;
    }
////////////////////////////////////////////////////
//Test - Parameter Koinzidenzmesser

    boolean bChangeRL;   //Zeichenreihenfolge umschalten
    /**
     * While true, non-inverse figures are drawn on transparent images instead of a white frame;
     * show and the IR thread set it around their rendering.
     */
    boolean bCalcForShow;
    /**
     * ID of the figure last drawn; the threads, InterpreteCommand and GetSerialDesc act on it, and
     * Stop sets it to -1.
     */
    int lastID;
    boolean bNegiereKreisanforderung, bNegiereHorVer;
    int d, kante; //Abmessungen
    int x1, y1, x2, y2, x3, y3, x4, y4, mx, my;
    int radiusA, radiusI;
    int luecke;
    Rect rect;

    /**
     * The first four IDs are vertical and the last four horizontal (see isHorizontal), so index i
     * and i+4 differ only in orientation. Each even/odd pair differs only in the circle, e.g. 8237
     * without and 8037 with.
     */
    int[] myIDs = new int[]{8237, 8037, 8337, 8137, 8637, 8437, 8737, 8537};

    /**
     * Returns the same figure in the other orientation, e.g. 8237 at index 0 maps to 8637 at index
     * 4 and back; unknown IDs come back unchanged.
     */
    private int getKorrespHorVer(int iN) {
        for (int i = 0; i < myIDs.length; i++) {
            if (myIDs[i] == iN) {
                if (i < myIDs.length / 2) return myIDs[i + (myIDs.length) / 2];
                else return myIDs[i - (myIDs.length) / 2];
            }
        }
        return iN;
    }

    /**
     * Returns the figure that differs only in having or lacking the circle, e.g. 8237 (index 0)
     * maps to 8037 (index 1); unknown IDs come back unchanged.
     */
    private int getKorrespO(int iN) {
        for (int i = 0; i < myIDs.length; i++) {
            if (myIDs[i] == iN) {
                if (i % 2 == 0) return myIDs[i + 1];
                else return myIDs[i - 1];
            }
        }
        return iN;
    }

    @Override
    public void Init(Context st) {
        bChangeRL = false;
        bCalcForShow = false;
        bNegiereKreisanforderung = false;
        bNegiereHorVer = false;
        if (st != null) myActivity = (MainActivity) st;
    }

    @Override
    public int[] GetIDs() {
        // For device class 3 no IDs are offered, so GetStereoImages rejects every figure on such
        // devices.
        if (myActivity.theDevClass == 3)
            return new int[0];
        else
            return myIDs;
    }


    /**
     * Cached circle bitmap, reused across redraws while its size and colour still match.
     */
    Image imgKreis = null;
    int imgKreisCol;

    /**
     * Polls regler every 50 ms and applies the change between successive readings to the shift
     * axis of the current figure; readings of 0 on either side are ignored.
     */
    private class UserHakenTestThread extends Thread {
        volatile boolean bMustStop = false;
        String lastSerialDesc = "";

        @Override
        public void run() {
            int lastVal = myActivity.regler.getLastVal();
            // Limits the shift so the figure stays on screen, e.g. width 1000 px, figure 189 px,
            // 2.0 px per step gives 811/2 = 405, clamping xSteps to ±405. It reads x1/x4 from the
            // last CalcSizes, so show must have run first, as Start ensures.
            int xStep = (int) ((myActivity.theScreenSizePX.x - (x4 - x1)) / myActivity.schieldata.dPixelProStep);
            int yStep = (int) ((myActivity.theScreenSizePX.y - (y4 - y1)) / myActivity.schieldata.dPixelProStep);
            this.setName("UserHakenTestThread");
            myActivity.regler.start();
            while (!bMustStop) {
                int rVal = myActivity.regler.getLastVal();
                if (rVal != lastVal && rVal != 0 && lastVal != 0) {
                    if (isHorizontal(lastID))
                        myActivity.schieldata.xSteps = MainActivity.checkRange(myActivity.schieldata.xSteps + rVal, -xStep, xStep);
                    else
                        myActivity.schieldata.ySteps = MainActivity.checkRange(myActivity.schieldata.ySteps + rVal, -yStep, yStep);
                    myActivity.StartSST();
                    GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, lastID);
                    myActivity.theWorkImage.CombineStereo(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
                    if (!bMustStop) {
                        // The UI thread is asked to display, and the serial text is broadcast only
                        // when it differs from the last one sent, so unchanged positions do not
                        // repeat it.
                        myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SET_TESTZEICHENANDSHOW).sendToTarget();
                        String sz = GetSerialDesc();
                        if (!lastSerialDesc.equals(sz)) {
                            lastSerialDesc = sz;
                            myActivity.send2All(sz);
                        }
                    }
                }
                lastVal = rVal;
                try {
                    sleep(50);
                } catch (InterruptedException ignored) {
                }
            }
            myActivity.regler.stop();
        }
    }
    /**
     * Same flow as the regler thread, but reads accumulated IR differences every 10 ms and only
     * while screenHelper is not showing.
     */
    private class UserIRHakenTestThread extends Thread {
        volatile boolean bMustStop = false;
        String lastSerialDesc = "";

        @Override
        public void run() {
            this.setName("UserIRHakenTestThread");
            myActivity.irregler.start();
            int xStep = (int) ((myActivity.theScreenSizePX.x - (x4 - x1)) / myActivity.schieldata.dPixelProStep);
            int yStep = (int) ((myActivity.theScreenSizePX.y - (y4 - y1)) / myActivity.schieldata.dPixelProStep);
            while (!bMustStop) {
                int nDiff = 0;
                if (!myActivity.screenHelper.isShowing())
                    nDiff = myActivity.irregler.getRecedDiff(0);
                if (nDiff != 0) {
                    if (isHorizontal(lastID))
                        myActivity.schieldata.xSteps = MainActivity.checkRange(myActivity.schieldata.xSteps + nDiff, -xStep, xStep);
                    else
                        myActivity.schieldata.ySteps = MainActivity.checkRange(myActivity.schieldata.ySteps + nDiff, -yStep, yStep);
                    myActivity.StartSST();
                    // Rendering with bCalcForShow set gives transparent backgrounds, so the white
                    // fill and the combine limited to rect decide the background of the combined
                    // image.
                    bCalcForShow = true;
                    GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, lastID);
                    bCalcForShow = false;
                    myActivity.theWorkImage.Fill(Color.WHITE);
                    myActivity.theWorkImage.combineStereo(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, rect);
                    if (!bMustStop) {
                        myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SET_TESTZEICHENANDSHOW).sendToTarget();
                        String sz = GetSerialDesc();
                        if (!lastSerialDesc.equals(sz)) {
                            lastSerialDesc = sz;
                            myActivity.send2All(sz);
                        }
                    }
                }
                if (!bMustStop)
                    try {
                        sleep(10);
                    } catch (InterruptedException ignored) {
                    }
            }
            myActivity.irregler.stop();
        }
    }

    /**
     * Derives all figure geometry from the scale factor and the image size. For fak 1.0 on
     * 1000x800: d=8 (7 made even), kante=189 (kept odd), radiusI=9, radiusA=18, mx=500, my=400,
     * x1=406, x2=497, x3=504, x4=595, y1=306, y2=397, y3=404, y4=495.
     */
    void CalcSizes(int ix, int iy) {
        double fak;
        if (bInteraktiv) {
            // In interactive mode theDistance is swapped for schieldata.distance around the
            // CalcFaktor55 call and then restored, so the activity's own value is left unchanged.
            int nTemp = myActivity.theDistance;

            myActivity.theDistance = myActivity.schieldata.distance;
            fak = myActivity.CalcFaktor55();
            myActivity.theDistance = nTemp;
        } else
            fak = myActivity.CalcFaktor55();
        // Linienbreite vor dem Geradmachen, bestimmt Lücke und Mittelteil
        int dBase = (int) (7 * fak);
        d = dBase;
        if (d % 2 == 1) d++;
        kante = (int) (189 * fak);
        if (kante % 2 == 0) kante++;
        luecke = dBase;
        radiusI = (int) (9 * fak);
        radiusA = (int) (18 * fak);
        mx = ix / 2;
        my = iy / 2;
        x1 = mx - kante / 2;
        x2 = mx - dBase / 2;
        x3 = x2 + dBase;
        x4 = x1 + kante;
        y1 = my - kante / 2;
        y2 = my - dBase / 2;
        y3 = y2 + dBase;
        y4 = y1 + kante;
    }

    UserHakenTestThread userHakenTestThread;
    UserIRHakenTestThread userIRHakenTestThread=null;

    @Override
    public boolean GetStereoImages(Image imLeft, Image imRight, int nItemID) {
        int nItemIndex = 0;
        int[] oIDs = GetIDs();
        // Linear search over the offered IDs; an ID not found, or any ID while GetIDs is empty,
        // makes the method return false without drawing.
        while ((nItemIndex < oIDs.length) && (oIDs[nItemIndex] != nItemID)) {
            nItemIndex++;
        }
        if (nItemIndex == oIDs.length) {
            return false;
        }
        // Switching to another figure resets the eye swap, so each figure starts with its default
        // bracket-to-eye assignment.
        if (nItemID != lastID) bChangeRL = false;
        lastID = nItemID;

        // The odd hundreds (83, 81, 87, 85) are the inverse variants, and bObjekt picks the IDs
        // with the circle; bNegiereKreisanforderung inverts only the circle choice.
        boolean bSw = (nItemID == 8337) || (nItemID == 8137) || (nItemID == 8737) || (nItemID == 8537);
        boolean bObjekt = (nItemID == 8037) || (nItemID == 8137) || (nItemID == 8437) || (nItemID == 8537);
        boolean bHorizontal = isHorizontal(nItemID);
        if (bNegiereKreisanforderung) bObjekt = !bObjekt;

        CalcSizes(imLeft.GetWidth(), imLeft.GetHeight());
        int col2;

        // Inverse figures get black backgrounds with white lines and ignore bCalcForShow; the
        // others draw black on transparent images while showing, or black on a white frame
        // otherwise.
        if (bSw)
        {
            imLeft.Fill(Color.BLACK);
            imRight.Fill(Color.BLACK);
            col2 = Color.WHITE;
        } else if (bCalcForShow) {
            imLeft.fillTransparent();
            imRight.fillTransparent();
            col2 = Color.BLACK;
        } else {
            imLeft.mkhRahmen(Color.WHITE);
            imRight.mkhRahmen(Color.WHITE);
            col2 = Color.BLACK;
        }

        int offleft = 0, offright = 0,offleftv=0,offrightv=0;
        if (bInteraktiv) {
            // The total shift is split between the eyes, e.g. xSteps 5 at 3.0 px per step is 15
            // px: offright = 7, offleft = 7 - 15 = -8, leaving the 15 px difference.
            offright = (int) (myActivity.schieldata.xSteps * myActivity.schieldata.dPixelProStep);
            offright /= 2;
            offleft = offright - (int) (myActivity.schieldata.xSteps * myActivity.schieldata.dPixelProStep);
            offrightv = (int) (myActivity.schieldata.ySteps * myActivity.schieldata.dPixelProStep);
            offrightv /= 2;
            // For theSep 1 or 2, both vertical offsets are rounded up to even values, e.g. ySteps
            // 3 at 3.0 px gives 9: offrightv 4, offleftv 4 - 9 = -5 becomes -4.
            if (  ((myActivity.theSep == 1)||(myActivity.theSep == 2) ) && (offrightv%2 != 0) ) offrightv++;
            offleftv = offrightv - (int) (myActivity.schieldata.ySteps * myActivity.schieldata.dPixelProStep);
            if (  ((myActivity.theSep == 1)||(myActivity.theSep == 2) ) && (offleftv%2 != 0) ) offleftv++;

            //gleich Rechteck für Kombibild mit bestimmen
            rect = new Rect(x1 - Math.abs(offright) - d / 2 - 3, y1-Math.abs(offrightv)- d / 2 - 3
                    , x4 + Math.abs(offright) + d / 2 + 3, y4 + Math.abs(offrightv)+ d / 2 + 5);
        }
        if (bObjekt) {
            // The circle bitmap is cached and rebuilt only when its width no longer matches
            // radiusA * 2 or its colour no longer matches col2.
            if (imgKreis == null) {
                imgKreis = new Image(myActivity, null, radiusA * 2, radiusA * 2);
                imgKreis.fillTransparent();
                imgKreis.Circle(radiusA, radiusA, radiusI, radiusA, col2);
                imgKreisCol = col2;
            } else if (imgKreis.GetWidth() != radiusA * 2 || imgKreisCol != col2) {
                imgKreis.recycle();
                imgKreis = new Image(myActivity, null, radiusA * 2, radiusA * 2);
                imgKreis.fillTransparent();
                imgKreis.Circle(radiusA, radiusA, radiusI, radiusA, col2);
                imgKreisCol = col2;
            }
        }
        if (bHorizontal) {
            if (bObjekt) {
                // In horizontal figures the circle moves with the horizontal eye offsets, and in
                // vertical figures with the vertical ones.
                imLeft.Insert(imgKreis.GetBitmap(), mx+offleft, my);
                imRight.Insert(imgKreis.GetBitmap(), mx+offright, my);
            }
            // horizontal

            if (bChangeRL) {
                // Top bracket: a line at y1 widened by d/2 at each end to cover the leg corners,
                // with legs down to y2. By default it goes to the right image, and with bChangeRL
                // to the left.
                imLeft.Line(x1 + offleft - d / 2, y1, x4 + offleft + d / 2, y1, d, col2);
                imLeft.Line(x1 + offleft, y2, x1 + offleft, y1, d, col2);
                imLeft.Line(x4 + offleft, y2, x4 + offleft, y1, d, col2);
            } else {
                imRight.Line(x1 + offright - d / 2, y1, x4 + offright + d / 2, y1, d, col2);
                imRight.Line(x1 + offright, y2, x1 + offright, y1, d, col2);
                imRight.Line(x4 + offright, y2, x4 + offright, y1, d, col2);

            }

            if (bChangeRL) {
                // Bottom bracket: a line at y4 with legs up to y3, leaving the gap between y2 and
                // y3 around my; it always goes to the image the top bracket does not use.
                imRight.Line(x1 + offright - d / 2, y4, x4 + offright + d / 2, y4, d, col2);
                imRight.Line(x1 + offright, y4, x1 + offright, y3, d, col2);
                imRight.Line(x4 + offright, y4, x4 + offright, y3, d, col2);
            } else {
                imLeft.Line(x1 + offleft - d / 2, y4, x4 + offleft + d / 2, y4, d, col2);
                imLeft.Line(x1 + offleft, y4, x1 + offleft, y3, d, col2);
                imLeft.Line(x4 + offleft, y4, x4 + offleft, y3, d, col2);
            }
        } else {
            if (bObjekt) {
                imLeft.Insert(imgKreis.GetBitmap(), mx, my + offleftv);
                imRight.Insert(imgKreis.GetBitmap(), mx, my + offrightv);
            }

            // vertikal
            if (bChangeRL) {
                // Right bracket at x4 with arms to x3 and left bracket at x1 with arms to x2. By
                // default each goes to the image on its own side, and bChangeRL swaps them.
                imLeft.Line(x4, y1 + offleftv - d / 2, x4, y4 + offleftv + d / 2, d, col2);
                imLeft.Line(x3, y4 + offleftv, x4, y4 + offleftv, d, col2);
                imLeft.Line(x3, y1 + offleftv, x4, y1 + offleftv, d, col2);
            } else {
                imRight.Line(x4, y1 + offrightv - d / 2, x4, y4 + offrightv + d / 2, d, col2);
                imRight.Line(x3, y4 + offrightv, x4, y4 + offrightv, d, col2);
                imRight.Line(x3, y1 + offrightv, x4, y1 + offrightv, d, col2);
            }

            if (bChangeRL) {
                imRight.Line(x1, y1 + offrightv - d / 2, x1, y4 + offrightv + d / 2, d, col2);
                imRight.Line(x1, y4 + offrightv, x2, y4 + offrightv, d, col2);
                imRight.Line(x1, y1 + offrightv, x2, y1 + offrightv, d, col2);
            } else {
                imLeft.Line(x1, y1 + offleftv - d / 2, x1, y4 + offleftv + d / 2, d, col2);
                imLeft.Line(x1, y4 + offleftv, x2, y4 + offleftv, d, col2);
                imLeft.Line(x1, y1 + offleftv, x2, y1 + offleftv, d, col2);
            }
        }
        return true;
    }

    @Override
    public boolean show(int _iN) {

        // With orientation negated, the requested figure is replaced by its counterpart in the
        // other orientation before drawing.
        if (bNegiereHorVer) {
            _iN = getKorrespHorVer(_iN);
        }

        // The connection check runs only on the first show, so a controller connected later does
        // not switch the mode.
        if (!bReglerChecked) {
            bReglerChecked = true;
            bInteraktiv = (myActivity.regler.isConnected() || myActivity.irregler.isConnected());
        }
        myActivity.screenHelper.setDefaults();
        if (bInteraktiv) {
            if (myActivity.theSep == 0) myActivity.screenHelper.setBackgroundUnichrome(Color.BLACK);
            else myActivity.screenHelper.setBackgroundUnichrome(Color.WHITE);
        }
        else {
            myActivity.screenHelper.setBackgroundMKH(Color.WHITE);
        }
        boolean bRes;
        bCalcForShow = true;
        // screen2 change display is suspended while the images are rebuilt and resumed after; a
        // non-zero result from screenHelper.show turns the result false.
        if (myActivity.screen2 != null)
            myActivity.screen2.showChanges(false);
        bRes = GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, _iN);
        if (bRes) {
            myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
            int res = myActivity.screenHelper.show();
            if (res != 0) bRes = false;
        }
        bCalcForShow = false;
        if (myActivity.screen2 != null)
            myActivity.screen2.showChanges(true);
        return bRes;
    }

    @Override
    public boolean InterpreteCommand(String s) {
        // Interactive commands are 'K' plus a two-digit code read from characters 1 and 2, e.g.
        // "K31" gives 31, so the string needs at least three characters. The same code steps the
        // shift on one orientation and toggles bNegiereHorVer on the other.
        if (bInteraktiv && s.startsWith("K")) {
            boolean bHorizontal = isHorizontal(lastID);
            int st = ((int) (s.charAt(1) - '0')) * 10 + (int) (s.charAt(2) - '0');
            switch (st) {
                case 91:
                    bNegiereKreisanforderung = !bNegiereKreisanforderung;
                    break;
                case 27:
                    bChangeRL = !bChangeRL;
                    break;
                // Codes 31/23 step ySteps by ±1 and 95/87 by ±stepsProDpt on vertical figures;
                // 26/28/90/92 do the same for xSteps on horizontal figures. These changes are not
                // clamped here.
                case 31:
                    if (bHorizontal) bNegiereHorVer = !bNegiereHorVer;
                    else myActivity.schieldata.ySteps++;
                    break;
                case 23:
                    if (bHorizontal) bNegiereHorVer = !bNegiereHorVer;
                    else myActivity.schieldata.ySteps--;
                    break;
                case 95:
                    if (bHorizontal) bNegiereHorVer = !bNegiereHorVer;
                    else myActivity.schieldata.ySteps += myActivity.schieldata.stepsProDpt;
                    break;
                case 87:
                    if (bHorizontal) bNegiereHorVer = !bNegiereHorVer;
                    else myActivity.schieldata.ySteps -= myActivity.schieldata.stepsProDpt;
                    break;
                case 26:
                    if (!bHorizontal) bNegiereHorVer = !bNegiereHorVer;
                    else myActivity.schieldata.xSteps--;
                    break;
                case 28:
                    if (!bHorizontal) bNegiereHorVer = !bNegiereHorVer;
                    else myActivity.schieldata.xSteps++;
                    break;
                case 90:
                    if (!bHorizontal) bNegiereHorVer = !bNegiereHorVer;
                    else myActivity.schieldata.xSteps += myActivity.schieldata.stepsProDpt;
                    break;
                case 92:
                    if (!bHorizontal) bNegiereHorVer = !bNegiereHorVer;
                    else myActivity.schieldata.xSteps -= myActivity.schieldata.stepsProDpt;
                    break;
                default:
                    return false;
            }

            return true;
        } else {
            // Without a controller, only the eye swap command K27 is accepted.
            if (s.startsWith("K27")) {
                bChangeRL = !bChangeRL;
                return true;
            }
        }
        return false;
    }


    boolean bReglerChecked = false;

    private void startUserHaken() {
        // The previous thread is flagged and awaited before a new one starts.
        if (userHakenTestThread != null) {
            userHakenTestThread.bMustStop = true;
            try {
                userHakenTestThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        userHakenTestThread = new UserHakenTestThread();
        userHakenTestThread.start();
    }
    private void startUserIRHaken() {
        // Only one IR thread runs; Stop clears the field so the next Start can create a new one.
        if (userIRHakenTestThread == null) {
            userIRHakenTestThread = new UserIRHakenTestThread();
            userIRHakenTestThread.start();
        }
    }

    @Override
    public boolean Start(Image pImage, int _iN) {
        if (bInteraktiv) {

            // Mirroring is turned off for the test and restored from preferences in Stop; show
            // runs before the threads so the geometry they clamp against exists.
            myActivity.theMirror = false;
            show(_iN);
            if (myActivity.regler.isConnected()) startUserHaken();
            if (myActivity.irregler.isConnected()) startUserIRHaken();
        }
        return true;
    }

    @Override
    public boolean CanStart(int _iN) {
        if (bInteraktiv) {
            if (myActivity.regler.isConnected())
                return true;
            if (myActivity.irregler.isConnected())
                return true;
        }
        return false;
    }

    @Override
    public boolean Stop(int nRType) {
        if (myActivity.screen2 != null) myActivity.screen2.erase();
        bChangeRL = false;
        // Mirroring comes back from the "Mirror" preference, defaulting to false.
        myActivity.theMirror = myActivity.Pref.getBoolean("Mirror", false);
        if (bInteraktiv) {
            // Switching to another figure of this test only clears the orientation negation and
            // leaves the threads running.
            if (myActivity.isIntInArray(myIDs, nRType)) {
                bNegiereHorVer = false;
                return false;
            }
            // The regler thread is only flagged, while the IR thread is polled every 10 ms until
            // it ends.
            if (userHakenTestThread != null) userHakenTestThread.bMustStop = true;
            if (userIRHakenTestThread != null) {
                userIRHakenTestThread.bMustStop = true;
                while (userIRHakenTestThread.isAlive()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
            userHakenTestThread = null;
            userIRHakenTestThread=null;
            // The stored shift survives only when the next test is listed in supportedTests.
            if (!myActivity.isIntInArray(myActivity.schieldata.supportedTests, nRType))
                myActivity.schieldata.reset();
            lastID = -1;
            bNegiereKreisanforderung=false;
            bNegiereHorVer=false;
            return false;   //beendet Haken-Test trotzdem
        } else
            return false;
    }

    @Override
    public String GetSerialDesc() {
        // The mask yields the control character 27, 'S', '2' or '0' for the eye swap, "011000s",
        // the ID padded to five digits and the figure name. For 8237 without swap that is ESC then
        // "S0011000s08237Coincidence vertical".
        final String Maske2 = "%cS%c011000s%05d%s";
        int lastVar = lastID;
        if (bNegiereKreisanforderung)
            lastVar = getKorrespO(lastVar);              //korrespondierendes Objekt
        String sz = String.format(Locale.US, Maske2, 27, bChangeRL ? '2' : '0', lastVar, GetName(lastVar));
        if (bInteraktiv) {
            // Appends the shifts in units of stepsProDpt, with vertical negated, and the distance
            // in metres. For example, xSteps 10, ySteps -5, stepsProDpt 20 and distance 5000 give
            // "0.500h, 0.250v @ 5.0m". Locale.US keeps '.' as the decimal mark.
            sz += String.format(Locale.US, "@W%3.3fh,  %3.3fv @ %3.1fm",
                    myActivity.schieldata.xSteps/(double)myActivity.schieldata.stepsProDpt,
                    -(double)myActivity.schieldata.ySteps/(double)myActivity.schieldata.stepsProDpt,
                    ((double)myActivity.schieldata.distance)/1000);
            }
        sz += "\r\n";
        return sz;
    }

    private boolean isHorizontal(int nID) {
        return (nID == 8637) || (nID == 8737) || (nID == 8437) || (nID == 8537);
    }

    @Override
    public boolean GetImage(Image pImage, int _iN) {
        return false; //nicht benutzt
    }

    @Override
    public String GetName(int _iN) {
        String s = "";
        // IDs outside the eight figures get an empty name.
        switch (_iN) {
            case 8037:
                s = "Coincidence vertical .";
                break;
            case 8137:
                s = "Coincidence vertical . inverse";
                break;
            case 8237:
                s = "Coincidence vertical";
                break;
            case 8337:
                s = "Coincidence vertical inverse";
                break;
            case 8437:
                s = "Coincidence horizontal .";
                break;
            case 8537:
                s = "Coincidence horizontal . inverse";
                break;
            case 8637:
                s = "Coincidence horizontal";
                break;
            case 8737:
                s = "Coincidence horizontal inverse";
                break;

            default:
                s = "";
        }
        return s;
    }


    @Override
    public boolean touched(int x, int y) {
        return false;  //Standard ist keine Touchoberfläche
    }
}
