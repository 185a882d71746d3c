/*
 * Draws twelve two-image test figures: GetStereoImages paints a left and a right picture for an
 * ID, and show() draws them into the activity's work images and hands them to the screen helper.
 * InterpreteCommand changes state that later draws read: the eye swap, the coloured halves, the
 * centre dots and the three stereo ring offsets. GetSerialDesc encodes the same state, with
 * lastID, into a text line. show() sets lastID, and lastID decides how commands are read, so a
 * test must be shown before its commands apply. Most sizes pass through calcFactor6m, so the
 * figures follow viewing distance and pitch.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Point;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

class SpecSchmitz implements Spec_Base {

    /**
     * The context must be a MainActivity, or the cast throws ClassCastException. Every drawing
     * path and show() reach settings and helpers through myActivity.
     */
    SpecSchmitz( Context cont){
        myActivity = (MainActivity)cont;

    }

    MainActivity myActivity;


    /**
     * Each entry has a name in GetName and a branch in GetStereoImages. GetIDs hands out this
     * list, and Stop uses it to tell this class's IDs from foreign ones.
     */
    int[] myIDs = new int[]{
                    16037 // Schmitz Leading Eye
                    ,16033 // Schmitz Soccer
                    ,16133 // Schmitz 8Zahlen
                    ,16137 // Schmitz StrabismLine Vertical
                    ,16237 // Schmitz StrabismLine Horizontal
                    ,16337 // Schmitz StrabismCircle|
                    ,16437 // Schmitz StrabismCircle
                    ,16537 // Schmitz Circles
                    ,16637 // Schmitz Stereo
                    ,16737 // Schmitz Small Circles
                    ,16837 // Schmitz Hook horizontal
                    ,16937 // Schmitz Hook vertical
    };

    /**
     * Unknown IDs give an empty string, which GetSerialDesc appends as is.
     */
    public String GetName( int id ) {
         switch( id ){
             case 16037:
                 return "Schmitz Leading Eye";
             case 16033:
                 return "Schmitz Soccer";
             case 16137:
                 return "Schmitz StrabismLine Vertical";
             case 16237:
                 return "Schmitz StrabismLine Horizntal";
             case 16133:
                 return "Schmitz 8Zahlen";
             case 16337:
                 return "Schmitz StrabismCircle|";
             case 16437:
                 return "Schmitz StrabismCircle";
             case 16537:
                 return "Schmitz Circles";
             case 16637:
                 return "Schmitz Stereo";
             case 16737:
                 return "Schmitz Small Circles";
             case 16837:
                 return "Schmitz Hook horizontal";
             case 16937:
                 return "Schmitz Hook vertical";
             default:
                 return "";

         }
    }

    /**
     * None of the single-image entry points does anything; the tests are drawn only as image pairs
     * by GetStereoImages through show().
     */
    public boolean CanStart( int id ){
        return false;
    }
    public boolean Start( Image img, int id ){
        return false;
    }
    public boolean GetImage( Image img, int id ){
        return false;
    }

    /**
     * When false, img1 is the right image and img2 the left. K27 flips it outside the stereo test,
     * and show() clears it when the test changes.
     */
    boolean bChangeRL = false;
    /**
     * Set by R commands while 16133 is shown; paints red and green halves behind the digits.
     */
    boolean bRG = false;
    /**
     * Centre dot flags: bPunktRechts draws the dot into img1 and bPunktLinks into img2, in the
     * tests that have a dot.
     */
    boolean bPunktRechts = true;
    boolean bPunktLinks = true;
    /**
     * ID last passed to show(), or 0 after a Stop with a foreign ID; it selects how
     * InterpreteCommand reads K codes.
     */
    int lastID = 0;
    /**
     * Only the swap flag is reset; dots, colour mode and stereo offsets keep their values. A null
     * context keeps the old activity.
     */
    public void Init( Context cont){
        bChangeRL = false;
        if (  cont != null)
            myActivity = (MainActivity) cont;
    }

    public boolean InterpreteCommand( String sCmd ){

        // R commands count only for 16133: "R1" turns the coloured halves on and any other second
        // character turns them off. The command needs at least two characters.
        if( lastID== 16133  && sCmd.startsWith("R") ){
            bRG = (sCmd.charAt(1) == '1');
            return true;
        }

        if( sCmd.startsWith("K") ){
            // The two characters after K form a decimal code, e.g. "K27" gives 2*10+7 = 27, so the
            // command needs at least three characters.
            int nld = (sCmd.charAt(1) - '0') * 10 + (sCmd.charAt(2) - '0');

            // für Scherung
            if( lastID== 16637 ){

                // Codes come in threes per ring: 22/23/24 for ring 0, 26/27/28 for ring 1,
                // 30/31/32 for ring 2. The middle code flips the ring's sign, the lower one steps
                // its index up and the upper one steps it down, within 0..8. A step past either
                // end returns false and leaves the index as it was.
                switch (nld) {
                    case 23:
                        bstereotiefenChangeRL[0] = !bstereotiefenChangeRL[0];
                        return true;
                    case 22:
                        if ( stereotiefenindex[0] < stereotiefenwinkelsek.length -1 ){
                            stereotiefenindex[0]++;
                            return true;
                        }
                        return false;
                    case 24:
                        if ( stereotiefenindex[0] > 0 ){
                            stereotiefenindex[0]--;
                            return true;
                        }
                        return false;
                    case 27:
                        bstereotiefenChangeRL[1] = !bstereotiefenChangeRL[1];
                        return true;
                    case 26:
                        if ( stereotiefenindex[1] < stereotiefenwinkelsek.length -1 ){
                            stereotiefenindex[1]++;
                            return true;
                        }
                        return false;
                    case 28:
                        if ( stereotiefenindex[1] > 0 ){
                            stereotiefenindex[1]--;
                            return true;
                        }
                        return false;
                    case 31:
                        bstereotiefenChangeRL[2] = !bstereotiefenChangeRL[2];
                        return true;
                    case 30:
                        if ( stereotiefenindex[2] < stereotiefenwinkelsek.length -1 ){
                            stereotiefenindex[2]++;
                            return true;
                        }
                        return false;
                    case 32:
                        if ( stereotiefenindex[2] > 0 ){
                            stereotiefenindex[2]--;
                            return true;
                        }
                        return false;
                }
                // Any other K code in the stereo test is rejected and never reaches the dot and
                // swap codes below.
                return false;
            }

            // normal
            if( nld== 23 ){
                bPunktLinks = false;
                bPunktRechts = false;
                return true;
            }
            if( nld== 27 ){
                bChangeRL = !bChangeRL;
                return true;
            }
            if( nld== 30 ){
                bPunktLinks = true;
                bPunktRechts = false;
                return true;
            }
            if( nld== 31 ){
                bPunktLinks = true;
                bPunktRechts = true;
                return true;
            }
            if( nld== 32 ){
                bPunktRechts = true;
                bPunktLinks = false;
                return true;
            }
        }
        return false;
    }
    /**
     * Returns false for an ID with no branch. 16033 also returns false when its source pictures
     * are absent; every other branch returns true.
     */
    public boolean GetStereoImages(Image imgL, Image imgR, int id) {

        int lx=imgL.GetWidth()/2;
        int ly=imgL.GetHeight()/2;

        // Base sizes at 6 m: line width 8, dot radius 18, gap 30 around the dot and figure size
        // 100.
        int thick= calcFactor6m(8);
        int thickH = calcFactor6m(8)/2;
        int r3 = calcFactor6m(18);
        int r2m = calcFactor6m(30);
        int aus= calcFactor6m(100);
        // Keeps the figure inside the image: with a height of 500, aus is at most 200.
        if ( aus> 0.4 * imgL.GetHeight() )
            aus= (int)(0.4 * imgL.GetHeight());

        // -1 is 0xFFFFFFFF, the same value used below to blank areas with Rect.
        imgL.Fill(-1);
        imgR.Fill(-1);

        Image img1=imgL;
        Image img2=imgR;
        // By default img1 is the right image; with bChangeRL the roles swap, so every figure below
        // except the stereo one moves to the other eye.
        if( !bChangeRL ){
            img1=imgR;
            img2=imgL;
        }

        // Soccer
        if( id == 16033 ) {

            // The cache key holds the scale extension, distance and eye order, so each setting
            // gets its own pair of files.
            String NewName1 = myActivity.getCacheDir() + "/16033" + myActivity.screenHelper.getFilenameExtension(1, false, myActivity.theSep) + myActivity.theDistance + (bChangeRL ? "RL" : "LR") + "R.pg3";
            String NewName2 = myActivity.getCacheDir() + "/16033" + myActivity.screenHelper.getFilenameExtension(1, false, myActivity.theSep) + myActivity.theDistance + (bChangeRL ? "RL" : "LR") + "L.pg3";
            if (new File(NewName1).exists() ) {

                img1.Load( NewName1 ) ;
                img2.Load( NewName2 ) ;

                return true;
            }

            // Each source picture must exist in at least one of the two folders. The loop copies
            // whichever copy exists to the other folder and ignores copy errors, and the loads
            // below read from strFileDir.
            for( int n=0; n < 2; n++) {

                String Name1 = n==0 ? "16033T" : "16033B";

                String sfilex1 = myActivity.strBlockPicturePath+"/"+Name1+".pg3";
                String sfiley1 =   myActivity.strFileDir+"/"+Name1+".pg3";

                boolean xe = (new File(sfilex1)).exists();
                boolean ye = (new File(sfiley1)).exists();

                if (!(xe | ye))
                    return false;

                try {

                    if (xe & !ye)
                        MainActivity.copyFile(sfilex1, sfiley1);

                    if (!xe & ye)
                        MainActivity.copyFile(sfiley1, sfilex1);

                } catch (IOException ignored) {
                }

            }

            // Five placements: position ax/ay, drawn width aw and horizontal offset day between
            // the two eyes.
            int [] ax = new int[5];
            int [] ay = new int[5];
            int [] aw = new int[5];
            int [] day = new int[5];

            ax[0] = lx;
            ax[1] = lx - calcFactor6m(150);
            ax[2] = lx + calcFactor6m(20);
            ax[3] = lx + calcFactor6m(155);
            ax[4] = lx - calcFactor6m(85);

            ay[0] = ly  -   calcFactor6m(100);
            ay[1] = ly  +   calcFactor6m(50);
            ay[2] = ly  -   calcFactor6m(10);
            ay[3] = ly  -   calcFactor6m(50);
            ay[4] = ly  -   calcFactor6m(125);

            aw[0] = calcFactor6m(125);
            aw[1] = calcFactor6m(95);
            aw[2] = calcFactor6m(60);
            aw[3] = calcFactor6m(35);
            aw[4] = calcFactor6m(35);

            day[0] = 0;
            day[1] = calcFactor6m(37);
            day[2] = calcFactor6m(14);
            day[3] = calcFactor6m(7);
            day[4] = calcFactor6m(7);

            {
                // oben
                String FileO = myActivity.strFileDir + "/16033T.pg3";
                Point paO = Image.GetSize(FileO, false);
                Image imgO = new Image(myActivity, null, paO.x, paO.y);
                imgO.Load(FileO);
                // The scale aw/source width makes the drawn width aw[0]. img2 sits at ax+day/2 and
                // img1 at ax+day/2-day, so the gap is exactly day even when day is odd; day[0] is
                // 0, so this piece has no offset.
                img2.InsertScaled(imgO.GetBitmap(), (float)(aw[0]) / (paO.x), ax[0] + day[0] / 2 , ay[0]);
                img1.InsertScaled(imgO.GetBitmap(), (float)(aw[0]) / (paO.x), ax[0] + day[0] / 2 - day[0], ay[0]);
                imgO.recycle();
            }
            {
                // unten
                String FileU = myActivity.strFileDir + "/16033B.pg3";
                Point paU = Image.GetSize(FileU, false);
                Image imgU = new Image(myActivity, null, paU.x, paU.y);
                imgU.Load(FileU);

                // Pieces 1 to 4 reuse the lower picture. For day 7, img2 is placed 3 to the right
                // and img1 4 to the left, still 7 apart.
                for( int n=1;n<5;n++) {
                    img2.InsertScaled(imgU.GetBitmap(), (float)(aw[n]) / (paU.x), ax[n] + day[n] / 2, ay[n]);
                    img1.InsertScaled(imgU.GetBitmap(), (float)(aw[n]) / (paU.x), ax[n] + day[n] / 2 - day[n], ay[n]);
                }
                imgU.recycle();
            }

            // A later call with the same settings then loads this pair instead of redrawing it.
            img1.saveAsPG3(NewName1);
            img2.saveAsPG3(NewName2);
            return true;
        }

        // 8Zahlen
        if( id == 16133 ) {

            // Left half red, right half green, the same in both images; the height of img1 is used
            // for img2 as well.
            if( bRG ){
                img1.Rect(0,0, lx, img1.GetHeight()-1, 0xffff0000);
                img1.Rect(lx,0, img1.GetWidth()-1, img1.GetHeight()-1, 0xff00ff00);
                img2.Rect(0,0, lx, img1.GetHeight()-1, 0xffff0000);
                img2.Rect(lx,0, img1.GetWidth()-1, img1.GetHeight()-1, 0xff00ff00);
            }

            // The 4x2 grid of positions is symmetric about the centre: with h = 70, x is lx-105,
            // lx-35, lx+35 and lx+105, and y is ly-35 and ly+35. The two left columns go to img2
            // and the two right ones to img1.
            int h=calcFactor6m( 70 );
            int x1= lx - (h*3)/2;
            int y1= ly - h/2;

            img2.DrawSign( x1+h*0, y1+h*0, "6", myActivity.theDistance, 300 );
            img2.DrawSign( x1+h*1, y1+h*0, "7", myActivity.theDistance, 300 );
            img1.DrawSign( x1+h*2, y1+h*0, "3", myActivity.theDistance, 300 );
            img1.DrawSign( x1+h*3, y1+h*0, "0", myActivity.theDistance, 300 );

            img2.DrawSign( x1+h*0, y1+h*1, "0", myActivity.theDistance, 500 );
            img2.DrawSign( x1+h*1, y1+h*1, "3", myActivity.theDistance, 500 );
            img1.DrawSign( x1+h*2, y1+h*1, "7", myActivity.theDistance, 500 );
            img1.DrawSign( x1+h*3, y1+h*1, "8", myActivity.theDistance, 500 );

            return true;
        }

        // Leading Eye
        if( id == 16037 ) {

            // Disc radius, capped at a fifth of the height so the five discs fit.
            int w = calcFactor6m( 19 );
            if (w * 5 > img1.GetHeight())
                w = img1.GetHeight() / 5;

            // x is the centre offset less the radius. img1 gets three green discs (left, right,
            // top) and img2 two red ones (top, bottom); the top disc appears in both images.
            int x = calcFactor6m( 90 ) - w;
            img1.Circle(lx - x, ly,  0, w, 0xFF00C300);
            img1.Circle(lx + x, ly,  0, w, 0xFF00C300);
            img1.Circle(lx, ly - x,  0, w, 0xFF00C300);

            img2.Circle(lx, ly - x,  0, w, 0xFFDC0000);
            img2.Circle(lx, ly + x,  0, w, 0xFFDC0000);
            return true;
        }

        // StrabismLine vertikal
        if( id == 16137 ) {

            // Horizontal pieces, img1 right of the centre and img2 left of it, each running from
            // r2m to aus away from the centre, so the gap clears the dot of radius r3.
            img1.Line(lx + r2m, ly, lx + aus, ly, thick, 0xFF000000);
            img2.Line(lx - aus, ly, lx - r2m, ly, thick, 0xFF000000);

            if( bPunktRechts )
                img1.Circle( lx, ly, 0, r3, 0xFF000000 );

            if( bPunktLinks )
                img2.Circle( lx, ly, 0, r3, 0xFF000000 );

            return true;
        }

        // StrabismLine horizontal
        if( id == 16237 ) {

            // The same layout turned upright: img1 gets the piece above the centre and img2 the
            // piece below.
            img1.Line(lx, ly - aus, lx, ly - r2m, thick, 0xFF000000);
            img2.Line(lx, ly + r2m, lx, ly + aus, thick, 0xFF000000);

            if( bPunktRechts )
                img1.Circle( lx, ly, 0, r3, 0xFF000000);

            if( bPunktLinks )
                img2.Circle( lx, ly, 0, r3, 0xFF000000);

            return true;
        }

        // Strabismus Circle
        if( id == 16337 || id == 16437 ) {
            // The ring is drawn whole, then a white rect erases the part left of lx+thickH, so
            // img1 keeps the right half; img2 mirrors this and keeps the left half. The rect
            // reaches past the ring's outer radius, and the dots are drawn after the rects so they
            // are not erased.
            img1.Circle(lx+thickH, ly, aus-thickH, aus+thickH, 0xFF000000);
            img1.Rect( lx-aus, ly-aus-thick, lx+thickH, ly+aus+thick, 0xFFFFFFFF);
            img2.Circle(lx-thickH, ly, aus-thickH, aus+thickH, 0xFF000000);
            img2.Rect( lx+aus, ly-aus-thick, lx-thickH, ly+aus+thick, 0xFFFFFFFF);

            if ( id == 16337 ) {
                // 16337 closes each half ring with a vertical bar just beside the centre line.
                img1.Line(lx + thick, ly - aus - thickH + 1, lx + thick, ly + aus + thickH - 1, thick, 0xFF000000);
                img2.Line(lx - thick, ly - aus - thickH + 1, lx - thick, ly + aus + thickH - 1, thick, 0xFF000000);
            }

            if( bPunktRechts )
                img1.Circle( lx, ly, 0, r3, 0xFF000000);

            if( bPunktLinks )
                img2.Circle( lx, ly, 0, r3, 0xFF000000);

            return true;
        }

        // Schmitz Circles
        if( id == 16537 ) {
            // With thick 8 and aus 100, img1's rings span 96..104 and 72..80, and the red ring in
            // img2 spans 64..72, bordering the inner black ring.
            img1.Circle( lx, ly, aus-thickH, aus-thickH+thick, 0xFF000000);
            img1.Circle( lx, ly, aus-thickH-thick*3, aus-thickH-thick*2, 0xFF000000);
            img2.Circle( lx, ly, aus-thickH-thick*4, aus-thickH-thick*3, 0xFFFF0000);

            return true;
        }

        // Stereo Scheren
        if( id == 16637 ) {

            // Each ring's table entry becomes a pixel shift dec, negated when its sign flag is
            // set. Angles of -30, 90 and 210 degrees place the rings 120 degrees apart, 2*r3 from
            // the centre. The right copy sits dec/2 left of that point and the left copy dec
            // further right, so the eyes differ by dec. This branch writes imgR and imgL directly,
            // so bChangeRL has no effect here.
            for( int n=0; n < 3; n++) {
                int dec = myActivity.calcPixelFromAngle( stereotiefenwinkelsek[ stereotiefenindex[n] ] );
                if( bstereotiefenChangeRL[n] ) dec *= -1;

                double aus1 = r3*2;
                double w = 3.1415926535897932384626433832795 * (n * 120 - 30) / 180.0;
                int ax1 = (int) (aus1 * Math.sin( w) )+lx - dec/2;
                int ay1 = ly - (int) (aus1 * Math.cos( w) );
                imgR.Circle( ax1, ay1, 0, r3, 0xFF000000 );
                imgL.Circle( ax1+dec, ay1, 0, r3, 0xFF000000 );
            }

            return true;
        }

        // Schmitz Circles small
        if( id == 16737 ) {
            // A disc cut in half: img1 keeps its right half and img2 its left half, with the same
            // full ring around both.
            int half = calcFactor6m(40);
            img1.Circle( lx, ly, 0, half, 0xFF000000);
            img1.Rect( lx-half, ly-half, lx, ly+half, 0xFFFFFFFF);
            img2.Circle( lx, ly, 0, half, 0xFF000000);
            img2.Rect( lx, ly-half, lx+half, ly+half, 0xFFFFFFFF);

            img1.Circle( lx, ly, aus-thickH, aus+thickH, 0xFF000000);
            img2.Circle( lx, ly, aus-thickH, aus+thickH, 0xFF000000);

            return true;
        }

        // Strabismus Hook horizontal
        if( id == 16837  ) {

            // A bracket above the centre, opening downward: the top bar at ly-aus runs thickH past
            // each leg so the corners close, and the legs end thickH above the centre. img2 gets
            // the mirrored bracket below.
            img1.Line(lx - aus - thickH, ly - aus, lx + aus + thickH, ly - aus, thick, 0xFF000000);
            img1.Line(lx - aus, ly - aus, lx - aus, ly - thickH, thick, 0xFF000000);
            img1.Line(lx + aus, ly - aus, lx + aus, ly - thickH, thick, 0xFF000000);

            img2.Line(lx - aus - thickH, ly + aus, lx + aus + thickH, ly + aus, thick, 0xFF000000);
            img2.Line(lx - aus, ly + aus, lx - aus, ly + thickH, thick, 0xFF000000);
            img2.Line(lx + aus, ly + aus, lx + aus, ly + thickH, thick, 0xFF000000);

            if (bPunktRechts)
                img1.Circle(lx, ly, 0, r3, 0xFF000000);

            if (bPunktLinks)
                img2.Circle(lx, ly, 0, r3, 0xFF000000);

            return true;
        }

        // Strabismus Hook vertical
        if( id == 16937  ) {

            // The same bracket turned: img1 has it right of the centre opening left, and img2 left
            // of the centre opening right.
            img1.Line(lx + aus, ly - aus - thickH, lx + aus, ly + aus + thickH, thick, 0xFF000000);
            img1.Line(lx + aus, ly - aus, lx + thickH, ly - aus, thick, 0xFF000000);
            img1.Line(lx + aus, ly + aus, lx + thickH, ly + aus, thick, 0xFF000000);

            img2.Line(lx - aus, ly - aus - thickH, lx - aus, ly + aus + thickH, thick, 0xFF000000);
            img2.Line(lx - aus, ly - aus, lx - thickH, ly - aus, thick, 0xFF000000);
            img2.Line(lx - aus, ly + aus, lx - thickH, ly + aus, thick, 0xFF000000);

            if (bPunktRechts)
                img1.Circle(lx, ly, 0, r3, 0xFF000000);

            if (bPunktLinks)
                img2.Circle(lx, ly, 0, r3, 0xFF000000);

            return true;
        }

        return false;
    }
    /**
     * Nine steps per ring, chosen by K codes. The indices start at 0, 2 and 3, which pick 0, 60
     * and 80.
     */
    final int [] stereotiefenwinkelsek = new int [] {0,40,60,80,100,200,400,800,1600};
    int [] stereotiefenindex = new int [] {0,2,3};
    boolean [] bstereotiefenChangeRL = new boolean [] {false,false,false};

    public String GetSerialDesc() {

        if( lastID == 16637 ) {
            // Stereo line: ESC, 'S', '2' or '0' for the swap, a fixed block, the ID, the name and
            // the three signed ring values. Default settings give ESC S0011000s16637Schmitz
            // Stereo@0 60 80 followed by CRLF.
            int ts1 = (bstereotiefenChangeRL[0] ? -1 : 1) * stereotiefenwinkelsek[stereotiefenindex[0]];
            int ts2 = (bstereotiefenChangeRL[1] ? -1 : 1) * stereotiefenwinkelsek[stereotiefenindex[1]];
            int ts3 = (bstereotiefenChangeRL[2] ? -1 : 1) * stereotiefenwinkelsek[stereotiefenindex[2]];
            String sTS = String.format(Locale.US, "%d %d %d",ts1,ts2,ts3);
            return String.format(Locale.US,"%cS%c011000s%05d%s@%s\r\n", (char)27, (bChangeRL? '2':'0'), lastID, GetName(lastID), sTS );
        }

        // Other tests use the shared screen starter and pass the negated dot flags, then s, the
        // five-digit ID and the name, e.g. s16037Schmitz Leading Eye.
        return String.format(Locale.US,"%ss%05d%s\r\n", myActivity.bt.getScreenStarter( bRG,bChangeRL,!bPunktRechts,!bPunktLinks,1,1,0,0,0), lastID, GetName(lastID) );
    }

    public boolean touched( int x, int y ){
        return false;
    }

    public boolean show( int nid ){

        boolean bRet=false;
        // A change of test clears the swap and colour mode. Dots and stereo offsets carry over
        // until Stop gets a foreign ID.
        if( nid != lastID ) {
            bChangeRL = false;
            bRG = false;
            lastID = nid;
        }

        // The screen is set up only if drawing succeeded, and the result is true only when
        // screenHelper.show() returns 0.
        boolean bOk = GetStereoImages( myActivity.theWorkImageLeft, myActivity.theWorkImageRight, nid);

        if (bOk) {
            myActivity.screenHelper.setTestzeichen( myActivity.theWorkImageLeft, myActivity.theWorkImageRight );
            myActivity.screenHelper.setBackgroundUnichrome(0xFFFFFFFF);
            myActivity.screenHelper.setBackground(16);
            myActivity.screenHelper.setTestfeld(ScreenHelper.TF_NONE, 0, 0, 0, 0);
            bRet= myActivity.screenHelper.show() == 0;
        }

        return bRet;
    }

    public boolean Stop( int nid ){
        // Stop with one of this class's ids keeps all state. Any other id resets the dots and the
        // stereo signs, and sets the ring indices to 0, 2, 3.
        if( !myActivity.isIntInArray(myIDs,nid) ) {
            // With lastID cleared, the next show treats any ID as new, which also resets the swap
            // and colour mode.
            lastID = 0;
            bPunktRechts = true;
            bPunktLinks = true;
            stereotiefenindex[0] = 0;
            stereotiefenindex[1] = 2;
            stereotiefenindex[2] = 3;
            bstereotiefenChangeRL[0] = false;
            bstereotiefenChangeRL[1] = false;
            bstereotiefenChangeRL[2] = false;
        }
        return true;
    }

    public int[] GetIDs(){
        // Device class 3 is offered none of these tests. Otherwise the field itself is returned,
        // not a copy.
        if( myActivity.theDevClass == 3 )
            return new int[] {};

        return myIDs;
    }

    // scales a size given for 6 m viewing distance to pixels at the current distance and pitch
    private int calcFactor6m(int value ) {
        // The cast truncates: distance 3000 and pitch 0.2 turn value 100 into 3000/6000*100/0.2 =
        // 250.
        return (int) ((double) myActivity.theDistance / 6000.0 * value / myActivity.thePitch);
    }

}
