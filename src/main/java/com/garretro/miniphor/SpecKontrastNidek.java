/*
 * Draws a contrast chart of three rows of five Landolt rings on white, each row lighter than the
 * one above, and puts it straight on screen. show picks one of eight orientation sets and ring
 * sizes from the requested ID and records that ID for GetSerialDesc. GetIDs offers only those of
 * the eight IDs that pass the license check. The other Spec_Base methods return fixed values.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

/*-----
Testspec für Fast_Kontrast nach Nidek
 * ------*/

class SpecKontrastNidek implements Spec_Base {

    SpecKontrastNidek(Context c) {
        myActivity = (MainActivity) c;
    }

    MainActivity myActivity;
    int lastID; //zum Speichern der zuletzt angeforderten ID


    /*-----------------------------
     *                      StandardImpl. von Spec_Base
     * --------------------------------*/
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
    public boolean GetImage(Image img, int VisusID) {
        return false;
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
        lastID=VisusID;

        int v=0;
        int[]  landoldtVolle={400, 500, 630, 700, 800, 1000, 1250, 1600};
        // Orientierungen je Tafel: 3 Zeilen zu je 5 Landoltringen
        int[][][] llOrientations= {
                {{12,2,3,6,4},{10,12,8,3,6},{6,2,12,4,9}},
                {{3,10,12,2,6},{12,8,6,4,9},{3,12,10,2,6}},
                {{12,9,10,6,4},{8,6,9,10,12},{12,8,4,6,9}},
                {{10,12,8,3,6},{6,2,12,4,9},{4,9,6,8,3}},
                {{12,8,6,4,9},{3,12,10,2,6},{12,2,3,6,4}},
                {{8,6,9,10,12},{12,8,4,6,9},{3,10,12,2,6}},
                {{9,6,2,3,10},{3,10,6,8,12},{12,9,10,6,4}},
                {{3,12,10,2,6},{12,8,4,6,9},{3,10,6,8,12}}};
        int a,r,sep,llSize;
        // Any ID not listed, including 5505, uses set 7 with the largest ring size.
        switch (VisusID) {
            case 5400:v=0; llSize=landoldtVolle[0];break;
            case 5401:v=1; llSize=landoldtVolle[1];break;
            case 5404:v=2; llSize=landoldtVolle[2];break;
            case 5405:v=3; llSize=landoldtVolle[3];break;
            case 5500:v=4; llSize=landoldtVolle[4];break;
            case 5501:v=5; llSize=landoldtVolle[5];break;
            case 5504:v=6; llSize=landoldtVolle[6];break;
            default :v=7; llSize=landoldtVolle[7];break;
        }
        // One contrast per row, read as thousandths, so 250 means 0.25.
        int contrastSteps[]=new int[]{250,125,60};

        int tW,llRadius=myActivity.CalcD(llSize);
        // Ring spacing is three radii for sizes below 1000, else four, e.g. radius 20 gives 60 or
        // 80 pixels.
        sep=(llSize<1000)?(llRadius+2*llRadius):(llRadius+3*llRadius);
        int x[] = new int[5];
        int y[] = new int[3];
        // Columns sit at the screen centre from -2 to +2 spacings, and rows from -1 to +1 spacing.
        for (int i = 0; i < x.length; i++) x[i] = MainActivity.theScreenSizePX.x / 2 + (i - 2) * sep;
        for (int i = 0; i < y.length; i++) y[i] = MainActivity.theScreenSizePX.y / 2 + (i - 1) * sep;

        myActivity.theWorkImage.Fill(Color.WHITE);

        for (r = 0; r < y.length; r++) {
            // Grey level is (1 - contrast)^(10/27) * 255, e.g. 0.25 gives about 229 and 0.06 about
            // 249, so lower rows are lighter on the white background.
            tW = (int) (Math.pow((1 - contrastSteps[r] / 1000D), 10D / 27D) * 255);
            tW = Color.rgb(tW, tW, tW);
            for (a = 0; a < x.length; a++) {
                // The orientation comes from the table as [set][row][column].
                myActivity.theWorkImage.DrawLandolt(x[a], y[r], llOrientations[v][r][a], llRadius, tW);
            }
        }

        myActivity.theWorkImage.showDirect();
        return (true);
    }



    @Override
    public String GetSerialDesc() {
        // lastID is 0 until the first show.
        return String.format(Locale.US, "%cS0011000s%05dContrast\r\n", 27, lastID );
    }

    @Override
    public String GetName(int VisusID) {return "Contrast";}

    @Override
    public int[] GetIDs()
    {
        // The first pass counts the licensed IDs to size the array, and the second fills it in
        // myIDs order.
        int cnt=0;
        for (int i=0;i<myIDs.length;i++){
            if (myActivity.theLicenses.IsTestLicensed(myIDs[i])>0) cnt++;
        }
        int[] tmp=new int[cnt];
        for (int i=0,j=0;i<myIDs.length;i++){
            if (myActivity.theLicenses.IsTestLicensed(myIDs[i])>0) {tmp[j] = myIDs[i];j++;}
        }
        return tmp;
    }
    int myIDs[] ={5400, 5401, 5404, 5405, 5500, 5501, 5504, 5505};

}
