/*
 * Builds a pair of left and right images for a five-row stereo disparity test. Each row holds five
 * copies of one symbol: crosses, squares, triangles, rings and vertical bars. In each row one
 * chosen column is drawn shifted sideways between the two images by a disparity that CalcSizes
 * derives from viewing distance and pixel pitch. GetStereoImages lays out the grid, chooses the
 * shifted column per row (a fixed order, a random order or a Nidek layout) and draws it, and show
 * wraps it for on-screen display. InterpreteCommand sets the swap and reshuffle flags that the
 * next GetStereoImages consumes, and GetSerialDesc reports the result of the last call.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;
import java.util.Random;

class SpecD5 implements Spec_Base {
    MainActivity myActivity;
    /**
     * Test ID of the previous GetStereoImages call; when the ID changes, the swap and reshuffle
     * flags are cleared.
     */
    int lastID;
    /**
     * When true, every disparity is negated after CalcSizes, so the displaced symbols shift the
     * opposite way.
     */
    boolean bChangeRL;
    /**
     * Set only while show runs, so that GetStereoImages prepares the images for screen mapping
     * instead of calling mkhRahmen.
     */
    boolean bCalcForShow;
    /**
     * One-shot request (K91) for a new random order; GetStereoImages clears it after use.
     */
    boolean bRandomNow;
    /**
     * Swap state from the previous draw; while it still equals bChangeRL a random order may be
     * rerolled, and after a swap toggle the existing order is kept.
     */
    boolean bLastChangeRL;

    boolean bNidek;
    /**
     * Per row, the column (0..4) drawn with disparity; -1 matches no column, so no symbol in that
     * row is shifted.
     */
    int[] index = new int[5];

    int[] mx = new int[5];
    int[] my = new int[5];
    int lineWidth;
    int spacing;
    int barLength;
    /**
     * Per-row horizontal disparity in pixels, recomputed by each CalcSizes call.
     */
    int[] diff = new int[5];

    SpecD5(Context context) {
        myActivity = (MainActivity) context;
    }

    @Override
    public int[] GetIDs() {
        int[] ids = {13037, 13137};
        if (myActivity.theDevClass == 3)
            ids = new int[0];
        return ids;
    }

    /**
     * Recomputes the layout on every draw. Columns sit at -2..2 spacings around the horizontal
     * centre, and rows likewise around the vertical centre.
     */
    void CalcSizes(int nWidth, int nHeight) {
        bNidek = myActivity.theScheme.isNidek();
        double faktor = myActivity.CalcFaktor55();
        barLength = (int) (faktor * 22.0);
        lineWidth = (int) (faktor * 3.0);
        // The cast applies before the integer division by 6; for example faktor 1.5 gives 480 / 6
        // = 80, which becomes 60 under the licence check below.
        spacing = (int) (faktor * 320.0) / 6;
        if (myActivity.theLicenses.disp2License() == 1)
            spacing = spacing * 3 / 4;

        for (int i = 0; i < 5; i++)
            mx[i] = nWidth / 2 + (i - 2) * spacing;

        for (int i = 0; i < 5; i++)
            my[i] = nHeight / 2 + (i - 2) * spacing;

        if (bNidek) {
            // Nidek rows sit at -1.5, -0.5, 0.5 and 1.5 spacings. For example, height 1000 and
            // spacing 100 give 350, 450, 550, 650 and then 650 again, because row 4 takes row 3's
            // place: the ring row is not drawn for Nidek.
            for (int i = 0; i < 5; i++)
                my[i] = nHeight / 2 + (2 * i - 3) * spacing / 2;
            my[4] = my[3];
        }

        // disparity angles in radians (240", 180", 120", 60", 30"; Nidek: 240", 120", 60", 0, 40 degrees)
        if (bNidek) {
            // Disparity in pixels is distance * sin(angle) / pitch, rounded by adding 0.5 before
            // truncation. For example, distance 5000 and pitch 0.25 with the first angle give 5000
            // * 0.0011636 / 0.25 = 23.27, which becomes 23.
            diff[0] = (int) (myActivity.theDistance * Math.sin(0.0011635528346628863) / myActivity.thePitch + 0.5);
            diff[1] = (int) (myActivity.theDistance * Math.sin(0.0005817764173314432) / myActivity.thePitch + 0.5);
            diff[2] = (int) (myActivity.theDistance * Math.sin(0.0002908882086657216) / myActivity.thePitch + 0.5);
            diff[3] = (int) (myActivity.theDistance * Math.sin(0.0) / myActivity.thePitch + 0.5);
            diff[4] = (int) (myActivity.theDistance * Math.sin(0.6981317007977318) / myActivity.thePitch + 0.5);
        } else {
            diff[0] = (int) (myActivity.theDistance * Math.sin(0.0011635528346628863) / myActivity.thePitch + 0.5);
            diff[1] = (int) (myActivity.theDistance * Math.sin(0.0008726646259971648) / myActivity.thePitch + 0.5);
            diff[2] = (int) (myActivity.theDistance * Math.sin(0.0005817764173314432) / myActivity.thePitch + 0.5);
            diff[3] = (int) (myActivity.theDistance * Math.sin(0.0002908882086657216) / myActivity.thePitch + 0.5);
            diff[4] = (int) (myActivity.theDistance * Math.sin(0.0001454441043328608) / myActivity.thePitch + 0.5);
        }
    }

    @Override
    public boolean GetImage(Image image, int testID) {
        return false;
    }

    @Override
    public boolean GetStereoImages(Image imageLeft, Image imageRight, int testID) {
        // Any ID this class does not list (every ID when theDevClass is 3) makes the method return
        // false without drawing.
        int[] ids = GetIDs();
        int nTestIndex;
        for (nTestIndex = 0; nTestIndex < ids.length; ++nTestIndex)
            if (ids[nTestIndex] == testID)
                break;
        if (nTestIndex == ids.length) // not found
            return false;

        if (testID != lastID) {
            bChangeRL = false;
            bRandomNow = false;
        }

        lastID = testID;
        int nWidth = imageLeft.GetWidth();
        int nHeight = imageLeft.GetHeight();

        // CalcSizes must run before the negation below, because it rebuilds diff from scratch;
        // otherwise repeated draws would flip the sign back and forth.
        CalcSizes(nWidth, nHeight);

        if (bChangeRL) {
            for (int i = 0; i < 5; i++)
                diff[i] = -diff[i];
        }

        if ((myActivity.theRandomMode == 2) || (testID == 13137) || bRandomNow) {
            if (bLastChangeRL == bChangeRL) {
                // The first row picks a column from 1..3, and each later row rerolls until its
                // value differs from the row above, so two adjacent rows never share a column.
                Random rng = new Random();
                index[0] = rng.nextInt(3) + 1;
                for (int i = 1; i < 5; i++) {
                    index[i] = index[i - 1];
                    while (index[i] == index[i - 1])
                        index[i] = rng.nextInt(3) + 1;
                }
            }
        }


        // For 13037 the fixed order overrides a random one, even when theRandomMode is 2, unless a
        // reshuffle was requested with K91.
        if ((testID == 13037) && !bRandomNow) {
            index[0] = 2;
            index[1] = 4;
            index[2] = 3;
            index[3] = 2;
            index[4] = 1;
        }

        // The Nidek layout overrides both orders. Its row 3 is -1, which matches no column because
        // rings are not drawn.
        if (bNidek) {
            index[0] = 1;
            index[1] = 3;
            index[2] = 2;
            index[3] = -1;
            index[4] = 3;
        }

        bRandomNow = false;
        bLastChangeRL = bChangeRL;

        if (bCalcForShow) {
            // Only the image whose separation mode matches theSep is switched to the second screen
            // mapping; both are reset after drawing.
            if (myActivity.theSep == MainActivity.SEP_DISP2L)
                imageLeft.map2Screen2(true);
            if (myActivity.theSep == MainActivity.SEP_DISP2R)
                imageRight.map2Screen2(true);

            imageLeft.fillTransparent();
            imageRight.fillTransparent();
        } else {
            imageLeft.mkhRahmen(-1);
            imageRight.mkhRahmen(-1);
        }

        for (int i = 0; i < 5; i++) {
            if (i == index[0]) {
                // The disparity is split across the two images: the right image is drawn at -shift
                // and the left at -shift + diff. For example, diff 23 gives shift 11, so the right
                // symbol sits at -11 and the left at +12, which keeps the full 23 pixels between
                // them.
                int shift = diff[0] / 2; // teile Differenz auf 2 Bilder auf!!!
                imageRight.Line(mx[i] - barLength / 2 - shift, my[0], mx[i] + barLength / 2 - shift, my[0], lineWidth, Color.BLACK);
                imageLeft.Line(mx[i] - barLength / 2 - shift + diff[0], my[0], mx[i] + barLength / 2 - shift + diff[0], my[0], lineWidth, Color.BLACK);
                imageRight.Line(mx[i] - shift, my[0] - barLength / 2, mx[i] - shift, my[0] + barLength / 2, lineWidth, Color.BLACK);
                imageLeft.Line(mx[i] - shift + diff[0], my[0] - barLength / 2, mx[i] - shift + diff[0], my[0] + barLength / 2, lineWidth, Color.BLACK);
            } else {
                imageLeft.Line(mx[i] - barLength / 2, my[0], mx[i] + barLength / 2, my[0], lineWidth, Color.BLACK);
                imageLeft.Line(mx[i], my[0] - barLength / 2, mx[i], my[0] + barLength / 2, lineWidth, Color.BLACK);
                imageRight.Line(mx[i] - barLength / 2, my[0], mx[i] + barLength / 2, my[0], lineWidth, Color.BLACK);
                imageRight.Line(mx[i], my[0] - barLength / 2, mx[i], my[0] + barLength / 2, lineWidth, Color.BLACK);
            }
        }

        for (int i = 0; i < 5; i++) {
            if (i == index[1]) {
                int shift = diff[1] / 2;
                // Each square edge is lengthened by lineWidth/2 at both ends so that the thick
                // lines close the corners.
                imageRight.Line(mx[i] - shift - barLength / 2 - lineWidth / 2, my[1] + barLength / 2, mx[i] - shift + barLength / 2 + lineWidth / 2, my[1] + barLength / 2, lineWidth, Color.BLACK);
                imageRight.Line(mx[i] - shift - barLength / 2, my[1] - barLength / 2 - lineWidth / 2, mx[i] - shift - barLength / 2, my[1] + barLength / 2 + lineWidth / 2, lineWidth, Color.BLACK);
                imageRight.Line(mx[i] - shift + barLength / 2, my[1] - barLength / 2 - lineWidth / 2, mx[i] - shift + barLength / 2, my[1] + barLength / 2 + lineWidth / 2, lineWidth, Color.BLACK);
                imageRight.Line(mx[i] - shift - barLength / 2 - lineWidth / 2, my[1] - barLength / 2, mx[i] - shift + barLength / 2 + lineWidth / 2, my[1] - barLength / 2, lineWidth, Color.BLACK);

                imageLeft.Line(mx[i] - shift + diff[1] - barLength / 2 - lineWidth / 2, my[1] + barLength / 2, mx[i] - shift + diff[1] + barLength / 2 + lineWidth / 2, my[1] + barLength / 2, lineWidth, Color.BLACK);
                imageLeft.Line(mx[i] - shift + diff[1] - barLength / 2, my[1] - barLength / 2 - lineWidth / 2, mx[i] - shift + diff[1] - barLength / 2, my[1] + barLength / 2 + lineWidth / 2, lineWidth, Color.BLACK);
                imageLeft.Line(mx[i] - shift + diff[1] + barLength / 2, my[1] - barLength / 2 - lineWidth / 2, mx[i] - shift + diff[1] + barLength / 2, my[1] + barLength / 2 + lineWidth / 2, lineWidth, Color.BLACK);
                imageLeft.Line(mx[i] - shift + diff[1] - barLength / 2 - lineWidth / 2, my[1] - barLength / 2, mx[i] - shift + diff[1] + barLength / 2 + lineWidth / 2, my[1] - barLength / 2, lineWidth, Color.BLACK);
            } else {
                imageLeft.Line(mx[i] - barLength / 2 - lineWidth / 2, my[1] + barLength / 2, mx[i] + barLength / 2 + lineWidth / 2, my[1] + barLength / 2, lineWidth, Color.BLACK);
                imageLeft.Line(mx[i] - barLength / 2, my[1] - barLength / 2 - lineWidth / 2, mx[i] - barLength / 2, my[1] + barLength / 2 + lineWidth / 2, lineWidth, Color.BLACK);
                imageLeft.Line(mx[i] + barLength / 2, my[1] - barLength / 2 - lineWidth / 2, mx[i] + barLength / 2, my[1] + barLength / 2 + lineWidth / 2, lineWidth, Color.BLACK);
                imageLeft.Line(mx[i] - barLength / 2 - lineWidth / 2, my[1] - barLength / 2, mx[i] + barLength / 2 + lineWidth / 2, my[1] - barLength / 2, lineWidth, Color.BLACK);

                imageRight.Line(mx[i] - barLength / 2 - lineWidth / 2, my[1] + barLength / 2, mx[i] + barLength / 2 + lineWidth / 2, my[1] + barLength / 2, lineWidth, Color.BLACK);
                imageRight.Line(mx[i] - barLength / 2, my[1] - barLength / 2 - lineWidth / 2, mx[i] - barLength / 2, my[1] + barLength / 2 + lineWidth / 2, lineWidth, Color.BLACK);
                imageRight.Line(mx[i] + barLength / 2, my[1] - barLength / 2 - lineWidth / 2, mx[i] + barLength / 2, my[1] + barLength / 2 + lineWidth / 2, lineWidth, Color.BLACK);
                imageRight.Line(mx[i] - barLength / 2 - lineWidth / 2, my[1] - barLength / 2, mx[i] + barLength / 2 + lineWidth / 2, my[1] - barLength / 2, lineWidth, Color.BLACK);
            }
        }

        for (int i = 0; i < 5; i++) {
            if (i == index[2]) {
                int shift = diff[2] / 2;
                // Triangles have their base at my - barLength/2 and their apex at my +
                // barLength/2, with the same disparity split as the crosses.
                imageRight.Triangle(mx[i] - shift - barLength / 2, my[2] - barLength / 2, mx[i] - shift + barLength / 2, my[2] - barLength / 2, mx[i] - shift, my[2] + barLength / 2, Color.BLACK);
                imageLeft.Triangle(mx[i] - shift + diff[2] - barLength / 2, my[2] - barLength / 2, mx[i] - shift + diff[2] + barLength / 2, my[2] - barLength / 2, mx[i] - shift + diff[2], my[2] + barLength / 2, Color.BLACK);
            } else {
                imageLeft.Triangle(mx[i] - barLength / 2, my[2] - barLength / 2, mx[i] + barLength / 2, my[2] - barLength / 2, mx[i], my[2] + barLength / 2, Color.BLACK);
                imageRight.Triangle(mx[i] - barLength / 2, my[2] - barLength / 2, mx[i] + barLength / 2, my[2] - barLength / 2, mx[i], my[2] + barLength / 2, Color.BLACK);
            }
        }

        if (!bNidek) {
            for (int i = 0; i < 5; i++) {
                //symbol
                if (i == index[3]) {
                    int shift = diff[3] / 2;
                    // Ring drawn between the two radii barLength/2 - lineWidth and barLength/2.
                    imageRight.Circle(mx[i] - shift, my[3], barLength / 2 - lineWidth, barLength / 2, Color.BLACK);
                    imageLeft.Circle(mx[i] - shift + diff[3], my[3], barLength / 2 - lineWidth, barLength / 2, Color.BLACK);
                } else {
                    imageRight.Circle(mx[i], my[3], barLength / 2 - lineWidth, barLength / 2, Color.BLACK);
                    imageLeft.Circle(mx[i], my[3], barLength / 2 - lineWidth, barLength / 2, Color.BLACK);
                }
            }
        }

        for (int i = 0; i < 5; i++) {
            //symbol
            if (i == index[4]) {
                // For Nidek the full disparity goes to the right image, so the left bar stays at
                // mx and the right bar moves by -diff; otherwise the split is the same as in the
                // other rows.
                int shift = bNidek ? diff[4] : diff[4] / 2;
                imageRight.Line(mx[i] - shift, my[4] - barLength / 2, mx[i] - shift, my[4] + barLength / 2, lineWidth, Color.BLACK);
                imageLeft.Line(mx[i] - shift + diff[4], my[4] - barLength / 2, mx[i] - shift + diff[4], my[4] + barLength / 2, lineWidth, Color.BLACK);
            } else {
                imageLeft.Line(mx[i], my[4] - barLength / 2, mx[i], my[4] + barLength / 2, lineWidth, Color.BLACK);
                imageRight.Line(mx[i], my[4] - barLength / 2, mx[i], my[4] + barLength / 2, lineWidth, Color.BLACK);
            }
        }

        if (bCalcForShow) {
            imageLeft.map2Screen2(false);
            imageRight.map2Screen2(false);
        }

        return true;
    }

    @Override
    public boolean CanStart(int testID) {
        return false;
    }

    @Override
    public String GetName(int testID) {
        String result = "";

        // Unknown IDs give an empty name.
        switch (testID) {
            case 13037:
                result = "D5";
                break;

            case 13137:
                result = "D5 (random)";
                break;
        }

        return result;
    }

    @Override
    public void Init(Context context) {
        bChangeRL = false;
        // The activity reference is kept when Init is called with null.
        if (context != null)
            myActivity = (MainActivity) context;
        bChangeRL = false;
        bCalcForShow = false;
        bLastChangeRL = false;
    }

    @Override
    public boolean Start(Image image, int testID) {
        return false;
    }

    @Override
    public boolean touched(int x, int y) {
        return false;
    }

    @Override
    public boolean show(int testID) {
        boolean bResult;

        myActivity.screenHelper.setDefaults();
        myActivity.screenHelper.setBackgroundMKH(-1);

        // The flag must be set before GetStereoImages and cleared afterwards, because it selects
        // the screen-mapping branch of the drawing.
        bCalcForShow = true;
        if (myActivity.screen2 != null)
            myActivity.screen2.showChanges(false);

        bResult = GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, testID);
        if (bResult) {
            myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
            // A non-zero return from screenHelper.show() turns an otherwise successful draw into
            // failure.
            if (myActivity.screenHelper.show() != 0)
                bResult = false;
        }

        bCalcForShow = false;
        if (myActivity.screen2 != null)
            myActivity.screen2.showChanges(true);

        return bResult;
    }

    @Override
    public String GetSerialDesc() {
        int id;
        id = lastID;

        // Reports ESC, 'S', '2' if swapped else '0', the fixed text, the five-digit ID, its name
        // and '@', followed by one character per row of '1' + index. For example, 13037 unswapped
        // with order 2,4,3,2,1 ends in "D5@35432", and an index of -1 would give '0'.
        return String.format(Locale.US, "%cS%c011000s%05d%s@%c%c%c%c%c\r\n", (char) 27, bChangeRL ? '2' : '0', lastID,
                GetName(id), (char) (0x31 + index[0]), (char) (0x31 + index[1]), (char) (0x31 + index[2]), (char) (0x31 + index[3]), (char) (0x31 + index[4]));
    }

    @Override
    public boolean InterpreteCommand(String command) {
        if (command.startsWith("K")) {
            // The number after 'K' selects the action: 27 toggles the left/right swap and 91
            // requests a new random order for the next draw.
            int nKey = myActivity.atoi(command.substring(1));
            if (nKey == 27) { // K27 tausche rechts links
                bChangeRL = !bChangeRL;
                return true;
            } else if (nKey == 91) { // K91 neue Reihenfolge bei D5 random
                bRandomNow = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean Stop(int testID) {
        // Clears the swap so that the next start draws unswapped, then erases the second screen if
        // there is one.
        bChangeRL = false;
        if (myActivity.screen2 != null) {
            myActivity.screen2.erase();
        }
        return false;
    }

}
