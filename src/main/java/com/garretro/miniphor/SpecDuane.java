/*
 * Draws the single line-figure test 4504 into the activity's one work image: a white vertical
 * double bar split by a thin black line, in a black field h high and 1.5 h wide, with white bands
 * filling the rest. show renders through GetImage and then displays the work image. GetImage
 * records the ID for GetSerialDesc, and GetIDs decides by device class and license whether the
 * test is offered.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

class SpecDuane implements Spec_Base
{
    MainActivity myActivity;
    boolean bChangeRL = false;
    int lastID = 0;


    SpecDuane(Context aContext)
    {
        myActivity = (MainActivity) aContext;
    }

    public void Init(Context aContext)
    {
        // Resets the swap flag; a null context keeps the current activity.
        bChangeRL = false;
        if (aContext != null)
            myActivity = (MainActivity) aContext; // Typecast.
    }

    public boolean Start(Image aDest, int anID)
    {
        return false;
    }

    public boolean Stop(int anID)
    {
        return true;
    }

    public boolean InterpreteCommand(String aCmd)
    {
        return false;
    }

    public boolean CanStart(int anID) { return false; }

    public boolean touched(int x, int y)
    {
        return false;
    }

    public boolean GetImage(Image aDest, int anID)
    {
        int i;
        int [] theIDList = GetIDs();
        // Linear search; i ends equal to the length when anID is not offered, including when
        // GetIDs returns an empty list.
        for (i = 0; i < theIDList.length; i++)
        {
            if (theIDList[i] == anID)
                break;
        }
        if (i == theIDList.length)
            return false;

        double fTaktor55 = myActivity.CalcFaktor55();

        // Example: factor 1 gives stroke1 2, stroke2 9 and h 200; the two white bars are centered
        // 5 pixels ((2+9)/2) on either side of cx, and the black 2-pixel line splits them.
        int stroke1 = (int) (fTaktor55 * 2 + 0.5);
        int stroke2 = (int) (fTaktor55 * 9 + 0.5);

        int h = (int) (fTaktor55 * 200);
        int y = aDest.GetHeight() / 2 - h / 2;
        int ye = y + h;

        int cx = aDest.GetWidth() / 2;

        // Hintergrund schwarz füllen
        aDest.Fill(Color.BLACK);

        // senkrechter Doppelstrich
        aDest.Line(cx - (stroke1 + stroke2) / 2, y, cx - (stroke1 + stroke2) / 2, ye, stroke2, Color.WHITE);
        aDest.Line(aDest.GetWidth() / 2 + (stroke1 + stroke2) / 2, y, cx + (stroke1 + stroke2) / 2, ye, stroke2, Color.WHITE);
        aDest.Line(aDest.GetWidth() / 2, y, cx, ye, stroke1, Color.BLACK);

        // weiße Ränder oben und unten
        y = aDest.GetHeight() / 2 - h / 2;
        // The margin above the field is y0 = H/2 - h/2; a line y0+2 thick at y0/2 fills it, e.g. H
        // 600 gives y0 200 and a 202-pixel band at y 100, mirrored at 500.
        int stroke3 = y + 2;
        y /= 2;
        aDest.Line(0, y, aDest.GetWidth(), y, stroke3, Color.WHITE);
        y= aDest.GetHeight() - y;
        aDest.Line(0, y, aDest.GetWidth(), y, stroke3, Color.WHITE);

        // weiße Ränder links und rechts
        y = (aDest.GetWidth() / 2 - (h * 3) / 4);
        // Side bands are W/2 - 3h/4 thick and centered at half that, leaving the black field 1.5 h
        // wide; e.g. W 1000 and h 200 give 350-pixel bands at x 175 and 825.
        cx = y / 2;
        aDest.Line(cx, 0, cx, aDest.GetHeight(), y, Color.WHITE);
        cx = aDest.GetWidth() - cx;
        aDest.Line(cx, 0, cx, aDest.GetHeight(), y, Color.WHITE);

        lastID = anID;
        return true;
    }

    public boolean show(int anID)
    {
        if (!GetImage(myActivity.theWorkImage, anID))
            return false;
        myActivity.theWorkImage.Show();
        return true;
    }

    public String GetSerialDesc()
    {
        // ESC, 'S', the swap digit, "011000s", lastID padded to five digits, the name, then CRLF.
        return String.format(Locale.US, "\u001BS" + (bChangeRL ? "2" : "0") + "011000s%05d%s\r\n", lastID, GetName(lastID));
    }

    public String GetName(int anID)
    {
        // Only 4504 has a name; any other ID gets an empty string.
        switch (anID)
        {
        case 4504:
            return "Duane\u00b4sche Strichfigur";
        }
        return "";
    }

    public boolean GetStereoImages(Image aDestL, Image aDestR, int anID)
    {
        return false;
    }

    // returns an ID list of offered Specs
    public int[] GetIDs()
    {
        final int theSpecIDList[] = {
                4504
        };
        // Device class 3 is offered nothing. Class 1 needs IsTestLicensed to return non-zero for
        // 4504, and every other class gets the list unconditionally.
        if (myActivity.theDevClass == 3)
            return new int[] {};

        if (myActivity.theDevClass == 1)
        {
            if (myActivity.theLicenses.IsTestLicensed(theSpecIDList[0]) != 0)
                return theSpecIDList;
            else
                return new int[] {};
        }

        return theSpecIDList;
    }
}
