/*
 * Draws two five-letter test rows centred on screen. ID 3605 spaces the letters left to right, and
 * ID 3705 stacks them top to bottom. When the active scheme's ID is 14, the letters use GrData 500
 * on a white background inside a thin black rectangle. Otherwise they use GrData 300 on black,
 * with a thick white bar through their centres. As with the other patterns, show records the ID
 * for GetSerialDesc, and GetIDs offers nothing when the device class is 3.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.util.Locale;

// Graefe Buchstaben vertikal, horizontal

class SpecGraefe implements Spec_Base {
    MainActivity myActivity;
    /**
     * IDs offered by GetIDs; each needs matching cases in GetName and show.
     */
    int[] myIDs = new int[]{3605,     //Graefe vertikal
            3705};   //horizontal


    SpecGraefe(Context context) {
        myActivity=(MainActivity)context;
    }

    public void Init(Context context) {
        if (context!=null)
            myActivity=(MainActivity) context;
    }

    public int GetIDs()[]{
        if (myActivity.theDevClass==3)
            return new int[0];
        else
            return myIDs;
    }

    public String GetName(int ID) {
        switch (ID) {
            case 3605:
                return "Graefe Vert";

            case 3705:
                return "Graefe Hor";
        }
        // Unknown IDs give an empty name, so the serial text then ends with just the padded
        // number.
        return "";
    }

    int lastID=0;

    public String GetSerialDesc(){
        // Example: after show(3705) the number field is 03705, followed by "Graefe Hor" and CR LF.
        return String.format(Locale.US,"%cS%c011000s%05d%s\r\n",0x1b,'0',lastID,GetName(lastID));
    }

    public boolean show(int id){
        // Set before the ID is checked, so an unknown id is still reported by GetSerialDesc.
        lastID = id;
        Image img = myActivity.theWorkImage;
        img.fillTransparent();

        int cX = img.GetWidth()/2;
        int cY = img.GetHeight()/2;

        // Default screen state for every ID; each branch below then sets its own background.
        myActivity.screenHelper.setBackgroundUnichrome(0xFF000000);
        myActivity.screenHelper.setTestfeld(ScreenHelper.TF_NONE);
        myActivity.screenHelper.setContrast(100000);
        myActivity.screenHelper.setTestzeichen(myActivity.theWorkImage);
        myActivity.screenHelper.setDesc(null);

        switch (id) {
            case 3605:
                // Only scheme 14 gets the framed white layout; every other scheme takes the else
                // branch.
                if (myActivity.theScheme.GetID()==14) {// Außenrahmen
                    myActivity.screenHelper.setBackgroundUnichrome(0xFFFFFFFF);
                    final int GrData = 500;
                    // mD is CalcD's size for GrData. The letter centres lie at -4, -2, 0, 2 and 4
                    // times mD, so they span 8*mD.
                    final int mD  =  myActivity.CalcD(GrData);
                    img.DrawSign(cX-4*mD,cY,"P",myActivity.theDistance,GrData);
                    img.DrawSign(cX-2*mD,cY,"R",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY,"O",myActivity.theDistance,GrData);
                    img.DrawSign(cX+2*mD,cY,"A",myActivity.theDistance,GrData);
                    img.DrawSign(cX+4*mD,cY,"N",myActivity.theDistance,GrData);

                    // Frame thickness is mD/50 but never below 3: mD 100 gives 2, raised to 3, and
                    // mD 250 gives 5.
                    final int FT=3;
                    // The half-width of 5*mD reaches one mD past the outer letter centres, and the
                    // half-height is mD.
                    final int Di=mD*5;
                    int ft=mD/50;
                    if (ft<FT)
                        ft=FT;
                    // Top, left, bottom and right edges of the rectangle from (cX-Di, cY-mD) to
                    // (cX+Di, cY+mD).
                    img.Line(cX-Di,cY-mD,cX+Di,cY-mD,ft,0xFF000000);
                    img.Line(cX-Di,cY-mD,cX-Di,cY+mD,ft,0xFF000000);
                    img.Line(cX-Di,cY+mD,cX+Di,cY+mD,ft,0xFF000000);
                    img.Line(cX+Di,cY-mD,cX+Di,cY+mD,ft,0xFF000000);
                }
                else {
                    myActivity.screenHelper.setBackgroundUnichrome(0xFF000000);
                    final int GrData = 300;
                    final int mD  =  myActivity.CalcD(GrData);
                    int DY=mD*5;
                    int FT=120; // Liniendicke
                    // The bar is drawn before the letters. Its thickness is 120 percent of mD,
                    // multiplied before dividing to keep integer precision: mD 40 gives 48.
                    img.Line(cX-DY,cY,cX+DY,cY,(mD*FT)/100,0xFFFFFFFF);
                    img.DrawSign(cX-4*mD,cY,"P",myActivity.theDistance,GrData);
                    img.DrawSign(cX-2*mD,cY,"E",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY,"O",myActivity.theDistance,GrData);
                    img.DrawSign(cX+2*mD,cY,"A",myActivity.theDistance,GrData);
                    img.DrawSign(cX+4*mD,cY,"T",myActivity.theDistance,GrData);
                }
                break;
            case 3705:
                // Mirrors 3605 with x and y swapped, so the letters form a column.
                if (myActivity.theScheme.GetID()==14) {// Außenrahmen
                    myActivity.screenHelper.setBackgroundUnichrome(0xFFFFFFFF);
                    final int GrData = 500;
                    final int mD  =  myActivity.CalcD(GrData);
                    img.DrawSign(cX,cY-4*mD,"H",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY-2*mD,"D",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY,"O",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY+2*mD,"T",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY+4*mD,"Z",myActivity.theDistance,GrData);

                    final int FT=3;
                    // Here Di is the half-height and mD the half-width, giving a tall, narrow
                    // frame.
                    final int Di=mD*5;
                        int ft=mD/50;
                        if (ft<FT)
                            ft=FT;
                        img.Line(cX-mD,cY-Di,cX+mD,cY-Di,ft,0xFF000000);
                        img.Line(cX-mD,cY-Di,cX-mD,cY+Di,ft,0xFF000000);
                        img.Line(cX-mD,cY+Di,cX+mD,cY+Di,ft,0xFF000000);
                        img.Line(cX+mD,cY-Di,cX+mD,cY+Di,ft,0xFF000000);
                }
                else {
                    myActivity.screenHelper.setBackgroundUnichrome(0xFF000000);
                    final int GrData = 300;
                    final int mD  =  myActivity.CalcD(GrData);
                    int DY=mD*5;
                    int FT=120; // Liniendicke
                    // Vertical bar through the column of letter centres, with the same 120 percent
                    // thickness.
                    img.Line(cX,cY-DY,cX,cY+DY,(mD*FT)/100,0xFFFFFFFF);
                    img.DrawSign(cX,cY-4*mD,"F",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY-2*mD,"R",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY,"O",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY+2*mD,"H",myActivity.theDistance,GrData);
                    img.DrawSign(cX,cY+4*mD,"Z",myActivity.theDistance,GrData);
                }
                break;
            default:
                // Unknown IDs return before screenHelper.show, leaving the defaults set but not
                // displayed.
                return false;
        }

        // Reached only for 3605 and 3705, after the work image is fully drawn.
        myActivity.screenHelper.show();
        return true;
    }

    public boolean Start(Image img,int id){
        return false;
    }

    public boolean CanStart(int id){return false;}
    public boolean GetImage(Image myGrayMap,int id){return false;}
    public boolean GetStereoImages(Image left,Image right,int id){return false;}
    public boolean InterpreteCommand(String s){return false;}
    public boolean touched(int x,int y){return false;}
    public boolean Stop(int id){return true;}
}
