/*
 * Shows a stereo line test with five vertical bars per row and two rows per page over five pages.
 * In each row one bar is drawn with a horizontal disparity that shrinks from row to row. hl holds
 * the shifted bar per row, and aktPage picks which two rows are shown. InterpreteCommand turns
 * pages, swaps sides or requests new positions. GetStereoImages rerolls the current page's
 * positions when asked or for the random ID, then draws; show hands the images to screenHelper on
 * a white background.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;
import java.util.Random;

class SpecD10 implements Spec_Base {
    MainActivity myActivity;
    boolean bChangeRL = false;
    /**
     * Set by K27 and cleared after the next draw, so the redraw with swapped sides keeps the
     * current random positions.
     */
    boolean bChangeRLChanged = false;
    boolean bRandomNow = false;
    boolean bCalcForShow = false;
    int lastID = 0;
    int[] hl;
    int aktPage = 0;
    /**
     * Row disparities in tenths of an arcsecond, paired with winkelBez. For example, 3000 is 300
     * seconds, which is 5 minutes, labelled "5'".
     */
    int[] winkelDeziSek = {3000, 1920, 1200, 750, 480, 300, 192, 120, 75, 48};
    String[] winkelBez = {"5'", "3,2'", "2'", "1,25'", "0,8'", "0,5'", "19,2\"", "12\"", "7,5\"", "4,8\""};

    SpecD10(Context c) {
        myActivity = (MainActivity) c;
    }

    public void Init(Context c) {
        myActivity = (MainActivity) c;
    }

    public boolean InterpreteCommand(String cmd) {
        if (cmd.startsWith("K")) {
            switch (myActivity.atoi(cmd.substring(1))) {
                case 23:      // links
                case 26:
                    if (aktPage > 0)
                        aktPage--;
                    break;

                case 31:
                case 28:     // rechts
                    // Pages run 0 to 4, two rows each. Moves past either end are ignored but still
                    // return true.
                    if (aktPage < 4)
                        aktPage++;
                    break;

                case 27:        // L<->R
                    bChangeRL = !bChangeRL;
                    bChangeRLChanged = true;
                    break;

                case 91:        // special: Random now
                    bRandomNow = true;
                    break;
                default:
                    return (false);
            }
            return (true);
        }
        return (false);
    }

    public String GetName(int ID) {
        if (ID == 13337)
            return ("D10 (random)");
        return ("D10");
    }

    public int[] GetIDs() {
        int[] Temp = new int[]{13237, 13337};
        if (myActivity.theDevClass == 3)
            Temp = new int[]{};
        return (Temp);
    }

    public boolean CanStart(int ID) {
        return (false);
    }

    public boolean GetStereoImages(Image ImageL, Image ImageR, int ID) {
        double faktor = myActivity.CalcFaktor55();
        double deltaSummiSim = (double) 85 / 2 * faktor;
        int mitte = ImageL.GetWidth() / 2;
        double[] Links = new double[5];
        int idx;
        double[] Hoch = new double[2];

        for (idx = 0; idx < 5; idx++) {
            // Bars are centred and spaced 42.5 base units apart. With faktor 1 and width 600 they
            // sit at 215, 257.5, 300, 342.5 and 385.
            Links[idx] = mitte - (2 - idx) * deltaSummiSim;
        }

        mitte = ImageL.GetHeight() / 2;
        // Rows are 22 units tall. The upper row starts 35.5 units above the centre and the lower
        // one 70.5 units later, leaving a 48.5 unit gap.
        Hoch[0] = mitte - (double) 49 / 2 * faktor - 22 / 2 * faktor;
        Hoch[1] = Hoch[0] + 48.5 * faktor + 22 * faktor;

        {    // Zufällig auswählen
            // A new ID starts at page 0 without a swap. Stop clears lastID, so each start does
            // this.
            if (ID != lastID) {
                aktPage = 0;
                bChangeRL = false;
            }
            if (hl == null)
                hl = new int[]{1,3,2,1,3,2,1,3,3,2};
            // The random ID rerolls on every draw not caused by a swap toggle, page changes
            // included.
            if (((bRandomNow) || (ID == 13337)) && !bChangeRLChanged) {
                int[] lastChose = new int[10];
                int idx2, PPg;
                Random rand = new Random();
                for (idx = 0; idx < 10; idx++)
                    lastChose[idx] = hl[idx];
                // Only the current page's two rows are rerolled. A pick must differ from its row
                // partner, from the old values two entries away and from its own old value; after
                // ten failed picks the last one stays.
                for (idx = aktPage * 2; idx < (aktPage * 2) + 2; idx++) {
                    // retry until the new choice differs from its neighbours, at most 10 times
                    for (PPg = 0, idx2 = 0; (idx2 < 10) && (PPg == 0); idx2++) {
                        hl[idx] = rand.nextInt(3) + 1;
                        PPg = 1;
                        if (((idx % 2) == 1) && (hl[idx] == hl[idx - 1]))
                            PPg = 0;
                        if ((idx > 1) && (hl[idx] == lastChose[idx - 2]))
                            PPg = 0;
                        if ((idx < 8) && (hl[idx] == lastChose[idx + 2]))
                            PPg = 0;
                        if ((hl[idx] == lastChose[idx]))
                            PPg = 0;
                    }
                }
                bRandomNow = false;
            }
        }
        lastID = ID;
        bChangeRLChanged = false;

        ImageL.fillTransparent();
        ImageR.fillTransparent();
        // Bild draufmalen
        {
            int ilinie, idx2;
            double dWinkel;

            for (idx = aktPage * 2, ilinie = 0; idx < (aktPage * 2) + 2; ilinie++, idx++) {
                for (idx2 = 0; idx2 < 5; idx2++) {
                    if (hl[idx] == idx2) {
                        // Converts tenths of arcseconds to radians, then to an offset at
                        // theDistance divided by thePitch. Each image moves by half of it, so they
                        // differ by the full dWinkel.
                        dWinkel = myActivity.theDistance * Math.tan((double) winkelDeziSek[idx] / 10 / 60 / 60 * Math.PI / 180) / myActivity.thePitch;
                        if (bChangeRL) {
                            ImageL.verticalLine(Links[idx2] - dWinkel / 2, Hoch[ilinie], Hoch[ilinie] + 22 * faktor - 1, 3 * faktor, Color.BLACK);
                            ImageR.verticalLine(Links[idx2] + dWinkel / 2, Hoch[ilinie], Hoch[ilinie] + 22 * faktor - 1, 3 * faktor, Color.BLACK);
                        }
                        else {
                            ImageR.verticalLine(Links[idx2] - dWinkel / 2, Hoch[ilinie], Hoch[ilinie] + 22 * faktor - 1, 3 * faktor, Color.BLACK);
                            ImageL.verticalLine(Links[idx2] + dWinkel / 2, Hoch[ilinie], Hoch[ilinie] + 22 * faktor - 1, 3 * faktor, Color.BLACK);
                        }
                    }
                    else {
                        // The other bars sit at the same place in both images. Since hl only holds
                        // 1 to 3, the outer bars 0 and 4 are never shifted.
                        ImageL.verticalLine(Links[idx2], Hoch[ilinie], Hoch[ilinie] + 22 * faktor - 1, 3 * faktor, Color.BLACK);
                        ImageR.verticalLine(Links[idx2], Hoch[ilinie], Hoch[ilinie] + 22 * faktor - 1, 3 * faktor, Color.BLACK);
                    }
                }
            }
        }
        return (true);
    }

    public boolean Start(Image ScreenImage, int ID) {
        return (false);
    }

    public boolean show(int ID) {
        boolean bRet = false;
        // Resets screenHelper on each show. A non-zero result from its show counts as failure.
        myActivity.screenHelper.setDefaults();
        myActivity.screenHelper.setBackgroundMKH(Color.WHITE);
        bCalcForShow = true;
        if (bRet = GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, ID)) {
            myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
            if (myActivity.screenHelper.show() != 0)
                bRet = false;
        }

        bCalcForShow = false;
        return (bRet);
    }

    public boolean Stop(int ID) {
        lastID = 0;
        return (true);
    }

    public boolean touched(int x, int y) {
        return (false);
    }

    public boolean GetImage(Image Im, int ID) {
        return (false);
    }

    public String GetSerialDesc() {
        String strRet;
        strRet = String.format(Locale.US, "%cS%c011000s%05d", (char) 27, bChangeRL ? '2' : '0', lastID);
        strRet += GetName(lastID);
        // Positions are reported one-based, so hl values 1 to 3 appear as 2 to 4.
        strRet += String.format(Locale.US, "@%d%d", hl[aktPage * 2] + 1, hl[(aktPage * 2) + 1] + 1);
        strRet += String.format(Locale.US, "@W%s %s", winkelBez[aktPage * 2], winkelBez[(aktPage * 2) + 1]);
        strRet += "\r\n";
        return (strRet);
    }
}
