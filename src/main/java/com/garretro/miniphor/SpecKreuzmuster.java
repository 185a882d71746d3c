/*
 * Draws a cross grid of five horizontal and five vertical lines: ids 4004 and 4104 as one image,
 * and 4006, listed only when licensed, as a stereo pair. In the pair, the grid is shifted left in
 * the left image and right in the right image. show sends 4006 through GetStereoImages and
 * screenHelper, setting up the base file background only when the id changes. Other ids go through
 * GetImage and theWorkImage.Show. There is no interactive mode: CanStart and Start return false,
 * and InterpreteCommand claims only certain F commands while 4006 is shown.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

class SpecKreuzmuster implements Spec_Base {

    MainActivity myActivity;

    /**
     * Only reset to false in this class, so GetSerialDesc reports '0'.
     */
    boolean bChangeRL;
    int lastID;

    SpecKreuzmuster(Context ctx) {
        myActivity = (MainActivity) ctx;
    }

    public void Init(Context ctx) {
        bChangeRL = false;
        if (ctx != null) myActivity = (MainActivity) ctx;
    }

    /**
     * Device class 3 gets no ids; 4006 is included only when IsTestLicensed returns a positive
     * value.
     */
    public int[] GetIDs() {
        if (myActivity.theDevClass == 3) return new int[0];
        if (myActivity.theLicenses.IsTestLicensed(4006) > 0) return new int[] { 4004, 4104, 4006 };
        return new int[] { 4004, 4104 };
    }

    /**
     * Only 4006 is drawn. Line length is the smallest of 105*faktor, height/15 and width/9, then
     * scaled by 6/4. For example, 1080 high, 1920 wide and faktor 1.0 give min(105, 72, 213) = 72,
     * so line length 108, step 7 and shift 67.
     */
    public boolean GetStereoImages(Image imgLeft, Image imgRight, int id) {

        if (id == 4006) {
            // original is 105mm long, must diminish if out of range
            int mmLong = (int)(105.0 * myActivity.CalcFaktor55());
            int mmLong2 = (int)((double)imgLeft.GetHeight() / 15.0);
            int line_length = mmLong <= mmLong2 ? mmLong : mmLong2;
            int max_len = (int)((double)imgLeft.GetWidth() / 9.0);
            if(line_length > max_len) line_length = max_len;

            line_length = (line_length * 6) / 4;
            
            int y0 = imgLeft.GetHeight() / 2;       // the starting vertical value
            int step = line_length / 15;                 // the distance between the lines
            int shift = (line_length * 5 )/8;
            for (int i=0; i<2; ++i) { // for the left and the right image
                Image img = i==0 ? imgLeft : imgRight;
                // Subtracting shift for the left image and adding it for the right separates the
                // two grids horizontally.
                int x0 = img.GetWidth() / 2 - (i==0 ? shift : -shift);    // the starting horizontal value
                img.fillTransparent();
                // draw the horizontal lines
                for (int k=-2; k<=2; k++) {
                    int y = y0 - k*step;
                    img.Line(x0 - line_length/2, y, x0 + line_length/2, y, 3, Color.BLACK);
                }
                // draw the vertical lines
                for (int k=-2; k<=2; k++) {
                    int x = x0 - k*step;
                    img.Line(x, y0 - line_length/2, x, y0 + line_length/2, 3, Color.BLACK);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Also accepts 4006 when licensed, drawing it like 4004. Radius is the smaller of 105*faktor
     * and 0.875 of half the height. For example, radius 105 gives line length 157 and step 10.
     */
    public boolean GetImage(Image mainb, int id) {
        int i=0;
        int test_nr = 0;
        while (i < GetIDs().length && GetIDs()[i] != id) i++;
        if (i == GetIDs().length) return false;

        // A new id clears bChangeRL.
        if (id != this.lastID) bChangeRL = false;
        this.lastID = id;

        if(id == 4104) test_nr = 1;
        
        // original is 105mm long, must diminish if out of range
        int mmLong = (int)(105.0 * myActivity.CalcFaktor55());
        int mmLong2 = (int)((double)mainb.GetHeight() / 2.0 * 0.875);

        int radius = mmLong <= mmLong2 ? mmLong : mmLong2;

        int line_length = (radius * 6) / 4;
        
        int x0 = mainb.GetWidth() / 2;         // the starting horizontal value
        int y0 = mainb.GetHeight() / 2;        // the starting vertical value
        int step = line_length / 15;           // the distance between the lines
        
        switch (test_nr) {
            case 0: // im Test ohne äußerem Kreis
                mainb.Fill(Color.WHITE);       // background color
                break;
            // 4104 gets a black background with a white circle of the full radius behind the grid.
            case 1: // im Test mit äußerem Kreis
                mainb.Fill(Color.BLACK); // background
                mainb.Circle(x0, y0, 0, radius, Color.WHITE);   // circle
                break;
        }
        
        switch (test_nr) {
            default:
            case 0: // im Test ohne äußerem Kreis
            case 1: // im Test mit äußerem Kreis
                // draw the horizontal lines
                for (int k=-2; k<=2; k++) {
                    int y = y0 - k*step;
                    mainb.Line(x0 - line_length / 2, y, x0 + line_length / 2, y, 3, Color.BLACK);
                }
                // draw the vertical lines
                for (int k=-2; k<=2; k++) {
                    int x = x0 - k*step;
                    mainb.Line(x, y0 - line_length / 2, x, y0 + line_length / 2, 3, Color.BLACK);
                }
                break;
        }
        
        return true;
    }

    public boolean show(int id) {
        if(id == 4006) { // stereo version
            GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, id);
            String basefile = Spec_Factory.getBaseFilename(id, 0);
            // The base file setup runs only when switching to 4006, because lastID is updated
            // right after.
            if (basefile != null && !basefile.isEmpty() && lastID != id) {
                myActivity.screenHelper.set4O(false);
                myActivity.screenHelper.setParallaxe(myActivity.theSpecs.getParallaxeFromTestID(id));
                myActivity.screenHelper.setBackgroundBasefile(basefile);
                myActivity.screenHelper.setTestfeld(ScreenHelper.TF_NONE);
            }
            lastID = id;
            myActivity.screenHelper.setContrast(100000);
            myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
            myActivity.screenHelper.show();
        }
        else {
            // Ids not in GetIDs return false before anything is shown.
            if (!GetImage(myActivity.theWorkImage, id)) return false;
            myActivity.theWorkImage.Show();
        }
        return true;
    }

    /**
     * While 4006 is shown, "F" commands of at least three characters with X, Y, Z or O second are
     * consumed without effect; all others return false.
     */
    public boolean InterpreteCommand(String comm) {
        if(lastID == 4006) {
            if (comm.startsWith("F") && comm.length() >= 3) {
                switch (comm.charAt(1)) {
                    case 'X':
                    case 'Y':
                    case 'Z':
                    case 'O':
                        return true;
                }
                return false;
            }
        }
        return false;
    }

     public boolean touched(int x, int y) {
        return false;
    }

    public boolean CanStart(int id) {
        return false;
    }

    public boolean Start(Image imgLeft, int id) {
        return false;
    }
    
    public boolean Stop(int id) {
        // Resetting lastID makes the next show of 4006 configure the background again.
        lastID = -1;
        bChangeRL = false;
        return false;
    }

    /**
     * Same header layout as the other tests, followed by screenHelper's own description.
     */
    public String GetSerialDesc() {
        String res = String.format(Locale.US,
                "%cS%c011000s%05d%s",0x1b,bChangeRL ? '2' : '0',lastID,GetName(lastID));
        res += myActivity.screenHelper.GetSerialDesc();
        res += "\r\n";
        return res;
    }

    public String GetName(int id) {
        switch(id) {
            case 4004: return "Cross grid";
            case 4104: return "Cross grid ()";
            // Any other id, including 4006, gets an empty name.
            default: return "";
        }
    }


 }
