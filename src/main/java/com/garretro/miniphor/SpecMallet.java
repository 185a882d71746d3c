/*
 * Draws a stereo test pattern into a left and a right image: a white disk crossed by a black bar,
 * upright for ID 2937 and lying for ID 2837, with a short black marker beside the bar that sits on
 * one side in one image and on the other side in the other. show picks the screen helper's
 * background, renders into the activity's two work images through GetStereoImages and hands them
 * to the helper. Sizes are recomputed by CalcSizes on every draw. bChangeRL swaps which image gets
 * which marker and is reported by GetSerialDesc with lastID.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;

class SpecMallet implements Spec_Base {

    SpecMallet(Context context) {
        myActivity = (MainActivity) context;
    }

    MainActivity myActivity;
    /**
     * Set only in GetStereoImages; until a pattern is drawn it stays 0, so GetSerialDesc then
     * sends 00000 and an empty name.
     */
    int lastID;                       // last created pattern id
    /**
     * When true the markers of the left and right images trade sides; a K27 command toggles it and
     * Init, Stop or a new pattern clear it.
     */
    boolean bChangeRL;
    int height, width;
    int outerRadius;
    int ringRadius;
    int thickness, gap;

    @Override
    public void Init(Context context) {
        bChangeRL = false;
        if ((context != null)) myActivity = (MainActivity) context;
    }

    @Override
    public int[] GetIDs() {
        // GetStereoImages checks requests against this list, so on device class 3 every draw
        // request returns false.
        int[] theIDs = {2837, 2937}; // horizontal und vertikal
        // exclude pattern for device class 3
        if (myActivity.theDevClass == 3) theIDs = new int[0];
        return theIDs;
    }

    @Override
    public boolean CanStart(int patID) {
        return false;
    }

    /**
     * Example with CalcFaktor55 at 1.0: outerRadius 105, height 189, width 189 * 13 / 46 = 53,
     * thickness 6, ringRadius 26 - 3 = 23, gap 105 - 26 - 18 = 61.
     */
    void CalcSizes() {
        outerRadius = (int) (myActivity.CalcFaktor55() * 105.0);
        height = (int) (2 * outerRadius * 0.90);
        width = height * 13 / 46;
        thickness = (int) (height / 30.0);
        ringRadius = width / 2 - thickness / 2;
        gap = outerRadius - width / 2 - 3 * thickness;
    }

    @Override
    public boolean GetImage(Image resultImage, int patID) {
        return false;
    }

    @Override
    public boolean Start(Image leftImage, int patID) {
        return false;
    }

    @Override
    public boolean GetStereoImages(Image leftImage, Image rightImage, int patID) {
        int i;
        boolean ok = false;
        int mitte_x, mitte_y;
        int links, rechts, ober, unten;
        boolean bVertical;

        int[] theIDs = GetIDs();
        // Linear search; if patID is not in GetIDs the loop ends with i equal to the length and
        // nothing is drawn.
        for (i = 0; i < theIDs.length; i++) if (theIDs[i] == patID) break;
        if (i == theIDs.length) return false;

        // Moving to another pattern drops a swap made for the previous one.
        if (patID != lastID) bChangeRL = false;
        lastID = patID;
        bVertical = patID == 2937;
        CalcSizes();

        mitte_x = leftImage.GetWidth() / 2;
        mitte_y = leftImage.GetHeight() / 2;


        // The bar box is width by height upright or height by width lying, centred on the image;
        // the -1 makes rechts and unten inclusive, e.g. width 53 and mitte_x 400 give links 374
        // and rechts 426.
        if (bVertical) {
            links = mitte_x - width / 2;
            rechts = links + width - 1;
            ober = mitte_y - height / 2;
            unten = ober + height - 1;
        } else {
            links = mitte_x - height / 2;
            rechts = links + height - 1;
            ober = mitte_y - width / 2;
            unten = ober + width - 1;
        }


        // With theSep 0 the area outside the disk stays transparent so show's grey background
        // shows through; otherwise both images turn black to match show's black background.
        if (myActivity.theSep == 0) {
            leftImage.fillTransparent();
            rightImage.fillTransparent();
        } else {
            leftImage.Fill(Color.BLACK);
            rightImage.Fill(Color.BLACK);
        }
        // Layer order matters: disk first, then the black bar over it, then marker, white rings
        // and diagonals over the bar, and last the black edge strokes.
        leftImage.Circle(mitte_x, mitte_y, 0, outerRadius, Color.WHITE);
        rightImage.Circle(mitte_x, mitte_y, 0, outerRadius, Color.WHITE);

        if (bVertical) {
            leftImage.Rect(links, ober, rechts, unten, Color.BLACK);
            rightImage.Rect(links, ober, rechts, unten, Color.BLACK);


            // Each marker is 3 * thickness / 2 thick (9 in the example) and runs from 2 *
            // thickness inside the disk edge to thickness short of the bar; unswapped, the left
            // image gets it left of the bar and the right image right of it.
            if (bChangeRL) {
                rightImage.Line(links - thickness - gap, mitte_y, links - thickness, mitte_y, 3 * thickness / 2, Color.BLACK);
                leftImage.Line(rechts + thickness + gap, mitte_y, rechts + thickness, mitte_y, 3 * thickness / 2, Color.BLACK);
            } else {
                leftImage.Line(links - thickness - gap, mitte_y, links - thickness, mitte_y, 3 * thickness / 2, Color.BLACK);
                rightImage.Line(rechts + thickness + gap, mitte_y, rechts + thickness, mitte_y, 3 * thickness / 2, Color.BLACK);
            }


            // Rings centred width + thickness below and above the centre, with radii from
            // ringRadius - thickness to ringRadius.
            leftImage.Circle(mitte_x, mitte_y + width + thickness, ringRadius - thickness, ringRadius, Color.WHITE);
            rightImage.Circle(mitte_x, mitte_y + width + thickness, ringRadius - thickness, ringRadius, Color.WHITE);

            leftImage.Circle(mitte_x, mitte_y - width - thickness, ringRadius - thickness, ringRadius, Color.WHITE);
            rightImage.Circle(mitte_x, mitte_y - width - thickness, ringRadius - thickness, ringRadius, Color.WHITE);
            // The two diagonals run corner to corner of a square of side width + 2 * thickness
            // around the centre, forming a white X across the bar.
            leftImage.Line(mitte_x - width / 2 - thickness, mitte_y - width / 2 - thickness, mitte_x + width / 2 + thickness, mitte_y + width / 2 + thickness, thickness, Color.WHITE);
            rightImage.Line(mitte_x - width / 2 - thickness, mitte_y - width / 2 - thickness, mitte_x + width / 2 + thickness, mitte_y + width / 2 + thickness, thickness, Color.WHITE);
            leftImage.Line(mitte_x - width / 2 - thickness, mitte_y + width / 2 + thickness, mitte_x + width / 2 + thickness, mitte_y - width / 2 - thickness, thickness, Color.WHITE);
            rightImage.Line(mitte_x - width / 2 - thickness, mitte_y + width / 2 + thickness, mitte_x + width / 2 + thickness, mitte_y - width / 2 - thickness, thickness, Color.WHITE);

            // Edge stroke width is half the thickness made odd: thickness 6 gives 3, thickness 8
            // gives 4 and then 5.
            int dicke = thickness / 2;
            if ((dicke % 2) == 0) ++dicke;

            // Each stroke's centre lies dicke / 2 inside the bar edge and it spans the bar's full
            // height.
            leftImage.Line(links + dicke / 2, mitte_y - height / 2, links + dicke / 2, mitte_y + height / 2, dicke, Color.BLACK);
            rightImage.Line(links + dicke / 2, mitte_y - height / 2, links + dicke / 2, mitte_y + height / 2, dicke, Color.BLACK);
            leftImage.Line(rechts - dicke / 2, mitte_y - height / 2, rechts - dicke / 2, mitte_y + height / 2, dicke, Color.BLACK);
            rightImage.Line(rechts - dicke / 2, mitte_y - height / 2, rechts - dicke / 2, mitte_y + height / 2, dicke, Color.BLACK);
        } else {
            leftImage.Rect(links, ober, rechts, unten, Color.BLACK);
            rightImage.Rect(links, ober, rechts, unten, Color.BLACK);

            if (bChangeRL) {
                // Lying bar: swapped, the left image gets the marker above the bar and the right
                // image below; unswapped is the reverse. ober equals mitte_y - width / 2, so both
                // markers sit the same distance from the bar.
                leftImage.Line(mitte_x, ober - thickness - gap, mitte_x, ober - thickness, 3 * thickness / 2, Color.BLACK);
                rightImage.Line(mitte_x, mitte_y + width / 2 + thickness + gap, mitte_x, mitte_y + width / 2 + thickness, 3 * thickness / 2, Color.BLACK);
            } else {
                rightImage.Line(mitte_x, ober - thickness - gap, mitte_x, ober - thickness, 3 * thickness / 2, Color.BLACK);
                leftImage.Line(mitte_x, mitte_y + width / 2 + thickness + gap, mitte_x, mitte_y + width / 2 + thickness, 3 * thickness / 2, Color.BLACK);
            }

            // Here the rings sit left and right of the centre instead of above and below.
            leftImage.Circle(mitte_x - width - thickness, mitte_y, ringRadius - thickness, ringRadius, Color.WHITE);
            rightImage.Circle(mitte_x - width - thickness, mitte_y, ringRadius - thickness, ringRadius, Color.WHITE);
            leftImage.Circle(mitte_x + width + thickness, mitte_y, ringRadius - thickness, ringRadius, Color.WHITE);
            rightImage.Circle(mitte_x + width + thickness, mitte_y, ringRadius - thickness, ringRadius, Color.WHITE);
            leftImage.Line(mitte_x - width / 2 - thickness, mitte_y - width / 2 - thickness, mitte_x + width / 2 + thickness, mitte_y + width / 2 + thickness, thickness, Color.WHITE);
            rightImage.Line(mitte_x - width / 2 - thickness, mitte_y - width / 2 - thickness, mitte_x + width / 2 + thickness, mitte_y + width / 2 + thickness, thickness, Color.WHITE);
            leftImage.Line(mitte_x - width / 2 - thickness, mitte_y + width / 2 + thickness, mitte_x + width / 2 + thickness, mitte_y - width / 2 - thickness, thickness, Color.WHITE);
            rightImage.Line(mitte_x - width / 2 - thickness, mitte_y + width / 2 + thickness, mitte_x + width / 2 + thickness, mitte_y - width / 2 - thickness, thickness, Color.WHITE);

            int dicke = thickness / 2;
            if ((dicke % 2) == 0) ++dicke;

            // Edge strokes run along the bottom and top edges over the X's width, width + 2 *
            // thickness.
            leftImage.Line(mitte_x - width / 2 - thickness, unten - dicke / 2, mitte_x + width / 2 + thickness, unten - dicke / 2, dicke, Color.BLACK);
            rightImage.Line(mitte_x - width / 2 - thickness, unten - dicke / 2, mitte_x + width / 2 + thickness, unten - dicke / 2, dicke, Color.BLACK);
            leftImage.Line(mitte_x - width / 2 - thickness, ober + dicke / 2, mitte_x + width / 2 + thickness, ober + dicke / 2, dicke, Color.BLACK);
            rightImage.Line(mitte_x - width / 2 - thickness, ober + dicke / 2, mitte_x + width / 2 + thickness, ober + dicke / 2, dicke, Color.BLACK);
        }


        // Once the ID is accepted, drawing always reports success.
        ok = true;
        return ok;
    }

    @Override
    public String GetName(int patID) {
        switch (patID) {
            case 2837:
                return "Mallet horizontal";
            case 2937:
                return "Mallet vertikal";
            default:
                // Any other ID, including a lastID of 0, gives an empty name.
                return "";
        }
    }


    @Override
    public boolean InterpreteCommand(String cmd) {
        boolean ok = false;

        // Any command beginning with K27 toggles the swap; every other command returns false.
        if (cmd.startsWith("K27")) {
            bChangeRL = !bChangeRL;
            ok = true;
        }
        return ok;
    }

    @Override
    public boolean touched(int x, int y) {
        return false;
    }

    @Override
    public boolean Stop(int patID) {
        // Clears the swap but reports false.
        bChangeRL = false;
        return false;
    }

    @Override
    public String GetSerialDesc() {
        // Example: lastID 2937, unswapped, gives ESC, then S0011000s02937Mallet vertikal and CR
        // LF; the character after S becomes 2 when swapped.
        return (String.format(Locale.US,"%cS%c011000s%05d%s\r\n", (char) 27, bChangeRL ? '2' : '0', lastID, GetName(lastID)));
    }


    @Override
    public boolean show(int patID) {
        boolean ok = false;
        myActivity.screenHelper.setDefaults();

        // The grey background pairs with the transparent fill that GetStereoImages uses for theSep
        // 0.
        if (myActivity.theSep == 0) myActivity.screenHelper.setBackgroundUnichrome(myActivity.mkhGrey);
        else myActivity.screenHelper.setBackgroundUnichrome(Color.BLACK);

        ok = GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, patID);
        if (ok) {
            myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
            // A non-zero result from the helper's show counts as failure.
            if (myActivity.screenHelper.show() != 0) ok = false;
        }
        return ok;
    }
}
