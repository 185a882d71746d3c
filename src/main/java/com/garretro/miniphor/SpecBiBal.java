/*
 * Draws a red/green balance test for a stereo display, with digits and rings cut out in the
 * background colour and each eye given a different part of the pattern. GetIDs reports which of
 * three test IDs are licensed. show checks theSep, then GetStereoImages fills the activity's left
 * and right work images (handing ID 2636 to getStereoN) and passes them to Show3D; GetImage draws
 * a single-image form instead. The bChangeRL flag swaps which half each eye gets: a K27 command
 * toggles it, and Init, Stop or a change of test ID clears it. lastID remembers the current test
 * for that reset and for GetSerialDesc.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Bitmap;

import com.garretro.optotypelibrary.Optotype;

import java.util.Locale;

class SpecBiBal implements Spec_Base {
    MainActivity myActivity;
    /**
     * When true, the parts drawn into the left and right images trade places; it is cleared by
     * Init, by Stop, and whenever a render call arrives with a different objID.
     */
    boolean bChangeRL;
    /**
     * The last objID rendered, compared on every render to reset bChangeRL and written into
     * GetSerialDesc.
     */
    int lastID;

    int d;
    int l;


    int ra;
    int rh;
    int rb;
    int ri;


    @Override
    public int[] GetIDs(){
        int ids2[]={2036,2236,2636};

        // With no separation licence, or on device class 3, the list is empty, so none of the
        // three tests is offered.
        if(myActivity.theSepLicensed==0)return new int[0];
        if(myActivity.theDevClass==3)return new int[0];
        // Two passes: the first counts licensed IDs to size the array exactly, the second copies
        // them in candidate order; e.g. if only 2036 and 2636 are licensed the result is {2036,
        // 2636}.
        int n=0;
        for(int i=0;i<ids2.length;i++){
            if(myActivity.theLicenses.IsTestLicensed(ids2[i])!=0)n++;
        }
        int result[]=new int[n];
        int k=0;
        for(int i=0;i<ids2.length;i++){
            if(myActivity.theLicenses.IsTestLicensed(ids2[i])!=0){
                result[k++]=ids2[i];
            }
        }
        return result;
    }

    SpecBiBal(Context currentContext){
        // The context must be the MainActivity; any other context makes the cast throw.
        myActivity=(MainActivity)currentContext;
    }
    public void Init(Context currentContext){
        bChangeRL=false;
        // A null context keeps the activity set earlier, but the swap flag is cleared in every
        // case.
        if(currentContext!=null)myActivity=(MainActivity)currentContext;
    }


    /**
     * Layout for ID 2636. Scheme 12 builds three rows of bars with a gap at the centre; every
     * other scheme draws bars without a gap and puts symbols on a single row per image. Both paths
     * return true.
     */
    boolean getStereoN(Image workImageLeft, Image workImageRight) {

        if (myActivity.theScheme.schemeIDloaded == 12) {
            workImageLeft.Fill(myActivity.bibalBackground);
            workImageRight.Fill(myActivity.bibalBackground);
            int z, d, x1, x2, x3;

            // d is capped at a fifth of the height and a twelfth of the width so the 12d-wide bars
            // fit; a 1000x600 image caps it at 83.
            d=myActivity.CalcD(250);
            if(d>workImageLeft.GetHeight()/5)d=workImageLeft.GetHeight()/5;
            if(d>workImageLeft.GetWidth()/12)d=workImageLeft.GetWidth()/12;

            z = d * 4 / 3;

            x2 = workImageLeft.GetWidth() / 2;
            // Red runs from x2-6d to x2-d/2 and green from x2+d/2 to x2+6d, leaving a gap of d at
            // the centre; with d=60 and width 1000 that is 140..470 and 530..860.
            x1 = x2 - 6 * d;
            x3 = x2 - d / 2;
            int ix11=x3;
            x3 = x2 + d / 2;
            int ix12=x3;
            x3 = x2 + 6 * d;

            int y2 = workImageLeft.GetHeight() / 2;
            int y1 = y2 - d * 3 / 2;
            int y3 = y2 + d * 3 / 2;
            int iZ;
            // Middle bar thickness is a third of the 3d row span minus one outer bar; with d=60
            // and height 600, y1=210, y3=390, z=80 and iZ=(180-80)/3=33.
            iZ = (y3 - y1 - z) / 3;

            Image iL,iR;

            if(bChangeRL){
                iR=workImageLeft;
                iL=workImageRight;
            }else{
                iR=workImageRight;
                iL=workImageLeft;
            }

            // The right role gets the top and middle rows and the left role the middle and bottom
            // rows, so only the middle bar is seen by both eyes.
            iR.Line(x1,y1,ix11,y1,z,myActivity.bibalRed);
            iR.Line(ix12,y1,x3,y1,z,myActivity.bibalGreen);
            iR.Line(x1,y2,ix11,y2,iZ,myActivity.bibalRed);
            iR.Line(ix12,y2,x3,y2,iZ,myActivity.bibalGreen);
            iL.Line(x1,y2,ix11,y2,iZ,myActivity.bibalRed);
            iL.Line(ix12,y2,x3,y2,iZ,myActivity.bibalGreen);
            iL.Line(x1,y3,ix11,y3,z,myActivity.bibalRed);
            iL.Line(ix12,y3,x3,y3,z,myActivity.bibalGreen);

            // iZ becomes a ninth of the red bar length and x3 half the centre gap; with d=60,
            // iZ=36 and x3=15, so the outer "8" sits at 500-(15+288)=197, the ring at 305 and the
            // "6" at 428, mirrored to the right.
            iZ=(ix11-x1)/9;
            x3=(x2-ix11)/2;

            iR.DrawSignInColor(x2-(x3+iZ*8),y1,"8",d,myActivity.bibalBackground);
            // Each ring is two Circle calls in the background colour, with radius pairs 0.35d/0.5d
            // and 0.1d/0.25d.
            iR.Circle(x2-(x3+iZ*5),y1,(int)(3.5*(double)d/10),5*d/10,myActivity.bibalBackground);
            iR.Circle(x2-(x3+iZ*5),y1,(int)(1*(double)d/10),(int)(2.5*(double)d/10),myActivity.bibalBackground);
            iR.DrawSignInColor(x2-(x3+iZ*2),y1,"6",d,myActivity.bibalBackground);
            iR.DrawSignInColor(x2+(x3+iZ*2),y1,"6",d,myActivity.bibalBackground);
            iR.Circle(x2+(x3+iZ*5),y1,(int)(3.5*(double)d/10),5*d/10,myActivity.bibalBackground);
            iR.Circle(x2+(x3+iZ*5),y1,(int)(1*(double)d/10),(int)(2.5*(double)d/10),myActivity.bibalBackground);
            iR.DrawSignInColor(x2+(x3+iZ*8),y1,"8",d,myActivity.bibalBackground);

            // The bottom row reverses the top row's digits: 6, ring, 8 on the left and 8, ring, 6
            // on the right.
            iL.DrawSignInColor(x2-(x3+iZ*8),y3,"6",d,myActivity.bibalBackground);
            iL.Circle(x2-(x3+iZ*5),y3,(int)(3.5*(double)d/10),5*d/10,myActivity.bibalBackground);
            iL.Circle(x2-(x3+iZ*5),y3,(int)(1*(double)d/10),(int)(2.5*(double)d/10),myActivity.bibalBackground);
            iL.DrawSignInColor(x2-(x3+iZ*2),y3,"8",d,myActivity.bibalBackground);
            iL.DrawSignInColor(x2+(x3+iZ*2),y3,"8",d,myActivity.bibalBackground);
            iL.Circle(x2+(x3+iZ*5),y3,(int)(3.5*(double)d/10),5*d/10,myActivity.bibalBackground);
            iL.Circle(x2+(x3+iZ*5),y3,(int)(1*(double)d/10),(int)(2.5*(double)d/10),myActivity.bibalBackground);
            iL.DrawSignInColor(x2+(x3+iZ*8),y3,"6",d,myActivity.bibalBackground);
       } else {

            workImageLeft.Fill(myActivity.bibalBackground);
            workImageRight.Fill(myActivity.bibalBackground);

            int s;
            int faktor = 100;
            // s is capped at a quarter of the height; outer bars are 4/3 s thick.
            s = myActivity.CalcD(faktor);


            if(s>workImageLeft.GetHeight()/4)s=workImageLeft.GetHeight()/4;
            int s2=s*4/3;
            int xMittel=workImageLeft.GetWidth()/2;
            // Bars reach 3s either side of centre; the left end is clamped at 0 and the right end
            // mirrored from it so the pattern stays symmetric.
            int xLinks = xMittel - s * 3;
            if(xLinks<0)xLinks=0;
            int xRechts=xMittel+(xMittel-xLinks);
            int yMittel=workImageLeft.GetHeight()/2;
            int yOben=yMittel-s;
            int yUnten=yMittel+s;
            // The middle bar takes a third of what the 2s row span leaves after one outer bar:
            // s=90 gives s2=120 and yMitte=(180-120)/3=20.
            int yMitte=(yUnten-yOben-s2)/3;
            int xVertMitte1=xMittel;
            int xVertSpalte=xRechts-xLinks;


            int rColor = myActivity.bibalRed;
            int lColor = myActivity.bibalGreen;

            // Both images receive all three rows, red left of centre and green right; only the
            // symbols differ between the eyes.
            workImageLeft.Line(xLinks, yOben, xVertMitte1, yOben, s2,rColor);
            workImageLeft.Line(xLinks, yMittel, xVertMitte1, yMittel, yMitte,rColor);
            workImageLeft.Line(xLinks, yUnten, xVertMitte1, yUnten, s2,rColor);
            workImageLeft.Line(xVertMitte1, yOben, xRechts, yOben, s2,lColor);
            workImageLeft.Line(xVertMitte1, yMittel, xRechts, yMittel, yMitte, lColor);
            workImageLeft.Line(xVertMitte1, yUnten, xRechts, yUnten, s2, lColor);

            workImageRight.Line(xLinks, yOben, xVertMitte1, yOben, s2, rColor);
            workImageRight.Line(xLinks, yMittel, xVertMitte1, yMittel, yMitte, rColor);
            workImageRight.Line(xLinks, yUnten, xVertMitte1, yUnten, s2, rColor);
            workImageRight.Line(xVertMitte1, yOben, xRechts, yOben, s2, lColor);
            workImageRight.Line(xVertMitte1, yMittel, xRechts, yMittel, yMitte, lColor);
            workImageRight.Line(xVertMitte1, yUnten, xRechts, yUnten, s2, lColor);


            if (myActivity.theScheme.schemeIDloaded == 14 || myActivity.theScheme.schemeIDloaded == 16) {
                //Zahlen und Ringe in 13teln der Spaltenbreite um die Mitte verteilt
                int xAussen = xVertSpalte * 5 / 13;
                // With s=90 and no clamping the span is 540, putting the outer digits at ±207, the
                // rings at ±124 and the inner digits at ±41 from the centre.
                int xRing = xVertSpalte * 3 / 13;
                int xInnen = xVertSpalte * 1 / 13;
                // The left image carries its symbols on the bottom row and the right image on the
                // top row; bChangeRL swaps the two rows.
                int yLinks = bChangeRL ? yOben : yUnten;
                int yRechts = bChangeRL ? yUnten : yOben;

                // The left row reads 3, ring, 5 | 5, ring, 3 and the right row 5, ring, 3 | 3,
                // ring, 5.
                workImageLeft.DrawSignInColor(xMittel - xAussen, yLinks, "3", s, myActivity.bibalBackground);
                workImageLeft.Circle(xMittel - xRing, yLinks, (int)(3.5*(double)s/10), 5*s/10, myActivity.bibalBackground);
                workImageLeft.Circle(xMittel - xRing, yLinks, (int)(1*(double)s/10), (int)(2.5*(double)s/10), myActivity.bibalBackground);
                workImageLeft.DrawSignInColor(xMittel - xInnen, yLinks, "5", s, myActivity.bibalBackground);
                workImageLeft.DrawSignInColor(xMittel + xInnen, yLinks, "5", s, myActivity.bibalBackground);
                workImageLeft.Circle(xMittel + xRing, yLinks, (int)(3.5*(double)s/10), 5*s/10, myActivity.bibalBackground);
                workImageLeft.Circle(xMittel + xRing, yLinks, (int)(1*(double)s/10), (int)(2.5*(double)s/10), myActivity.bibalBackground);
                workImageLeft.DrawSignInColor(xMittel + xAussen, yLinks, "3", s, myActivity.bibalBackground);

                workImageRight.DrawSignInColor(xMittel - xAussen, yRechts, "5", s, myActivity.bibalBackground);
                workImageRight.Circle(xMittel - xRing, yRechts, (int)(3.5*(double)s/10), 5*s/10, myActivity.bibalBackground);
                workImageRight.Circle(xMittel - xRing, yRechts, (int)(1*(double)s/10), (int)(2.5*(double)s/10), myActivity.bibalBackground);
                workImageRight.DrawSignInColor(xMittel - xInnen, yRechts, "3", s, myActivity.bibalBackground);
                workImageRight.DrawSignInColor(xMittel + xInnen, yRechts, "3", s, myActivity.bibalBackground);
                workImageRight.Circle(xMittel + xRing, yRechts, (int)(3.5*(double)s/10), 5*s/10, myActivity.bibalBackground);
                workImageRight.Circle(xMittel + xRing, yRechts, (int)(1*(double)s/10), (int)(2.5*(double)s/10), myActivity.bibalBackground);
                workImageRight.DrawSignInColor(xMittel + xAussen, yRechts, "5", s, myActivity.bibalBackground);
            } else {
                //obere Zeile "6 o o 9", untere Zeile "8 o o 3"
                int xZahl = s * 10 / 4;
                // By default the right image holds the top row and the left image the bottom row.
                // Digits sit at ±2.5s and rings at ±s, so s=90 puts them at ±225 and ±90.
                Image iOben = bChangeRL ? workImageLeft : workImageRight;
                Image iUnten = bChangeRL ? workImageRight : workImageLeft;

                iOben.DrawSignInColor(xMittel - xZahl, yOben, "6", s, myActivity.bibalBackground);
                // Rings here use radius pairs 0.4s/0.5s and 0.2s/0.3s.
                iOben.Circle(xMittel - s, yOben, s*4/10, s*5/10, myActivity.bibalBackground);
                iOben.Circle(xMittel - s, yOben, s*2/10, s*3/10, myActivity.bibalBackground);
                iOben.Circle(xMittel + s, yOben, s*4/10, s*5/10, myActivity.bibalBackground);
                iOben.Circle(xMittel + s, yOben, s*2/10, s*3/10, myActivity.bibalBackground);
                iOben.DrawSignInColor(xMittel + xZahl, yOben, "9", s, myActivity.bibalBackground);

                iUnten.DrawSignInColor(xMittel - xZahl, yUnten, "8", s, myActivity.bibalBackground);
                iUnten.Circle(xMittel - s, yUnten, s*4/10, s*5/10, myActivity.bibalBackground);
                iUnten.Circle(xMittel - s, yUnten, s*2/10, s*3/10, myActivity.bibalBackground);
                iUnten.Circle(xMittel + s, yUnten, s*4/10, s*5/10, myActivity.bibalBackground);
                iUnten.Circle(xMittel + s, yUnten, s*2/10, s*3/10, myActivity.bibalBackground);
                iUnten.DrawSignInColor(xMittel + xZahl, yUnten, "3", s, myActivity.bibalBackground);
            }

        }

        return true;
    }
    @Override
    public boolean GetStereoImages(Image workImageLeft, Image workImageRight,int objID){
        int z,d,x1,x2,y1;

        // Size comes from CalcFaktor55 times 105 and is capped at 0.4 of the shorter side, so two
        // shapes side by side fill at most 80% of it; minSide 600 with d=300 gives 600>480, so
        // d=240.
        d=(int)(myActivity.CalcFaktor55()*105);
        int minSide=workImageLeft.GetHeight()<workImageLeft.GetWidth()?workImageLeft.GetHeight():workImageLeft.GetWidth();
        if(2*d>0.8*(double)minSide)d=(int)(0.4*(double)minSide);

        // The ring radius is taken before the gap is removed. z is the gap from centre to each
        // shape: d=240 gives itemp=288, z=12, d=228.
        int itemp=(int)(d*1.2);
        z= d / 20;
        d-=z;
        x2=workImageLeft.GetWidth()/2;
        x1=x2;
        y1 = workImageLeft.GetHeight()/2;

        // The reset runs before the 2636 hand-off, so that test also starts unswapped when
        // selected.
        if(lastID!=objID) bChangeRL =false;
        lastID=objID;

        int color=myActivity.bibalBackground;
        if(objID==2636)return getStereoN(workImageLeft,workImageRight);

        workImageRight.Fill(color);
        workImageLeft.Fill(color);
        // One image gets the horizontal pair (green left, red right of centre), the other the
        // vertical pair (green above, red below), each Raute in a d-sized box set z from centre;
        // bChangeRL decides which image gets which pair.
        if(bChangeRL){
            workImageRight.Raute(x1-z-d,y1-d/2,x1-z,y1+d/2,myActivity.bibalGreen);
            workImageRight.Raute(x1+z,y1-d/2,x1+z+d,y1+d/2,myActivity.bibalRed);
            workImageLeft.Raute(x1-d/2,y1-z-d,x1+d/2,y1-z,myActivity.bibalGreen);
            workImageLeft.Raute(x1-d/2,y1+z,x1+d/2,y1+z+d,myActivity.bibalRed);
        }else{
            workImageLeft.Raute(x1-z-d,y1-d/2,x1-z,y1+d/2,myActivity.bibalGreen);
            workImageLeft.Raute(x1+z,y1-d/2,x1+z+d,y1+d/2,myActivity.bibalRed);
            workImageRight.Raute(x1-d/2,y1-z-d,x1+d/2,y1-z,myActivity.bibalGreen);
            workImageRight.Raute(x1-d/2,y1+z,x1+d/2,y1+z+d,myActivity.bibalRed);

        }
        // Both images get the same digits of size d/3, centred on the four shape positions: 9
        // above, 3 left, 5 right, 6 below.
        Optotype theOptotype=myActivity.theOptotype;
        Bitmap sign=theOptotype.SignAlpha("numbers","9",d/3);
        workImageLeft.Insert(sign,color,x1,y1-z-d/2);
        workImageRight.Insert(sign,color,x1,y1-z-d/2);
        sign=myActivity.theOptotype.SignAlpha("numbers","3",d/3);
        workImageLeft.Insert(sign,color,x1-z-d/2,y1);
        workImageRight.Insert(sign,color,x1-z-d/2,y1);
        sign=myActivity.theOptotype.SignAlpha("numbers","5",d/3);
        workImageLeft.Insert(sign,color,x1+z+d/2,y1);
        workImageRight.Insert(sign,color,x1+z+d/2,y1);
        sign=myActivity.theOptotype.SignAlpha("numbers","6",d/3);
        workImageLeft.Insert(sign,color,x1,y1+z+d/2);
        workImageRight.Insert(sign,color,x1,y1+z+d/2);

        switch(objID){

            // Variant 2236 adds an opaque white ring from radius itemp to itemp+z around all four
            // shapes in both images.
            case 2236:
                workImageLeft.Circle(x2, y1, itemp, itemp + z, 0xFFFFFFFF);
                workImageRight.Circle(x2, y1, itemp, itemp + z, 0xFFFFFFFF);
                break;
        }

        return true;
    }

    @Override
    public boolean GetImage(Image thePic,int objID) {
        int z,d,x1,x2,y1;

        d=(int)(myActivity.CalcFaktor55()*105);
        int minSide=thePic.GetHeight()<thePic.GetWidth()?thePic.GetHeight():thePic.GetWidth();
        if(2*d>0.8*(double)minSide)d=(int)(0.4*(double)minSide);

        int itemp=(int)(d*1.2);
        z= d / 20;
        d-=z;
        x2=thePic.GetWidth()/2;
        x1=x2;
        y1 = thePic.GetHeight()/2;

        if(lastID!=objID) bChangeRL =false;
        lastID=objID;

        boolean bErg,bErg2;
        int color=myActivity.bibalBackground;

        // bErg is true only when theSep is 1. The horizontal pair gets (bErg, bErg2) and the
        // vertical pair the reverse, so the two pairs always receive opposite flags; bChangeRL
        // plays no part in this single image.
        bErg=myActivity.theSep==1;
        bErg2=!bErg;

        thePic.Fill(color);
        thePic.Raute(x1-z-d,y1-d/2,x1-z,y1+d/2,myActivity.bibalGreen,bErg,bErg2);
        thePic.Raute(x1+z,y1-d/2,x1+z+d,y1+d/2,myActivity.bibalRed,bErg,bErg2);
        thePic.Raute(x1-d/2,y1-z-d,x1+d/2,y1-z,myActivity.bibalGreen,bErg2,bErg);
        thePic.Raute(x1-d/2,y1+z,x1+d/2,y1+z+d,myActivity.bibalRed,bErg2,bErg);
        thePic.Insert(myActivity.theOptotype.SignAlpha("numbers","9",d/3),color,x1,y1-z-d/2);
        thePic.Insert(myActivity.theOptotype.SignAlpha("numbers","3",d/3),color,x1-z-d/2,y1);
        thePic.Insert(myActivity.theOptotype.SignAlpha("numbers","5",d/3),color,x1+z+d/2,y1);
        thePic.Insert(myActivity.theOptotype.SignAlpha("numbers","6",d/3),color,x1,y1+z+d/2);


        switch(objID){
            // Same white ring as the stereo 2236 variant.
            case 2236:
                thePic.Circle(x2, y1, itemp, itemp + z, 0xFFFFFFFF);
                break;
        }
        return true;
    }
    @Override
    public boolean InterpreteCommand(String commando) {
        // Any command starting with K27 toggles the swap and reports the command as handled; the
        // next render with the same ID uses the new state. Other commands return false.
        if(commando.startsWith("K27")) {
            bChangeRL =!bChangeRL;
            return true;
        }
        return false;
    }
    @Override
    public boolean Stop(int id){
        // Stopping clears the swap and returns false.
        bChangeRL=false;
        return false;
    }
    public String GetSerialDesc(){
        // The line is ESC, 'S', '2' when swapped or '0', the fixed "011000s", lastID zero-padded
        // to five digits, the name and CRLF; e.g. ESC S0011000s02236Bichrom Balance ()\r\n.
        // Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%cS%c011000s%05d%s\r\n",27,(bChangeRL?'2':'0'), lastID, GetName(lastID));
    }
    public boolean CanStart(int id){return false;}
    public String GetName(int id){
        // IDs not listed yield an empty name.
        String myLocalName="";
        switch(id){
            case 2036:myLocalName="Bichrom Balance";break;
            case 2236:myLocalName="Bichrom Balance ()";break;
            case 2636:myLocalName="Bichrom Balance N";break;
        }
        return myLocalName;
    }
    public boolean Start(Image thePic,int id){
        return false;
    }
    public boolean touched(int x, int y) {
        return false;
    }
    @Override
    public boolean show(int id){
        // With theSep at 0 nothing is drawn; error code 2 is reported through sendError2Strg.
        if(myActivity.theSep==0) {
            myActivity.sendError2Strg(2);
            return false;
        }

        // Renders into the activity's shared work images, then shows them as a left/right pair.
        if(!GetStereoImages(myActivity.theWorkImageLeft,myActivity.theWorkImageRight,id))return false;
        myActivity.theWorkImage.Show3D(myActivity.theWorkImageLeft,myActivity.theWorkImageRight);
        return true;
    }




}
