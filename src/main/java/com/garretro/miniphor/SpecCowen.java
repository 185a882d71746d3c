/*
 * Draws a ring target for the left and right eye image and lets the user resize it in 5 mm steps.
 * InterpreteCommand changes sizediffmm and checks the new ring size against a minimum diameter or
 * the visible area. It stores accepted sizes under "Cowen.Size" so Init can restore them. show
 * sets bCalcForShow, pauses screen2 updates and has GetStereoImages paint into the activity's work
 * images for Show3D. GetStereoImages maps images onto the selected second display only while that
 * flag is set.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Locale;

class SpecCowen implements Spec_Base
{
    /**
     * Cast from the constructor's Context, so the class must be created with a MainActivity.
     */
    MainActivity myActivity;
    /**
     * True only during show(), so GetStereoImages maps the images onto screen2 and unmaps them
     * again.
     */
    boolean bCalcForShow = false;
    /**
     * Chooses which image gets the upper row of targets. K27 toggles it, Stop clears it, and
     * GetSerialDesc reports it as '2' or '0'.
     */
    boolean bChangeRL = false;
    /**
     * Only the ring branch of GetStereoImages records this, so the scheme 15 pattern leaves it
     * unchanged.
     */
    int lastID = 0;
    /**
     * Size change in steps of 5. sizediffpx is recomputed from it by dividing by thePitch and
     * truncating each time it changes.
     */
    int sizediffmm = 0;
    int sizediffpx = 0;

    SpecCowen(Context c)
    {
        myActivity = (MainActivity) c;
    }

    public void Init(Context c)
    {
        bCalcForShow = false;
        sizediffmm = myActivity.Pref.getInt("Cowen.Size", 0);
        sizediffpx = (int) (sizediffmm / myActivity.thePitch);
    }

    public boolean InterpreteCommand(String cmd)
    {
        boolean bRet = false;
        double faktor = myActivity.CalcFaktor55();

        // Shrinking is undone when the smallest diameter (3 base units plus 3/11 of sizediffpx,
        // integer division) would be below 2. With faktor 1.0 and sizediffpx -8, -24/11 is -2 and
        // 3.0 - 2 gives 1, so the step is rolled back and false is returned.
        if (cmd.startsWith("K28")) {      // kleiner
            sizediffmm -= 5;
            sizediffpx = (int) (sizediffmm / myActivity.thePitch);
            if ((int) (faktor * 3.0 + sizediffpx * 3 / 11) < 2) {
                sizediffmm += 5;
                sizediffpx = (int) (sizediffmm / myActivity.thePitch);
                return (false);
            }
            // Only accepted sizes reach the preferences.
            SharedPreferences.Editor edit = myActivity.Pref.edit();
            edit.putInt("Cowen.Size", sizediffmm);
            edit.apply();
            bRet = true;
        }

        // The swap is not persisted; it lasts until Stop.
        if (cmd.startsWith("K27")) {
            bChangeRL = !bChangeRL;
            bRet = true;
        }

        if (cmd.startsWith("K26")) {      // größer
            sizediffmm += 5;
            sizediffpx = (int) (sizediffmm / myActivity.thePitch);
            // right ring position plus outer diameter must stay inside the visible area
            if (MainActivity.theScreenSizePX.x / 2 + (int) (33.0 * faktor) + sizediffpx + (int) (11.0 * faktor + sizediffpx) + 5 >= MainActivity.theScreenSizePX.x / 2 + ((myActivity.mkhSize != 0) ? (int) (myActivity.CalcFaktor55() * myActivity.mkhSize) : MainActivity.theScreenSizePX.y) / 2) {
                // Rolling back keeps sizediffpx in step with sizediffmm. Returning here skips any
                // later command test.
                sizediffmm -= 5;
                sizediffpx = (int) (sizediffmm / myActivity.thePitch);
                return (false);
            }
            SharedPreferences.Editor edit = myActivity.Pref.edit();
            edit.putInt("Cowen.Size", sizediffmm);
            edit.apply();
            bRet = true;
        }

        return (bRet);
    }

    public String GetName(int spec)
    {
        return ("Cowen");
    }

    public int[] GetIDs()
    {
        // Offers a single ID. The list is empty on device class 3, or when theSep is 0 without a
        // mirror licence.
        int[] Temp = new int[]{2436};

        if (myActivity.theDevClass == 3)
            Temp = new int[]{};
        else if (myActivity.theSep == 0 && myActivity.theSepLicensed != MainActivity.SEP_MIRRORS)
            Temp = new int[]{};
        return (Temp);
    }

    public boolean CanStart(int ID)
    {
        return (false);
    }

    public boolean GetStereoImages(Image ImageL, Image ImageR, int ID)
    {
        // Scheme 15 draws a fixed pattern scaled to the image: x offsets in units of width/505 and
        // y offsets in units of height/280. For a 505 by 280 image, the centres are x 226 and 278
        // and y 114 and 166, with size values 4, 8, 10 and 16.
        if (myActivity.theScheme.GetID () == 15) {
            int grss,grssim,mitte,mittehoehe;
            grss = ImageL.GetHeight();
            grssim = ImageL.GetWidth();
            mitte = grssim / 2;
            mittehoehe = grss / 2;
            int Links = mitte - 26 * grssim / 505;
            int Rechts = mitte + 26 * grssim / 505;
            int Hoch = mittehoehe - 26 * grss / 280, HochSim = mittehoehe + 26 * grss / 280;
            int a1,a2,r1,r2;
            a1 = 4 * grssim / 505;
            a2 = 8 * grssim / 505;
            r1 = 10 * grssim / 505;
            r2 = 16 * grssim / 505;
            // Both images get the same content: red on the left and green on the right. The upper
            // row has both rings on each side, the lower row only the small one.
            for (int i = 0; i < 2; i++) {
                Image Im;
                if (i == 0)
                    Im = ImageL;
                else
                    Im = ImageR;
                Im.Fill(Color.BLACK);
                Im.Circle(Links, Hoch, a1, a2, myActivity.colorRed);
                Im.Circle(Links, Hoch, r1, r2, myActivity.colorRed);
                Im.Circle(Rechts, Hoch, a1, a2, myActivity.colorGreen);
                Im.Circle(Rechts, Hoch, r1, r2, myActivity.colorGreen);
                Im.Circle(Links, HochSim, a1, a2, myActivity.colorRed);
                Im.Circle(Rechts, HochSim, a1, a2, myActivity.colorGreen);
            }
            return (true);
        }
        else {
            lastID = ID;
            double faktor = myActivity.CalcFaktor55();

            // Mapping happens before any drawing, so the rectangles and rings below also land on
            // the second display.
            if (bCalcForShow) {
                if (myActivity.theSep == MainActivity.SEP_DISP2L)
                    ImageL.map2Screen2(true);
                if (myActivity.theSep == MainActivity.SEP_DISP2R)
                    ImageR.map2Screen2(true);
            }

            int mitte = ImageL.GetWidth() / 2;
            int mitteHH = ImageL.GetHeight() / 2;
            // Left half red and right half green in both images, painted before the frame and
            // rings so those sit on top.
            ImageL.Rect(0, 0, mitte, ImageL.GetHeight() - 1, myActivity.colorRed);
            ImageR.Rect(0, 0, mitte, ImageL.GetHeight() - 1, myActivity.colorRed);
            ImageL.Rect(mitte, 0, ImageL.GetWidth() - 1, ImageL.GetHeight() - 1, myActivity.colorGreen);
            ImageR.Rect(mitte, 0, ImageR.GetWidth() - 1, ImageR.GetHeight() - 1, myActivity.colorGreen);

            ImageL.mkhRahmen(0);
            ImageR.mkhRahmen(0);

            // Centres move outward with sizediffpx both horizontally (33 base units) and
            // vertically (25), so a larger size also spreads the targets apart.
            int PosLinksX = mitte - (int) (33 * faktor) - sizediffpx;
            int PosRechtsX = mitte + (int) (33 * faktor) + sizediffpx;
            int PosLeftEye = mitteHH - (int) (25 * faktor) - sizediffpx;
            int PosRightEye = mitteHH + (int) (25 * faktor) + sizediffpx;
            // The four sizes come from base units 11, 8, 5 and 3, plus sizediffpx in the same
            // ratio with integer division. With faktor 2 and sizediffpx 11 they are 33, 24, 15 and
            // 9.
            int PosLeftOuterDia = (int) (faktor * 11 + sizediffpx);
            int PosLeftDiffDia = (int) (faktor * 8 + sizediffpx * 8 / 11);
            int PosRightInnerDia = (int) (faktor * 5 + sizediffpx * 5 / 11);
            int PosRightOuterDia = (int) (faktor * 3 + sizediffpx * 3 / 11);

            // Each image gets one row, above or below the centre, and bChangeRL decides whether
            // ImageL takes the upper row. Before drawing on a mapped image, screen2's background
            // is set to the colour of the half being drawn.
            if (bChangeRL) {
                if (ImageL.isMapped2Scrren2())
                    myActivity.screen2.setBGCol(myActivity.colorRed);
                ImageL.Circle(PosLinksX, PosLeftEye, PosLeftDiffDia, PosLeftOuterDia, Color.BLACK);
                ImageL.Circle(PosLinksX, PosLeftEye, PosRightOuterDia, PosRightInnerDia, Color.BLACK);
                if (ImageL.isMapped2Scrren2())
                    myActivity.screen2.setBGCol(myActivity.colorGreen);
                ImageL.Circle(PosRechtsX, PosLeftEye, PosLeftDiffDia, PosLeftOuterDia, Color.BLACK);
                ImageL.Circle(PosRechtsX, PosLeftEye, PosRightOuterDia, PosRightInnerDia, Color.BLACK);
                if (ImageR.isMapped2Scrren2())
                    myActivity.screen2.setBGCol(myActivity.colorRed);
                ImageR.Circle(PosLinksX, PosRightEye, PosLeftDiffDia, PosLeftOuterDia, Color.BLACK);
                ImageR.Circle(PosLinksX, PosRightEye, PosRightOuterDia, PosRightInnerDia, Color.BLACK);
                if (ImageR.isMapped2Scrren2())
                    myActivity.screen2.setBGCol(myActivity.colorGreen);
                ImageR.Circle(PosRechtsX, PosRightEye, PosLeftDiffDia, PosLeftOuterDia, Color.BLACK);
                ImageR.Circle(PosRechtsX, PosRightEye, PosRightOuterDia, PosRightInnerDia, Color.BLACK);

            }
            else {
                if (ImageR.isMapped2Scrren2())
                    myActivity.screen2.setBGCol(myActivity.colorRed);
                ImageR.Circle(PosLinksX, PosLeftEye, PosLeftDiffDia, PosLeftOuterDia, Color.BLACK);
                ImageR.Circle(PosLinksX, PosLeftEye, PosRightOuterDia, PosRightInnerDia, Color.BLACK);
                if (ImageR.isMapped2Scrren2())
                    myActivity.screen2.setBGCol(myActivity.colorGreen);
                ImageR.Circle(PosRechtsX, PosLeftEye, PosLeftDiffDia, PosLeftOuterDia, Color.BLACK);
                ImageR.Circle(PosRechtsX, PosLeftEye, PosRightOuterDia, PosRightInnerDia, Color.BLACK);
                if (ImageL.isMapped2Scrren2())
                    myActivity.screen2.setBGCol(myActivity.colorRed);
                ImageL.Circle(PosLinksX, PosRightEye, PosLeftDiffDia, PosLeftOuterDia, Color.BLACK);
                ImageL.Circle(PosLinksX, PosRightEye, PosRightOuterDia, PosRightInnerDia, Color.BLACK);
                if (ImageL.isMapped2Scrren2())
                    myActivity.screen2.setBGCol(myActivity.colorGreen);
                ImageL.Circle(PosRechtsX, PosRightEye, PosLeftDiffDia, PosLeftOuterDia, Color.BLACK);
                ImageL.Circle(PosRechtsX, PosRightEye, PosRightOuterDia, PosRightInnerDia, Color.BLACK);

            }

            // Both images are unmapped after drawing so no mapping outlives show.
            if (bCalcForShow) {
                ImageL.map2Screen2(false);
                ImageR.map2Screen2(false);
            }
            return (true);
        }
    }

    public boolean Start(Image ScreenImage, int ID)
    {
        return (false);
    }

    /**
     * The flag must be set before GetStereoImages and cleared after it. screen2 is held from
     * updating until drawing and Show3D are done.
     */
    public boolean show(int ID)
    {

        boolean bRet = false;
        bCalcForShow = true;
        if (myActivity.screen2 != null)
            myActivity.screen2.showChanges(false);
        if (bRet = GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, ID))
            myActivity.theWorkImage.Show3D(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
        bCalcForShow = false;
        if (myActivity.screen2 != null)
            myActivity.screen2.showChanges(true);
        return (bRet);
    }

    /**
     * Clears the swap and erases the second display; the stored size is kept.
     */
    public boolean Stop(int ID)
    {
        bChangeRL = false;
        if (myActivity.screen2 != null)
            myActivity.screen2.erase();
        return (true);
    }

    public boolean touched(int x, int y)
    {
        return (false);
    }

    public boolean GetImage(Image Im, int ID)
    {
        return (false);
    }

    public String GetSerialDesc()
    {
        String strRet;
        // The line is ESC, 'S', the swap flag, a fixed run, lastID zero-padded to five digits,
        // then the name and CRLF. ID 2436 without a swap yields ESC "S0011000s02436Cowen". The US
        // locale keeps the digits independent of device settings.
        strRet = String.format(Locale.US, "%cS%c011000s%05d", (char) 27, bChangeRL ? '2' : '0', lastID);
        strRet += GetName(lastID);
        strRet += "\r\n";
        return (strRet);
    }
}
