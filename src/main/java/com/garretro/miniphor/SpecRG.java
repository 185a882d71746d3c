/*
 * Draws a red/green split test chart with digit or letter optotypes and black ring figures into an
 * Image, for the single position 1004. GetImage picks one of four layouts from the activity's
 * scheme ID, device type and distance. It sizes everything either from the activity's CalcFaktor55
 * scale or from fractions of the image size. show renders into the activity's shared work image
 * and displays it, and GetSerialDesc reports the last ID drawn. The start/stop, touch and stereo
 * hooks all return false.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Locale;

class SpecRG implements Spec_Base {

    /**
     * Set only by a successful GetImage call, so it is 1004 or, before any drawing, 0.
     */
    int lastID;
    /**
     * Colours, scheme, optotype renderer, device data and scale factor are all read from here at
     * draw time, so changes to them take effect on the next draw.
     */
    MainActivity myActivity;

    /**
     * The cast throws ClassCastException if the context is not a MainActivity.
     */
    SpecRG(Context _activity) {
        myActivity = (MainActivity) (_activity);
    }

    public boolean InterpreteCommand(String cmd) {
        return false;
    }
    /**
     * Offers the single position 1004, or none when theDevClass is 3.
     */
    public int[] GetIDs() {
        int[] pos = {1004};
        if (myActivity.theDevClass==3) pos = new int[0];
        return pos;
    }
    /**
     * PosID is ignored, so every ID gets the same label.
     */
    public String GetName(int PosID) {
        return String.format(Locale.US,"Mono R/G");
    }
    /**
     * No stereo pair is produced for any position.
     */
    public boolean GetStereoImages(Image left, Image right, int PosID)
    {
        return false;
    }
    /**
     * Returns false only for IDs other than 1004. Otherwise it draws one layout and returns true.
     * The branches are tested in order: schemes 14, 12, 16 or 19; then scheme 15; then the
     * Polaskop device or a short distance when the bars fit; otherwise the full-image layout.
     */
    public boolean GetImage(Image theImage, int PosID) {

            if (PosID != 1004) return false;
            lastID = PosID;
            // Integer division rounds down, so an image 505 wide gives CenX 252.
            int CenX = theImage.GetWidth() / 2;
            int Cen = theImage.GetHeight() / 2;
            double CalcFak = myActivity.CalcFaktor55();

            // Sizes here are multiples of Fak = CalcFak * 1.36. With CalcFak 2.0, Fak is 2.72, so
            // each bar reaches 408 px sideways and 244 px up and down from centre.
            if (myActivity.theScheme.GetID()==14 || myActivity.theScheme.GetID()==12 || myActivity.theScheme.GetID()==16 || myActivity.theScheme.GetID()==19) {


                // Schemes 12, 16 and 19 draw the digits 5 and 4, while scheme 14 draws 8 and 6 in
                // the same places.
                boolean colored = myActivity.theScheme.GetID()==12 || myActivity.theScheme.GetID()==16 || myActivity.theScheme.GetID()==19;
                double F_Fusi1 = 1.36;
                double Fak = CalcFak * F_Fusi1;

                int red = myActivity.colorRed;
                int green = myActivity.colorGreen;

                // The bars do not cover the whole image, so the black fill clears the margins and
                // also leaves a black gap 2*Bald wide between the bars.
                theImage.Fill(Color.BLACK);

                // Balken
                double XBalk = 150 * Fak;
                double YBalk = 90 * Fak;
                double Bald = 1 * Fak;

                // Red bar left of centre, green bar right, with each edge truncated to a whole
                // pixel.
                theImage.Rect((int) (CenX - XBalk), (int) (Cen - YBalk), (int) (CenX - Bald), (int) (Cen + YBalk), red);
                theImage.Rect((int) (CenX + Bald), (int) (Cen - YBalk), (int) (CenX + XBalk), (int) (Cen + YBalk), green);

                // large number in the upper row, shared height with the rings
                double Ring = 45 * Fak;
                // The big digits and both ring pairs share this row, 45*Fak above centre.
                int RingY = (int) (Cen - Ring);

                // One bitmap is inserted twice, mirrored at ±110*Fak around CenX.
                Bitmap imBig = myActivity.theOptotype.SignAlpha("numbers", colored ? "5" : "8", (int) (60 * Fak));
                theImage.Insert(imBig, (int) (CenX - 110 * Fak), RingY);
                theImage.Insert(imBig, (int) (CenX + 110 * Fak), RingY);

                //Ringe
                int RingL = (int) (CenX - Ring);
                int Inner1 = (int) (20 * Fak);
                int Outer = (int) (30 * Fak);
                // Each side gets two concentric black figures with radius pairs 20/30 and 7/14
                // times Fak, centred ±45*Fak from CenX.
                theImage.Circle(RingL, RingY, Inner1, Outer, Color.BLACK);
                int Inner2 = (int) (7 * Fak);
                int Outer2 = (int) (14 * Fak);
                theImage.Circle(RingL, RingY, Inner2, Outer2, Color.BLACK);
                int RingR = (int) (CenX + Ring);
                theImage.Circle(RingR, RingY, Inner1, Outer, Color.BLACK);
                theImage.Circle(RingR, RingY, Inner2, Outer2, Color.BLACK);

                //VA
                int ZahlenH = (int) (18 * Fak);
                int ZahlenY = Cen + ZahlenH;
                // The first digit row uses Outer (30*Fak) as its height and sits 18*Fak below
                // centre. It has two digits per side, at ±55 and ±22 times Fak.
                Bitmap im3 = myActivity.theOptotype.SignAlpha("numbers", "3", Outer);
                int ZahlenX = (int) (55 * Fak);
                theImage.Insert(im3, CenX - ZahlenX, ZahlenY);
                theImage.Insert(im3, CenX + ZahlenX, ZahlenY);
                Bitmap im46 = myActivity.theOptotype.SignAlpha("numbers", colored ? "4" : "6", Outer);
                int ZahlenX2 = (int) (22 * Fak);
                theImage.Insert(im46, CenX - ZahlenX2, ZahlenY);
                theImage.Insert(im46, CenX + ZahlenX2, ZahlenY);

                // The second row lies 65*Fak below centre, with three digits 18*Fak high per side
                // at ±55, ±35 and ±15 times Fak.
                int ZahlenY2 = Cen + (int) (65 * Fak);
                Bitmap im2 = myActivity.theOptotype.SignAlpha("numbers", "2", ZahlenH);
                theImage.Insert(im2, CenX - ZahlenX, ZahlenY2);
                theImage.Insert(im2, CenX + ZahlenX, ZahlenY2);
                Bitmap im9 = myActivity.theOptotype.SignAlpha("numbers", "9", ZahlenH);
                int ZahlenX3 = (int) (35 * Fak);
                theImage.Insert(im9, CenX - ZahlenX3, ZahlenY2);
                theImage.Insert(im9, CenX + ZahlenX3, ZahlenY2);
                Bitmap im0 = myActivity.theOptotype.SignAlpha("numbers", "0", ZahlenH);
                int ZahlenX4 = (int) (15 * Fak);
                theImage.Insert(im0, CenX - ZahlenX4, ZahlenY2);
                theImage.Insert(im0, CenX + ZahlenX4, ZahlenY2);

            }
            else if (myActivity.theScheme.GetID()==15) {

                theImage.Rect(0, 0,  theImage.GetWidth()/2,theImage.GetHeight(), myActivity.colorRed);
                theImage.Rect(theImage.GetWidth()/2, 0, theImage.GetWidth(),theImage.GetHeight(), myActivity.colorGreen);

                int FontH = theImage.GetHeight()*18/280;

                int Conv = theImage.GetHeight()*75/280;
                int ZY2 = Cen-theImage.GetHeight()*25/280;
                int ZY3 = Cen+theImage.GetHeight()*20/280;
                int ZY4 = Cen+theImage.GetHeight()*62/280;

                // Three columns per side, mirrored around CenX. The top row uses only the outer
                // and inner columns.
                int Conv2 = theImage.GetWidth()*98/505;
                int Z11 = CenX-Conv2;
                int Conv3 = theImage.GetWidth()*60/505;
                int Z12 = CenX-Conv3;
                int Conv4 = theImage.GetWidth()*27/505;
                int Z13 = CenX-Conv4;
                int Z13_ = CenX+Conv4;
                int Z14 = CenX+Conv3;
                int Z15 = CenX+Conv2;

                Bitmap imE = myActivity.theOptotype.SignAlpha("letters","E",FontH);
                theImage.Insert(imE, Z11, Cen-Conv);
                theImage.Insert(imE, Z15, Cen-Conv);
                Bitmap imH = myActivity.theOptotype.SignAlpha("letters","H",FontH);
                theImage.Insert(imH, Z13, Cen-Conv);
                theImage.Insert(imH, Z13_, Cen-Conv);

                // Letter height shrinks row by row: 18, 14, 12 and then 8 parts of 280.
                FontH = theImage.GetHeight()*14/280;
                Bitmap imZ = myActivity.theOptotype.SignAlpha("letters","Z",FontH);
                theImage.Insert(imZ, Z11, ZY2);
                theImage.Insert(imZ, Z15, ZY2);
                Bitmap imF = myActivity.theOptotype.SignAlpha("letters","F",FontH);
                theImage.Insert(imF, Z12, ZY2);
                theImage.Insert(imF, Z14, ZY2);
                Bitmap imO = myActivity.theOptotype.SignAlpha("letters","O",FontH);
                theImage.Insert(imO, Z13, ZY2);
                theImage.Insert(imO, Z13_, ZY2);

                FontH = theImage.GetHeight()*12/280;
                Bitmap imF_ = myActivity.theOptotype.SignAlpha("letters","F",FontH);
                theImage.Insert(imF_, Z11, ZY3);
                theImage.Insert(imF_, Z15, ZY3);
                Bitmap imT = myActivity.theOptotype.SignAlpha("letters","T",FontH);
                theImage.Insert(imT, Z12, ZY3);
                theImage.Insert(imT, Z14, ZY3);
                Bitmap imV = myActivity.theOptotype.SignAlpha("letters","V",FontH);
                theImage.Insert(imV, Z13, ZY3);
                theImage.Insert(imV, Z13_, ZY3);

                FontH = theImage.GetHeight()*8/280;
                Bitmap imO_ = myActivity.theOptotype.SignAlpha("letters","O",FontH);
                theImage.Insert(imO_, Z11, ZY4);
                theImage.Insert(imO_, Z15, ZY4);
                Bitmap imE_ = myActivity.theOptotype.SignAlpha("letters","E",FontH);
                theImage.Insert(imE_, Z12, ZY4);
                theImage.Insert(imE_, Z14, ZY4);
                Bitmap imD = myActivity.theOptotype.SignAlpha("letters","D",FontH);
                theImage.Insert(imD, Z13, ZY4);
                theImage.Insert(imD, Z13_, ZY4);

            }
            else if ((myActivity.theDevType==MainActivity.DEV_POLASKOP || myActivity.GetDist()<2000) && CenX-150*CalcFak>0 && Cen-90*CalcFak>0) {

                // Polaskop uses the same 1.36 enlargement as the first branch.
                if (myActivity.theDevType==MainActivity.DEV_POLASKOP)  CalcFak *= 1.36;

                theImage.Fill(Color.BLACK);

                // Balken
                double XBalk = 150 * CalcFak;
                double YBalk = 90 * CalcFak;
                // BaldL and BaldR mark the edges of the central black gap and are reused by the
                // ring-area rectangles further down.
                double Bald = 3 * CalcFak;
                int BaldL = (int) (CenX - Bald);
                int BaldR = (int) (CenX + Bald);
                theImage.Rect((int) (CenX - XBalk), (int) (Cen - YBalk), BaldL, (int) (Cen + YBalk), myActivity.colorRed);
                theImage.Rect(BaldR, (int) (Cen - YBalk), (int) (CenX + XBalk), (int) (Cen + YBalk), myActivity.colorGreen);

                //VA

                int ZahlenH = (int) (24 * CalcFak);
                int ZahlenY = (int) (Cen - 66 * CalcFak);

                Bitmap im2 = myActivity.theOptotype.SignAlpha("numbers", "2", ZahlenH);
                theImage.Insert(im2, (int) (CenX - 108 * CalcFak), ZahlenY);
                theImage.Insert(im2, (int) (CenX + 108 * CalcFak), ZahlenY);

                Bitmap im4 = myActivity.theOptotype.SignAlpha("numbers", "4", ZahlenH);
                theImage.Insert(im4, (int) (CenX - 54 * CalcFak), ZahlenY);
                theImage.Insert(im4, (int) (CenX + 54 * CalcFak), ZahlenY);

                Bitmap im8 = myActivity.theOptotype.SignAlpha("numbers", "8", (int) (66 * CalcFak));
                theImage.Insert(im8, (int) (CenX - 102 * CalcFak), Cen);
                theImage.Insert(im8, (int) (CenX + 102 * CalcFak), Cen);

                int ZahlenY2 = (int) (Cen + 66 * CalcFak);
                int ZahlenH2 = (int) (18 * CalcFak);
                Bitmap im3 = myActivity.theOptotype.SignAlpha("numbers", "3", ZahlenH2);
                theImage.Insert(im3, (int) (CenX - 114 * CalcFak), ZahlenY2);
                theImage.Insert(im3, (int) (CenX + 114 * CalcFak), ZahlenY2);
                Bitmap im6 = myActivity.theOptotype.SignAlpha("numbers", "6", ZahlenH2);
                theImage.Insert(im6, (int) (CenX - 78 * CalcFak), ZahlenY2);
                theImage.Insert(im6, (int) (CenX + 78 * CalcFak), ZahlenY2);
                Bitmap im0 = myActivity.theOptotype.SignAlpha("numbers", "0", ZahlenH2);
                theImage.Insert(im0, (int) (CenX - 48 * CalcFak), ZahlenY2);
                theImage.Insert(im0, (int) (CenX + 48 * CalcFak), ZahlenY2);


                //Ringe
                int RingH = (int) (30 * CalcFak);
                int RingD = (int) (16.5 * CalcFak);
                int RingW = RingD / 4;

                theImage.Circle(CenX - RingH, Cen, RingD - RingW / 2, RingD + RingW / 2, Color.BLACK);
                theImage.Circle(CenX + RingH, Cen, RingD - RingW / 2, RingD + RingW / 2, Color.BLACK);

                // These rectangles run from each ring centre to the gap edge and are painted after
                // the circles. Where they overlap a ring, the bar colour wins.
                theImage.Rect(CenX - RingH, Cen - RingH, BaldL, Cen + RingH, myActivity.colorRed);
                theImage.Rect(CenX + RingH, Cen - RingH, BaldR, Cen + RingH, myActivity.colorGreen);

                // Horizontal lines RingW thick at ±RingD join the ring outlines across the gap,
                // reaching one pixel past each ring centre.
                theImage.Line(CenX - RingH - 1, Cen - RingD, CenX + RingH + 1, Cen - RingD, RingW, Color.BLACK);
                theImage.Line(CenX - RingH - 1, Cen + RingD, CenX + RingH + 1, Cen + RingD, RingW, Color.BLACK);

                int ZD = (int) (9 * CalcFak);
                theImage.Circle(CenX -RingH, Cen,0,ZD, Color.BLACK);
                theImage.Circle(CenX +RingH, Cen,0,ZD, Color.BLACK);
                theImage.Line(CenX -RingH, Cen,CenX +RingH, Cen, 2*ZD, Color.BLACK);


            }
            else {

                // The fallback ignores CalcFak and derives every size from the image dimensions.
                theImage.Rect(0, 0,  theImage.GetWidth()/2,theImage.GetHeight(), myActivity.colorRed);
                theImage.Rect(theImage.GetWidth()/2, 0, theImage.GetWidth(),theImage.GetHeight(), myActivity.colorGreen);

                // The black divider is width/80 thick, so an 800 px image gets 10 px.
                theImage.Line(theImage.GetWidth()/2, 0, theImage.GetWidth()/2, theImage.GetHeight()-1, theImage.GetWidth()/80, Color.BLACK);

                //Zeilen I
                int Zx = theImage.GetWidth()/6;
                int Zx2 = theImage.GetWidth()/8;

                int Zy1 = theImage.GetHeight()/9;
                int Zy2 = theImage.GetHeight()/2;
                int Zy3 = theImage.GetHeight()*8/9;


                // For a height of 630, the digits are 84 px (height/7.5), 210 px (height/3) and
                // 100 px (height/6.3) high.
                Bitmap im2 = myActivity.theOptotype.SignAlpha("numbers", "2", (int) (theImage.GetHeight() / 7.5));
                theImage.Insert(im2, Zx  *1, Zy1 * 1);
                theImage.Insert(im2, Zx  *5, Zy1 * 1);

                Bitmap im4 = myActivity.theOptotype.SignAlpha("numbers", "4", (int) (theImage.GetHeight() / 7.5));
                theImage.Insert(im4, Zx  *2, Zy1 * 1);
                theImage.Insert(im4, Zx  *4, Zy1 * 1);

                Bitmap im8 = myActivity.theOptotype.SignAlpha("numbers", "8", theImage.GetHeight()/3);
                theImage.Insert(im8, Zx  *1, Zy2 * 1);
                theImage.Insert(im8, Zx  *5, Zy2 * 1);


                Bitmap im3 = myActivity.theOptotype.SignAlpha("numbers", "3", (int) (theImage.GetHeight() / 6.3));
                theImage.Insert(im3, Zx2 *1, Zy3 * 1);
                theImage.Insert(im3, Zx2 *7, Zy3 * 1);
                Bitmap im6 = myActivity.theOptotype.SignAlpha("numbers", "6", (int) (theImage.GetHeight() / 6.3));
                theImage.Insert(im6, Zx2 *2, Zy3 * 1);
                theImage.Insert(im6, Zx2 *6, Zy3 * 1);
                Bitmap im0 = myActivity.theOptotype.SignAlpha("numbers", "0", (int) (theImage.GetHeight() / 6.3));
                theImage.Insert(im0, Zx2 *3, Zy3 * 1);
                theImage.Insert(im0, Zx2 *5, Zy3 * 1);

                //Ringe
                int dx= theImage.GetWidth()/12;
                int dy= theImage.GetHeight()/2;
                double FDexact = dy/6.8;
                int FD = (int) FDexact;
                int FD2 = (int) (dy/12.8);
                int FW = dy/30;

                theImage.Circle(dx  *5, dy, 0, FD2, Color.BLACK);
                theImage.Circle(dx  *5, dy, FD - FW, FD + FW, Color.BLACK);
                theImage.Circle(dx  *7, dy, 0, FD2, Color.BLACK);
                theImage.Circle(dx  *7, dy, FD - FW, FD + FW, Color.BLACK);

                // In that example FH is (int)(50 + 22.67) + 1 = 73. Cen equals dy here, since both
                // are height/2.
                int FH = (int) (FDexact + dy/15.0) + 1;
                theImage.Rect(dx*5, Cen - FH, dx*5 +FH, Cen + FH, myActivity.colorRed);
                theImage.Rect(dx*7 -FH, Cen - FH, dx*7, Cen + FH, myActivity.colorGreen);

                // The outer lines at dy∓FD, 2*FW thick, join the ring outlines. The middle line is
                // 2*FD2 thick, matching the centre disks.
                theImage.Line(dx  *5, dy-FD, dx  *7, dy-FD, FW*2, Color.BLACK);
                theImage.Line(dx  *5, dy, dx  *7, dy, 2*FD2, Color.BLACK);
                theImage.Line(dx  *5, dy+FD, dx  *7, dy+FD, FW*2, Color.BLACK);

            }

        // Reached by every layout branch, so any call with ID 1004 reports success.
        return true;

    }
    /**
     * All setup happens in the constructor.
     */
    public void Init(Context _activity) {
    }

    /**
     * No start/stop mode exists, so callers always get false here, from Start and from Stop.
     */
    public boolean CanStart(int PosID) {
        return false;
    }

    public boolean Start(Image theImage, int PosID) {
         return false;
    }

    public boolean Stop(int PosID) {
        return false;
    }

    /**
     * Draws into the activity's shared work image and shows it only if GetImage accepted the ID.
     */
    public boolean show(int PosID) {
        if (!GetImage(myActivity.theWorkImage, PosID)) return false;
        myActivity.theWorkImage.Show();
        return true;
    }

    /**
     * Touch input is not handled.
     */
    public boolean touched(int X, int Y) {
        return false;
    }

    /**
     * Builds one CRLF-terminated line starting with ESC (character 27 via %c). It contains lastID
     * padded to five digits, then the name and a fixed tail. For lastID 1004, this gives
     * "s01004Mono R/G" before the tail.
     */
    public String GetSerialDesc()
    {
        return String.format(Locale.US,"%cS0011000s%05d%s@2442 8-8 360063\r\n",27,lastID,GetName(lastID));
    }
}
