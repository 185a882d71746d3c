/*
 * Draws two kinds of ray charts into the activity's shared work image and describes the last one
 * drawn for the serial link. GetImage draws by chart ID and records that ID in lastID, and show
 * wraps GetImage and displays the result. The 4404 beam figure is scaled by a stored factor.
 * InterpreteCommand changes that factor with K26/K28 only when 4404 was the last chart drawn, so
 * the order is draw, resize, then draw again to see the change. GetSerialDesc reports lastID
 * together with its name from GetName.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Locale;

class SpecStrahl implements Spec_Base {
    MainActivity myActivity;
    /**
     * Selects '2' instead of '0' in the serial description; Init resets it to false.
     */
    boolean bChangeRL=false;
    /**
     * ID of the last chart GetImage drew; it stays 0 until the first draw, gates K26/K28 and fills
     * the serial description.
     */
    int lastID=0;
    /**
     * Size factor for chart 4404 only, saved to the preferences on each K26/K28 step.
     */
    float scale;

    SpecStrahl(Context appContext) {
        myActivity=(MainActivity)appContext;
    }

    public void Init(Context appContext) {
        bChangeRL = false;
        if(appContext!=null) {
            myActivity=(MainActivity)appContext;
        }
        // scale is loaded only here, not in the constructor, with 1.0 when nothing is stored.
        scale=myActivity.Pref.getFloat("SnellStrahl.scale",1.0f);
    }

    @Override
    public boolean InterpreteCommand(final String cmdStr) {

        // K28 shrinks and K26 grows the beam figure by 0.1 per command. Each returns true only
        // when scale changed, and false when the last chart was not 4404 or the bound is reached.
        // The bound is tested before stepping, so scale can end one step past it: 0.85 becomes
        // 0.75, and then K28 stops. The new size appears on the next GetImage.
        if(cmdStr.startsWith("K28")) {
            if (lastID == 4404) {
                if (scale > 0.8) {
                    scale = scale - 0.1f;
                    SharedPreferences.Editor edit = myActivity.Pref.edit();
                    edit.putFloat("SnellStrahl.scale", scale);
                    edit.apply();
                    return true;
                }
            }
        } else if(cmdStr.startsWith("K26")) {
            if (lastID == 4404) {
                if (scale < 2.2) {
                    scale = scale + 0.1f;
                    SharedPreferences.Editor edit = myActivity.Pref.edit();
                    edit.putFloat("SnellStrahl.scale", scale);
                    edit.apply();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean Start(Image image, int iID) {
        return false;
    }

    public boolean Stop(int iID) {
        return true;
    }

    public boolean touched(int imgX, int imgY) {
        return false;
    }

    public boolean CanStart(int id) {
        return false;
    }

    /**
     * Returns true for every Id; IDs other than 4304 and 4404 get the white-background clock, like
     * 4204.
     */
    public boolean GetImage(Image image, int Id) {
        // Change the size of the images to fit the display.
        lastID=Id;
        int imgWidth=image.GetWidth();
        int imgHeight=image.GetHeight();
        int centerX=imgWidth/2;
        int centerY=imgHeight/2;

        double sizef = myActivity.CalcFaktor55();
        // Die Größe der Strahlenfigur ist über K26/K28 einstellbar.
        if(Id==4404) {
            sizef*=scale;
        }

        // At sizef 1 this gives radius 105, ray width 3, inner ray end 21, outer ray end 75, digit
        // size 12 and centre dot 4.
        int radius = (int) (105.0 * sizef);
        int strahl = (int) (3.0 * sizef);
        int innen = (int) (21.0 * sizef);
        int steg = (int) (75.0 * sizef);
        int fontSize=(int)(12.0*sizef);
        final int hgCirc=(int) (4.0*sizef);
        final String[] strZahlen={"0","1","2","3","4","5","6","7","8","9"};
        Bitmap[] btZahl=new Bitmap[10];

        for(int iCount=0;iCount<10;iCount++) {
            btZahl[iCount] = myActivity.theOptotype.SignAlpha("numbers", strZahlen[iCount], fontSize);
        }
        // The width of the digit 8 is the spacing unit for all two-digit labels.
        int UltraBreit=btZahl[8].getWidth();

        // The beam figure fans over the upper half only, so its centre is lowered by half a ray
        // length (37 at sizef 1).
        if (Id==4404) {
            // Wir verteilen das Bild nach verschiedenen Achsen. Der Kreis kommt mittig nach unten
            centerY+=(steg/2);

            image.Fill(Color.WHITE);

            // Angles run from 105° to 255° in 30° steps. With x = cx − r·sin and y = cy + r·cos,
            // 180° points up, 90° left and 270° right. So 105° ends at (cx − 0.97·75, cy −
            // 0.26·75) at sizef 1.
            for (int i = 7; i < 19; i+=2) {
                image.Line(
                        centerX-(int)(innen*Math.sin(i * 15.0 * 3.14159 / 180.0)),
                        centerY+(int)(innen*Math.cos(i * 15.0 * 3.14159 / 180.0)),
                        centerX-(int)(steg*Math.sin(i * 15.0 * 3.14159 / 180.0)),
                        centerY+(int)(steg*Math.cos(i * 15.0 * 3.14159 / 180.0)),
                        (i == 9) || (i == 15) ? strahl : strahl + 0, Color.BLACK);
            }
            // mitte
            image.Circle(centerX, centerY, 0, (innen + steg) / 2, Color.WHITE);

            // The white disc just drawn (radius 48 at sizef 1) erased the inner part of the six
            // earlier rays. These seven rays, from 90° to 270°, come after it and keep their full
            // length from 21 to 75, giving alternating long and short rays every 15°.
            for (int i = 6; i < 19; i+=2) {
                image.Line(
                        centerX-(int)(innen*Math.sin(i * 15.0 * 3.14159 / 180.0)),
                        centerY+(int)(innen*Math.cos(i * 15.0 * 3.14159 / 180.0)),
                        centerX-(int)(steg*Math.sin(i * 15.0 * 3.14159 / 180.0)),
                        centerY+(int)(steg*Math.cos(i * 15.0 * 3.14159 / 180.0)),
                        (i == 6) || (i == 12) || (i == 18) ? strahl : strahl + 0, Color.BLACK);
            }
            // Labels sit one digit-8 width beyond the ray tips.
            int divR=steg+UltraBreit;


            // ein kleiner schwarzer Kreis
            if(hgCirc>0) {
                // hgCirc is 0 when sizef is below 0.25, and the dot is then skipped.
                image.Circle(centerX,centerY,0,hgCirc,Color.BLACK);
            }
            // Zahl 9 links
            int nLeft=centerX-steg;
            // Pairs: "90" at far left and far right, "12" and "15" at 30° and 60° above the left
            // horizontal, "18" on top, and "30" and "60" on the right. Offsets are in eighths and
            // quarters of the digit-8 width.
            image.Insert(btZahl[9],nLeft-((UltraBreit*19)/8),centerY);
            // Zahl 0 links
            image.Insert(btZahl[0],nLeft-((UltraBreit*9)/8),centerY);
            // links unter 120 Grad
            final double mLS=3.14159*2/3;
            // mLS is 120°, so the point is (cx − 0.87·divR, cy − 0.5·divR).
            int x=centerX-((int)(divR*Math.sin(mLS)));
            int y=centerY+((int)(divR*Math.cos(mLS)));
            final int l11=(UltraBreit*7)/4;
            // Zahl 12
            image.Insert(btZahl[1],x-(l11),y);
            image.Insert(btZahl[2],x-((UltraBreit*2)/4),y);
            // mRS is 150°, so the point is (cx − 0.5·divR, cy − 0.87·divR).
            final double mRS=3.14159*2/12*5;
            x=centerX-(int)(divR*Math.sin(mRS));
            y=centerY+(int)(divR*Math.cos(mRS));
            // Zahl 1
            image.Insert(btZahl[1],x-(l11),y);
            // Zahl 5
            image.Insert(btZahl[5],x-((UltraBreit*2)/4),y);
            // oben
            y=centerY-divR-(fontSize/6);
            // The top label is raised a further sixth of the font size (2 at sizef 1) and
            // straddles the vertical axis.
            x=centerX-(3*UltraBreit/4);
            // Zahl 1
            image.Insert(btZahl[1],x,y);
            // Zahl 8
            image.Insert(btZahl[8],centerX+((UltraBreit*2)/4),y);
            // The same two angles are mirrored to the right by adding the sine term.
            x=centerX+((int)(divR*Math.sin(mRS)));
            y=centerY+((int)(divR*Math.cos(mRS)));
            // Zahl 3
            image.Insert(btZahl[3],x+((UltraBreit*2)/4),y);
            // Zahl 0
            image.Insert(btZahl[0],x+l11,y);
            x=centerX+(int)(divR*Math.sin(mLS));
            y=centerY+(int)(divR*Math.cos(mLS));
            // Zahl 6
            image.Insert(btZahl[6],((UltraBreit*2)/4)+x,y);
            // Zahl 0
            image.Insert(btZahl[0],x+l11,y);
            // Zahl 9 und 0 rechts
            image.Insert(btZahl[9],centerX+steg+((UltraBreit*9)/8),centerY);
            image.Insert(btZahl[0],centerX+steg+((UltraBreit*19)/8),centerY);
        } else {
            if (Id == 4304) {
                // 4304 is the inverse clock, a white disc of radius 105·sizef on black.
                image.Fill(Color.BLACK);
                // hintergrundkreis Kreis
                image.Circle(centerX, centerY, 0, radius, Color.WHITE);
            } else {
                image.Fill(Color.WHITE);
            }
            // This is a full circle: with y = cy − r·cos, 0° points up. Odd multiples of 15° give
            // twelve rays, which the next white disc (radius 37 at sizef 1) trims to their outer
            // part.
            for (int i = 1; i < 24; i+=2) {
                // Liniensegmente
                image.Line(
                        centerX-(int)(innen*Math.sin(i * 15.0 * 3.14159 / 180.0)),
                        centerY-(int)(innen*Math.cos(i * 15.0 * 3.14159 / 180.0)),
                        centerX-(int)(steg*Math.sin(i * 15.0 * 3.14159 / 180.0)),
                        centerY-(int)(steg*Math.cos(i * 15.0 * 3.14159 / 180.0)),
                        strahl, Color.BLACK);
            }

            // mitte erster Kreis
            image.Circle(centerX, centerY, 0, steg / 2, Color.WHITE);

            // Even multiples of 15° (every 30°) are drawn after the disc, so they stay full
            // length; together that makes 24 alternating rays.
            for (int i = 0; i < 24; i+=2) {
                // das ist die andere ring
                image.Line(
                        centerX-(int)(innen*Math.sin(i * 15.0 * 3.14159 / 180.0)),
                        centerY-(int)(innen*Math.cos(i * 15.0 * 3.14159 / 180.0)),
                        centerX-(int)(steg*Math.sin(i * 15.0 * 3.14159 / 180.0)),
                        centerY-(int)(steg*Math.cos(i * 15.0 * 3.14159 / 180.0)),
                        strahl, Color.BLACK);
            }
            // gap = Abstand umzu
            int gap=(steg+radius)/2;
            // gap is 90 at sizef 1, midway between the ray tips and the disc edge. The digits of
            // 12 sit half a '2' width either side of the axis.
            int offset=btZahl[2].getWidth()/2;
            // 3, 6, 9 und 12
            image.Insert(btZahl[3],centerX+gap,centerY);
            image.Insert(btZahl[6],centerX,centerY+gap);

            image.Insert(btZahl[9],centerX-gap,centerY);

            image.Insert(btZahl[1],centerX-offset,centerY-gap);
            image.Insert(btZahl[2],centerX+offset,centerY-gap);
            // die übrigen Stunden im Abstand von 30 Grad
            if (myActivity.theScheme.GetID() == 14) {
                // Other hours are added only when the scheme ID is 14. Hour h sits h·30° clockwise
                // from the top, so hour 1 is at (cx + 45, cy − 77) at sizef 1.
                image.Insert(btZahl[1], centerX+((int)(gap*Math.sin(1.0 / 12.0 * 3.14159 * 2.0))), centerY-((int)(gap*Math.cos(1.0 / 12.0 * 3.14159 * 2.0))));
                image.Insert(btZahl[2], centerX+((int)(gap*Math.sin(2.0 / 12.0 * 3.14159 * 2.0))), centerY-((int)(gap*Math.cos(2.0 / 12.0 * 3.14159 * 2.0))));
                image.Insert(btZahl[4], centerX+((int)(gap*Math.sin(4.0 / 12.0 * 3.14159 * 2.0))), centerY-((int)(gap*Math.cos(4.0 / 12.0 * 3.14159 * 2.0))));
                image.Insert(btZahl[5], centerX+((int)(gap*Math.sin(5.0 / 12.0 * 3.14159 * 2.0))), centerY-((int)(gap*Math.cos(5.0 / 12.0 * 3.14159 * 2.0))));
                image.Insert(btZahl[7], centerX+((int)(gap*Math.sin(7.0 / 12.0 * 3.14159 * 2.0))), centerY-((int)(gap*Math.cos(7.0 / 12.0 * 3.14159 * 2.0))));
                image.Insert(btZahl[8], centerX+((int)(gap*Math.sin(8.0 / 12.0 * 3.14159 * 2.0))), centerY-((int)(gap*Math.cos(8.0 / 12.0 * 3.14159 * 2.0))));

                // For 10 and 11 the second digit takes the hour point and the leading 1 moves
                // left. For 10 it moves by half the widths of 0 and 1; for 11, by the width of 1.
                // Both also add a quarter of the 0 width.
                int extraNull =(btZahl[0].getWidth()+btZahl[1].getWidth())/2;
                extraNull+=btZahl[0].getWidth()/4;

                image.Insert(btZahl[1],centerX+((int)(gap*Math.sin(10.0/12.0*3.14159*2.0)))-extraNull,centerY-((int)(gap*Math.cos(10.0/12.0*3.14159*2.0))));
                image.Insert(btZahl[0],centerX+((int)(gap*Math.sin(10.0/12.0*3.14159*2.0))),centerY-((int)(gap*Math.cos(10.0/12.0*3.14159*2.0))));

                extraNull=(btZahl[1].getWidth());

                extraNull+=btZahl[0].getWidth()/4;

                image.Insert(btZahl[1],centerX+((int)(gap*Math.sin(11.0/12.0*3.14159*2.0)))-extraNull,centerY-((int)(gap*Math.cos(11.0/12.0*3.14159*2.0))));
                image.Insert(btZahl[1],centerX+((int)(gap*Math.sin(11.0/12.0*3.14159*2.0))),centerY-((int)(gap*Math.cos(11.0/12.0*3.14159*2.0))));

            }
        }
        return true;
    }

    public boolean show(int Id) {
        // Shows the shared work image only when GetImage reports success.
        if(GetImage(myActivity.theWorkImage,Id)) {
            myActivity.theWorkImage.Show();
            return true;
        }
        return false;

    }

    public String GetSerialDesc() {
// 4204 normal
// 4304 inverse
// 4404 Strahlenfigur
        String cRL;
        if(bChangeRL) {
            cRL="2";
        }else{
            cRL="0";
        }
        // After drawing 4404 with bChangeRL false this gives ESC "S0011000s04404Beam figure
        // (Snellen)" CRLF. Before any draw it gives "00000" and an empty name.
        return String.format(Locale.US,"%cS%c011000s%05d%s\r\n",(char)0x1b,cRL.charAt(0),lastID,GetName(lastID));
    }

    public int[] GetIDs() {
        // Device class 3 is offered no charts.
        if(myActivity.theDevClass==3) {
            return new int[]{};
        }
        return new int[]{4204,4304,4404};
    }

    public boolean GetStereoImages(Image image,Image image2,int Id) {
        return false;
    }

    public String GetName(int Id) {
        switch (Id) {
            case 4404:
                return "Beam figure (Snellen)";
            case 4304:
                return "Astigmatism Clock ()";
            case 4204:
                return "Astigmatism Clock";
            default:
                return "";
        }
    }
}
