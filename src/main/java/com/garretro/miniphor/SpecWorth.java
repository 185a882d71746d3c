/*
 * Draws two colour charts into the activity's work image, using the activity's filter colours and
 * size factor. GetImage picks the layout by ID, and show displays the image only when drawing
 * succeeded. GetSerialDesc and GetName report a fixed ID and name whatever was drawn.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

class SpecWorth implements Spec_Base {
    MainActivity myActivity;

    SpecWorth(Context appContext) {
        myActivity=(MainActivity)appContext;
    }

    public void Init(Context appContext) {
        if(appContext!=null){
            myActivity=(MainActivity) appContext;
        }
    }

    public boolean Start(Image image, int iID) {
        return false;
    }

    public boolean Stop(int iID) {
        return false;
    }

    public boolean touched(int imgX, int imgY) {
        return false;
    }

    public boolean CanStart(int id) {
        return false;
    }

    public boolean InterpreteCommand(final String cmdStr) { return false; };

    public int[] GetIDs() {
        // Nothing is offered when theDevType is DEV_BINOPHOR.
        if(myActivity.theDevType==MainActivity.DEV_BINOPHOR) {
            return new int[]{};
        }else{
            return new int[]{9084,9184};
        }
    }
    public boolean GetImage(Image image, int Id) {
        int cxWork=image.GetWidth();
        int cyWork=image.GetHeight();

        int cx=cxWork/2;
        int cy=cyWork/2;
        int cd;
        // cd becomes the shorter image side, used only to cap the 9084 layout.
        if(cx<cy) {
            cd=image.GetWidth();
        }else{
            cd=image.GetHeight();
        }

        if(Id==9184) {
            // At sizef 1, 9184 is a fusion-colour disc of radius 6 on black. A red bar above and a
            // green bar below each run from 37 to 80 px off centre and are 12 px wide.
            image.Fill(Color.BLACK);
            double sizef = myActivity.CalcFaktor55();
            int sr = (int) (6.0 * sizef);
            // In der Mitte eine Scheibe
            image.Circle(cx,cy,0,sr,myActivity.filterFus);
            // nun oben rot und unten Grün
            double minG=80.0*sizef;
            double minF=37.0*sizef;
            int strahl=(int) (12.0*sizef);
            image.Line(cx,(int)(cy-minG),cx,(int)(cy-minF),strahl,myActivity.filterRed);
            image.Line(cx,(int)(cy+minG),cx,(int)(cy+minF),strahl,myActivity.filterGreen);

            return true;
        }
        if (Id>=9084) {
            // Change the size of the images to fit the display.
            double sizef = myActivity.CalcFaktor55();
            // At sizef 1: dMax = 105*0.9 = 94, capped to 90% of half the shorter side; dStern 47, beam
            // 11, dRand 23. Figure centres lie dMax - dRand = 71 from the middle.
            int dMax= (int) ((int)(sizef*105.0)*0.9);
            if(dMax>cd/2) dMax=(int)((double)cd*0.45);
            int dStern=(int) (0.5*(double)dMax);
            int dStrahl=dStern/4;
            int dRand=dStern/2;
            // Left, right and top figure centres; the bottom one is at cy + dMax − dRand.
            int cLeft=cx-dMax+dRand;
            int cRight=cx+dMax-dRand;
            int cTop=cy-dMax+dRand;

            image.Fill(myActivity.bibalBackground);

            // A red Raute spans dRand around (cx, cTop), green crosses with arm dRand and width
            // dStrahl sit at the sides, and a grey disc of radius dRand sits at the bottom.
            image.Raute(cx-dRand,cTop+dRand,cx+dRand,cTop-dRand,myActivity.filterRed);
            image.Line(cLeft-dRand,cy,cLeft+dRand,cy,dStrahl,myActivity.filterGreen);
            image.Line(cLeft,cy-dRand,cLeft,cy+dRand,dStrahl,myActivity.filterGreen);
            image.Line(cRight-dRand,cy,cRight+dRand,cy,dStrahl,myActivity.filterGreen);
            image.Line(cRight,cy-dRand,cRight,cy+dRand,dStrahl,myActivity.filterGreen);

            image.Circle(cx,cy+dMax-dRand,0,dRand,myActivity.filterFusGray);
        } else {
            // Ids below 9084 draw nothing and return false, so show skips Show.
            return false;
        }
        return true;
    }

    public boolean GetStereoImages(Image imgStereoLeft,Image imgStereoRight,int Id) {
        return false;
    }

    public String GetSerialDesc() {
        // Always reports 9084 and its name, even after drawing 9184.
        return String.format(Locale.US,"%cS0011000s%05d%s\r\n",(char)0x1b,9084,GetName(9084));
    }

    public String GetName(int Id) {
        return String.format(Locale.US,"Worth");
    }

    public boolean show(int Id) {
        if(GetImage(myActivity.theWorkImage,Id)) {
            myActivity.theWorkImage.Show();
            return true;
        }
        return false;
    }

}
