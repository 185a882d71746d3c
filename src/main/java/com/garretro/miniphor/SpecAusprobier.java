/*
 * Shows a calibration pattern or full-frame colour fields for test ID 1004, drawing into the frame
 * geometry of the SpecBinophor test found under ID 40000. Init must run before GetImage, since it
 * fetches that test into tg. aktTest picks the pattern (0 crosses, 1 grey, 2 red, 3 green, 4 blue)
 * and aktVal indexes the brightness in werte; InterpreteCommand changes both and Stop returns to
 * the crosses. GetSerialDesc names the current pattern and level.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

class SpecAusprobier implements Spec_Base {

    SpecBinophor tg ;
    boolean bChangeRL=false;
    int lastID=0;
    /**
     * Brightness levels from 0 to 255, with steps that grow toward the top.
     */
    int[]  werte = {  0,1,2,3,5,7,11,16, 24,35,52,78,116,172, 255 };
    /**
     * Starts at 0, so a colour field is black until K23 or K31 resets the level.
     */
    int aktVal=0;
    int aktTest;

    MainActivity myActivity;

    @Override
    public void Init(Context aActivity) {
        myActivity = (MainActivity)aActivity;

        int f = myActivity.theSpecs.GetFIfromID(40000);
        if (f>=0)
            tg = (SpecBinophor)myActivity.theSpecs.test[f];

        aktTest = 0;
    }

    public SpecAusprobier(Context aActivity) {
        myActivity = (MainActivity)aActivity;
    }

    @Override
    public boolean GetImage(Image i, int aID) {
        lastID = aID;

        if (aktTest==0) {
            tg.fillframe(i, Color.WHITE);

            //Cross for L
            i.Line(tg.lx1, tg.lym, tg.lx2, tg.lym, 3, Color.BLACK);
            i.Line(tg.lxm, tg.ly1, tg.lxm, tg.ly2, 3, Color.BLACK);
            i.Circle(tg.lxm, tg.lym, 10, 13, Color.BLACK);
            // This ring's radius is the cross arm length lxm-lx1, drawn 3 pixels wide, so it
            // passes through the cross ends.
            i.Circle(tg.lxm, tg.lym, tg.lxm - tg.lx1, tg.lxm - tg.lx1 + 3, Color.BLACK);

            //Cross for R
            i.Line(tg.rx1, tg.rym, tg.rx2, tg.rym, 3, Color.BLACK);
            i.Line(tg.rxm, tg.ry1, tg.rxm, tg.ry2, 3, Color.BLACK);
            i.Circle(tg.rxm, tg.rym, 10, 13, Color.BLACK);
            i.Circle(tg.rxm, tg.rym, tg.rxm - tg.rx1, tg.rxm - tg.rx1 + 3, Color.BLACK);
        } else {

            int myCol = werte[aktVal];
            int tCol = Color.BLACK;
            // With aktTest 1 and aktVal 7, level 16 gives the dark grey rgb(16,16,16).
            if ( aktTest ==1)
                tCol=Color.rgb(myCol, myCol, myCol);
            if ( aktTest ==2)
                tCol=Color.rgb(myCol, 0, 0);
            if ( aktTest ==3)
                tCol=Color.rgb(0, myCol, 0);
            if ( aktTest ==4)
                tCol=Color.rgb(0, 0, myCol);

            tg.fillframe(i, tCol);
        }

        return true;
    };

    @Override
    //Darstellung auf Smartphonedisplay
    public boolean show(int aID) {
        if (!GetImage(myActivity.theWorkImage, aID))
            return false;

        myActivity.theWorkImage.Show();
        return true;
    };

    @Override
    public boolean Stop(int aID) {
        aktTest=0;
        return true;
    }

    @Override
    //Beschreibung im Seriellen Protokollformat
    public String GetSerialDesc() {
        // Indexed by aktTest, matching the pattern order used in GetImage.
        String[] aktName= {"Kali", "Grau", "Rot", "Grün", "Blau"};

        return String.format( Locale.US,"%cS0011000s%05d%s@%s 8-8    %03d\r\n",
                27, lastID, GetName(lastID), aktName[aktTest], werte[aktVal]);
    };

    @Override
    public String GetName(int aID) {
        return "TestVorlage";
    }

    @Override
    public int[] GetIDs() {
        int[] res={1004};
        return res;
    }

    @Override
    public boolean GetStereoImages(Image iL, Image iR, int aID) { return false;}

    @Override
    public boolean CanStart(int aID) {
        return false;
    }
    @Override
    public boolean Start(Image i, int aID) {return false; };

    @Override
    public boolean touched(int x, int y) {
        return false;
    }

    @Override
    public boolean InterpreteCommand(String cmd) {
        if (cmd.startsWith("K23")) {
            if (aktTest > 0) {
                aktTest = aktTest-1;
                // Switching pattern jumps the level to the last entry, 255, the brightest.
                aktVal = werte.length - 1;
            }
            // Returns true even at the end of the range, so the image is redrawn unchanged.
            return true;
        } else if (cmd.startsWith("K31")) {
            if (aktTest < 4) {
                aktTest = aktTest+1;
                aktVal = werte.length - 1;
            }
            return true;
        }  else  if (cmd.startsWith("K26")) {
            // The level stays within 0 and werte.length-1, so werte[aktVal] is always in range.
            if (aktVal > 0)
                aktVal = aktVal-1;
            return true;
        } else if (cmd.startsWith("K28")) {
            if (aktVal<werte.length - 1)
                aktVal = aktVal+1;
            return true;
        } else
            return false;
    }
}
