/*
 * Provides the "Leading Eye" dominance tests, which draw a left and a right picture into the
 * activity's two work images and pass them to the screen helper for display. show maps a test ID
 * to one of three drawings: striped grids, a cat/dog picture pair, or a chevron figure in a
 * rounded frame. It then sets background, test field and contrast, calls the matching Draw method
 * and records the ID in lastID. bChangeRL, toggled by InterpreteCommand, swaps which output image
 * receives each half of the grid and chevron drawings. Stop clears both fields, so the next show
 * reloads the background.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import java.util.Locale;

class SpecDominanz implements Spec_Base
{
    /**
     * Supplies scaling (CalcD, CalcFaktor55), the screen helper and the work images; set by the
     * constructor and again by Init.
     */
    MainActivity myActivity;
    /**
     * When true, the grid and chevron drawings put the left image's content into the right image
     * and vice versa; the cat/dog drawing resets it to false.
     */
    boolean bChangeRL = false;
    /**
     * ID of the last test shown; show compares against it to skip reloading the background for a
     * repeat, and Stop sets it to -1 to force a reload.
     */
    int lastID = 0;

    @Override
    public boolean CanStart(int id)
    {
        return false;
    }

    SpecDominanz(Context aContext)
    {
        myActivity = (MainActivity) aContext;
    }

    public String GetSerialDesc()
    {
        // Builds ESC, 'S', '2' or '0' for the swap flag, "011000s", lastID zero-padded to five
        // digits and the name, then the screen helper's own text and CRLF; e.g. lastID 23332
        // unswapped gives ESC S0011000s23332Leading Eye. After Stop, -1 is formatted as -0001.
        return String.format(Locale.US, "\u001BS" + (bChangeRL ? "2" : "0") + "011000s%05d%s",lastID, GetName(lastID)) +
                myActivity.screenHelper.GetSerialDesc()
                +"\r\n";
    }

    public void Init(Context aContext)
    {
        myActivity = (MainActivity) aContext; // Typecast.
    }

    public boolean Start(Image aDest, int anID)
    {
        return false;
    }

    public boolean Stop(int anID)
    {
        bChangeRL = false;
        // -1 matches no offered ID, so the next show of any test passes the anID != lastID check
        // and reloads the background.
        lastID = -1;
        return true;
    }

    public boolean InterpreteCommand(String aCmd)
    {
        // "K" commands carry a numeric code; only code 27 is handled, toggling the swap flag,
        // which takes effect at the next draw.
        if (aCmd.startsWith("K"))
        {
            int SpecID = myActivity.atoi(aCmd.substring(1));
            if( SpecID == 27) { //Änderung rechts links
                bChangeRL = !bChangeRL;
                return true;
            } else {
                return false;
            }
        } else { // local command
            // Any other command is accepted without any action, but only if it starts with "F",
            // has at least three characters and its second character is X, Y, Z or O; e.g. "FX1"
            // gives true, "FX" and "FA1" give false.
            return (aCmd.startsWith("F") && aCmd.length() >= 3) && (aCmd.charAt(1) == 'X' || aCmd.charAt(1) == 'Y'|| aCmd.charAt(1) == 'Z'|| aCmd.charAt(1) == 'O');
        }
    }

    public boolean touched(int x, int y)
    {
        return false;
    }

    /**
     * These tests are rendered by show, which draws both work images itself; this single-image
     * path reports that nothing was drawn.
     */
    public boolean GetImage(Image aDest, int anID)
    {
        return false;
    }

    public boolean GetStereoImages(Image aDestL, Image aDestR, int anID)
    {
        return false;
    }

    /**
     * Draws two eight-stripe blocks, one on each side of a thick vertical center bar. The left
     * block has vertical stripes in the left image and horizontal ones in the right image; the
     * right block is the other way round, so the two images show different orientations at the
     * same place.
     */
    public void DrawDominanzGitter(Image aImageLeft, Image aImageRight, int anID)
    {
        Image theRightImage, theLeftImage;
        theRightImage = bChangeRL ? aImageLeft : aImageRight;
        theLeftImage = bChangeRL ? aImageRight : aImageLeft;

        // gap is the stripe thickness unit; w = 15 gap spans eight stripes and seven spaces, and
        // d2 = 10 gap is the distance from the center to each block; e.g. CalcD(400) = 20 gives
        // gap 4, w 60, d2 40.
        int gap = myActivity.CalcD(400) / 5;
        int w = 8 * gap + 7 * gap;
        int d2 = gap * 10;
        int cx = theLeftImage.GetWidth() / 2;
        int cy = theLeftImage.GetHeight() / 2;
        // h and w2 (1.2 h) only size the test field; h is capped at 90% of the image height, e.g.
        // a 1000-pixel-high image caps h at 900 and w2 at 1080.
        int h = 16 * myActivity.CalcD(500);
        if (h > theLeftImage.GetHeight() * 90 / 100)
            h = theLeftImage.GetHeight() * 90 / 100;
        int w2 = h * 12 / 10;
         myActivity.screenHelper.setTestfeld(myActivity.screenHelper.getBackgroundHeaderinfo().testfeld, 0, 0,  w2, h);

        int bgFillColor = Color.TRANSPARENT;
        // ID 23332 gets an opaque white ground in both images; other grid IDs keep the images
        // transparent, so the background set in show stays visible.
        if (anID == 23332) {
            bgFillColor = Color.WHITE;
            theLeftImage.Fill(bgFillColor);
            theRightImage.Fill(bgFillColor);
        } else {
            theLeftImage.fillTransparent();
            theRightImage.fillTransparent();
        }

        int col = Color.BLACK;
        // The center bar is 6.6 gap thick and 32 gap tall, identical in both images.
        int strichDicke = (int) (gap * 6.6);
        theLeftImage.Line(cx, cy - 8 * gap * 2, cx, cy + 8 * gap * 2, strichDicke, col);
        theRightImage.Line(cx, cy - 8 * gap * 2, cx, cy + 8 * gap * 2, strichDicke, col);

        // Einzelkreis Strichraster:
        int x = cx - d2 - w;
        // Both blocks share this top edge, are w square and are centered vertically on cy.
        int y = cy - w / 2;
        // senkrechte Striche Left
        for (int i = 0; i < 8; i++) {
            // Stripe i is gap thick and centered at gap/2 + 2 gap·i from the block edge, so it
            // covers 2i to 2i+1 gap and the eighth stripe ends exactly at w.
            theLeftImage.Line(x + gap / 2 + i * 2 * gap, y, x + gap / 2 + i * 2 * gap, y + w, gap, col);
        }
        // waagerechte Striche Right
        for (int i = 0; i < 8; i++) {
            theRightImage.Line(x, y + gap / 2 + i * 2 * gap, x + w, y + gap / 2 + i * 2 * gap, gap, col);
        }
        // Doppelkreis Strichraster:
        x = cx + d2;
        // senkrechte Striche Right
        for (int i = 0; i < 8; i++) {
            theRightImage.Line(x + gap / 2 + i * 2 * gap, y, x + gap / 2 + i * 2 * gap, y + w, gap, col);
        }
        // waagerechte Striche Left
        for (int i = 0; i < 8; i++) {
            theLeftImage.Line(x, y + gap / 2 + i * 2 * gap, x + w, y + gap / 2 + i * 2 * gap, gap, col);
        }
    }

    /**
     * Puts the cat picture in the left image and the dog picture in the right, both centered and
     * scaled by one shared factor. The swap flag is reset here, so it never applies to this test.
     */
    public void DrawDominanzHundKatze(Image aImageLeft, Image aImageRight)
    {
        int h = 16 * myActivity.CalcD(500);
        if (h > aImageLeft.GetHeight() * 90 / 100)
            h = aImageLeft.GetHeight() * 90 / 100;

        // Both source pictures are temporary Image objects, recycled at the end once copied into
        // the work images.
        Image theImageHund = new Image(myActivity, (ImageView) myActivity.findViewById(R.id.LayerTestZeichen), R.drawable.dominanz_hund, false);
        Image theImageKatze = new Image(myActivity, (ImageView) myActivity.findViewById(R.id.LayerTestZeichen), R.drawable.dominanz_katze, false);

        bChangeRL = false;
        float fullscreenfactor = 1.0f;
        // The test field is two thirds of h wide and h high.
        myActivity.screenHelper.setTestfeld(myActivity.screenHelper.getBackgroundHeaderinfo().testfeld, 0, 0,  h * 2 / 3, h);

        // h*3/4 is integer arithmetic before the float conversion. The scale is the smallest of 1,
        // target/cat height and target/dog height, so pictures are only shrunk; e.g. h 800 gives
        // target 600, and a 1200-pixel cat with an 800-pixel dog gives factor 0.5.
        float fDesiredHeight = h * 3 / 4;
        float katzehoher = fDesiredHeight / theImageKatze.GetHeight();
        if (katzehoher < 1.0f)  fullscreenfactor = katzehoher;
        float hundhoher = fDesiredHeight / theImageHund.GetHeight();
        if (hundhoher < fullscreenfactor) fullscreenfactor = hundhoher;

        aImageLeft.fillTransparent();
        aImageRight.fillTransparent();
        aImageLeft.InsertScaled(theImageKatze.GetBitmap(), fullscreenfactor, aImageLeft.GetWidth() / 2, aImageLeft.GetHeight() / 2);
        aImageRight.InsertScaled(theImageHund.GetBitmap(), fullscreenfactor, aImageRight.GetWidth() / 2, aImageRight.GetHeight() / 2);
        theImageKatze.recycle();
        theImageHund.recycle();
    }


    // ###################### Weiler #########################
    public void DrawDominanzWeiler(Image aImageLeft, Image aImageRight, int anID) {
        // Draws three stacked rows of chevrons plus one half-size chevron in one image, and the
        // same pattern flipped vertically in the other. Each vertex also gets a Circle with radii
        // 0 and ring_stroke/2. Both images get the same rounded frame around the 4r by 4r area
        // centered on cx, cy.
        Image theRightImage, theLeftImage;
        // Strokes scale with r and are rounded up to even numbers so that their halves, used as
        // radii, are exact; e.g. r 34 gives ring_stroke 11.9 → 11 → 12, line_stroke 5.78 → 5 → 6
        // and abstand_ringe 18.
        int r = (int)(17 * myActivity.CalcFaktor55());
        int ring_stroke = (int) (r * 0.35);
        if(ring_stroke%2 !=0) ring_stroke++;
        int line_stroke = (int) (r * 0.17);
        if(line_stroke%2 !=0) line_stroke++;
        int abstand_ringe = line_stroke * 3;
        int cx = aImageLeft.GetWidth() / 2;
        int cy = aImageLeft.GetHeight() / 2;

        int col1 = Color.WHITE;

        aImageLeft.fillTransparent();
        aImageRight.fillTransparent();

        // Figures are white by default, black when the parallax is zero or for ID 35232.
        if(myActivity.screenHelper.getParallaxe() == 0) col1 = Color.BLACK;
        if (anID == 35232) col1 = Color.BLACK;

        theLeftImage = bChangeRL ? aImageRight : aImageLeft;
        theRightImage = bChangeRL ? aImageLeft : aImageRight;

        //Weitere Ringreihen
        for(int row = 0; row < 3; row++) {
            // Row n shifts the chevron by r·n; the outer points sit at cy - r·n and the middle
            // point 2r further along y.
            int x = cx - r*2;
            int y = cy - r*row;
            theLeftImage.Circle(x, y,  0, ring_stroke/2, col1);
            x = cx ;
            y = cy + r * 2 - r*row;
            theLeftImage.Circle(x, y,  0, ring_stroke/2, col1);
            x = cx + r * 2;
            y = cy  - r*row;
            theLeftImage.Circle(x, y,  0, ring_stroke/2, col1);

            theLeftImage.Line(cx-r*2,     cy - r*row, cx,       cy+r*2 - r*row, ring_stroke, col1);
            theLeftImage.Line(cx+r*2,     cy - r*row, cx,       cy+r*2 - r*row, ring_stroke, col1);
        }

        // Drei Punkte
        int x = cx - r * 1;
        int y = cy - r * 2;
        theLeftImage.Circle(x, y, 0, ring_stroke / 2, col1);
        x = cx;
        y = cy - r * 1;
        theLeftImage.Circle(x, y, 0, ring_stroke / 2, col1);
        x = cx + r * 1;
        y = cy - r * 2;
        theLeftImage.Circle(x, y, 0, ring_stroke / 2, col1);

        theLeftImage.Line(cx - r * 1, cy - r * 2, cx, cy - r * 1, ring_stroke, col1);
        theLeftImage.Line(cx, cy - r * 1, cx + r * 1, cy - r * 2, ring_stroke, col1);

        //Weitere Ringreihen
        for(int row = 0; row < 3; row++) {
            // Same chevrons as in the left image, but the middle point now sits 2r before the
            // outer points along y, flipping the shape.
            x = cx - r*2;
            y = cy + r * 2 - r*row;
            theRightImage.Circle(x, y,  0, ring_stroke/2, col1);
            x = cx;
            y = cy - r * row;
            theRightImage.Circle(x, y,  0, ring_stroke/2, col1);
            x = cx + r * 2;
            y = cy + r * 2 - r*row;
            theRightImage.Circle(x, y,  0, ring_stroke/2, col1);

            theRightImage.Line(cx-r*2,     cy + r*2 - r*row, cx,       cy - r*row, ring_stroke, col1);
            theRightImage.Line(cx,     cy - r*row, cx+r*2,       cy + r*2 - r*row, ring_stroke, col1);
        }

        //Drei Punkte
        x = cx - r;
        y = cy + r * 2;
        theRightImage.Circle(x, y, 0, ring_stroke / 2, col1);
        x = cx;
        y = cy + r;
        theRightImage.Circle(x, y, 0, ring_stroke / 2, col1);
        x = cx + r;
        y = cy + r * 2;
        theRightImage.Circle(x, y, 0, ring_stroke / 2, col1);

        theRightImage.Line(cx - r, cy + r * 2, cx, cy + r, ring_stroke, col1);
        theRightImage.Line(cx, cy + r, cx + r, cy + r * 2, ring_stroke, col1);


        //Quadrat im linken Bild
        theLeftImage.Line(cx-r*2, cy-r*2-abstand_ringe, cx+r*2, cy-r*2-abstand_ringe, line_stroke, col1);
        // The frame's sides lie abstand_ringe outside the 4r square and stop at its corner
        // coordinates, leaving the corners to the arcs.
        theLeftImage.Line(cx-r*2-abstand_ringe, cy-r*2, cx-r*2-abstand_ringe, cy+r*2, line_stroke, col1);
        theLeftImage.Line(cx+r*2+abstand_ringe, cy-r*2, cx+r*2+abstand_ringe, cy+r*2, line_stroke, col1);
        theLeftImage.Line(cx-r*2, cy+r*2+abstand_ringe, cx+r*2, cy+r*2+abstand_ringe, line_stroke, col1);

        // Corner arcs are centered on the square's corners with radii abstand_ringe ±
        // line_stroke/2, so each is line_stroke wide and joins the ends of the straight sides; the
        // last argument differs per corner.
        theLeftImage.Circle(cx-r*2, cy-r*2, abstand_ringe-line_stroke/2, abstand_ringe+line_stroke/2, col1, 2);
        theLeftImage.Circle(cx+r*2, cy-r*2, abstand_ringe-line_stroke/2, abstand_ringe+line_stroke/2, col1, 1);
        theLeftImage.Circle(cx-r*2, cy+r*2, abstand_ringe-line_stroke/2, abstand_ringe+line_stroke/2, col1, 4);
        theLeftImage.Circle(cx+r*2, cy+r*2, abstand_ringe-line_stroke/2, abstand_ringe+line_stroke/2, col1, 8);

        //Quadrat im rechten Bild
        theRightImage.Line(cx-r*2, cy-r*2-abstand_ringe, cx+r*2, cy-r*2-abstand_ringe, line_stroke, col1);
        // The right image gets an identical frame.
        theRightImage.Line(cx-r*2-abstand_ringe, cy-r*2, cx-r*2-abstand_ringe, cy+r*2, line_stroke, col1);
        theRightImage.Line(cx+r*2+abstand_ringe, cy-r*2, cx+r*2+abstand_ringe, cy+r*2, line_stroke, col1);
        theRightImage.Line(cx-r*2, cy+r*2+abstand_ringe, cx+r*2, cy+r*2+abstand_ringe, line_stroke, col1);

        theRightImage.Circle(cx-r*2, cy-r*2, abstand_ringe-line_stroke/2, abstand_ringe+line_stroke/2, col1, 2);
        theRightImage.Circle(cx+r*2, cy-r*2, abstand_ringe-line_stroke/2, abstand_ringe+line_stroke/2, col1, 1);
        theRightImage.Circle(cx-r*2, cy+r*2, abstand_ringe-line_stroke/2, abstand_ringe+line_stroke/2, col1, 4);
        theRightImage.Circle(cx+r*2, cy+r*2, abstand_ringe-line_stroke/2, abstand_ringe+line_stroke/2, col1, 8);

        return;
    }

    public boolean show(int anID)
    {

        // Background setup runs only for a new ID with a non-empty base filename. An empty
        // filename selects a white background instead, and repeating the last ID leaves the
        // background unchanged.
        String fn = Spec_Factory.getBaseFilename(anID, 0); // HG Bild hinterlegen
        if( (fn != null) && (!fn.isEmpty()) && (anID!=lastID)) {
            myActivity.screenHelper.set4O(false);
            myActivity.screenHelper.setParallaxe(myActivity.theSpecs.getParallaxeFromTestID(anID));
            myActivity.screenHelper.setBackgroundBasefile(fn);

        } else if(fn.isEmpty()) {
            myActivity.screenHelper.setBackgroundUnichrome(Color.WHITE);
        }
        // Cleared here; each Draw method sets its own test field afterwards.
        myActivity.screenHelper.setTestfeld(ScreenHelper.TF_NONE);
        myActivity.screenHelper.setContrast(100000);

        int aSpecID = anID;
        boolean bGraphic = false;
        // The three base IDs are used directly; others are mapped by their last three digits, e.g.
        // 27432 % 1000 = 432 selects the cat/dog test. Anything outside 230–232, 330–332 and
        // 430–432 returns false without drawing.
        if (aSpecID == 23232 || aSpecID == 23332 || aSpecID == 23432) {
            bGraphic = true;
        } else {
            switch (aSpecID % 1000) {
                case 230:
                case 231:
                case 232:
                    aSpecID = 23232; // Weiler
                    bGraphic = true;
                    break;
                case 330:
                case 331:
                case 332:
                    aSpecID = 23332; // Gitter
                    bGraphic = true;
                    break;
                case 430:
                case 431:
                case 432:
                    aSpecID = 23432; // Hund
                    bGraphic = true;
                    break;
                default:
                    break;
            }
        }
        if (!bGraphic) {
            return false;
        }

        if (aSpecID == 23232) { // Weiler
            // The draw methods get the original anID, not the mapped one, so the ID checks for
            // 23332 (white grid ground) and 35232 (black figures) still work.
            DrawDominanzWeiler(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, anID);
        }

        if (aSpecID == 23332) { // Gitter
            DrawDominanzGitter(myActivity.theWorkImageLeft,  myActivity.theWorkImageRight, anID);
        }

        if (aSpecID == 23432) { // Hund
            DrawDominanzHundKatze(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
        }

        myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
        myActivity.screenHelper.setDesc(null); //No additional SubText

        // lastID is updated before the helper's show call, so it is recorded whatever that call
        // returns; the method returns true only when it returns 0.
        lastID = anID;
        if (myActivity.screenHelper.show()==0) {
            return true;
        } else {
            return false;
        }
    }


    public String GetName(int anID)
    {
        // Every ID shares this name.
        return "Leading Eye";
    }

    // returns an ID list of offered Specs
    public int[] GetIDs()
    {
        // Tests are offered only for device class 1 or a SEP_MIRRORS license. Each row is one
        // number range with a grid (x332), a cat/dog (x432) and a chevron (x232) variant, and the
        // 24xxx row is listed only when isUserBGAvailable(0) is positive.
        if (myActivity.theDevClass == 1
            || myActivity.theSepLicensed == MainActivity.SEP_MIRRORS) {
            if(myActivity.isUserBGAvailable(0) > 0) {
                return new int[] { 23332, 23432, 23232,
                                   24332, 24432, 24232,
                                   25332, 25432, 25232,
                                   26332, 26432, 26232,
                                   27332, 27432, 27232,
                                   28332, 28432, 28232,
                                   29332, 29432, 29232,
                                   30332, 30432, 30232,
                                   31332, 31432, 31232,
                                   32332, 32432, 32232,
                                   33332, 33432, 33232,
                                   34332, 34432, 34232,
                                   35332, 35432, 35232};
            } else {
                return new int[] { 23332, 23432, 23232,
                                   25332, 25432, 25232,
                                   26332, 26432, 26232,
                                   27332, 27432, 27232,
                                   28332, 28432, 28232,
                                   29332, 29432, 29232,
                                   30332, 30432, 30232,
                                   31332, 31432, 31232,
                                   32332, 32432, 32232,
                                   33332, 33432, 33232,
                                   34332, 34432, 34232,
                                   35332, 35432, 35232};
            }
        }
        // Any other device or license offers no tests.
        return new int[] {};
    }

}
