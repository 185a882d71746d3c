/*
 * Builds a pair of stereo test images, one for each of the two work images (im and imR), for a
 * fixed set of test IDs that share mutable state. show() prepares the screen helper, sets
 * bCalcForShow and calls GetStereoImages on the activity's left and right work images.
 * GetStereoImages checks the key against GetIDs, resets state when the key changes, and picks
 * bValenz and the parallax from the key. It then calls CalcSizes to fill the geometry fields and
 * hands off to one of three drawing methods. InterpreteCommand changes the side flip, the parallax
 * toggle and the step count between draws, and GetSerialDesc reports them with lastID.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.Locale;

class SpecStereo implements Spec_Base {
	/**
	 * Set by casting the Context, so a Context that is not a MainActivity throws
	 * ClassCastException here and in Init.
	 */
	MainActivity myActivity;

	/**
	 * Scale factor taken from CalcFaktor55() in CalcSizes; the triangle and Essilor sizes are
	 * constants times this value, so CalcSizes must run before those drawings.
	 */
	double faktor55;

    /**
     * Cleared by Init, Stop and any change of key in GetStereoImages; when true, GetSerialDesc
     * sends digit '2' instead of '0'.
     */
    boolean bChangeRL = false;      // wird in InterpreteCommand() geändert
    /**
     * Holds bChangeRL as of the previous GetStereoImages call; a difference while the key stays
     * the same marks a side-only change.
     */
    boolean bLastChangeRL = false;
    /**
     * Reset to 20 or 11 on every GetStereoImages call; GetSerialDesc truncates it to int, and
     * getStereoDreiecke picks the wide line layout when it is above 15.
     */
    double parallaxe;
    /**
     * When true, GetStereoImages swaps the key's default parallax between 20 and 11.
     */
    boolean bChangeParallaxe = false;

	/**
	 * Used only while lastID is 12337; CalcSizes and GetSerialDesc both use twice this count as
	 * the parallax, so 3 steps give 6.
	 */
	int num2MinSteps = 0;

    /**
     * When true, getStereoDreiecke draws only the triangles and skips the centre circle and lines.
     */
    boolean bOnlyRLChange = false;
    /**
     * True only during show(); it makes GetStereoImages draw through the screen2 mapping instead
     * of framing the images with mkhRahmen.
     */
    boolean bCalcForShow = false;

    SpecStereo(Context context) {
		myActivity = (MainActivity) context;
	}

	@Override
	public void Init(Context context) {
        bChangeRL = false;
        if (context != null) myActivity = (MainActivity) context;
	}

	@Override
	public boolean show(int key) {
	    boolean ok;
        myActivity.screenHelper.setDefaults();
        myActivity.screenHelper.setBackgroundMKH(Color.WHITE);

        bCalcForShow = true;
        if (myActivity.screen2 != null) myActivity.screen2.showChanges(false);
        ok = GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, key);
        if (ok) {
            myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
            if (myActivity.screenHelper.show() != 0) ok = false;
        }
        bCalcForShow = false;
        if (myActivity.screen2 != null) myActivity.screen2.showChanges(true);
        return ok;
	}

	@Override
	public boolean GetImage(Image im, int key) {
		return false;
	}

	@Override
	public boolean touched(int mx, int my) {
		return false;
	}

	@Override
	public boolean InterpreteCommand(String line) {
	    int code = 0;
        if(line.startsWith("K")) code = myActivity.atoi(line.substring(1));
        if (code == 27) {
            bChangeRL = !bChangeRL;
            return true;
        }
        if (lastID == 12337) {
	        if(code == 26) {
                num2MinSteps++;
                return true;
            }
            if(code == 92) {
                num2MinSteps += 10;
                return true;
            }
            if(code == 28) {
                num2MinSteps--;
                return true;
            }
            if(code == 90) {
                num2MinSteps -= 10;
                return true;
            }
        }
        // True comes back only when the flag really flips; a second 26 with lastID 12237 finds
        // bChangeParallaxe already true and falls through to false.
        if (lastID == 12637 || lastID == 12237) {
            if(code == 26) {
                if (!bChangeParallaxe) {
                    bChangeParallaxe = true;
                    return true;
                }
            }
            if(code == 28) {
                if (bChangeParallaxe) {
                    bChangeParallaxe = false;
                    return true;
                }
            }
        }
        if (lastID == 12437 || lastID == 12037) {   // umgekehrte Steuerung
            if(code== 26) {
                if (bChangeParallaxe) {
                    bChangeParallaxe = false;
                    return true;
                }
            }
            if(code == 28) {
                if (!bChangeParallaxe) {
                    bChangeParallaxe = true;
                    return true;
                }
            }
        }
	    return false;
	}

	@Override
	public boolean Stop(int key) {
        bChangeRL = false;
        if (myActivity.screen2 != null) myActivity.screen2.erase();
		return false;
	}

	@Override
	public String GetSerialDesc() {
	    String num = "";
	    if (lastID == 12337) num = String.format(Locale.US,"@%d", num2MinSteps*2);
	    if (lastID == 12237 || lastID == 12637 ||
                lastID == 12037 || lastID == 12437 ) num = String.format(Locale.US, "@%d", (int) parallaxe);
        return String.format(
            Locale.US,"%cS%c011000s%05d%s%s\r\n",
            (char)27,'0'+(bChangeRL ? 2 : 0),
            lastID, GetName(lastID), num);
	}

    @Override
    public int [] GetIDs() {
        int theDevClass = myActivity.theDevClass;
        // Device class 3 gets an empty list, so GetStereoImages rejects every key for it.
        if (theDevClass == 3) return new int[] {};

        int [] tmp = new int[] {15237,15037,15437,12037,12237,12437,12637 };
        // The licence filter uses two passes, one to size the array and one to fill it, so
        // licensed IDs keep their original order.
        if (myActivity.theDevType == MainActivity.DEV_POLASKOP) {     // nur lizenzierte Tests
            int count = 0;
           for (int i=0; i < tmp.length; i++) if (myActivity.theLicenses.IsTestLicensed(tmp[i]) != 0) count++;
            int [] tmp2 = new int[count];
            count = 0;
            for (int i=0; i < tmp.length; i++)
                if (myActivity.theLicenses.IsTestLicensed(tmp[i]) != 0)
                    tmp2[count++] = tmp[i];
            return  tmp2;
        }
        return tmp;
    }

	@Override
	public String GetName(int tg_id) {
	    switch (tg_id) {
            case 15237: return "Stereo ||";
            case 15037: return "Stereo X";
            case 15437: return "Stereo N";
            case 12037:
            case 12237: return "Stereo";
            case 12437:
            case 12637: return "Stereovalenz";
        }
		return "";
	}

	@Override
	public boolean CanStart(int key) {
		return false;
	}

	@Override
	public boolean Start(Image im, int key) {
		return false;
	}

    /**
     * Fills the shared geometry fields from the image size, faktor55, bValenz and the current
     * parallax. bValenz must already be set for this key, because it picks the shorter height (114
     * rather than 139) and the smaller circle radius (11 rather than 16.5).
     */
    void CalcSizes(int id, int my_w, int my_h) {
        faktor55 = myActivity.CalcFaktor55();

        mx = my_w / 2;
        my = my_h / 2;
        gesamtY = (int) (faktor55 * 139);
        if (bValenz) gesamtY = (int) (faktor55 * 114);
        double kr = 16.5;
        if (bValenz) kr = 11.0;
        kreisRad = (int) (faktor55 * kr);

        dreiB = (int) (faktor55 * 37);
        dreiH = (int) (faktor55 * 33);
        // ID 12337 takes its parallax from the step count; every other ID uses parallaxe, so 20
        // with faktor55 1 gives 20 px.
        if (id == 12337) parallaxe2 = (int) (faktor55 * (num2MinSteps * 2));
        else parallaxe2 = (int) (faktor55 * parallaxe);

        llMax = (int) (faktor55 * 44.25);
        llMin = (int) (faktor55 * 5.56);
        ld1 = (int) (faktor55 * 1);
        // Line widths are forced odd so a line centres on its pixel; with faktor55 2, ld1 goes
        // from 2 to 3 and ld2 from 4 to 5.
        if (ld1 % 2 == 0) ld1++;
        ld2 = (int) (faktor55 * 2);
        if (ld2 % 2 == 0) ld2++;

        // Shrinks the triangle height in proportion to the part of the base width left after the
        // parallax. With dreiB 37, dreiH 33 and parallax2 11 this gives 26*33/37 = 23; a parallax
        // wider than the base is clamped to 0.
        dreiH2 = ((dreiB - parallaxe2) * dreiH) / dreiB;
        if (dreiH2 < 0) dreiH2 = 0;

        // The top triangle band runs from y1 to y2 and the bottom band from y3 to y4, gesamtY
        // apart around my. x1 and x2 straddle mx by the parallax: mx 100 and parallax2 20 give 90
        // and 110.
        y1 = my - gesamtY / 2;
        y2 = y1 + dreiH;
        y4 = my + gesamtY / 2;
        y3 = y4 - dreiH;
        x1 = mx - parallaxe2 / 2;
        x2 = x1 + parallaxe2;
    }

    /**
     * Written by CalcSizes and read by getStereoDreiecke and the partial erase in GetStereoImages.
     */
    int parallaxe2, dreiB, dreiH, dreiH2, gesamtY, kreisRad;
    int mx, my;
    int y1, y2, x1, x2, y3, y4;
	/**
	 * lastID starts at 0 and holds the last key drawn; InterpreteCommand and GetSerialDesc act on
	 * it.
	 */
	int llMin, llMax, ld1, ld2, lastID;

    /**
     * bValenz is set from the key on each GetStereoImages call; bEinfach, when true, turns off the
     * partial erase.
     */
    boolean bValenz = false;
    boolean bEinfach = false;


    /**
     * In im the line moves half the parallax right if bShiftRight (else left), and in imR it sits a full
     * parallax the other way. With m=100, p=11 and bShiftRight true, im draws at 105 and imR at 94.
     */
    private void stereoLine(Image im, Image imR, int m, int diaLinie, int parallexe, boolean bShiftRight, int y1, int y2){
        m += (bShiftRight ? 1 : -1) *(parallexe / 2);
        int m2 = m - (bShiftRight ? 1 : -1) * parallexe;

        im.Line(m, y1, m, y2, diaLinie, Color.BLACK);
        imR.Line(m2, y1, m2, y2, diaLinie, Color.BLACK);
    }
    /**
     * The diamonds and circles in the outer columns, x[0] and x[4], are identical in both images,
     * so they fuse flat. The three middle columns have vertical lines moved -parx/2 in imR and
     * +parx/2 in im, which gives each pair a disparity of parx.
     */
    private boolean getStereoEssilor(Image im, Image imR, int key) {
	    im.Fill(Color.WHITE);
	    imR.Fill(Color.WHITE);
        int w = (int) (faktor55 * 5);
        int l = (int) (faktor55 * 47);
        int parx = (int) (faktor55 * 10.5);
        int mx = imR.GetWidth() / 2;
        int my = imR.GetHeight() / 2;
        // Five column centres placed symmetrically about mx, and below them two rows 32.5 scaled
        // units above and below my.
        int x[] = new int [] {mx - (int) (faktor55 * 75),
                mx - (int) (faktor55 * 47.5),
                mx, mx + (int) (faktor55 * 47.5),
                mx + (int) (faktor55 * 75),
        };
        int y[] = new int [] { my - (int) (faktor55 * 32.5),
                my + (int) (faktor55 * 32.5),
        };

        imR.Raute(x[0] - w, y[0] - w, x[0] + w, y[0] + w, Color.BLACK);
        im.Raute(x[0] - w, y[0] - w, x[0] + w, y[0] + w, Color.BLACK);
        imR.Circle( x[0], y[1], 0, w, Color.BLACK);
        im.Circle( x[0], y[1], 0, w, Color.BLACK);
        im.Raute(x[0] - w, y[0] - w, x[0] + w, y[0] + w, Color.BLACK);

	    for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                imR.Line(x[j + 1] - parx / 2, y[i] - l / 2, x[j + 1] - parx / 2, y[i] + l / 2, w, Color.BLACK);
                im.Line(x[j + 1] + parx / 2, y[i] - l / 2, x[j + 1]+ parx / 2, y[i] + l / 2, w, Color.BLACK);
            }
        }
        imR.Raute( x[4] - w, y[0] - w, x[4] + w, y[0] + w, Color.BLACK);
        im.Raute( x[4] - w, y[0] - w, x[4] + w, y[0] + w, Color.BLACK);
        imR.Circle( x[4], y[1], 0, w, Color.BLACK);
        im.Circle( x[4], y[1], 0, w, Color.BLACK);

        return true;
    }
    private boolean getStereoNidekTopcon(Image im, Image imR, int key) {
	    // Testbilder, die für Nidek und Topcon benutzt werden
        int w = (int) (faktor55 * 8);   // Linienbreite
        int l = (int) (faktor55 * 40);  // Linienabstand
        int parx = (int) (faktor55 * 15);

        int mx = imR.GetWidth() / 2;
        int my = imR.GetHeight() / 2;

        Rect r = new Rect();
        // Indicator box in the lower right, inset by 1/64 of the size plus 100 px, with height
        // CalcD(600) and half that width.
        r.right = imR.GetWidth() - imR.GetWidth() / 64 - 100;
        r.left = r.right - myActivity.CalcD(600) / 2;
        r.bottom = imR.GetHeight() - imR.GetHeight() / 64;
        r.top = r.bottom - myActivity.CalcD(600);

        // Stereo || defaults to right and X/N to left, and the side flip inverts that. For ||, the
        // lower line shifts the same way as the upper one; for X and N it shifts the opposite way.
        // Scheme 12 then inverts both.
        boolean bRechts = true;
        if (key == 15037 || key == 15437)
            bRechts = false;
        else bRechts = true;
        if (bChangeRL) bRechts = !bRechts;
        boolean bUnten = bRechts;

        if (key != 15037 && key != 15437)  { bUnten = bRechts; }                // Stereo ||
        else  { bUnten = !bRechts; }                                            // Stereo X und N

        if (myActivity.theScheme.GetID() == 12) {
            bRechts = !bRechts;
            bUnten = !bUnten;
        }

        // Under STRG_IR, every test except N gets a small indicator drawn the same in both images.
        // The upper and lower thirds of the box are black for a shift in their direction and light
        // grey otherwise, with a grey dot at the centre.
        if (myActivity.strg == MainActivity.STRG_IR && key != 15437) {
            int w2 = w /5;

            int nah = (r.bottom - r.top) / 3;

            int xx = r.left + (r.right - r.left) / 2;
            int ybo = r.top + (r.bottom - r.top) / 2;
            im.Line(xx, r.top, xx, r.top + nah, w2, bRechts ? Color.BLACK : Color.LTGRAY);
            im.Circle(xx, ybo, 0, w2, Color.GRAY);
            im.Line(xx, r.bottom - nah, xx, r.bottom, w2, bUnten ? Color.BLACK : Color.LTGRAY);

            imR.Line(xx, r.top, xx, r.top + nah, w2, bRechts ? Color.BLACK : Color.LTGRAY);
            imR.Circle(xx, ybo, 0, w2, Color.GRAY);
            imR.Line(xx, r.bottom - nah, xx, r.bottom, w2, bUnten ? Color.BLACK : Color.LTGRAY);
        }

        // The central circle's radius is half the parallax plus half the line width, so it spans
        // the shifted line positions.
        im.Circle( mx, my, 0, parx / 2 + w / 2, Color.BLACK);
        imR.Circle( mx, my, 0, parx / 2 + w / 2, Color.BLACK);
        // The four lines above, right, below and left of the centre use disparities of 600, 660,
        // 780 and 1020 seconds converted to pixels. All of them shift in the direction set by
        // !bChangeRL.
        if (key == 15437) {     // Stereo N
            int yhilf = my - l/2;
            stereoLine(im,imR, mx,        	w, (int) myActivity.calcPxFromSeconds(10 * 60), 	!bChangeRL, yhilf - l, yhilf);
            stereoLine(im,imR, mx + l,     w, (int) myActivity.calcPxFromSeconds(10 * 60 + 60), 	!bChangeRL, yhilf, yhilf + l);
            stereoLine(im,imR, mx,       	w, (int) myActivity.calcPxFromSeconds(10 * 60 + 60 * 3), 	!bChangeRL, my + l/2 + l, my + l/2);
            stereoLine(im,imR, mx - l,     w, (int) myActivity.calcPxFromSeconds(10 * 60 + 60 * 7), 	!bChangeRL, yhilf, yhilf + l);

            // Except for schemes 14, 12 and 19, four figures (a cross, star, square and triangle)
            // are drawn 2.5 line spacings from the centre. They are identical in both images, so
            // they have no disparity.
            if ((myActivity.theScheme.GetID() != 14) && (myActivity.theScheme.GetID() != 12) && (myActivity.theScheme.GetID() != 19)) {
                int wh = w * 2;
                int lh = l * 5 / 2;
                // Kreuz oben
                im.Line(mx-wh , my-lh  , mx+wh, my-lh, w/2, Color.BLACK);
                im.Line(mx    , my-lh-wh,     mx, my-lh+wh, w/2, Color.BLACK);

                imR.Line(mx-wh , my-lh  , mx+wh , my-lh, w/2, Color.BLACK);
                imR.Line(mx    , my-lh-wh,     mx , my-lh+wh, w/2, Color.BLACK);

                // Stern rechts
                im.Line(mx+lh-wh*7/10     , my-wh*7/10  ,
                        mx+lh+wh*7/10, my+wh*7/10, w/2, Color.BLACK);
                im.Line(mx+lh     , my-wh,     mx+lh, my+wh, w/2, Color.BLACK);
                im.Line(mx+lh-wh*7/10     , my+wh*7/10  ,
                        mx+lh+wh*7/10, 	my-wh*7/10, w/2, Color.BLACK);
                im.Line(mx+lh-wh     , my  ,     mx+lh+wh, my, w/2, Color.BLACK);

                imR.Line(mx+lh-wh*7/10     , my-wh*7/10  ,
                        mx+lh+wh*7/10, my+wh*7/10, w/2, Color.BLACK);
                imR.Line(mx+lh     , my-wh,     mx+lh, my+wh, w/2, Color.BLACK);
                imR.Line(mx+lh-wh*7/10     , my+wh*7/10  ,
                        mx+lh+wh*7/10, my-wh*7/10, w/2, Color.BLACK);
                imR.Line(mx+lh-wh     , my  ,     mx+lh+wh, my, w/2, Color.BLACK);

                // Quadrat unten
                im.Rect(mx - l/2 , my+lh-l/2  , mx + l/2, my+lh + l/2, Color.BLACK);
                imR.Rect(mx - l/2 , my+lh-l/2  , mx + l/2, my+lh + l/2, Color.BLACK);

                // Dreieck links
                im.Triangle(mx - lh -wh, my+wh, mx - lh+wh, my+wh,
                        mx - lh, my-wh, Color.BLACK);
                imR.Triangle(mx - lh -wh, my+wh, mx - lh+wh, my+wh,
                        mx - lh, my-wh, Color.BLACK);
            }
        } else {
            // The two lines sit above and below the centre, each one spacing long and half a
            // spacing from it; each takes disparity parx in the direction set by bRechts or
            // bUnten.
            int offset = l;
            int yhilf = my - offset/2;

            stereoLine(im,imR, mx, w, parx, bRechts, yhilf - offset, yhilf);
            stereoLine(im,imR, mx, w, parx, bUnten, my + offset/2, my + offset/2 + offset);
        }

        // Turns off the screen2 mapping that GetStereoImages may have switched on before drawing.
        if (bCalcForShow) {
            im.map2Screen2(false);
            imR.map2Screen2(false);
        }
        return true;
    }
    /**
     * Reads only the fields set by CalcSizes, so it must follow that call. When the side is
     * flipped, im gets both triangles at x1 and imR gets them at x2; otherwise the images are
     * swapped, which reverses the sign of the disparity. The top triangles point down from y1 and
     * the bottom ones point up from y4.
     */
    private boolean getStereoDreiecke(Image im, Image imR, int key) {
        if(bChangeRL) {
            im.Triangle(	x1 - dreiB / 2,	y1, x1 + dreiB / 2, y1, x1, y2, Color.BLACK);
            imR.Triangle(x2 - dreiB / 2, y1, x2 + dreiB / 2, y1, x2, y2, Color.BLACK);
            im.Triangle(x1 - dreiB / 2,	y4, x1 + dreiB / 2, y4, x1, y3, Color.BLACK);
            imR.Triangle(	x2 - dreiB / 2,	y4, x2 + dreiB / 2, y4, x2, y3, Color.BLACK);
        } else {
            imR.Triangle(x1 - dreiB / 2,	y4, x1 + dreiB / 2, y4, x1, y3, Color.BLACK);
            im.Triangle(	x2 - dreiB / 2, y4, x2 + dreiB / 2, y4, x2, y3, Color.BLACK);
            imR.Triangle(	x1 - dreiB / 2	, y1, x1 + dreiB / 2, y1, x1, y2, Color.BLACK);
            im.Triangle(x2 - dreiB / 2,	y1, x2 + dreiB / 2, y1, x2, y2, Color.BLACK);
        }

        if (!bOnlyRLChange) {
            if (bValenz) {
                im.Circle( mx, my, 0, kreisRad,  Color.BLACK);
                imR.Circle( mx, my, 0, kreisRad, Color.BLACK);

                int abstandX;
                // The wide layout, used for parallax 20, draws full lines at x1, mx±abstandX and
                // x2, and short ticks midway along each outer gap. With mx 100, x1 90 and x2 110,
                // abstandX is 2, the full lines fall at 90, 98, 102 and 110, and the ticks at 94
                // and 106.
                if (parallaxe > 15) { // normal, breiter Parallaxenlinienabstand
                    abstandX = (x2 - x1) / 10;
                    im.Line(x1, my + llMax / 2, x1, my - llMax / 2, ld2, Color.BLACK);
                    imR.Line(x1, my + llMax / 2, x1, my - llMax / 2, ld2, Color.BLACK);
                    im.Line( (x1 + mx - abstandX) / 2,
                            my + llMax / 2, (x1 + mx - abstandX) / 2,	my + llMax / 2 - llMin, ld2, Color.BLACK);
                    imR.Line( (x1 + mx - abstandX) / 2,
                            my + llMax / 2, (x1 + mx - abstandX) / 2,	my + llMax / 2 - llMin, ld2, Color.BLACK);

                    im.Line( (x1 + mx - abstandX) / 2, my - llMax / 2,
                             (x1 + mx - abstandX) / 2, my - llMax / 2 + llMin, ld2, Color.BLACK);
                    imR.Line( (x1 + mx - abstandX) / 2, my - llMax / 2,
                             (x1 + mx - abstandX) / 2, my - llMax / 2 + llMin, ld2, Color.BLACK);

                    im.Line( mx-abstandX, my+llMax/2, mx-abstandX, my-llMax/2, ld2, Color.BLACK);
                    imR.Line(  mx-abstandX, my+llMax/2, mx-abstandX, my-llMax/2, ld2, Color.BLACK);

                    im.Line( mx+abstandX, my+llMax/2, mx+abstandX, my-llMax/2, ld2, Color.BLACK);
                    imR.Line( mx+abstandX, my+llMax/2, mx+abstandX, my-llMax/2, ld2, Color.BLACK);

                    im.Line( (x2 + mx + abstandX) / 2, my + llMax / 2, (x2 + mx + abstandX) / 2, my + llMax / 2 - llMin, ld2, Color.BLACK);
                    imR.Line( (x2 + mx + abstandX) / 2, my + llMax / 2, (x2 + mx + abstandX) / 2, my + llMax / 2 - llMin, ld2, Color.BLACK);

                    im.Line( (x2 + mx + abstandX) / 2, my-llMax/2, (x2 + mx + abstandX) / 2, my-llMax/2+llMin, ld2, Color.BLACK);
                    imR.Line( (x2 + mx + abstandX) / 2, my-llMax/2, (x2 + mx + abstandX) / 2, my-llMax/2+llMin, ld2, Color.BLACK);

                    im.Line( x2, my+llMax/2, x2, my-llMax/2, ld2, Color.BLACK);
                    imR.Line( x2, my+llMax/2, x2, my-llMax/2, ld2, Color.BLACK);

                } else {                    // ganz enger Zwangs-Parallaxenlinienabstand
                    // At parallax 11 only three full lines fit: at x1, mx and x2.
                    im.Line( x1, my - llMax / 2, x1, my + llMax / 2, ld2, Color.BLACK);
                    imR.Line( x1, my - llMax / 2, x1, my + llMax / 2, ld2, Color.BLACK);

                    im.Line( mx, my - llMax / 2, mx, my + llMax / 2, ld2, Color.BLACK);
                    imR.Line( mx, my - llMax / 2, mx, my + llMax / 2, ld2, Color.BLACK);

                    im.Line( x2, my - llMax / 2, x2, my + llMax / 2, ld2, Color.BLACK);
                    imR.Line( x2, my - llMax / 2, x2, my + llMax / 2, ld2, Color.BLACK);
                }
            } else {
                im.Circle( mx, my, 0, kreisRad, Color.BLACK);
                imR.Circle( mx, my, 0, kreisRad, Color.BLACK);
            }
        }
        return true;
    }

    @Override
    public boolean GetStereoImages(Image im, Image imR, int key) {
        boolean bFound = false;
        int curId = 0;
        int ids[] = GetIDs();
        for( ; curId < ids.length; curId++) if (ids[curId] == key) break;
        if (curId == ids.length) return false;

        // nur die Seite hat gewechselt, Bild wird nur teilweise neu gezeichnet
        boolean bRLChangeOnly = false;

        // A new key resets the side flip, the parallax toggle and the step count.
        if (key != lastID)  {
            lastID = key;
            bChangeRL = false;
            bLastChangeRL = false;
            bChangeParallaxe = false;

            num2MinSteps = 0;
        } else {
            // The partial redraw is used only for the same triangle test with a flipped side and
            // theSep 5 or 6.
            if (bLastChangeRL != bChangeRL)
                if (myActivity.theSep == MainActivity.SEP_DISP2L || myActivity.theSep == MainActivity.SEP_DISP2R)
                    if (key != 15237 && key != 15037 && key != 15437)
                        bRLChangeOnly = true;
        }
        bLastChangeRL = bChangeRL;

        // Only the Stereovalenz IDs use the Valenz layout, and this must happen before CalcSizes
        // reads it.
        bValenz = false;
        if (key == 12637 || key == 12437) bValenz = true;

        // 12237 and 12637 default to 11 and the other IDs to 20; the toggle swaps these, so a
        // toggled 12237 draws with 20.
        parallaxe = 20;
        if  (key == 12237 || key == 12637) parallaxe = 11;

        if (bChangeParallaxe) {
            if (parallaxe == 20)	parallaxe = 11;
            else parallaxe = 20;
        }

        // Every branch below depends on this geometry.
        CalcSizes(key, im.GetWidth(), im.GetHeight() );
        if (bCalcForShow) {
            if (myActivity.theSep == MainActivity.SEP_DISP2L) im.map2Screen2(true);
            if (myActivity.theSep == MainActivity.SEP_DISP2R) imR.map2Screen2(true);

            // Partial redraw erases only the top and bottom triangle bands, from
            // min(x1,x2)-dreiB/2 to max(x1,x2)+dreiB/2. Mapped images use white and the others use
            // screen2's main white, so the centre drawings are left in place.
            if (bRLChangeOnly && !bEinfach) {
                // nur die Dreiecksbereiche oben und unten löschen
                int	lastx1min = x1 >= x2 ? x2 : x1;
                int	lastx1max = x1 >= x2 ? x1 : x2;

                im.Rect(lastx1min - dreiB / 2,
                        y1, lastx1max + dreiB / 2, y2, im.isMapped2Scrren2() ? Color.WHITE : myActivity.screen2.getMainWhite());
                imR.Rect(lastx1min - dreiB / 2,
                        y1, lastx1max + dreiB / 2, y2, imR.isMapped2Scrren2() ? Color.WHITE : myActivity.screen2.getMainWhite());

                im.Rect(lastx1min - dreiB / 2, y3, lastx1max + dreiB / 2, y4,  im.isMapped2Scrren2() ? Color.WHITE : myActivity.screen2.getMainWhite());
                imR.Rect(lastx1min - dreiB / 2, y3, lastx1max + dreiB / 2, y4,  imR.isMapped2Scrren2() ? Color.WHITE : myActivity.screen2.getMainWhite());

            } else {
                im.fillTransparent();
                imR.fillTransparent();
            }
        } else {
            im.mkhRahmen(Color.WHITE);
            imR.mkhRahmen(Color.WHITE);
        }
        bFound = false;
        // Stereo || uses the Essilor layout under scheme 15 and the Nidek/Topcon layout otherwise.
        if (key == 15237)        // Stereo ||
            if (myActivity.theScheme.GetID() == 15)
                bFound = getStereoEssilor(im,imR, key);
            else
                bFound = getStereoNidekTopcon(im,imR, key);
        if (key == 15037 || key == 15437) {   // Stereo X und N
            bFound = getStereoNidekTopcon(im,imR, key);
        }
        if (key == 12037 || key == 12237 ||  key == 12337 || key == 12437 || key == 12637 ) {
            bFound = getStereoDreiecke(im,imR, key);
        }
        // Mapping is turned off only after a successful draw during show().
        if (bCalcForShow && bFound)  {
            im.map2Screen2(false);
            imR.map2Screen2(false);
        }
        return bFound;
    }

}
