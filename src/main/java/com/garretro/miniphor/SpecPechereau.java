/*
 * Draws a crowded grid of optotypes at one acuity level and handles keyboard commands that step
 * the level, switch the symbol group or ask for a random sign order. show() sets visusAkt and
 * groupAkt from the scheme or the preferences when the test ID changes. It then sizes the grid
 * from the screen, takes ten sign indices from getSequence(), draws test signs with flankers on
 * the border and records the result in imageDesc. InterpreteCommand() only changes visusAkt,
 * groupAkt and bRandomNow, and these take effect at the next show(), which also clears bRandomNow.
 * Stop() zeroes lastID so the next show() reinitialises.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.util.Locale;
import java.util.Random;

class SpecPechereau implements Spec_Base {
    MainActivity myActivity;
    /**
     * show() compares this with its id to decide whether to reload visus and group; 0 never equals
     * the single ID 1004, so after Stop() the next show() starts fresh.
     */
    int lastID = 0;				    // ID of the last test we did
    /**
     * Milli scale: 630 is printed as 0.630 in imageDesc, and getSequence() also uses it to pick
     * the table row.
     */
    int visusAkt = 0;			    // current visus, for starting anew
    /**
     * 1 gives E, 2 Landolt C, 3 numbers, 4 ETDRS, and any other value child signs; -1 only until
     * show() fills it in.
     */
    int groupAkt = -1;    // current symbol group
    /**
     * Rebuilt in full by each show() and handed out unchanged by GetSerialDesc().
     */
    String imageDesc; //Zeichen-Listendefinition
    /**
     * Set by the D key, read by the next getSequence() and cleared at the end of that show(), so a
     * random order lasts for one image only.
     */
    boolean bRandomNow = false;


    SpecPechereau(Context context) {
        // The cast requires the context to be the MainActivity; every drawing and scheme call goes
        // through this reference.
        myActivity = (MainActivity) context;
    }

    @Override
    public void Init(Context context) {
        myActivity = (MainActivity) context;
    }

    @Override
    public boolean InterpreteCommand(String sCmd) {
        // A null or empty command maps to 0 and falls to the default, so it is rejected rather
        // than throwing.
        switch (( sCmd == null) ? 0 : (sCmd.isEmpty() ? 0 : sCmd.charAt(0))) {
            case 'K' : {	// Keyboard
                // The text after 'K' is parsed as a key code; each case returns true only when it
                // actually changed state.
                switch (myActivity.atoi (sCmd.substring(1))) {
                    case 23: {
                        // Group 0 is the lowest, so at 0 the key is refused.
                        if (groupAkt > 0) {
                            groupAkt--;
                            return true;
                        }
                        else
                            return false;
                    }
                    case 28: {
                        int n = myActivity.theScheme.GetNextArrowVisus(visusAkt);
                        // The scheme returns the same value at the end of its arrow steps, which
                        // is reported as no change.
                        if (visusAkt == n)
                            return false;
                        visusAkt = n;
                        return true;
                    }
                    case 26: {
                        int oldVisus = visusAkt;
                        int n = myActivity.theScheme.GetPrevArrowVisus(visusAkt);
                        if (visusAkt == n)
                            return false;
                        visusAkt = n;
                        // Example: with a screen 1080 px high the limit is 864 px; if the previous
                        // (larger) level's sign would exceed it, the step is undone and visusAkt
                        // keeps its old value.
                        if (myActivity.dCalcD(visusAkt) > 4*myActivity.theScreenSizePX.y/5) {
                            visusAkt = oldVisus;  // sign would be too large for the screen
                            return false;
                        }
                        return true;
                    }
                    case 31: {
                        // Upper bound is the scheme's last group index.
                        if (groupAkt < myActivity.theScheme.groupCount-1) {
                            groupAkt++;
                            return true;
                        }
                        else
                            return false;
                    }
                    case 27: {  // D (remote)
                        // No visible change here; the flag only alters the table row chosen at the
                        // next show().
                        bRandomNow = true;
                        return true;
                    }
                    default:
                        return false;
                }
            }
            default:
                return false;
        }
    }

    @Override
    public boolean Stop(int ID){
        lastID = 0;
        return true;
    }

    @Override
    public int [] GetIDs() { return new int [] { 1004 }; }
    @Override
    public boolean CanStart(int ID) { return false; }
    @Override
    public boolean GetImage(Image trg, int nID) { return false; }
    @Override
    public boolean GetStereoImages(Image trg_re, Image trg_li, int nID) { return false; }
    @Override
    public boolean Start(Image trg, int nID) {return false;}
    @Override
    public boolean touched(int mouseX, int mouseY) { return false; }

    private int [] getSequence() {
        //über die visusAkt Folge ermitteln
        int n;
        // 34 ascending levels; the position of the first entry not below visusAkt selects which
        // block of ten table entries is used.
        int [] VisusAkt = new int [] {25, 32, 40, 50, 63, 80, 100, 125, 140, 160, 200, 250, 300, 320, 400, 500, 600, 630, 700, 800, 900, 1000, 1100, 1200, 1250, 1400, 1500, 1600, 1800, 2000, 2200, 2500, 2800,3000};
        int [] aSequence;
        Random ranGen;
        //anzahl der Zeichen in der Gruppe
        if (groupAkt==4)
            n=myActivity.theOptotype.getNumSignsInGroup("ETDRS");    //für ETDRS immer den maximalen Umfang
        else n =myActivity.theScheme.GetGroups()[groupAkt].numSigns;


        // Group 4 always takes the full ETDRS sign count; other groups take numSigns from the
        // scheme's group. Fixed tables exist for 12, 10, 8, 7 and 4 signs, and each table's
        // entries are below its own count.
        switch (n) {
            case 12 :
                aSequence = new int [] {
                        0, 3, 5, 6, 1, 9, 4, 5, 1, 0, 9, 6, 3, 5, 4, 8, 1, 10, 2, 11, 9, 7, 8, 6, 1, 4, 6, 0, 3, 10, 8, 5, 6, 7, 2, 5, 1, 0, 10, 1, 4, 0, 9, 2,
                        1, 8, 3, 5, 3, 10, 2, 5, 6, 2, 9, 3, 7, 6, 1, 0, 5, 7, 9, 1, 4, 5, 8, 2, 0, 8, 9, 6, 5, 3, 4, 7, 2, 11, 8, 3, 4, 9, 6, 2, 0, 7, 1, 8,
                        4, 1, 9, 11, 8, 11, 1, 3, 2, 0, 8, 10, 6, 9, 7, 9, 7, 8, 5, 7, 3, 5, 1, 0, 2, 9, 8, 11, 1, 5, 1, 0, 10, 4, 6, 5, 4, 8, 5, 7, 6, 3,
                        1, 7, 0, 9, 4, 8, 11, 3, 10, 1, 5, 6, 7, 8, 9, 7, 6, 0, 2, 3, 1, 0, 10, 10, 0, 4, 6, 11, 9, 1, 3, 2, 7, 0, 2, 10, 1, 4, 11, 8, 7, 2, 5, 6,
                        2, 4, 0, 10, 5, 10, 9, 0, 3, 5, 10, 9, 1, 6, 7, 4, 8, 11, 0, 10, 5, 9, 6, 8, 7, 0, 2, 1, 11, 1, 7, 9, 2, 11, 10, 3, 1, 6, 4, 9, 11, 6, 0, 2,
                        10, 8, 7, 5, 4, 8, 0, 5, 9, 3, 7, 10, 1, 8, 4, 10, 4, 3, 6, 0, 7, 6, 11, 1, 5, 0, 4, 10, 2, 1, 6, 2, 8, 3, 4, 1, 5, 9, 11, 2, 5, 1, 0, 7,
                        3, 8, 7, 3, 5, 1, 11, 9, 5, 2, 4, 4, 10, 8, 2, 6, 1, 0, 10, 4, 3, 11, 5, 0, 2, 7, 8, 1, 6, 8, 7, 1, 4, 10, 5, 11, 4, 0, 3, 6, 9, 8, 1, 0,
                        5, 8, 6, 4, 2, 7, 11, 0, 4, 10, 8, 1, 3, 2, 5, 8, 1, 4, 7, 9, 6, 3, 10, 5, 4, 6, 9, 11, 8, 7, 3, 2, 1, 10
                };
                break;
            case 10 :
                aSequence = new int [] {
                        0, 3, 5, 6, 1, 9, 4, 5, 1, 0, 9, 6, 3, 5, 4, 8, 1, 0, 2, 7, 9, 7, 8, 5, 1, 4, 6, 0, 3, 2, 8, 5, 6, 7, 2, 3, 1, 0, 4, 9, 4, 0, 9, 2,
                        1, 8, 3, 5, 6, 7, 2, 5, 6, 4, 9, 3, 7, 8, 1, 0, 5, 7, 9, 1, 4, 3, 6, 2, 0, 8, 9, 6, 5, 3, 4, 7, 2, 0, 8, 1, 4, 9, 6, 2, 0, 7, 1, 8,
                        5, 3, 9, 1, 8, 4, 5, 3, 2, 0, 7, 6, 6, 9, 7, 0, 1, 8, 5, 4, 2, 3, 1, 0, 2, 9, 8, 3, 1, 5, 4, 6, 0, 4, 1, 5, 2, 8, 9, 7, 6, 3, 1, 7,
                        0, 9, 4, 8, 2, 3, 6, 5, 5, 6, 7, 8, 9, 0, 2, 3, 1, 4, 1, 0, 4, 6, 9, 2, 3, 8, 5, 7, 3, 2, 7, 0, 1, 6, 5, 4, 9, 8, 7, 2, 5, 6, 2, 4,
                        0, 1, 3, 8, 9, 0, 3, 5, 2, 8, 1, 6, 7, 4, 8, 1, 0, 2, 5, 9, 6, 4, 7, 3, 2, 1, 0, 4, 7, 9, 5, 8, 6, 3, 1, 6, 4, 9, 3, 5, 0, 2, 7, 8,
                        7, 5, 4, 8, 0, 1, 3, 2, 6, 9, 1, 8, 4, 0, 2, 3, 6, 5, 7, 9, 9, 1, 5, 0, 4, 3, 2, 7, 6, 2, 8, 3, 4, 1, 5, 9, 0, 6, 7, 1, 0, 7, 3, 8,
                        2, 4, 5, 6, 9, 9, 5, 2, 4, 1, 3, 8, 0, 6, 7, 0, 6, 4, 3, 1, 5, 9, 2, 7, 8, 1, 6, 8, 7, 2, 4, 3, 5, 0, 9, 0, 3, 6, 9, 8, 1, 2, 5, 4,
                        7, 4, 2, 7, 9, 0, 5, 6, 8, 1, 3, 2, 5, 8, 1, 4, 7, 9, 6, 3, 0, 5, 4, 6, 9, 8, 7, 3, 2, 1, 0
                };
                break;
            case 8 :
                aSequence = new int [] {
                        7, 6, 3, 5, 4, 4, 1, 0, 2, 7, 7, 2, 5, 0, 3, 6, 3, 0, 1, 2, 2, 3, 0, 0, 3, 5, 6, 5, 2, 1, 6, 3, 1, 0, 7, 4, 2, 5, 1, 6, 0, 5, 2, 1,
                        4, 3, 6, 1, 0, 3, 7, 4, 1, 2, 5, 6, 1, 3, 4, 2, 2, 5, 7, 0, 3, 4, 2, 1, 5, 6, 0, 3, 6, 5, 2, 1, 4, 7, 0, 5, 2, 5, 4, 7, 0, 1, 6, 3,
                        2, 7, 1, 0, 3, 6, 5, 2, 7, 4, 3, 0, 5, 0, 1, 6, 2, 7, 4, 3, 2, 5, 6, 3, 7, 0, 1, 4, 5, 2, 7, 4, 2, 1, 7, 4, 3, 5, 2, 1, 0, 2, 2, 1,
                        7, 4, 3, 5, 2, 1, 0, 2, 0, 1, 5, 2, 4, 6, 3, 0, 5, 1, 2, 5, 3, 6, 0, 5, 0, 2, 3, 1, 4, 7, 3, 0, 2, 1, 2, 0, 7, 5, 4, 7, 3, 0, 2, 1,
                        2, 0, 7, 5, 0, 6, 3, 5, 7, 6, 7, 0, 3, 4, 6, 7, 2, 1, 4, 7, 2, 6, 5, 1, 4, 0, 6, 5, 6, 3, 7, 7, 3, 0, 4, 5, 7, 6, 0, 3, 0, 1, 4, 5,
                        1, 0, 5, 7, 4, 3, 6, 2, 4, 0, 5, 7, 0, 2, 1, 2, 0, 3, 7, 4, 4, 3, 0, 7, 6, 7, 5, 3, 6, 0, 3, 7, 7, 3, 0, 4, 0, 6, 5, 6, 7, 2, 0, 1,
                        4, 4, 5, 3, 6, 7, 2, 1, 0, 3, 6, 3, 0, 5, 2, 7, 1, 2, 5, 6, 5, 3, 0, 0, 3, 2, 0, 3, 5, 4, 6, 7, 6, 1, 4, 3, 0, 2, 5, 6, 7, 3, 1, 4,
                        5, 2, 5, 6, 4, 7, 3, 0, 1, 2, 1, 4, 1, 6, 3, 5, 7, 2, 4, 0, 3, 0, 7, 6, 2, 1, 0, 3, 7, 4, 6, 5
                };
                break;
            case 7 :
                aSequence = new int [] {
                        1, 2, 1, 2, 3, 0, 4, 5, 0, 6, 0, 2, 5, 6, 1, 3, 1, 0, 2, 5, 3, 2, 5, 4, 6, 6, 0, 1, 3, 2, 3, 5, 6, 4, 1, 2, 0, 1, 3, 0, 6, 2, 1, 0,
                        4, 3, 5, 4, 2, 0, 1, 4, 3, 2, 5, 6, 2, 0, 1, 3, 5, 2, 6, 0, 3, 0, 2, 1, 3, 5, 3, 0, 6, 5, 2, 1, 4, 5, 3, 0, 0, 3, 2, 3, 6, 1, 1, 3,
                        2, 0, 2, 6, 0, 3, 1, 1, 5, 2, 3, 6, 5, 3, 4, 1, 2, 0, 3, 6, 2, 5, 4, 2, 1, 5, 3, 6, 0, 5, 1, 2, 1, 4, 6, 0, 5, 2, 5, 4, 3, 0, 2, 5,
                        4, 3, 0, 1, 4, 6, 0, 5, 0, 2, 3, 4, 6, 1, 6, 0, 5, 2, 2, 5, 0, 3, 6, 4, 6, 2, 1, 0, 3, 6, 2, 0, 5, 1, 4, 3, 6, 2, 2, 4, 1, 6, 3, 6,
                        1, 5, 2, 0, 0, 1, 3, 4, 6, 5, 2, 0, 1, 3, 4, 5, 2, 3, 1, 5, 3, 4, 0, 6, 6, 0, 4, 1, 2, 2, 5, 3, 4, 0, 5, 4, 6, 2, 1, 6, 3, 5, 4, 2,
                        0, 1, 3, 4, 6, 5, 2, 0, 1, 3, 3, 2, 5, 4, 6, 6, 0, 1, 3, 2, 3, 6, 2, 0, 5, 1, 4, 3, 6, 2, 0, 5, 6, 3, 4, 2, 1, 3, 0, 6, 6, 0, 5, 4,
                        0, 3, 2, 1, 2, 1, 5, 0, 2, 1, 3, 1, 6, 5, 2, 0, 2, 3, 1, 0, 6, 6, 4, 5, 2, 3, 2, 3, 1, 0, 6, 6, 4, 5, 2, 3, 0, 2, 5, 6, 2, 3, 1, 4,
                        5, 3, 6, 2, 0, 4, 5, 3, 1, 4, 1, 0, 3, 4, 3, 6, 2, 5, 1, 2, 6, 0, 0, 4, 3, 4, 2, 1, 6, 1, 5, 2
                };
                break;
            case 4 :
                aSequence = new int [] {
                        2, 3, 0, 2, 1, 2, 0, 1, 2, 3, 0, 1, 3, 1, 2, 3, 2, 1, 0, 2, 3, 2, 1, 0, 3, 0, 3, 1, 0, 2, 3, 2, 1, 0, 2, 1, 0, 2, 3, 1, 0, 1, 3, 2,
                        1, 3, 1, 0, 2, 3, 3, 0, 1, 2, 0, 1, 0, 2, 3, 1, 2, 1, 3, 1, 0, 2, 0, 2, 3, 1, 3, 2, 1, 0, 2, 3, 1, 3, 2, 0, 0, 3, 2, 1, 3, 1, 2, 0,
                        3, 1, 0, 1, 2, 3, 1, 2, 3, 0, 2, 1, 1, 2, 3, 0, 3, 2, 3, 1, 0, 2, 0, 2, 1, 3, 2, 2, 3, 0, 1, 3, 3, 0, 1, 2, 0, 1, 3, 2, 0, 1, 1, 0,
                        3, 2, 1, 0, 3, 2, 1, 2, 1, 2, 3, 0, 2, 3, 0, 2, 1, 0, 0, 1, 2, 3, 0, 3, 2, 1, 3, 0, 1, 0, 3, 1, 2, 2, 3, 0, 2, 1, 3, 0, 2, 1, 3, 1,
                        0, 2, 1, 3, 0, 2, 1, 3, 0, 0, 3, 1, 0, 2, 2, 1, 3, 2, 0, 3, 0, 3, 1, 2, 3, 2, 0, 3, 1, 1, 0, 2, 1, 3, 0, 3, 2, 1, 3, 1, 2, 1, 3, 0,
                        2, 1, 0, 3, 1, 3, 0, 1, 2, 0, 0, 1, 0, 3, 2, 2, 3, 1, 0, 1, 2, 3, 0, 2, 1, 0, 1, 2, 3, 1, 3, 0, 2, 1, 3, 1, 2, 0, 3, 2, 3, 0, 2, 1,
                        3, 1, 2, 0, 3, 2, 3, 2, 1, 0, 2, 1, 2, 0, 3, 2, 2, 0, 1, 2, 3, 2, 1, 3, 1, 0, 2, 0, 1, 3, 0, 3, 0, 1, 2, 3, 0, 3, 2, 1, 2, 1, 3, 1,
                        0, 2, 2, 0, 3, 0, 1, 3, 2, 0, 3, 1, 2, 0, 1, 3, 1, 2, 1, 2, 3, 0, 1, 3, 0, 2, 3, 1, 0, 3, 0, 2
                };
                break;
            default :  // seeded pseudo-random sequence
                // The fixed seed makes these 340 values identical on every call, so a given offset
                // always yields the same signs, just as with the fixed tables.
                ranGen = new Random(47110815);
                aSequence = new int [340];
                for (int i = 0; i < aSequence.length; i++)
                    aSequence [i] = ranGen.nextInt(n);
                break;
        }

        int tableOffset;
        if (bRandomNow) { //section wird ignoriert bei Drücken von D
            // Any of the 34 rows, regardless of visusAkt.
            tableOffset = new Random().nextInt(34);
        }
        else {
           // Example: visusAkt 630 stops at index 17, so the signs come from entries 170 to 179.
           for (tableOffset = 0; visusAkt > VisusAkt[tableOffset]; tableOffset++) ;
        }

        // Ten is enough: at most 5×2 inner cells in a flanked grid, 7 cells in a single row or 4
        // in a single column.
        int[] ar = new int [10];
        // Offsets 0..33 read up to index 339; a shorter table wraps around to its start.
        // Its values index direction (4), landolt_gap (8) or signAlpha, and must stay below the
        // length in use.
        for (n = 0 ; n < 10 ; n++)
            ar [n] = aSequence [(tableOffset*10+n) % aSequence.length];

        return ar;
    }

    @Override
    public boolean show(int id) {
        //Testzeichen und Titel seiner ID holen
        myActivity.screenHelper.setDefaults();
        // A new test ID discards the previous level and group; a repeated ID keeps whatever the
        // keyboard commands set.
        if (id!=lastID) {
            visusAkt= -1;
            groupAkt = -1;
            // The first sign of the screen the scheme is showing supplies the level, and the
            // scheme supplies the group.
            if ((myActivity.theScheme.GetScreenShown()!=null) && (myActivity.theScheme.GetScreenShown().signDef!=null)) {
                visusAkt = myActivity.theScheme.GetScreenShown().signDef[0][0].milliVisus;
                groupAkt = myActivity.theScheme.GetGroupAkt();
            }
            if (visusAkt== -1) {
                // Preference defaults apply only when the scheme gave nothing.
                visusAkt = myActivity.Pref.getInt("StartVisus", 630);
            }
            if (groupAkt== -1) {
                groupAkt = myActivity.Pref.getInt("StartGroup", 4);
            }
        }

        //auf volle D,sigsize,nCols und nRows ermitteln
        int d_num = myActivity.CalcD(8000,visusAkt);
        // Example: width 1920 and d_num 300 give 1920/300 - 1 = 5 columns; at most 7, and 2 or
        // fewer become 1 because a flanked row needs at least 3 cells.
        int nCols = MainActivity.theScreenSizePX.x / d_num - 1;
        if (nCols>7)
            nCols=7;  // at most 7 columns
        if (nCols<=2)
            nCols=1;
        // Same rule for rows, capped at 4; a height allowing 2 or fewer gives a single row.
        int nRows = MainActivity.theScreenSizePX.y / d_num - 1;
        if (nRows>4)  // at most 4 rows
            nRows=4;
        if (nRows<=2)  // no room for flankers, single row only
            nRows=1;


        // d_px is the sign size passed to every draw call, and neighbouring centres are 2*d_px
        // apart.
        int d_px = myActivity.CalcD(visusAkt);
        int [] x = new int [nCols];

        //array mit x and y Koordinaten füllen
        //Es werden erst die Koordinaten der Symbole der mittleren Reihe/Spalte belegt
        //anschließend die der anderen von der Mitte weg
        if ((nCols % 2)==1) {  // odd
            x[nCols/2] =  MainActivity.theScreenSizePX.x / 2;
        }
        else {
            // Example: 4 columns, centre 960, d_px 50 gives x = 810, 910, 1010, 1110, so the two
            // middle columns sit 50 px either side of the centre.
            x[nCols/2] =  MainActivity.theScreenSizePX.x / 2 + d_px;  // middle column right of center
        }
        int nMidCol=nCols/2;
        for (int n1 = nMidCol -1; n1 >=0;n1--) {
            x[n1] = x[n1+1]-2*d_px;   // left side, columns are 2*d_px apart
        }
        for (int n1 = nMidCol + 1; n1 < nCols;n1++) {
            x[n1] = x[n1-1]+2*d_px;   //right side
        }

        int [] y = new int [nRows];
        if ((nRows % 2)==1) {  // odd
            y[nRows/2] =  MainActivity.theScreenSizePX.y / 2;
        }
        else {
            // Even row counts are placed the same way, with the middle pair straddling the
            // vertical centre.
            y[nRows/2] =  MainActivity.theScreenSizePX.y / 2 + d_px;  // middle row below center
        }
        int nMidRow=nRows/2;
        for (int n1 = nMidRow -1; n1 >=0;n1--) {
            y[n1] = y[n1+1]-2*d_px;   // upper rows, rows are 2*d_px apart
        }
        for (int n1 = nMidRow + 1; n1 < nRows;n1++) {
            y[n1] = y[n1-1]+2*d_px;   // lower rows
        }

        int nZeichennum=0;

        // Cleared first so nothing from the previous image stays under the new grid.
        myActivity.theWorkImage.fillTransparent ();

        int []sequence = getSequence();

        //Array mit den Richtungen der E´s
        char [] direction = new char [] {'n','e','s','w'};

        int [] landolt_gap = new int []{12,2,3,4,6,8,9,10};

        // Header: ESC, "S00", columns and rows as single digits, "000s", the id padded to five
        // digits, the name and "@W". Example: 5 columns, 3 rows, id 1004 gives ESC followed by
        // "S0053000s01004Pechereau@W".
        imageDesc=String.format(Locale.US,"%cS00%c%c000s%05d%s@W",27, nCols+'0',nRows+'0',id,GetName(id));


        String signGroup ="child";
        // Groups outside 1 to 4 keep "child", matching the child branch in the drawing loop.
        switch (groupAkt) {
            case 1 : signGroup = "E"; break;
            case 2 : signGroup = "C"; break;
            case 3 : signGroup = "numbers"; break;
            case 4 : signGroup = "ETDRS"; break;
        }
        String []signAlpha = myActivity.theOptotype.GetNames(signGroup);

        for (int iRow=0;iRow<nRows;iRow++)
            for (int iCol=0;iCol<nCols;iCol++) {
                boolean flanker;
                // Every border cell of a grid with at least 3 rows and 3 columns is a flanker.
                if ((iCol== 0) || (iCol==nCols-1) || (iRow== 0) || (iRow == nRows-1)) {
                    flanker=true;
                } else flanker = false;

                // With a single row or column there is no inner area, so every cell becomes a test
                // sign.
                if ((nCols==1) || (nRows==1))
                    flanker =false;

                // Test signs take the next sequence value; flankers are fixed shapes that never
                // consume one.
                if (!flanker) { // normal sign

                    if (groupAkt==1) {
                        myActivity.theWorkImage.DrawE(x[iCol],y[iRow],direction[sequence[nZeichennum]],d_px);
                        // Example: an east-facing E at level 630 appends "ee0.630".
                        imageDesc=imageDesc+String.format(Locale.US,"e%c%05.3f",direction[sequence[nZeichennum]],visusAkt/1000F);
                    }
                    else if (groupAkt==2) {
                        myActivity.theWorkImage.DrawLandolt(x[iCol], y[iRow], landolt_gap[sequence[nZeichennum]], d_px);
                        // Example: gap value 2 at level 630 appends "c020.630".
                        imageDesc=imageDesc+String.format(Locale.US,"c%02d%05.3f",landolt_gap[sequence[nZeichennum]],visusAkt/1000F);
                    }
                    else if (groupAkt==3) {
                        myActivity.theWorkImage.Insert(myActivity.theOptotype.SignAlpha("numbers", signAlpha[sequence[nZeichennum]], d_px), x[iCol], y[iRow]);
                        imageDesc=imageDesc+String.format(Locale.US,"%s%05.3f",signAlpha[sequence[nZeichennum]],visusAkt/1000F);
                    }
                    else if (groupAkt==4) {
                        myActivity.theWorkImage.Insert(myActivity.theOptotype.SignAlpha("ETDRS", signAlpha[sequence[nZeichennum]], d_px), x[iCol], y[iRow]);
                        imageDesc=imageDesc+String.format(Locale.US,"%s%05.3f",signAlpha[sequence[nZeichennum]],visusAkt/1000F);
                    }
                    else {
                        myActivity.theWorkImage.Insert(myActivity.theOptotype.SignAlpha("child", signAlpha[sequence[nZeichennum]], d_px), x[iCol], y[iRow]);
                        imageDesc=imageDesc+String.format(Locale.US,"g%s%05.3f",signAlpha[sequence[nZeichennum]],visusAkt/1000F);
                    }

                    // Sequence values are consumed in row-major order over the test cells only.
                    nZeichennum++;
                } else {
                    // For the E group the flankers are the child sign "01". Otherwise the corners
                    // get Landolt rings with gaps 10, 2, 8 and 4, and the edge cells get Es
                    // pointing outward ('w' left, 'e' right, 'n' top, 's' bottom).
                    if (groupAkt ==1) { // distractor  for E
                        myActivity.theWorkImage.Insert(myActivity.theOptotype.SignAlpha("child","01",d_px),x[iCol],y[iRow]);
                    } else {
                        if ((iCol==0) && (iRow==0))
                            myActivity.theWorkImage.DrawLandolt(x[iCol], y[iRow], 10, d_px);
                        else if ((iCol == nCols - 1) &&(iRow==0)) {
                            myActivity.theWorkImage.DrawLandolt(x[iCol], y[iRow], 2, d_px);
                        } else if ((iCol == 0)&&(iRow==nRows-1))
                            myActivity.theWorkImage.DrawLandolt(x[iCol], y[iRow], 8, d_px);
                        else if ((iCol == nCols - 1) &&(iRow==nRows-1))
                            myActivity.theWorkImage.DrawLandolt(x[iCol], y[iRow], 4, d_px);
                        else
                            myActivity.theWorkImage.DrawE(x[iCol], y[iRow], iCol == 0 ? 'w' : iCol == nCols - 1 ? 'e' : iRow == 0 ? 'n' : 's', d_px);
                    }
                }
            }

        // The finished image is handed to the screen helper before show() displays it.
        myActivity.screenHelper.setTestzeichen(myActivity.theWorkImage);
        myActivity.screenHelper.show();

        // Ends the description line that GetSerialDesc() returns.
        imageDesc +="\r\n";
        bRandomNow = false;
        lastID = id;
        return true;
    }

    @Override
    public String GetName(int id) {
        // The same name for any id; it is also embedded in the imageDesc header.
        return "Pechereau";
    }

    @Override
    public String GetSerialDesc() {
        // Null until the first show(); afterwards it describes the last drawn image.
        return imageDesc;
    }
}
