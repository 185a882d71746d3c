/*
 * Calibration spec under the single ID 1004 that draws nothing itself, so show displays the work
 * image as it already stands. GetImage only records the requested ID, which GetSerialDesc reports
 * along with the fixed name.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.util.Locale;

/*-----------------
    Testspec für Kontrasttest
------------------*/
class SpecKalibContrast implements Spec_Base {

    public SpecKalibContrast(Context c) {
        myActivity=(MainActivity)c;
    }

    MainActivity myActivity;
    boolean bChangeRL=false;
    int lastID=0;

    @Override
    public void Init(Context c) {
        myActivity=(MainActivity)c;
    }

    @Override
    public boolean touched(int x, int y) {
        return false;
    }

    @Override
    public boolean CanStart(int VisusID) {
        return false;
    }

    @Override
    public boolean Start(Image img, int VisusID) {return false;}

    @Override
    public int[] GetIDs() {
        return new int[]{1004};
    }

    @Override
    public String GetName(int VisusID) {return "KalibContrast";}

    @Override
    public boolean GetImage(Image img, int VisusID) {
        // lastID stays 0 until the first GetImage, so an earlier GetSerialDesc reports 00000.
        lastID=VisusID;
        return true;
    }

    @Override
    public boolean GetStereoImages(Image imgLeft, Image imgRight, int VisusID) {
        return false;
    }

    @Override
    public boolean InterpreteCommand(String Cmd) {
        return false;
    }

    @Override
    public boolean Stop(int VisusID){
            return true;

    }

    @Override
    public boolean show(int VisusID) {
        if (!GetImage(myActivity.theWorkImage,VisusID)) return (false);
        myActivity.theWorkImage.Show();
        return (true);
    }

    @Override
    public String GetSerialDesc() {
        // Character code 27, fixed text, the five-digit ID and the name, e.g. ID 1004 ends in
        // "s01004KalibContrast".
        return String.format(Locale.US,"%cS0011000s%05d%s", 27, lastID, GetName(lastID));
    }
}
