package com.garretro.miniphor;

import android.content.Context;

import java.util.Locale;
import java.util.Random;

/**
 * ETDRS chart: 14 rows of 5 letters of the "ETDRS" optotype group, from visus 0.1 down to 2.0 in
 * logMAR steps of 0.1. 20305 and 20405 (R) are two charts with different letters. Letter gaps are
 * one letter wide, row gaps one letter of the next row high. As many rows as fit are shown from
 * ypos on; K keys page through the rows or mask one row or one letter.
 */
class SpecETDRS implements Spec_Base {
    MainActivity myActivity;
    int lastID = 0;
    final int[] visus = {100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000};
    String[][] letters = new String[14][5];
    private int ypos = 0;			// erste gezeigte Zeile
    private int maskAkt = 0;		// 0 Feld, 1 mittleres Zeichen, 2 Zeile
    private int numx = 0, numline = 0;
    private boolean nochmal_zufall = false;

    SpecETDRS(Context context) {
        myActivity = (MainActivity) context;
    }

    @Override
    public void Init(Context context) {
        myActivity = (MainActivity) context;
    }

    /**
     * Fills every row with 5 different letters. The seed is the chart ID, so each chart keeps its
     * letters; after K27 an unseeded generator gives one new set.
     */
    private void mixLetters(int id) {
        String[] names = myActivity.theOptotype.GetNames("ETDRS");
        Random rand = nochmal_zufall ? new Random() : new Random(id);
        for (int i = 0; i < 14; i++) {
            for (int j = 0; j < 5; j++) {
                boolean bInUse;
                do {
                    letters[i][j] = names[rand.nextInt(names.length)];
                    bInUse = false;
                    for (int k = 0; k < j; k++)
                        if (letters[i][k].equals(letters[i][j])) bInUse = true;
                } while (bInUse);
            }
        }
    }

    @Override
    public boolean InterpreteCommand(String sCmd) {
        if (sCmd == null || sCmd.length() < 2) return false;
        switch (sCmd.charAt(0)) {
            case 'K':
                switch (myActivity.atoi(sCmd.substring(1))) {
                    case 21: maskAkt = 0; return true;
                    case 25: maskAkt = 2; return true;
                    case 29: maskAkt = 1; return true;
                    case 23:
                        // Paging moves by the shown line count, clamped to rows 0..13.
                        if ((ypos -= numline) < 0) ypos = 0;
                        return true;
                    case 31:
                        if ((ypos += numline) > 13) ypos = 13;
                        return true;
                    case 26:
                        if (ypos == 0) return false;
                        ypos--;
                        return true;
                    case 28:
                        if (ypos == 13) return false;
                        ypos++;
                        return true;
                    case 27:
                        nochmal_zufall = true;
                        return true;
                    default: return false;
                }
            case 'M':
                if (sCmd.charAt(1) == '1') maskAkt = 1;
                else if (sCmd.charAt(1) == '2') maskAkt = 2;
                else maskAkt = 0;
                return true;
            default: return false;
        }
    }

    @Override
    public boolean show(int id) {
        // A new id, or any id after Stop, starts with the top row and the chart's own letters.
        if (id != lastID || nochmal_zufall) {
            if (id != lastID) ypos = 0;
            mixLetters(id);
        }
        lastID = id;
        nochmal_zufall = false;

        myActivity.screenHelper.setDefaults();
        Image im = myActivity.theWorkImage;
        im.fillTransparent();

        // Row centres below the block top; rows are added from ypos on while they fit in 90% of
        // the height. The gap above a row is as high as its letters.
        int[] ypoi = new int[14];
        ypoi[0] = myActivity.CalcD(visus[ypos]) / 2;
        numline = 1;
        while (maskAkt == 0 && ypos + numline < 14) {
            int d = myActivity.CalcD(visus[ypos + numline]);
            int y = ypoi[numline - 1] + myActivity.CalcD(visus[ypos + numline - 1]) / 2 + 3 * d / 2;
            if (y + d / 2 > im.GetHeight() * 90 / 100) break;
            ypoi[numline++] = y;
        }
        numx = (maskAkt == 1) ? 1 : 5;
        // The block of rows is centred vertically.
        int yOffs = (im.GetHeight() - ypoi[numline - 1] - myActivity.CalcD(visus[ypos + numline - 1]) / 2) / 2;

        for (int i = 0; i < numline; i++) {
            int d = myActivity.CalcD(visus[ypos + i]);
            for (int j = 0; j < numx; j++) {
                // Centres 2 letter widths apart around the middle; a single letter is the middle one.
                int col = (numx == 1) ? 2 : j;
                im.Insert(myActivity.theOptotype.SignAlpha("ETDRS", letters[ypos + i][col], d),
                        im.GetWidth() / 2 + (j - numx / 2) * 2 * d, yOffs + ypoi[i]);
            }
        }

        myActivity.screenHelper.setTestzeichen(im);
        myActivity.screenHelper.show();
        return true;
    }

    @Override
    public boolean Stop(int id) {
        lastID = 0;
        return true;
    }

    @Override
    public int[] GetIDs() {
        if (myActivity.theDevClass == 3) return new int[0];
        return new int[]{20305, 20405};
    }

    @Override
    public boolean CanStart(int id) { return false; }
    @Override
    public boolean GetImage(Image trg, int id) { return false; }
    @Override
    public boolean GetStereoImages(Image trgL, Image trgR, int id) { return false; }
    @Override
    public boolean Start(Image trg, int id) { return false; }
    @Override
    public boolean touched(int x, int y) { return false; }

    @Override
    public String GetName(int id) {
        if (id == 20405) return "ETDRS R";
        return "ETDRS";
    }

    /**
     * Same layout as the C test: mask, ID and name, then "@S00", column and row count (10 and
     * above as letters), mask, centre indices and every shown letter with its visus.
     */
    @Override
    public String GetSerialDesc() {
        String res = String.format(Locale.US, "%cS0011%d00s%05d%s@S00", 27, maskAkt, lastID, GetName(lastID));
        res += String.format(Locale.US, "%c%c%d%d%d", numx > 9 ? numx + 'A' - 10 : numx + '0',
                numline > 9 ? numline + 'A' - 10 : numline + '0', maskAkt,
                maskAkt == 0 ? 0 : numx / 2, maskAkt == 0 ? 0 : numline / 2);
        for (int i = 0; i < numline; i++)
            for (int j = 0; j < numx; j++)
                res += letters[ypos + i][numx == 1 ? 2 : j] + String.format(Locale.US, "%5.3f", visus[ypos + i] / 1000.0);
        return res + "\r\n";
    }
}
