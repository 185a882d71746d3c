/*
 * Draws a stereo balance test for IDs 3037 and 3237 as two white images, with rows of signs split
 * between the left and right eye images. GetStereoImages picks the sign rows and sizes from the
 * activity's scheme ID, centres them, and writes a serial description of the result into
 * serialDesc. The bChangeRL flag decides which eye gets which row. InterpreteCommand toggles it,
 * and a change of ID resets it. show renders into the activity's work images and hands them to
 * Show3D.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.util.Locale;

/**
 * Keeps state between calls: the swap flag, the last drawn ID and the last serial description, so
 * one instance must not draw two IDs at once.
 */
class SpecBalance implements Spec_Base {
    MainActivity myActivity;
    /**
     * Toggled by the "K27" command and cleared whenever GetStereoImages is called with a different
     * ID than the previous call.
     */
    boolean bChangeRL = false;
    int lastID = 0;
    /**
     * Empty until GetStereoImages has run once; GetSerialDesc returns it as is.
     */
    String serialDesc = "";

    SpecBalance(Context c) {
        myActivity = (MainActivity)c;
    }

    public void Init(Context c) {
    }

    /**
     * Offers no IDs at all when the activity's device class is 3.
     */
    public int[] GetIDs() {
        int[] aIDs = {3037, 3237};
        if ( myActivity.theDevClass == 3)
            aIDs = new int[0];
        return aIDs;
    };

    /**
     * Any ID other than the two known ones falls back to the plain name.
     */
    public String GetName(int nID) {
        if( nID == 3037)
            return "Balance (2)";
        if( nID == 3237)
            return "Balance (3)";
        return "Balance";
    };

    public boolean CanStart(int nID) {
        return false;
    };

    public boolean Start(Image pShow, int nID)
    {
        return false;
    };

    public boolean Stop(int nID)
    {
        return true;
    };

    public boolean GetStereoImages(Image pImageLeft, Image pImageRight, int nID)
    {
        String[] aS0;
        String[] aS1 = null;
        String[] aS2;
        int[] aiSize;

        // Compares against the previous ID before overwriting it, so a new test always starts
        // unswapped.
        if( lastID != nID)
            bChangeRL = false;
        lastID = nID;
        boolean bNewBalance = (nID == 3237);

        // Horizontal spacing between signs, e.g. if CalcD(400) gave 40 the step is 60; the
        // vertical step is then 90 for 3237 and 120 for 3037.
        int iStepPix = (myActivity.CalcD(400) * 3/2);
        int iStepVertical = bNewBalance ? (iStepPix * 3)/2 : (iStepPix * 2);

        pImageLeft.Fill(0xffffffff);
        pImageRight.Fill(0xffffffff);

        switch(myActivity.theScheme.GetID())
        {
            case 3:
            case 4:
            case 5:
            case 6:
            case 17:
            case 18:
                aiSize = new int[] { 400, 500, 630, 800, 1000 };
                aS0 = new String[] { "5", "3", "9", "8", "6" };
                aS2 = new String[] { "3", "5", "8", "6", "9" };
                // These schemes use digit rows at half the vertical spacing, e.g. 120 becomes 60.
                iStepVertical /= 2;
                break;

            case 9:
            case 11:
                aiSize = new int[] { 400, 500, 630, 800 };
                // Only the 3237 branches fill aS1; with 3037, aS1 stays null and only two rows are
                // drawn.
                if( nID == 3037)
                {
                    aS0 = new String[] { "P", "H", "O", "E" };
                    aS2 = new String[] { "R", "N", "C", "F" };
                } else {
                    aS0 = new String[] { "P", "H", "O", "E" };
                    aS1 = new String[] { "S", "Z", "D", "A" };
                    aS2 = new String[] { "R", "N", "C", "F"};
                }
                break;

            case 12:
                aiSize = new int[] { 400, 500, 630, 800};
                if( nID == 3037)
                {
                    aS0 = new String[] { "5", "3", "4", "2" };
                    aS2 = new String[] { "3", "5", "8", "2" };
                } else {
                    aS0 = new String[] { "5", "3", "4", "2" };
                    aS1 = new String[] { "6", "2", "5", "4" };
                    aS2 = new String[] { "3", "5", "8", "2" };
                }
                break;

            case 14:
                aiSize = new int[] { 400, 500, 630, 800, 1000 };
                aS0 = new String[] { "2", "9", "3", "6", "8" };
                aS1 = new String[] { "6", "2", "8", "3", "9" };
                aS2 = new String[] { "8", "3", "6", "9", "2" };
                break;

            case 15:
                aiSize = new int[] { 400, 500, 630, 800, 1000 };
                aS0 = new String[] { "2", "3", "6", "8", "9" };
                aS2 = new String[] { "9", "8", "6", "3", "2" };
                break;

            case 16:
                aiSize = new int[] { 400, 500, 630, 800, 1000 };
                if( nID == 3037)
                {
                    aS0 = new String[] {"5", "2", "9", "8", "6" };
                    aS2 = new String[] {"6", "8", "5", "3", "0" };
                } else {
                    aS0 = new String[] {"Z", "E", "D", "K", "P" };
                    aS2 = new String[] {"L", "K", "R", "Z", "D" };
                }
                break;

            case 19:
                aiSize = new int[] { 400, 500, 600, 700, 800};
                if( nID == 3037)
                {
                    aS0 = new String[] { "P", "H", "T", "O", "E" };
                    aS2 = new String[] { "R", "N", "L", "C", "F" };
                }
                else {
                    aS0 = new String[] { "P", "H", "T", "O", "E" };
                    aS1 = new String[] { "S", "Z", "K", "D", "A" };
                    aS2 = new String[] { "R", "N", "L", "C", "F" };
                }
                break;

            // Every case must give aS0, aS2, aS1 (when set) and aiSize the same length, since the
            // drawing loop indexes all of them up to aS0.length.
            default:
                aiSize = new int[] { 400, 500, 630, 800, 1000 };
                if( nID == 3037)
                {
                    aS0 = new String[] {"5", "2", "9", "8", "6" };
                    aS2 = new String[] {"6", "8", "5", "3", "0" };
                } else {
                    aS0 = new String[] {"Z", "E", "D", "K", "P" };
                    aS1 = new String[] {"T", "H", "F", "C", "R" };
                    aS2 = new String[] {"L", "K", "R", "Z", "D" };
                }
                break;
        }

        // Despite the name, y0 holds the horizontal centre and y1 the vertical centre.
        int y0 = pImageLeft.GetWidth() / 2;
        int y1 = pImageLeft.GetHeight() / 2;
        // centre the row of signs horizontally
        int xStart = y0 - (aS0.length - 1) * iStepPix / 2;
        int points = aS0.length;

        int x = xStart;
        // For 3237 the three rows are at y1 - step, y1 and y1 + step, so the middle row lands on
        // the vertical centre; for 3037 the two rows sit half a step above and below it.
        int y = y1 - ( bNewBalance ? 2 : 1) * iStepVertical / 2;
        // Both branches draw the same layout and differ only in which image receives the top and
        // bottom rows; the middle row, or the line, goes to both eyes.
        if( bChangeRL)
        {
            for( int i=0; i<points; i++)
            {
                if( bNewBalance)
                {
                    pImageLeft.DrawSign(x, y, aS0[i], myActivity.theDistance, aiSize[i]);
                    if( aS1 != null)
                    {
                        pImageLeft.DrawSign(x, y + iStepVertical, aS1[i], myActivity.theDistance, aiSize[i]);
                        pImageRight.DrawSign(x, y + iStepVertical, aS1[i], myActivity.theDistance, aiSize[i]);
                    } else {
                        // Without a middle row, a black line through the vertical centre spanning
                        // the first to last column is drawn once, with a width of a tenth of the
                        // vertical step.
                        if (i == 0) {
                            pImageLeft.Line(xStart, pImageLeft.GetHeight() / 2, xStart + (points - 1) * iStepPix, pImageLeft.GetHeight() / 2, iStepVertical / 10, 0xff000000);
                            pImageRight.Line(xStart, pImageLeft.GetHeight() / 2, xStart + (points - 1) * iStepPix, pImageLeft.GetHeight() / 2, iStepVertical / 10, 0xff000000);
                        }
                    }
                    pImageRight.DrawSign(x, y + 2 * iStepVertical, aS2[i], myActivity.theDistance, aiSize[i]);
                } else
                {
                    pImageLeft.DrawSign(x, y, aS0[i], myActivity.theDistance, aiSize[i]);
                    pImageRight.DrawSign(x, y + iStepVertical, aS2[i], myActivity.theDistance, aiSize[i]);
                }

                x+=iStepPix;
            }
        } else {
            for (int i = 0; i < points; i++) {
                if (bNewBalance) {
                    pImageRight.DrawSign(x, y, aS0[i], myActivity.theDistance, aiSize[i]);
                    if (aS1 != null) {
                        pImageRight.DrawSign(x, y + iStepVertical, aS1[i], myActivity.theDistance, aiSize[i]);
                        pImageLeft.DrawSign(x, y + iStepVertical, aS1[i], myActivity.theDistance, aiSize[i]);
                    } else {
                        if (i == 0) {
                            pImageLeft.Line(xStart, pImageLeft.GetHeight() / 2, xStart + (points - 1) * iStepPix, pImageLeft.GetHeight() / 2, iStepVertical / 10, 0xff000000);
                            pImageRight.Line(xStart, pImageLeft.GetHeight() / 2, xStart + (points - 1) * iStepPix, pImageLeft.GetHeight() / 2, iStepVertical / 10, 0xff000000);
                        }
                    }
                    pImageLeft.DrawSign(x, y + 2 * iStepVertical, aS2[i], myActivity.theDistance, aiSize[i]);
                } else {
                    pImageRight.DrawSign(x, y, aS0[i], myActivity.theDistance, aiSize[i]);
                    pImageLeft.DrawSign(x, y + iStepVertical, aS2[i], myActivity.theDistance, aiSize[i]);
                }
                x += iStepPix;
            }
        }
        // Starts with the escape character 27, then 'S', '2' when swapped or '0' otherwise, then
        // the ID as five digits and the name upper-cased by %S, e.g. 3237 unswapped gives ESC
        // "S0011000s03237BALANCE (3)@".
        serialDesc = String.format(Locale.US,"%cS%c011000s%05d%S@",27,bChangeRL?'2':'0',lastID,GetName(lastID));
        for(int i=0; i<aS0.length; i++)
            serialDesc += aS0[i];
        // Rows are appended in top-to-bottom order as plain concatenated signs separated by single
        // spaces, and the line ends with CRLF.
        if( aS1!=null && aS1.length>0)
        {
            serialDesc += " ";
            for (int i = 0; i < aS1.length; i++)
                serialDesc += aS1[i];
        }
        if( aS2.length>0)
        {
            serialDesc += " ";
            for(int i=0; i<aS2.length; i++)
                serialDesc += aS2[i];
        }
        serialDesc += "\r\n";
        return true;
    };

    public boolean GetImage(Image pImage, int nID)
    {
        return false;
    }

    public boolean touched( int x, int y) {
        return false;
    }

    public boolean InterpreteCommand( String strCommand) {
        // Any command starting with "K27" flips the eye assignment; the new state shows on the
        // next draw.
        if( strCommand.startsWith("K27")) {
            bChangeRL = !bChangeRL;
            return true;
        }
        return false;
    }

    public String GetSerialDesc() {
        return serialDesc;
    }

    /**
     * Draws into the activity's shared work images, so it overwrites whatever they held before.
     */
    public boolean show( int nID) {
        Image pImageLeft = myActivity.theWorkImageLeft;
        Image pImageRight = myActivity.theWorkImageRight;
        if( !GetStereoImages( pImageLeft, pImageRight, nID))
            return false;
        myActivity.theWorkImage.Show3D(pImageLeft, pImageRight);

        return true;
    }
}
