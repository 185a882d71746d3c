/*
 * Holds ten coloured dot plates with IDs 17900 to 17909, built once by Init from a packed raw
 * resource, and draws the chosen one into the activity's single work image. GetImage picks the
 * plate for an ID, scales it by viewing distance and pixel pitch capped by image height, and draws
 * it through Tafel.draw, which on a Binophor device draws it twice into two rectangles read from
 * preferences. InterpreteCommand moves aktIndex among the plates and GetSerialDesc reports the
 * current one; both need aktIndex already set, as GetImage does. GetIDs offers only licensed
 * plates.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

// MATSUBARA: 17900 bis 17909

class SpecMatsubara implements Spec_Base {
    SpecMatsubara(Context context) {
        myActivity = (MainActivity) context;
    }

    MainActivity myActivity;

    int tafelCount = 10;
    /**
     * -1 until GetImage picks a plate.
     */
    int aktIndex = -1;
    int nextIndex = -1;
    Tafel[] tafel = new Tafel[tafelCount];
    int lastID = 0;
    /**
     * Set by Init only on a Binophor device when a spec with ID 40000 exists; GetImage then sets
     * its backlight.
     */
    SpecBinophor tischgerät;

    int[] myIDs = {
            17900,
            17901,
            17902,
            17903,
            17904,
            17905,
            17906,
            17907,
            17908,
            17909
    };

    /**
     * Returns tafelCount, one past the last plate, when patID is not among myIDs.
     */
    int getIndex(int patID) {
        int i;

        for (i = 0; i < tafelCount; i++) if (myIDs[i] == patID) break;
        return i;
    }


    /**
     * One plate: a colour palette and circles whose coordinates use a frame centred on 640, 512.
     */
    class Tafel {
        int colorCount;
        int[] color;
        int kreisCount;
        int id;
        int group;          // plates with the same group are navigated together

        class Kreis {
            int colorIndex;
            int posX, posY;
            int radius;


            /**
             * Shifts plate coordinates so 640, 512 lands on the image centre, then scales; e.g.
             * posX 740 at scale 2 lands 200 pixels right of centre. The colour index wraps round
             * the palette.
             */
            void draw(Image theImage, float scale) {
                theImage.Circle(theImage.GetWidth() / 2 + (int) ((posX - 640) * scale), theImage.GetHeight() / 2 + (int) ((posY - 512) * scale), 0, (int) (radius * scale), color[colorIndex % color.length]);
            }
        }

        public Kreis[] kreis;

        void draw(Image theImage, float scale) {
            boolean bDrawnTwice = false;
            if (myActivity.theDevType == MainActivity.DEV_BINOPHOR) {

                {
                    // Left window rectangle from preferences, with defaults; its centre and size
                    // follow below, and the right window is read the same way.
                    int lx1 = myActivity.Pref.getInt("Tisch.lx1", 381);
                    int ly1 = myActivity.Pref.getInt("Tisch.ly1", 362);
                    int lx2 = myActivity.Pref.getInt("Tisch.lx2", 737);
                    int ly2 = myActivity.Pref.getInt("Tisch.ly2", 718);

                    int cx1 = (lx1 + lx2) / 2;
                    int cy1 = (ly1 + ly2) / 2;
                    int lw = lx2 - lx1;
                    int lh = ly2 - ly1;


                    int rx1 = myActivity.Pref.getInt("Tisch.rx1", 1183);
                    int ry1 = myActivity.Pref.getInt("Tisch.ry1", 362);
                    int rx2 = myActivity.Pref.getInt("Tisch.rx2", 1539);
                    int ry2 = myActivity.Pref.getInt("Tisch.ry2", 718);

                    int cx2 = (rx1 + rx2) / 2;
                    int cy2 = (ry1 + ry2) / 2;
                    int rw = rx2 - rx1;
                    int rh = ry2 - ry1;

                    // Using the smaller width and height of the two windows lets the plate fit
                    // either one.
                    if (rw < lw) lw = rw;
                    if (rh < lh) lh = rh;

                    // With the default rectangles both windows are 356 square, giving 284.8 and a
                    // scale cap of 0.2848, so 1000 plate units span 80 percent of the window.
                    float ebenenGroesse = 0.8f * (lw < lh ? lw : lh);

                    float scaleL = ebenenGroesse / 1000;

                    // Keeps the smaller of the passed scale and scaleL; a NaN scale is replaced as
                    // well.
                    if (!(scale < scaleL))
                        scale = scaleL;

                    theImage.Fill(Color.BLACK);

                    int theColor = Color.GRAY;
                    theImage.Line(lx1 - 10, ly1 - 10, lx1 - 10, ly2 + 10, 1, theColor);
                    theImage.Line(lx2 + 10, ly1 - 10, lx2 + 10, ly2 + 10, 1, theColor);

                    theImage.Line(rx1 - 10, ry1 - 10, rx1 - 10, ry2 + 10, 1, theColor);
                    theImage.Line(rx2 + 10, ry1 - 10, rx2 + 10, ry2 + 10, 1, theColor);


                    theImage.Rect(rx1, ry1, rx2, ry2, Color.WHITE);
                    theImage.Rect(lx1, ly1, lx2, ly2, Color.WHITE);

                    for (int i = 0; i < kreisCount; i++) {
                        // Each circle goes into both windows at the same offsets from each window
                        // centre; here the colour index is used without wrapping.
                        theImage.Circle(cx2 + (int) ((kreis[i].posX - 640) * scale), cy2 + (int) ((kreis[i].posY - 512) * scale), 0, (int) (kreis[i].radius * scale), color[kreis[i].colorIndex]);
                        theImage.Circle(cx1 + (int) ((kreis[i].posX - 640) * scale), cy1 + (int) ((kreis[i].posY - 512) * scale), 0, (int) (kreis[i].radius * scale), color[kreis[i].colorIndex]);
                    }
                    bDrawnTwice = true;

                }
            }

            // Other devices: white background and the plate drawn once around the image centre.
            if (!bDrawnTwice) {
                theImage.Fill(Color.WHITE);
                for (int i = 0; i < kreisCount; i++)
                    kreis[i].draw(theImage, scale);
            }
        }

    }


    @Override
    public void Init(Context context) {
        // The whole resource is read into buffer in one read sized by available(); on IOException
        // the method returns before any plate is built, leaving tafel entries null.
        InputStream inputStream = (myActivity = (MainActivity) context).getResources().openRawResource(R.raw.matsubara);

        int size = 0;
        byte[] buffer = null;

        try {
            size = inputStream.available();
            buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Plate records start at byte 14 and follow one another: a colour count byte, that many
        // RGB triples, a little-endian two-byte circle count, then four bytes per circle.
        int act_i = 14;
        int[] lr = new int[4];

        for (int i = 0; i < tafelCount; i++) {
            tafel[i] = new Tafel();
            tafel[i].id = myIDs[i];
            // Each plate's group is one above the previous, so groups run 0 to 9 and no two plates
            // share one.
            if (i == 0) tafel[i].group = 0;
            else tafel[i].group = tafel[i - 1].group + 1;
            tafel[i].colorCount = buffer[act_i] & 255;
            act_i += 1;
            tafel[i].color = new int[tafel[i].colorCount];
            for (int j = 0; j < tafel[i].colorCount; j++) {
                tafel[i].color[j] = Color.rgb(buffer[act_i] & 255, (buffer[act_i + 1] & 255), (buffer[act_i + 2] & 255));
                act_i += 3;
            }
            lr[0] = buffer[act_i] & 255;
            lr[1] = buffer[act_i + 1] & 255;
            tafel[i].kreisCount = lr[0] + lr[1] * 256;
            act_i += 2;
            tafel[i].kreis = new Tafel.Kreis[tafel[i].kreisCount];
            for (int j = 0; j < tafel[i].kreisCount; j++) {
                lr[0] = buffer[act_i] & 255;
                lr[1] = buffer[act_i + 1] & 255;
                lr[2] = buffer[act_i + 2] & 255;
                lr[3] = buffer[act_i + 3] & 255;
                tafel[i].kreis[j] = tafel[i].new Kreis();
                // Example bytes 197, 64, 16, 13: colour 13 >> 2 = 3, posX 256 + 16 + 128 = 400,
                // posY (16384 + 192) >> 6 = 259 plus 75 = 334, radius 197 & 63 = 5.
                tafel[i].kreis[j].colorIndex = lr[3] >> 2;
                tafel[i].kreis[j].posX = ((lr[3] & 3) << 8) + lr[2] + 128;
                tafel[i].kreis[j].posY = ((lr[1] << 8) + (lr[0] & 192) >> 6) + 75;
                tafel[i].kreis[j].radius = lr[0] & 63;
                act_i += 4;
            }
        }


        if (myActivity.theDevType == MainActivity.DEV_BINOPHOR) {
            // Looks up the spec registered under ID 40000 and keeps it only if found.
            int fromList = myActivity.theSpecs.GetFIfromID(40000);
            if (fromList >= 0) {
                tischgerät = (SpecBinophor) myActivity.theSpecs.test[fromList];
            }
        }

    }

    @Override
    public int[] GetIDs() {
        int anz = 0;
        // Two passes: count licensed IDs to size the array exactly, then copy them in myIDs order.
        for (int i = 0; i < myIDs.length; i++) if (myActivity.theLicenses.IsTestLicensed(myIDs[i]) > 0) anz++;
        int[] theIDs = new int[anz];

        int i2 = 0;
        for (int i = 0; i < myIDs.length; i++) {
            if (myActivity.theLicenses.IsTestLicensed(myIDs[i]) > 0) {
                theIDs[i2] = myIDs[i];
                i2++;
            }
        }
        return theIDs;
    }

    @Override
    public boolean CanStart(int patID) {
        return false;
    }

    @Override
    public boolean GetImage(Image resultImage, int patID) {
        boolean ok = false;

        if (tafel == null) return ok;

        // aktIndex follows the requested ID, so later commands navigate from this plate.
        aktIndex = getIndex(patID);

        // Example: distance 3000 and pitch 0.264 give scale 2.0. scaleLimit is the image height
        // divided by 1024, so a 1024-pixel height gives 1.0.
        float scale = (float) ((float) myActivity.theDistance / 1500.0) * (float) (0.264 / myActivity.thePitch);
        float scaleLimit = (resultImage.GetHeight() / 1024f);
        if (scale > scaleLimit) scale = scaleLimit;

        tafel[aktIndex].draw(resultImage, scale);
        // The backlight is set only when Init found the table device.
        if (tischgerät != null) tischgerät.setBacklight(3);
        ok = true;
        return ok;
    }

    @Override
    public boolean Start(Image resultImage, int patID) {
        return false;
    }

    @Override
    public boolean GetStereoImages(Image leftImage, Image rightImage, int patID) {
        return false;
    }

    @Override
    public String GetName(int patID) {
        // E.g. 17905 gives Matsubara (5).
        return String.format("Matsubara (%d)", patID - 17900);
    }


    @Override
    public boolean InterpreteCommand(String cmd) {
        boolean ok = false;
        int grup, oldIndex, newIndex;
        int value;

        // Text after K must parse as an integer, or Integer.valueOf throws NumberFormatException;
        // aktIndex must already be a valid plate index.
        if (cmd.startsWith("K")) {
            value = Integer.valueOf(cmd.substring(1));
            grup = tafel[aktIndex].group;
            oldIndex = aktIndex;
            newIndex = aktIndex;
            // 23 and 31 move to the neighbouring group; with one plate per group they step back or
            // forward by one, stopping at the first or last plate.
            if (value == 23) {
                while ((newIndex > 0) && (tafel[newIndex].group == grup)) --newIndex;
                aktIndex = newIndex;
            } else if (value == 31) {
                while ((newIndex < tafel.length - 1) && (tafel[newIndex].group == grup)) ++newIndex;
                if (tafel[newIndex].group != grup) aktIndex = newIndex;
            } else if (value == 26) {
                // 26 and 28 step one plate, 92 and 90 jump to the first and last; at either end a
                // step leaves aktIndex unchanged.
                if (oldIndex > 0) aktIndex = oldIndex - 1;
            } else if (value == 28) {
                if (oldIndex < tafel.length - 1) aktIndex = oldIndex + 1;
            } else if (value == 92)
            {
                aktIndex = 0;
            } else if (value == 90)
            {
                aktIndex = tafel.length - 1;
            } else {
                // An unknown K code returns false with aktIndex unchanged.
                ok = false;
                return ok;
            }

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
        // Always reports true and only resets lastID.
        lastID = 0;
        return true;

    }

    @Override
    public String GetSerialDesc() {
        // Example: aktIndex 2 gives ESC, then S0011000s17902Matsubara@W3 and CR LF; the plate
        // number is 1-based.
        return (String.format(Locale.US,"%cS0011000s%05dMatsubara@W%d\r\n", (char) 27, myIDs[aktIndex], aktIndex + 1));
    }


    @Override
    public boolean show(int patID) {
        boolean ok = false;

        // With mirror separation the plate is refused and error code 2 is reported through
        // sendError2Strg.
        if ((myActivity.theSep == MainActivity.SEP_MIRRORS)) {
            myActivity.sendError2Strg(2);
            return ok;
        }


        // Shows the work image only if drawing succeeded.
        ok = GetImage(myActivity.theWorkImage, patID);
        if (ok) {
            myActivity.theWorkImage.Show();
        }
        return ok;
    }
}
