/*
 * Draws a cross-and-rings test figure, either into one image with the cross and rings in opposite
 * filter colours (GetImage) or split across a left/right stereo pair (GetStereoImages). The lastID
 * and bChangeRL fields are shared by all paths. A "K27" command toggles bChangeRL, which swaps
 * which side or colour gets the cross. Drawing a different ID clears the swap first. GetSerialDesc
 * reports the last drawn ID and the swap state. show() raises bCalcForShow around its stereo call
 * so that, with separation mode 0, plain black masks are drawn instead of filter colours.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

class SpecSchober implements Spec_Base
{
    /**
     * ID most recently drawn; a change of ID resets the swap, and GetSerialDesc reports it (zero
     * before any drawing).
     */
    int lastID;
    /**
     * Swap flag: toggled by "K27", cleared by Init, by Stop and whenever a different ID is drawn.
     */
    boolean bChangeRL;
    /**
     * Raised by show() before it draws so GetStereoImages knows the pair is meant for the screen
     * helper.
     */
    boolean bCalcForShow;

    MainActivity myActivity;
    /**
     * The context must be the MainActivity; any other Context fails the cast with
     * ClassCastException.
     */
    SpecSchober(Context TheContext) { myActivity = (MainActivity) TheContext;}

    @Override
    public void Init(Context TheContext) {
        bChangeRL = false;
        bCalcForShow = false;
        // A null context keeps the activity captured by the constructor.
        if( TheContext != null ) myActivity = ( MainActivity) TheContext;
    }

    @Override
    public int[] GetIDs() {
        int[] el = {6085,6287};
        // Device class 3 is offered neither pattern.
        if( myActivity.theDevClass==3) return new int[0];
        return el;
    }

    @Override
    public boolean Start(Image theImage, int id) {return false;}

    @Override
    public boolean Stop(int id) {
        bChangeRL = false;
        return false;
    }

    @Override
    public boolean CanStart(int id) {return false;}

    @Override
    public boolean InterpreteCommand(String Code) {
        if(Code.startsWith("K27") ) {
            bChangeRL = !bChangeRL;
            return true;
        }
        return false;
    }

    @Override
    public String GetSerialDesc() {
        // Builds ESC, 'S', '2' if swapped else '0', "011000s", the zero-padded five-digit ID, the
        // name and CRLF; e.g. unswapped 6085 gives ESC "S0011000s06085Schober (R/G)" CRLF.
        return String.format(Locale.US,"%cS%c011000s%05d%s\r\n",27,
                (bChangeRL?'2':'0'),
                lastID,GetName(lastID)) ;
    }

    @Override
    public String GetName(int nID) {
        if( nID == 6287) return  "Schober (Pola)";
        if( nID == 6085) return  "Schober (R/G)";
        return "Schober";
    }

    @Override
    public boolean GetImage(Image img, int nID) {
        if( nID != 6085 && nID !=6185) return false;
        if(nID != lastID) {
            bChangeRL  = false;
        }
        // bRG true means red cross with green rings; false swaps the two colours.
        boolean bRG =  ((nID == 6085) && !bChangeRL ) ||
                        ((nID == 6185) && bChangeRL    ) ;
        lastID = nID;

        int centerX = img.GetWidth()/2;
        int centerY = img.GetHeight()/2;
        // Picks the smaller image dimension, since width < height exactly when centerX < centerY.
        int Size = (centerX < centerY)?img.GetWidth():img.GetHeight();
        // Sizes derive from one radius; with a factor of 1.0: Radius 105, Punkt 52 (half the cross
        // arm), Kreis 157 (outer ring), Strich 5 (stroke). The outer ring is drawn only when 314 <
        // 0.9 × Size, i.e. Size of at least 349 pixels.
        int Radius = (int)(105. * myActivity.CalcFaktor55());
        int Punkt = Radius/2;
        int Kreis = Radius + Punkt;
        int Strich = Punkt/10;
        boolean bBig = (2 * Kreis < 0.9*(double)Size);

        // Black background, so only the two filter colours are visible.
        img.Fill(Color.BLACK);
        img.Line(centerX - Punkt,centerY,centerX + Punkt, centerY,Strich,(bRG)?myActivity.filterRed:myActivity.filterGreen);
        img.Line(centerX,centerY - Punkt,centerX,centerY + Punkt, Strich,(bRG)?myActivity.filterRed:myActivity.filterGreen);
        img.Circle(centerX,centerY,Radius,Radius + Strich,(bRG)?myActivity.filterGreen:myActivity.filterRed);
        if(bBig) img.Circle(centerX,centerY,Kreis,Kreis + Strich,(bRG)?myActivity.filterGreen:myActivity.filterRed);
        return true;
    }

    @Override
    public boolean GetStereoImages(Image imgL, Image imgR, int nID) {
        if( nID != 6287 && nID!=6085 ) return false;
        if( nID != lastID) {
            bChangeRL  = false;
        }
        boolean bRG = ((nID == 6085 || nID ==6287) && !bChangeRL ) ||
                (nID == 6185 &&  bChangeRL) ;
        // scheme 15 never uses the red/green assignment for 6085
        if(nID == 6085 && myActivity.theScheme.GetID() == 15) bRG = false;
        lastID = nID;

        int centerX = imgL.GetWidth()/2;
        int centerY = imgL.GetHeight()/2;
        int Size = (centerX < centerY)?imgL.GetWidth():imgL.GetHeight();
        int Radius = (int)(105. * myActivity.CalcFaktor55());
        int Punkt = Radius/2;
        int Kreis = Radius + Punkt;
        int Strich = Punkt/10;
        boolean bBig = (2 * Kreis < 0.9*(double)Size);
        // Polarised variant: white strokes on the configured background, cross on one eye's image
        // and rings on the other. The swap flag decides which side gets which.
        if(nID == 6287) {
            imgR.Fill(myActivity.bibalBackground);
            imgL.Fill(myActivity.bibalBackground);
            if(bChangeRL) {
                imgL.Line(centerX - Punkt,centerY,centerX + Punkt, centerY,Strich, Color.WHITE);
                imgL.Line(centerX,centerY - Punkt,centerX,centerY + Punkt, Strich,Color.WHITE);
                imgR.Circle(centerX,centerY,Radius,Radius + Strich,Color.WHITE);
                if(bBig) imgR.Circle(centerX,centerY,Kreis,Kreis + Strich,Color.WHITE);
            } else {
                imgR.Line(centerX - Punkt,centerY,centerX + Punkt, centerY,Strich,Color.WHITE);
                imgR.Line(centerX,centerY - Punkt,centerX,centerY + Punkt, Strich,Color.WHITE);
                imgL.Circle(centerX,centerY,Radius,Radius + Strich,Color.WHITE);
                if(bBig) imgL.Circle(centerX,centerY,Kreis,Kreis + Strich,Color.WHITE);
            }
        } else {
            // Both images start transparent so only the strokes drawn below are visible.
            imgL.fillTransparent();
            imgR.fillTransparent();
            // Screen-helper path in separation mode 0: cross on one image, rings on the other,
            // both in black, with bRG choosing the side.
            if ((myActivity.theSep == 0) && bCalcForShow) {
                int iMask = 0xFFFFFFFF;
                if (myActivity.theSep == 0)   iMask = Color.BLACK;
                if (bRG){
                    imgR.Line(centerX - Punkt, centerY, centerX + Punkt, centerY, Strich, iMask);
                    imgR.Line(centerX, centerY - Punkt, centerX, centerY + Punkt, Strich, iMask);
                    imgL.Circle(centerX, centerY, Radius, Radius + Strich, iMask);
                    if(bBig)imgL.Circle(centerX, centerY, Kreis, Kreis + Strich, iMask);
                } else {
                    imgL.Line(centerX - Punkt, centerY, centerX + Punkt, centerY, Strich, iMask);
                    imgL.Line(centerX, centerY - Punkt, centerX, centerY + Punkt, Strich, iMask);
                    imgR.Circle(centerX, centerY, Radius, Radius + Strich, iMask);
                    if(bBig)imgR.Circle(centerX, centerY, Kreis, Kreis + Strich, iMask);
                }

            }else {
                    // Otherwise both images get the full figure in filter colours, identical on
                    // left and right.
                    imgL.Line(centerX - Punkt, centerY, centerX + Punkt, centerY, Strich, (bRG) ? myActivity.filterRed : myActivity.filterGreen);
                    imgL.Line(centerX, centerY - Punkt, centerX, centerY + Punkt, Strich, (bRG) ? myActivity.filterRed : myActivity.filterGreen);
                    imgR.Line(centerX - Punkt, centerY, centerX + Punkt, centerY, Strich, (bRG) ? myActivity.filterRed : myActivity.filterGreen);
                    imgR.Line(centerX, centerY - Punkt, centerX, centerY + Punkt, Strich, (bRG) ? myActivity.filterRed : myActivity.filterGreen);
                    imgL.Circle(centerX, centerY, Radius, Radius + Strich, (bRG) ? myActivity.filterGreen : myActivity.filterRed);
                    imgR.Circle(centerX, centerY, Radius, Radius + Strich, (bRG) ? myActivity.filterGreen : myActivity.filterRed);
                    if (bBig)
                    {
                        imgL.Circle(centerX, centerY, Kreis, Kreis + Strich, (bRG) ? myActivity.filterGreen : myActivity.filterRed);
                        imgR.Circle(centerX, centerY, Kreis, Kreis + Strich, (bRG) ? myActivity.filterGreen : myActivity.filterRed);
                    }
                }
        }
        return true;
    }

    @Override
    public boolean show(int nID) {
        // Must be set before GetStereoImages runs so the mask branch can be taken.
        bCalcForShow = true;
        boolean bOK = true;
        if( nID == 6185) {
            if(!GetImage( myActivity.theWorkImage,nID)) return false;
            myActivity.theWorkImage.Show();
            } else {
            // Resets the helper and sets a black background before the new pair is handed over.
            myActivity.screenHelper.setDefaults();
            myActivity.screenHelper.setBackgroundUnichrome(Color.BLACK);
            bOK = GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, nID);
            if(bOK) {
                myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft,myActivity.theWorkImageRight);
                // A nonzero result from the helper's show() counts as failure.
                if (myActivity.screenHelper.show() != 0) bOK = false;
            }
             bCalcForShow = false;
        }
        // Cleared so later direct GetStereoImages calls draw with filter colours again.
        bCalcForShow = false;
        return  bOK;
    }

    @Override
    public boolean touched(int x, int y) {return  false;}
}
