/*
 * Draws a black ring on a white frame for the two astigmatism test IDs, 4605 adding a second ring
 * a third of the size inside it. The size comes from myMilliVisus, which GetImage resets from the
 * scheme whenever another test is active or no value is set yet. Arrow and "V" commands in
 * InterpreteCommand change it between draws. GetSerialDesc reports the ID and visus of the last
 * GetImage call.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

class SpecAsti implements Spec_Base {

    /**
     * Visus times 1000, so 1250 stands for 1.25; zero means not set yet and makes GetImage take it
     * from the scheme.
     */
    int myMilliVisus=0;
    int lastID=0;
    boolean bChangeRL=false;

    MainActivity myActivity;

    @Override
    public void Init(Context aActivity) {
    }

    SpecAsti(Context aActivity) {
        myActivity = (MainActivity)aActivity;
    }

    @Override
    public boolean GetImage(Image i, int aID) {
        // Stored so that GetSerialDesc can describe what was drawn last.
        lastID = aID;
        if (myActivity.theSpecs.GetActivetestID()!=aID || myMilliVisus==0) {
            myMilliVisus = myActivity.theScheme.GetVisus();
            //den visus auf zwei Stufen unterhalb des aktuellen Schemawertes setzen
            myMilliVisus = myActivity.theScheme.GetPrevArrowVisus(myMilliVisus);
            // Stepping back twice starts the test two arrow steps below the scheme's current
            // visus.
            myMilliVisus = myActivity.theScheme.GetPrevArrowVisus(myMilliVisus);
        }

        i.Fill(Color.WHITE);

        int d = myActivity.CalcD(myMilliVisus);
        // The ring spans radii d/2-d/5 to d/2 around the centre; for d=100 that is 30 to 50.
        i.Circle(i.GetWidth()/2, i.GetHeight()/2, d/2-d/5, d/2, Color.BLACK);
        if (aID==4605) {
            int ddd = d/3;
            // With d=100, ddd=33 gives an inner ring from 10 to 16.
            i.Circle(i.GetWidth()/2, i.GetHeight()/2, ddd/2-ddd/5, ddd/2, Color.BLACK);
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
    //Beschreibung im Seriellen Protokollformat
    public String GetSerialDesc() {
        // Character 27 (escape) opens the line; the visus is printed with three decimals, e.g.
        // 1250 as 1.250.
        return String.format(Locale.US, "%cS0011000s%05d%s@%5.3f\r\n",
                27, lastID, GetName(lastID), myMilliVisus/1000.0 );
    };

    @Override
    public String GetName(int aID) {
        if (aID==4505)
            return "Asti1";
        return "Asti2";
    }

    @Override
    public int[] GetIDs() {
        int[] res={4505, 4605};
        // Device class 3 gets no IDs, so this test is not offered there.
        if (myActivity.theDevClass==3)
            return new int[0];
        return res;
    }

    @Override
    public boolean GetStereoImages(Image iL, Image iR, int aID) { return false;}

    @Override
    public boolean CanStart(int aID) {
        return false;
    }
    @Override
    public boolean Start(Image i, int aID) { return false;};
    @Override
    public boolean Stop(int aID) {return true;}

    @Override
    public boolean touched(int x, int y) {
        return false;
    }

    // liefert bei den Pfeiltasten nur true, wenn sich der Visus geaendert hat
    public boolean InterpreteCommand(String cmd) {
        boolean res= false;
        // The old value lets the arrow keys report true only when the scheme step actually moved
        // it.
        int svis=myMilliVisus;

        if (cmd.startsWith("K26")) {
            this.myMilliVisus = myActivity.theScheme.GetPrevArrowVisus(svis);
            res = this.myMilliVisus != svis;
        } else if (cmd.startsWith("K28")) {
            this.myMilliVisus = myActivity.theScheme.GetNextArrowVisus(svis);
            res = this.myMilliVisus != svis;
        } else  if (cmd.startsWith("V")) {
            // "V0.8" sets 800.
            this.myMilliVisus = (int)(Float.valueOf(cmd.substring(1)) * 1000);
            res= true;
        } else
            res = false;

        return res;
    }
}
