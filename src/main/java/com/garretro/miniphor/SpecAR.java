/*
 * Drives an external light frame over an FTDI serial link or, in BIN mode (bBinMiniphor), the
 * activity's dist connection, and draws matching test patterns into the activity's work image.
 * GetIDs decides which mode applies and which view ids are offered, and Init opens the frame port
 * and loads the saved brightness settings. show renders a view through GetImage, which records
 * lastID, then sends the device command built from the current on flags and brightness indexes,
 * and only then shows the image. InterpreteCommand maps key codes onto whichever view was last
 * rendered and saves brightness changes to preferences, and Stop switches the outputs off and
 * forgets the view.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.Locale;

class SpecAR implements Spec_Base {
    /**
     * View ids offered when the frame is present; GetIDs returns this array itself.
     */
    int[] myIDs = {10204,10304,10105,10205,10305,10605,10705,10805,10905
            };

    MainActivity    myActivity;
    boolean         bChangeRL = false;          // L/R exchanged?
    int lastID = 0;         // the last shown id
    /**
     * hardwareChecked and hardwarePresent cache the FTDIModule.Check result, so Init and GetIDs
     * probe for the frame at most once per instance.
     */
    boolean hardwareChecked = false;
    boolean hardwarePresent = false;
    /**
     * Set only by GetIDs when no frame is found but id 10605 is test-licensed; from then on show
     * and InterpreteCommand use myActivity.dist for the maddox views, and maddoxBrightTab is
     * replaced.
     */
    boolean bBinMiniphor = false;

    /**
     * The *Bright fields hold indexes into these tables, not brightness values; show sends the
     * table entry, e.g. index 8 selects 32.
     */
    int blendBrightTab[] = {1, 2, 4, 6, 8, 12, 16, 25, 32, 50, 64, 100, 128, 200, 255};
    int blendBright = 8;
    /**
     * Grid size step from 1 to 5, changed by keys 23 and 31; show turns it into a command letter,
     * 1 giving 'A' and 2 giving 'B'.
     */
    int blendSize = 2;
    int rgbBrightTab[] = {1, 2, 4, 6, 8, 12, 16, 25, 32, 50, 64, 100, 128, 200, 255};
    int rgb1Bright = 8;
    /**
     * Three colours per RGB view; show scales each channel of each colour by the selected
     * brightness and sends all nine values.
     */
    int rgb1Col[]= {Color.RED, Color.YELLOW, Color.GREEN};
    int rgb2Bright = 8;
    int rgb2Col[]= {Color.RED, Color.GREEN, Color.BLUE};

    /**
     * In BIN mode GetIDs replaces this with the ten steps 0 to 9, which also lowers the upper
     * limit InterpreteCommand allows for maddoxBrightness to 9.
     */
    int maddoxBrightTab[] = {1, 2, 4, 6, 8, 12, 16, 25, 32, 50, 64, 100, 128, 200, 255};
    int maddoxBrightness = 8;

    /**
     * blendOn and maddoxOn say whether the device output for the current blend or maddox view is
     * lit; both are cleared when a different view is shown.
     */
    boolean blendOn;
    boolean maddoxOn = false;

    /**
     * Background toggling thread; Stop ends it before switching the outputs off.
     */
    EmvLedTest emvLedTest = null;


    /**
     * Keeps only the activity; the serial module and saved settings are set up later by Init. The
     * context must be a MainActivity, or the cast throws.
     */
    SpecAR(Context context) {
        myActivity=(MainActivity) context;
    }


    /**
     * Can run repeatedly: a module already stored in myActivity.rahmen is stopped and started
     * again rather than replaced, and the hardware probe runs only on the first call.
     */
    public void Init(Context context) {
        myActivity=(MainActivity) context;
        if (!hardwareChecked) {
            hardwarePresent = FTDIModule.Check(myActivity,"Active Border");
            hardwareChecked=true;
        }
        if (hardwarePresent) {
            if (myActivity.rahmen==null) {
                myActivity.rahmen = new FTDIModule(myActivity);
            }
            else myActivity.rahmen.stop();

            myActivity.rahmen.start("Active Border",9600,(short)0,(char)0x0D,false,0,null);
        }

        maddoxBrightness=myActivity.Pref.getInt("AR.Maddox.Bright",8);
        // Without a saved value the RGB brightness index is derived from theDistance, e.g. 5000
        // gives 5000/1000+2 = 7.
        rgb1Bright=myActivity.Pref.getInt("AR.RGB1.Bright", myActivity.theDistance/1000+2);
        rgb2Bright=myActivity.Pref.getInt("AR.RGB2.Bright", myActivity.theDistance/1000+2);
        blendBright=myActivity.Pref.getInt("AR.Blend.Bright", 8);
        blendSize=myActivity.Pref.getInt("AR.Blend.Size", 2);
    }


    /**
     * Handles a key for the view last passed to GetImage, so it depends on lastID. Returns true
     * only when the key changed state, and false for keys the view ignores or that would move a
     * setting past its limit.
     */
    public boolean InterpreteCommand(String strg) {
        int a = 0;
        boolean bOn;
        SharedPreferences.Editor editor = myActivity.Pref.edit();

        // Only commands of the form K<number> carry a key code; anything else leaves a at 0, which
        // no branch accepts, so the method returns false.
        if (strg.startsWith("K")) {
            a = myActivity.atoi(strg.substring(1));
        }

        switch (lastID) {
            case 10605:     // maddox view: +/- must impact the magnets
            case 10705:
            case 10805:
            case 10905:
                if (true) {
                    bOn = maddoxOn;
                    if (bOn) {
                        // 26 and 28 step the index down and up between 1 and the last table index;
                        // at a limit the chain falls through to the final else and the key counts
                        // as unhandled.
                        if (a == 26 && maddoxBrightness > 1) {
                            maddoxBrightness--;
                            editor.putInt("AR.Maddox.Bright", maddoxBrightness);

                            // In BIN mode the new index itself is sent at once, because show sends
                            // only H, V or - to that device.
                            if (bBinMiniphor) myActivity.dist.send(String.format(Locale.US, "%d", maddoxBrightness));
                        }
                        else if (a == 28 && maddoxBrightness < maddoxBrightTab.length - 1) {
                            maddoxBrightness++;
                            editor.putInt("AR.Maddox.Bright", maddoxBrightness);

                            if (bBinMiniphor) myActivity.dist.send(String.format(Locale.US, "%d", maddoxBrightness));
                        }
                        else if (a == 27) bOn = false;
                        else {
                            return false;
                        }
                    } else { // bOn==false
                        // While off, 27 switches on; on a DEV_POLAPHOR device 26 and 28 also
                        // switch on, without changing the brightness.
                        if (a == 27 || (myActivity.theDevType == MainActivity.DEV_POLAPHOR && (a == 26 || a == 28))) {
                            bOn = true;
                        }
                        else { return false; }
                    }
                    maddoxOn = bOn;
                }
                break;
            case 10105:     // blending grid
            case 10405:
            case 10205:
            case 10305:
                // While the grid is off, any of the five keys only switches it on; while on, they
                // adjust it. Blend brightness may go down to index 0, unlike the other settings,
                // which stop at 1.
                if (blendOn) {
                    if (a == 26 && blendBright > 0)     {
                        blendBright--;
                        editor.putInt("AR.Blend.Bright", blendBright);
                    }
                    else if (a == 28 && blendBright < blendBrightTab.length - 1)     {
                        blendBright++;
                        editor.putInt("AR.Blend.Bright", blendBright);
                    }
                    else if (a == 23 && blendSize < 5)     {
                        blendSize++;
                        editor.putInt("AR.Blend.Size", blendSize);
                    }
                    else if (a == 31 && blendSize >1)     {
                        blendSize--;
                        editor.putInt("AR.Blend.Size", blendSize);
                    }
                    else if (a == 27)      blendOn=false;
                    // remaining keys change the first rgb brightness
                    else if (a == 26 && rgb1Bright > 1)     {
                        rgb1Bright--;
                        editor.putInt("AR.RGB1.Bright", rgb1Bright);
                    }
                    else if (a == 28 && rgb1Bright < rgbBrightTab.length - 1)     {
                        rgb1Bright++;
                        editor.putInt("AR.RGB1.Bright", rgb1Bright);
                    }
                    else    {
                        return false;
                    }
                }
                else {
                    if (a == 27 || a == 26 || a == 28 || a == 23 || a == 31) {
                        blendOn = true;
                    }
                    else {
                        return false;
                    }
                }
                break;
            case 10204:      // rgb
                // Each RGB view adjusts only its own brightness index, within 1 and the last table
                // index.
                if (a==26 && rgb1Bright>1)      {
                    rgb1Bright--;
                    editor.putInt("AR.RGB1.Bright", rgb1Bright);
                }
                else if (a==28 && rgb1Bright<rgbBrightTab.length-1)    {
                    rgb1Bright++;
                    editor.putInt("AR.RGB1.Bright", rgb1Bright);
                }
                else    {
                    return false;
                }
                break;
            case 10304:
                if (a==26 && rgb2Bright>1)      {
                    rgb2Bright--;
                    editor.putInt("AR.RGB2.Bright", rgb2Bright);
                }
                else if (a==28 && rgb2Bright<rgbBrightTab.length-1)    {
                    rgb2Bright++;
                    editor.putInt("AR.RGB2.Bright", rgb2Bright);
                }
                else    {
                    return false;
                }
                break;
            default:
                return false;
        }
        // Puts are committed once here with apply, which writes in the background; the paths
        // returning false made no puts.
        editor.apply();
        return true;
    }


    /**
     * Returns null when no frame module exists, an empty string when the frame does not answer the
     * gV request, and otherwise the reply without its first character.
     */
    public String getFrameVersion() {
        if (myActivity.rahmen==null) return null;
        String answer = myActivity.rahmen.sendEAndWait("gV", 500, "V");
        if (answer != null) {
            return answer.substring(1);
        }
        return "";
    }


    /**
     * Clears the work image to white and inserts the drawable chosen by id at the image centre
     * coordinates, then recycles the temporary image; ids without a drawable return false and
     * leave the image untouched.
     */
    private boolean GetImageBlend (Image work, int id) {
        Image blend;

        switch (id) {
            case 10105:
                blend = new Image(myActivity, null, R.drawable.ar_blend1, true);
                break;
            case 10205:
                blend=new Image(myActivity, null, R.drawable.ar_blend1_g, true);
                break;
            case 10305:
                blend=new Image(myActivity, null, R.drawable.rd_hand, true);
                break;
            default:
                return false;
        }
        work.Fill(Color.WHITE);
        work.Insert(blend.GetBitmap(),work.GetWidth()/2,work.GetHeight()/2);
        blend.recycle();
        return true;
    }


    /**
     * Only the RGB ids blank the screen to black; any other id leaves the image as it is and still
     * succeeds.
     */
    private Boolean GetImageRGB (Image work, int id) {
        if (id == 10204 || id == 10304 || id == 10404) work.Fill(Color.BLACK);
        return true;                 // id==0 is no fault
    }


    // id!=lastID means we switched to another maddox view. We need to reset maddoxOn
    private Boolean GetImageMaddox (Image work, int id) {
        int    x, y;

        if (id != lastID) maddoxOn = false;

        work.Fill(Color.BLACK);
        // Tick spacing in pixels from the activity's distance and pitch, e.g. distance 40000 with
        // pitch 5 gives 40000/5/100 = 80; every other size below follows from it.
        int distInSteps = (int) ((double) myActivity.theDistance / myActivity.thePitch/100);

        int colSym = Color.rgb(66,66,66);
        int colYLabel = Color.rgb(66,66,66);
        int colXLabel = Color.rgb(66,66,66);

        // With distInSteps 80: fontSize 40, fontSize2 26, symAdd 20, symSize 5 and space 10.
        int fontSize = distInSteps/2;
        int fontSize2 = fontSize*2/3;
        int symSize = work.GetHeight()/100;
        int symAdd = fontSize/2;
        // symSize ends up as fontSize/8, raised to at least 2 for short distances.
        symSize = fontSize/8;
        if (symSize<2) symSize=2;       // less than 2 is cleary illegal
        int space = fontSize/4;
        // centerLength spans tick, gap, label, gap and tick: with the numbers above,
        // 20+10+26+10+20 = 86 for the vertical views, and 20+10+40+10+20 = 100 for 10605 and
        // 10705, which use the full font height.
        int centerLength=symAdd+space+fontSize2+space+symAdd;
        if (id == 10605 || id == 10705) centerLength=symAdd+space+fontSize+space+symAdd;

        // 10705 and 10905 add a grey band of width centerLength along the scale axis, and the
        // symbols are drawn black so they stand out on it.
        if (id == 10705 || id == 10905) {
            if (id == 10705) work.Line(0, work.GetHeight() / 2, work.GetWidth() - 1, work.GetHeight() / 2, centerLength, Color.rgb(120,120,120));
            else work.Line(work.GetWidth() / 2, 0, work.GetWidth() / 2, work.GetHeight() - 1, centerLength, Color.rgb(120,120,120));
            colYLabel = colXLabel = colSym = Color.BLACK;
        }

        // maddox
        if (id == 10605 || id == 10705) {
            // Horizontal scale: a '0' at the centre with ticks above and below it, then numbered
            // ticks every distInSteps pixels.
            int centX = work.GetWidth() / 2;
            // the center symbols + line
            work.Line(centX, work.GetHeight() / 2 - centerLength / 2, centX, work.GetHeight() / 2 - centerLength / 2 + symAdd, symSize, colSym);
            work.DrawSignInColor(centX, work.GetHeight() / 2, "0", fontSize, colSym);
            work.Line(centX, work.GetHeight() / 2 + centerLength / 2, centX, work.GetHeight() / 2 + centerLength / 2 - symAdd, symSize, colSym);
            // right
            int a = 1;
            // Right-side labels 1 to 9 get their tick above, stopping when the next label would
            // come within fontSize of the edge; the left loop reuses y and puts its ticks below.
            for (x = work.GetWidth() / 2 + distInSteps, y = work.GetHeight() / 2; x < work.GetWidth() - fontSize && a < 10; x += distInSteps, a++) {
                work.Line(x, y - centerLength / 2, x, y - centerLength / 2 + symAdd, symSize, colYLabel);
                work.DrawSignInColor(x, y, String.format("%d", a), fontSize, colYLabel);
            }
            // left
            a = 1;
            for (x = work.GetWidth() / 2 - distInSteps; x > fontSize && a < 10; x -= distInSteps, a++) {
                work.DrawSignInColor(x, y, String.format("%d", a), fontSize, colXLabel);
                work.Line(x, y + centerLength / 2, x, y + centerLength / 2 - symAdd, symSize, colXLabel);
            }
        }
        else if (id == 10805 || id == 10905) {
            // The vertical scale mirrors the horizontal one: ticks left and right of the centre
            // '0', labels above with a tick on the left, labels below with a tick on the right, at
            // most 9 per side.
            int centY = work.GetHeight() / 2;
            // the center symbols + line
            work.Line(work.GetWidth() / 2 - centerLength / 2, centY, work.GetWidth() / 2- centerLength / 2 + symAdd, centY, symSize, colSym);
            work.DrawSignInColor(work.GetWidth() / 2, centY, "0", fontSize, colSym);
            work.Line(work.GetWidth() / 2 + centerLength / 2, centY, work.GetWidth() / 2 + centerLength / 2  - symAdd, centY, symSize, colSym);
            // above
            int a = 1;
            for (y = work.GetHeight() / 2 - distInSteps, x = work.GetWidth() / 2; y > fontSize && a < 10; y -= distInSteps, a++) {
                work.Line(x - centerLength / 2, y, x - centerLength / 2 + symAdd, y, symSize, colYLabel);
                work.DrawSignInColor(x, y, String.format("%d", a), fontSize, colYLabel);
            }
            // below
            a = 1;
            for (y = work.GetHeight() / 2 + distInSteps; y < work.GetHeight() - fontSize && a < 10; y += distInSteps, a++) {
                work.Line(x + centerLength / 2 - symAdd, y, x + centerLength / 2, y, symSize, colXLabel);
                work.DrawSignInColor(x, y, String.format("%d", a), fontSize, colXLabel);
            }
        }
        else return false;
        return true;
    }


    /**
     * Dispatches to the renderer for the id's group and records id as lastID even when rendering
     * fails; InterpreteCommand and GetSerialDesc rely on it. Ids outside the groups return false.
     */
    public boolean GetImage(Image work, int id) {
        boolean ok;

        switch (id) {
            case 10204:
            case 10304:
            case 10404:
                ok=GetImageRGB(work, id);
                break;
            case 10605:
            case 10705:
            case 10805:
            case 10905:
                ok=GetImageMaddox(work, id);
                break;
            case 10105:
            case 10205:
            case 10305:
            case 10405:
                ok=GetImageBlend(work, id);
                break;
            default:
                ok=false;
        }
        // Must come after the renderers, because GetImageMaddox compares id with the previous
        // lastID to reset maddoxOn.
        lastID=id;
        return ok;
    }


    public boolean show(int id)    {      // AR is connected to the serial modem drivers, print via modem
        int i;

        // Checked before GetImage overwrites lastID, so switching views starts a blend grid
        // switched off.
        if (id != lastID) blendOn=false;

        if (!GetImage(myActivity.theWorkImage, id)) return false;

        // In BIN mode the maddox views are refused with error 2 under mirror separation; in frame
        // mode the frame must be connected, and flush is called before the new command is sent.
        if (bBinMiniphor) {
            if (myActivity.dist==null) return false;      // not yet started, something didn't work
            if (!myActivity.dist.isConnected()) return false;
            if (myActivity.theSep == MainActivity.SEP_MIRRORS && myActivity.isIntInArray(new int[]{10605,10705,10805,10905},id)) {
                myActivity.sendError2Strg(2);       // tell why that does not work
                return false;
            }
        }
        else {
            if (myActivity.rahmen == null) return false;      // not yet started, something didn't work
            if (!myActivity.rahmen.isConnected()) return false;
            myActivity.rahmen.flush();
        }

        // The image is shown only after the device command has been sent, and not at all when the
        // id is rejected.
        switch (id) {
            case 10605:
            case 10705:
                if (bBinMiniphor) {
                    if (maddoxOn) myActivity.dist.send("H");
                    else myActivity.dist.send("-");
                }
                else {
                    // The frame gets the table value as three digits, e.g. index 8 sends sH032 and
                    // a carriage return; 0 switches it off.
                    if (maddoxOn)
                        myActivity.rahmen.send(String.format(Locale.US, "sH%03d\r", maddoxBrightTab[maddoxBrightness]));
                    else myActivity.rahmen.send("0\r");
                }
                break;

            case 10805:
            case 10905:
                if (bBinMiniphor) {
                    if (maddoxOn) myActivity.dist.send("V");
                    else myActivity.dist.send("-");
                }
                else {
                    if (maddoxOn)
                        myActivity.rahmen.send(String.format(Locale.US, "sV%03d\r", maddoxBrightTab[maddoxBrightness]));
                    else myActivity.rahmen.send("0\r");
                }
                break;

            case 10204:
                // Each channel becomes channel*i/256; with i = 32, yellow's red 255 gives
                // 255*32/256 = 31, so all nine values fit in three digits.
                i=rgbBrightTab[rgb1Bright];
                myActivity.rahmen.send(String.format(Locale.US, "sR%03d,%03d,%03d,%03d,%03d,%03d,%03d,%03d,%03d\r", Color.red(rgb1Col[0])*i/256,Color.green(rgb1Col[0])*i/256,Color.blue(rgb1Col[0])*i/256,Color.red(rgb1Col[1])*i/256,Color.green(rgb1Col[1])*i/256,Color.blue(rgb1Col[1])*i/256,Color.red(rgb1Col[2])*i/256,Color.green(rgb1Col[2])*i/256,Color.blue(rgb1Col[2])*i/256));
                break;
            case 10304:
                i=rgbBrightTab[rgb2Bright];
                myActivity.rahmen.send(String.format(Locale.US, "sR%03d,%03d,%03d,%03d,%03d,%03d,%03d,%03d,%03d\r", Color.red(rgb2Col[0])*i/256,Color.green(rgb2Col[0])*i/256,Color.blue(rgb2Col[0])*i/256,Color.red(rgb2Col[1])*i/256,Color.green(rgb2Col[1])*i/256,Color.blue(rgb2Col[1])*i/256,Color.red(rgb2Col[2])*i/256,Color.green(rgb2Col[2])*i/256,Color.blue(rgb2Col[2])*i/256));
                break;

            case 10205:
            case 10305:
            case 10105:
            case 10405:
                // Letters A to E select the grid size and the table value sets the brightness,
                // e.g. size 2 and index 8 send sB032; a bare carriage return is sent while the
                // grid is off.
                if (blendOn) myActivity.rahmen.send(String.format(Locale.US, "s%c%03d\r", 'A'+blendSize-1, blendBrightTab[blendBright]));
                else myActivity.rahmen.send("\r");
                break;

            default:
                return false;
        }
        myActivity.theWorkImage.Show();
        return true;
    }


    /**
     * Touch input is not handled by these views.
     */
    public boolean touched(int x, int y) {
        return false;
    }

    // stops an active "running" process permanently
    public boolean Stop(int id) {
        // The worker is asked to stop through its volatile flag and polled every 50 ms until it
        // has ended, so it cannot send anything after the off commands below.
        if (emvLedTest != null) {
            emvLedTest.bMustStop=true;
            while (emvLedTest.isAlive()) try {Thread.sleep(50);} catch (InterruptedException ignored) {}
            emvLedTest=null;

        }
        if (myActivity.rahmen != null) myActivity.rahmen.send("0\r");
        if (bBinMiniphor && myActivity.dist != null) myActivity.dist.send("-");
        blendOn = false;
        // Resetting lastID to 0 makes the next show count as a view change, which clears blendOn
        // and maddoxOn again.
        lastID = 0;
        return true;
    }


    public boolean GetStereoImages (Image left, Image right, int id) { return false; }
    public boolean CanStart (int id) { return false; }
    public boolean Start (Image preview, int id) { return false; }
    /**
     * Every id gets the same name.
     */
    public String GetName(int id) {return "Active Frame";}


    /**
     * Builds a status line: ESC, 'S', '2' when bChangeRL is set or else '0', fixed text, the
     * five-digit lastID and the name, then view-specific fields. E.g. lastID 10205 with blendOn,
     * blendBright 8 and blendSize 2 ends in s10205Active Frame@W✹9 ◈2 and CRLF.
     */
    public String GetSerialDesc() {
        String strg=String.format(Locale.US,"%cS%c011000s%05d%s",27,bChangeRL?'2':'0',lastID,GetName(lastID));

        switch (lastID)  {
            case 10105:
            case 10205:
            case 10305:
            case 10405:
                // Blend brightness is shown one higher than its index, so 0 can mean off.
                strg += String.format(Locale.US, "@W%c%d",'✹',blendOn?blendBright+1:0);
                break;

            case 10605:
            case 10705:
            case 10805:
            case 10905:
                // Device class 2 shows only on or off; other classes show the brightness index, or
                // 0 when off.
                if (myActivity.theDevClass==2)  strg += String.format("@W%c",maddoxOn?'✹':'-');
                else strg += String.format(Locale.US, "@W%c%d",'✹',maddoxOn?maddoxBrightness:0);
                break;

            case 10204:
            case 10304:
            case 10404:
                // 10304 and 10404 both report rgb2Bright.
                strg += String.format(Locale.US, "@W%c%d",'✹',lastID==10204?rgb1Bright:rgb2Bright);
                break;
        }
        if (lastID==10105 || lastID==10205 || lastID==10305 || lastID==10405) strg += String.format(Locale.US, " ◈%d",blendSize);
        strg += "\r\n";
        return strg;
    }


    /**
     * The AR.present preference skips the probe and offers all ids. Without a frame, a test
     * licence for 10605 switches to BIN mode with only the four maddox views; otherwise no ids are
     * offered. It must run before show, since it is what sets bBinMiniphor.
     */
    public int[] GetIDs() {
        if (myActivity.Pref.getBoolean("AR.present",false)) return  myIDs;
        if (!hardwareChecked) {
            hardwarePresent = FTDIModule.Check(myActivity,"Active Border");
            hardwareChecked=true;
        }
        if (!hardwarePresent){      // no frame: use the BIN device if licensed
            if (myActivity.theLicenses.IsTestLicensed(10605) >0) {
                bBinMiniphor=true;
                // BIN mode sends the index itself, so the table becomes 0 to 9.
                maddoxBrightTab = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
                return new int[]{10605, 10705, 10805, 10905};
            }
            return new int[]{};
        }
        return myIDs;
    }


    /**
     * Background thread that cycles the dist device through H, -, V and - every 500 ms until
     * bMustStop is set; status holds the step and wraps to 0 after the fourth. The flag is checked
     * again after each sleep, so no command follows a stop request.
     */
    class EmvLedTest extends Thread {
        int status=0;
        /**
         * volatile so that the write made by Stop on another thread is seen by this loop.
         */
        volatile boolean bMustStop=false;

        public void run() {
            setName("EMV-LED-Test");

            while (!bMustStop) {
                switch (++status) {
                    case 1: myActivity.dist.send("H"); break;
                    case 2: myActivity.dist.send("-"); break;
                    case 3: myActivity.dist.send("V"); break;
                    case 4: myActivity.dist.send("-"); status=0; break;
                }
                try {sleep(500);} catch (InterruptedException ignored) {}
                if (bMustStop) return;
            }
        }
    }
}
