/*
 * Offers two screen test patterns chosen by ID: a white circle on the activity's configured
 * background, or a plain black field. show records the ID, clears the shared work image, resets
 * the screen helper to a black, test-field-free state, draws the chosen pattern and displays it.
 * GetSerialDesc then reports the last shown ID. GetIDs offers no patterns when the activity's
 * device class is 3, and start, image, touch and command calls all report no support.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.util.Locale;

// Ruhemarke

class SpecFix implements Spec_Base {
    MainActivity myActivity;
    /**
     * IDs offered by GetIDs; each one needs a case in both GetName and show.
     */
    int[] myIDs = new int[]{10004,     //Fix
            10104};   //black


    SpecFix(Context context) {
        myActivity=(MainActivity)context;
    }

    public void Init(Context context) {
        if (context!=null)
            myActivity=(MainActivity) context;
    }

    public int GetIDs()[]{
        if (myActivity.theDevClass==3)
            return new int[0];
        else
            return myIDs;
    }

    public String GetName(int ID) {
        switch (ID) {
            case 10004:
                return "Fix";

            case 10104:
                return "Black";
        }
        // Unknown IDs, including the initial lastID of 0, give an empty name.
        return "";
    }

    int lastID=0;

    public String GetSerialDesc(){
        // Example: after show(10004) this yields ESC, "S0011000s", "10004", "Fix", CR LF; before
        // any show the number field reads 00000.
        return String.format(Locale.US,"%cS%c011000s%05d%s\r\n",0x1b,'0',lastID,GetName(lastID));
    }

    public boolean show(int id){
        // Stored even for an unknown id, so GetSerialDesc reports it although show returns false.
        lastID = id;
        Image img = myActivity.theWorkImage;
        img.fillTransparent();

        int cX = img.GetWidth()/2;
        int cY = img.GetHeight()/2;

        // These defaults run first; case 10004 then replaces the black background.
        myActivity.screenHelper.setBackgroundUnichrome(0xFF000000);
        myActivity.screenHelper.setTestfeld(ScreenHelper.TF_NONE);
        myActivity.screenHelper.setContrast(100000);
        myActivity.screenHelper.setTestzeichen(myActivity.theWorkImage);
        myActivity.screenHelper.setDesc(null);

        switch (id) {
            case 10004:
                myActivity.screenHelper.setBackgroundUnichrome(myActivity.bibalBackground);
                // White circle centred in the work image, sized by CalcD(500).
                img.Circle(cX,cY,0,myActivity.CalcD(500),0xFFFFFFFF);
                break;
            case 10104:
                img.Fill(0xFF000000);
                break;
            default:
                return false;
        }

        myActivity.screenHelper.show();
        return true;
    }

    public boolean Start(Image img,int id){
        return false;
    }

    public boolean CanStart(int id){return false;}
    public boolean GetImage(Image myGrayMap,int id){return false;}
    public boolean GetStereoImages(Image left,Image right,int id){return false;}
    public boolean InterpreteCommand(String s){return false;}
    public boolean touched(int x,int y){return false;}
    public boolean Stop(int id){return true;}
}
