/*
 * Draws a split cross test for stereo display: four black arms around the screen center, each arm
 * placed in either the left or the right image, with an optional center dot in both. show picks
 * the background, renders both images through GetStereoImages and passes them to screenHelper.
 * InterpreteCommand toggles arm swapping and the dot, or changes the horizontal or vertical step
 * counts in schieldata. When an IR controller is connected, Start launches a worker thread that
 * turns controller deltas into clamped step counts, redraws under this object's lock, and posts a
 * show message and a serial description. Stop ends that thread only when the next id is not one of
 * this class's ids, and it blocks until the thread exits.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.Locale;

class SpecKreuz implements Spec_Base {

    MainActivity myActivity;

    /**
     * Starts true, so CalcSizes uses the test distance until the first show sets it from whether
     * either controller is connected; bReglerChecked makes that check happen only once.
     */
    boolean bInteraktiv = true;
    /**
     * bHoriz selects the axis that controller deltas and step keys act on; a key for the other
     * axis first only switches this mode.
     */
    boolean bChangeRL, bReglerChecked = false, bHoriz = true, bNegiereKreisanforderung, bPoint;
    /**
     * With no swap, the top and bottom arms go to the right image and the left and right arms go
     * to the left image; a set flag moves that arm to the other image.
     */
    boolean swapTopArm, swapRightArm, swapBottomArm, swapLeftArm;
    double faktor55;
    /**
     * 5237 and 5337 get a center point; 5137 and 5337 also flip the right and bottom arms.
     */
    int[] myIDs = {5037, 5237, 5337, 5137};

    int mx, my;                   // center of cross
    /**
     * After CalcSizes this is the length of each arm.
     */
    int margin;
    int thickness;
    int extension;
    /**
     * Holds the id last shown, or -1 after leaving the test.
     */
    int lastID;
    /**
     * Half-size is the shift plus margin, thickness and extension. It is only recomputed in
     * interactive mode and is the area the worker thread combines into theWorkImage.
     */
    android.graphics.Rect rect;

    /**
     * Stays null while no worker runs; startUserIRKreuz creates at most one.
     */
    UserIRKreuzTestThread userIRKreuzTestThread = null;

    SpecKreuz(Context ctx) {
        myActivity = (MainActivity) ctx;
    }

    public void Init(Context ctx) {
        bChangeRL = false;
        if (ctx != null) myActivity = (MainActivity) ctx;
        bNegiereKreisanforderung = false;
    }

    /**
     * Example with faktor55 1.0: margin 111, thickness 111/15.85 = 7 after truncation, margin
     * (111-7)/2 = 52, and extension 14 when extendCharacter is true.
     */
    void CalcSizes(boolean extendCharacter) {
        if (bInteraktiv) {
            // theDistance is swapped for schieldata.distance only around CalcFaktor55 and then
            // restored, so the activity's own value is unchanged.
            int actDistance = myActivity.theDistance;
            myActivity.theDistance = myActivity.schieldata.distance;
            faktor55 = myActivity.CalcFaktor55();
            myActivity.theDistance = actDistance;
        } else faktor55 = myActivity.CalcFaktor55();

        margin = (int) (111.0 * faktor55);       // space between crossing and inner end of arm
        thickness = (int) ((double) margin / 15.85); // strokewidth of cross
        margin = (margin - thickness) / 2;
        extension = extendCharacter ? thickness * 2 : 0;  // line extension
    }

    /**
     * Device class 3 gets an empty list, so GetStereoImages then rejects every id.
     */
    public int[] GetIDs() {
        return myActivity.theDevClass == 3 ? new int[0] : myIDs;
    }

    /**
     * Only a stereo pair is drawn; no single image.
     */
    public boolean GetImage(Image mainb, int id) {
        return false;
    }

    /**
     * Returns false for an id not in GetIDs; otherwise it clears both images and draws the four
     * arms, plus the dot when bPoint is set, at each eye's shift.
     */
    public boolean GetStereoImages(Image imgLeft, Image imgRight, int id) {
        int xShiftL, xShiftR, yShiftL, yShiftR;

        int i = 0;
        while (i < GetIDs().length && GetIDs()[i] != id) i++;
        if (i == GetIDs().length) return false;

        // Every swap flag starts from bChangeRL, so toggling it moves all four arms to the
        // opposite image.
        swapTopArm = swapLeftArm = swapRightArm = swapBottomArm = bChangeRL;
        bPoint = (id == 5237) || (id == 5337);  // 5237 + 5337 have a center point
        // When set, the flag toggles the dot for any id.
        bPoint ^= bNegiereKreisanforderung;
        if ((id == 5137) || (id == 5337)) {
            swapRightArm = !swapRightArm;
            swapBottomArm = !swapBottomArm;
        }

        // Extension is nonzero only with a dot. It pushes each arm outward by one thickness while
        // keeping its length, which leaves room for the dot.
        CalcSizes(bPoint);

        mx = imgLeft.GetWidth() / 2;
        my = imgLeft.GetHeight() / 2;

        if (bInteraktiv) {
            int xSteps, ySteps;
            // split the shift between both eyes
            xSteps = (int) (myActivity.schieldata.xSteps * myActivity.schieldata.dPixelProStep);
            // Splits the pixel shift between the eyes so that right minus left equals the total,
            // e.g. 7 gives xShiftR 3 and xShiftL -4.
            xShiftR = xSteps / 2;
            xShiftL = xShiftR - xSteps;

            ySteps = (int) (myActivity.schieldata.ySteps * myActivity.schieldata.dPixelProStep);
            yShiftR = ySteps / 2;
            // With theSep 1 or 2, odd shifts are rounded up to even. For example, ySteps 5 gives
            // yShiftR 2 and yShiftL -3, which becomes -2.
            if ((myActivity.theSep == 1 || myActivity.theSep == 2) && (yShiftR % 2) != 0) yShiftR++;  // keep vertical shift even
            yShiftL = yShiftR - ySteps;
            if ((myActivity.theSep == 1 || myActivity.theSep == 2) && (yShiftL % 2) != 0) yShiftL++;  // keep vertical shift even

            int xL = Math.abs(xSteps) + margin + thickness + extension;
            int yL = Math.abs(ySteps) + margin + thickness + extension;
            rect = new android.graphics.Rect(mx - xL, my - yL, mx + xL, my + yL); // area covered by the test
        } else xShiftL = xShiftR = yShiftL = yShiftR = 0;

        // Clears both images so arms from an earlier draw, possibly in the other image, do not
        // remain.
        imgLeft.fillTransparent();
        imgRight.fillTransparent();

        // Top arm example with margin 52, thickness 7 and no extension: x = mx, from my-55 to
        // my-3, each plus the chosen eye's shift.
        if (swapTopArm) imgLeft.Line(mx + xShiftL, my - thickness / 2 - margin - extension / 2 + yShiftL, mx + xShiftL, my - thickness / 2 - extension / 2 + yShiftL, thickness, Color.BLACK);
        else imgRight.Line(mx + xShiftR, my - thickness / 2 - margin - extension / 2 + yShiftR, mx + xShiftR, my - thickness / 2 - extension / 2 + yShiftR, thickness, Color.BLACK);
        if (swapLeftArm) imgRight.Line(mx - thickness / 2 - margin - extension / 2 + xShiftR, my + yShiftR, mx - thickness / 2 - extension / 2 + xShiftR, my + yShiftR, thickness, Color.BLACK);
        else imgLeft.Line(mx - thickness / 2 - margin - extension / 2 + xShiftL, my + yShiftL, mx - thickness / 2 - extension / 2 + xShiftL, my + yShiftL, thickness, Color.BLACK);
        if (swapRightArm) imgRight.Line(mx + thickness / 2 + margin + extension / 2 + xShiftR, my + yShiftR, mx + thickness / 2 + extension / 2 + xShiftR, my + yShiftR, thickness, Color.BLACK);
        else imgLeft.Line(mx + thickness / 2 + margin + extension / 2 + xShiftL, my + yShiftL, mx + thickness / 2 + extension / 2 + xShiftL, my + yShiftL, thickness, Color.BLACK);
        if (swapBottomArm) imgLeft.Line(mx + xShiftL, my + thickness / 2 + margin + extension / 2 + yShiftL, mx + xShiftL, my + thickness / 2 + extension / 2 + yShiftL, thickness, Color.BLACK);
        else imgRight.Line(mx + xShiftR, my + thickness / 2 + margin + extension / 2 + yShiftR, mx + xShiftR, my + thickness / 2 + extension / 2 + yShiftR, thickness, Color.BLACK);

        // Radius thickness*2/3, e.g. 4 for thickness 7.
        if (bPoint) {  // center point in both images
            imgLeft.Circle(mx + xShiftL, my + yShiftL, 0, thickness * 2 / 3, Color.BLACK);
            imgRight.Circle(mx + xShiftR, my + yShiftR, 0, thickness * 2 / 3, Color.BLACK);
        }

        return true;
    }

    /**
     * Synchronized so it does not overlap the worker thread's redraw, which locks the same object.
     */
    public synchronized boolean show(int id) {
        boolean res = false;
        // A new id clears the left/right swap.
        if (id != lastID) bChangeRL = false;
        lastID = id;

        if (!bReglerChecked) {
            bReglerChecked = true;
            bInteraktiv = myActivity.regler.isConnected() || myActivity.irregler.isConnected();
        }

        // Interactive mode uses a black background for theSep 0 and white otherwise.
        myActivity.screenHelper.setDefaults();
        if (bInteraktiv) {
            if (myActivity.theSep == 0) myActivity.screenHelper.setBackgroundUnichrome(Color.BLACK);
            else myActivity.screenHelper.setBackgroundUnichrome(Color.WHITE);
        } else myActivity.screenHelper.setBackgroundMKH(Color.WHITE);

        // screen2 change display is paused while both images are rebuilt and resumed afterwards.
        if (myActivity.screen2 != null) myActivity.screen2.showChanges(false);

        res = GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, id);
        if (res) {
            myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
            // A nonzero result from screenHelper.show makes show return false.
            if (myActivity.screenHelper.show() != 0) res = false;
        }
        if (myActivity.screen2 != null) myActivity.screen2.showChanges(true);
        return (res);
    }

    /**
     * Reads "K" plus two digits as a button number, e.g. "K95" gives 9*10+5 = 95 and adds
     * stepsProDpt to ySteps once vertical mode is active. Without interaction only K27 is handled.
     * Returns true when the command is consumed.
     */
    public boolean InterpreteCommand(String comm) {
        if (bInteraktiv && comm.startsWith("K")) {
            int btn = ((comm.charAt(1) - '0')) * 10 + (comm.charAt(2) - '0');
            switch (btn) {
                case 91:
                    bNegiereKreisanforderung = !bNegiereKreisanforderung;
                    break;
                case 27: // left/right
                    bChangeRL = !bChangeRL;
                    break;
                case 31:
                case 23: // vertical single step, first press selects vertical mode
                    if (bHoriz) bHoriz = false;
                    else myActivity.schieldata.ySteps += btn == 23 ? -1 : 1;
                    break;
                case 87:
                case 95: // vertical step by one diopter, first press selects vertical mode
                    if (bHoriz) bHoriz = false;
                    else myActivity.schieldata.ySteps += btn == 95 ? myActivity.schieldata.stepsProDpt : -myActivity.schieldata.stepsProDpt;
                    break;
                case 26:
                case 28: // horizontal single step, first press selects horizontal mode
                    if (!bHoriz) bHoriz = true;
                    else myActivity.schieldata.xSteps += btn == 28 ? 1 : -1;
                    break;
                case 92:
                case 90: // horizontal step by one diopter, first press selects horizontal mode
                    if (!bHoriz) bHoriz = true;
                    else myActivity.schieldata.xSteps += btn == 90 ? myActivity.schieldata.stepsProDpt : -myActivity.schieldata.stepsProDpt;
                    break;


                default:
                    return false;
            }
            return true;
        } else if (comm.startsWith("K27")) {
            bChangeRL = !bChangeRL;
        } else return false;
        return true;
    }

    public boolean touched(int x, int y) {
        return false;
    }

    /**
     * True only in interactive mode with the IR controller connected.
     */
    public boolean CanStart(int id) {
        if (!bInteraktiv) return false;
        if (myActivity.irregler.isConnected()) return true;
        return false;
    }

    private void startUserIRKreuz() {
        if (userIRKreuzTestThread == null) {
            userIRKreuzTestThread = new UserIRKreuzTestThread();
            userIRKreuzTestThread.start();
        }
    }

    /**
     * Disables mirroring, shows the figure and starts the worker only if the IR controller is
     * connected; it always returns true.
     */
    public boolean Start(Image imgLeft, int id) {
        if (bInteraktiv) {
            myActivity.theMirror = false;
            show(id);
            if (myActivity.irregler.isConnected()) startUserIRKreuz();
        }
        return true;
    }

    /**
     * Always returns false. It restores mirroring from the "Mirror" preference, defaulting to
     * false.
     */
    public boolean Stop(int id) {
        bChangeRL = false;
        bNegiereKreisanforderung = false;
        myActivity.theMirror = myActivity.Pref.getBoolean("Mirror", false);

        if (!myActivity.isIntInArray(myIDs, id)) lastID = -1;
        if (myActivity.screen2 != null) myActivity.screen2.erase();
        if (!bInteraktiv) return false;

        // Moving between this class's ids keeps the thread and shifts.
        if (!myActivity.isIntInArray(myIDs, id)) { // only when leaving this test
            if (userIRKreuzTestThread != null) {
                userIRKreuzTestThread.bMustStop = true;
                // Polls every 10 ms until the worker has left its loop and stopped the controller.
                while (userIRKreuzTestThread.isAlive()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                    }
                }
            }    // blocking

            userIRKreuzTestThread = null;
            // schieldata keeps its shift if the next test is in supportedTests.
            if (!myActivity.isIntInArray(myActivity.schieldata.supportedTests, id)) myActivity.schieldata.reset();
            lastID = -1;
            bHoriz = true;
        }
        return false;
    }

    /**
     * Builds ESC, 'S', '2' or '0' for the swap, "011000s", the id zero-padded to five digits, and
     * the name. When the dot flag is set, the id reported is the one whose dot matches the
     * drawing.
     */
    public String GetSerialDesc() {
        int id = lastID;
        if (bNegiereKreisanforderung) {  // report the test with the point toggled
            if (id == 5037) id = 5237;
            else if (id == 5237) id = 5037;
            else if (id == 5137) id = 5337;
            else if (id == 5337) id = 5137;
        }
        String res = String.format(Locale.US,
                "%cS%c011000s%05d%s", 0x1b, bChangeRL ? '2' : '0', id, GetName(id));
        // Steps are given in diopters, with vertical negated. For example, xSteps 25 and
        // stepsProDpt 50 give "0.500h", and distance is divided by 1000 before "m".
        if (bInteraktiv) res += String.format(Locale.US, "@W%3.3fh,  %3.3fv @ %3.1fm",
                (double) myActivity.schieldata.xSteps / (double) myActivity.schieldata.stepsProDpt, -(double) myActivity.schieldata.ySteps / (double) myActivity.schieldata.stepsProDpt, (double) myActivity.schieldata.distance / 1000.0);
        res += "\r\n";
        return res;
    }

    public String GetName(int id) {
        switch (id) {
            case 5037:
                return "Cross +";
            case 5237:
                return "Cross + .";
            case 5337:
                return "Cross < .";
            case 5137:
                return "Cross <";
            // Unknown ids get an empty name.
            default:
                return "";
        }
    }

    /**
     * Every 20 ms it polls the IR controller and applies a nonzero delta to the active axis.
     */
    private class UserIRKreuzTestThread extends Thread {
        /**
         * Volatile because Stop sets it from another thread.
         */
        volatile boolean bMustStop = false;
        /**
         * A description is sent only when it differs from the last one sent.
         */
        String lastSerialDesc = "";

        public void run() {
            int delta;
            setName("UserIRKreuzTestThread");
            myActivity.irregler.start();

            // The limit is screen size minus margin in steps. For example, width 1080, margin 52
            // and dPixelProStep 2.0 give (1080-52)/2 = 514.
            int xMax = (int) ((double) (MainActivity.theScreenSizePX.x - margin) / myActivity.schieldata.dPixelProStep);
            int yMax = (int) ((double) (MainActivity.theScreenSizePX.y - margin) / myActivity.schieldata.dPixelProStep);
            while (!bMustStop) {
                delta = 0;
                // No delta is read while screenHelper is still showing.
                if (!myActivity.screenHelper.isShowing()) delta = myActivity.irregler.getRecedDiff(0);

                if (delta != 0) {
                    if (bHoriz) myActivity.schieldata.xSteps = MainActivity.checkRange(myActivity.schieldata.xSteps + delta, -xMax, xMax);
                    else myActivity.schieldata.ySteps = MainActivity.checkRange(myActivity.schieldata.ySteps + delta, -yMax, yMax);
                    myActivity.StartSST();
                    // Locks like show, so redrawing and combining into theWorkImage never overlap
                    // it.
                    synchronized (SpecKreuz.this) {
                        GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, lastID);
                        myActivity.theWorkImage.Fill(Color.WHITE);
                        myActivity.theWorkImage.combineStereo(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, rect);
                    }
                    // Skips posting if a stop was requested during the redraw.
                    if (!bMustStop) {
                        myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SET_TESTZEICHENANDSHOW).sendToTarget();
                        String desc = String.format("%s", GetSerialDesc());
                        if (!lastSerialDesc.equals(desc)) {
                            lastSerialDesc = desc;
                            myActivity.send2All(lastSerialDesc);
                        }
                    }
                }
                if (!bMustStop) try {
                    sleep(20);
                } catch (InterruptedException ignored) {
                }
            }
            // The controller is stopped only after the loop ends, which is what Stop waits for.
            myActivity.irregler.stop();
        }
    }
}
