/*
 * Loads 24 colour-dot plates from a raw resource and draws the currently selected one, scaled by
 * viewing distance and screen pitch. Init must run first: it decodes the resource into the tafel
 * array and, on a DEV_BINOPHOR device, looks up the spec with ID 40000 as tischgerät. On its first
 * call after construction or Stop, GetImage turns the requested ID into the starting plate index.
 * InterpreteCommand then moves aktIndex between single plates or groups of plates. Tafel.draw
 * renders one centred plate on white, or on DEV_BINOPHOR two copies inside configured rectangles
 * on black.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

class SpecIshihara implements Spec_Base {


    SpecIshihara(Context c) {
        myActivity = (MainActivity) c;
    }

    MainActivity myActivity;
    /**
     * -1 means no plate has been chosen since construction or the last Stop, so the next GetImage
     * sets aktIndex from its ID.
     */
    int firstID = -1;
    /**
     * Index into tafel of the plate shown; it stays -1 until the first GetImage, and
     * InterpreteCommand and GetSerialDesc index tafel and myIDs with it.
     */
    int aktIndex = -1;
    int nextIndex = -1;

    Tafel[] tafel = new Tafel[24];
    /**
     * Set in Init only on DEV_BINOPHOR and only if ID 40000 is found; while null, GetImage skips
     * the backlight call.
     */
    SpecBinophor tischgerät = null;

    /**
     * Plate IDs in plate order: position i is the tafel index, and i+1 is the plate number shown
     * by GetName and GetSerialDesc.
     */
    int myIDs[] = {
            17000, 17004, 17005, 17100, 17104, 17105, 17200, 17204, 17205, 17300, 17304, 17305,
            17400, 17404, 17405, 17500, 17504, 17505, 17600, 17604, 17605, 17700, 17704, 17705};

    /**
     * An ID not in the list leaves ind at 24, which the modulo turns into 0, so an unknown ID
     * selects the first plate.
     */
    int getIndex(final int ID) {
        int ind;
        for (ind = 0; ind < 24; ind++) if (myIDs[ind] == ID) break;
        return ind % 24;
    }

    @Override
    public void Init(Context c) {
        myActivity = (MainActivity) c;
        /*--------Resource lesen in byte array-------------------*/
        InputStream is = myActivity.getResources().openRawResource(R.raw.ish);
        byte[] buf;
        // The buffer is sized from available() and filled by one read; an IOException ends Init
        // before any plate is built.
        try {
            buf = new byte[is.available()];
            is.read(buf);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        /*-----------Struktur aufbauen--------------------*/
        int pos = 14;
        int t, z;
        int[] bt = new int[4];
        for (t = 0; t < tafel.length; t++) {
            tafel[t] = new Tafel();
            tafel[t].id=myIDs[t];
            // The group number rises at plates 1, 7, 13, 15 and 17, giving groups 0:{0}, 1:{1-6},
            // 2:{7-12}, 3:{13,14}, 4:{15,16} and 5:{17-23}, which the group commands step through.
            if (t==0) tafel[t].group=0;
            else if ((t==0)||(t==1)||(t==7)||(t==13)||(t==15)||(t==17)) tafel[t].group=tafel[t-1].group+1;
                else tafel[t].group=tafel[t-1].group;
            /*-------------Farben dekodieren----------------------*/
            tafel[t].colorCount = buf[pos] & 0xff;
            pos += 1;
            tafel[t].color = new int[tafel[t].colorCount];
            for (z = 0; z < tafel[t].colorCount; z++) {
                tafel[t].color[z] = Color.rgb(buf[pos] & 0xff,
                        buf[pos + 1] & 0xff, buf[pos + 2] & 0xff);
                pos += 3;
            }
            /*---------------Kreis dekodieren----------------*/
            bt[0] = buf[pos] & 0xff;
            bt[1] = buf[pos + 1] & 0xff;
            // Low byte first, e.g. 0x2C, 0x01 gives 44 + 256 = 300 circles.
            tafel[t].kreisCount = bt[0] + bt[1] * 256;
            pos += 2;
            tafel[t].kreis = new Tafel.Kreis[tafel[t].kreisCount];
            for (z = 0; z < tafel[t].kreisCount; z++) {
                bt[0] = buf[pos] & 0xff;
                bt[1] = buf[pos + 1] & 0xff;
                bt[2] = buf[pos + 2] & 0xff;
                bt[3] = buf[pos + 3] & 0xff;
                tafel[t].kreis[z] = tafel[t].new Kreis();
                // Byte 3 holds the colour index in its top six bits and the high bits of X in its
                // low two; byte 0 holds the low Y bits in its top two and the radius in its low
                // six. E.g. bytes 0x85, 0x10, 0x20, 0x0D give colorIndex 3, posX 256+32+128 = 416,
                // posY (4096+128)>>6 = 66 and r 5; posX spans 128..1151, posY 0..1023 and r 0..63.
                tafel[t].kreis[z].colorIndex = bt[3]>>2;
                tafel[t].kreis[z].posX = ((bt[3] & 0x3) << 8) + bt[2]+128;
                tafel[t].kreis[z].posY = ((bt[1] << 8) + (bt[0] & 0xc0))>>6;
                tafel[t].kreis[z].r = bt[0] & 0x3f;
                pos += 4;
            }
        }


        if (myActivity.theDevType == MainActivity.DEV_BINOPHOR) {
            // A negative result means no spec with that ID, and tischgerät then stays null.
            int mm = myActivity.theSpecs.GetFIfromID(40000);
            if (mm >= 0) tischgerät = (SpecBinophor) myActivity.theSpecs.test[mm];
        }

    }

    @Override
    public boolean InterpreteCommand(String Cmd) {
        // Commands look like "K28"; the rest must parse as an integer or Integer.valueOf throws,
        // and aktIndex must already have been set by GetImage, since tafel[-1] throws.
        if (Cmd.startsWith("K")) {
            int cmd = Integer.valueOf(Cmd.substring(1));
            int curGroup = tafel[aktIndex].group;
            int next = aktIndex;
            switch (cmd) {
                /*----------vorige Gruppe---------------*/
                case 23:
                    while (next > 0 && (tafel[next].group == curGroup)) next--;
                    aktIndex = next;
                    return true;
                /*----------vorige Tafel---------------*/
                case 26:
                    if (next > 0) aktIndex = next - 1;
                    return true;
                /*----------nächste Tafel---------------*/
                case 28:
                    if (next < tafel.length - 1) aktIndex = next + 1;
                    return true;
                /*----------nächste Gruppe---------------*/
                case 31:
                    while (next < tafel.length - 1 && (tafel[next].group == curGroup)) next++;
                    if (tafel[next].group != curGroup) aktIndex = next;
                    return true;
                /*----------letzte Tafel---------------*/
                case 90:
                    aktIndex = tafel.length - 1;
                    return true;
                /*----------erste Tafel---------------*/
                case 92:
                    aktIndex = 0;
                    return true;
            }
        }
        // Unknown K codes and any other command return false, leaving the plate as it was.
        return false;

    }

    @Override
    public boolean touched(int x, int y) {
        return false;
    }

    @Override
    public boolean CanStart(int VisusID) {
        return false;
    }

    @Override
    public boolean Start(Image img, int VisusID) {
        return false;
    }

    @Override
    public boolean GetImage(Image img, int VisusID) {
        if (tafel == null) return false;
        if (firstID == -1) {
            firstID = VisusID;
            aktIndex = getIndex(VisusID);
        }
        // E.g. distance 3000 and pitch 0.264 give 2.0; on an image 1080 high, the cap 1080/1024
        // lowers it to about 1.055.
        float scale = (float) ((float) myActivity.theDistance / 1500.0) * (float) (0.264 / myActivity.thePitch);
        float maxScale = img.GetHeight() / 1024f;
        if (scale > maxScale) scale = maxScale;
        tafel[aktIndex].draw(img, scale);

        if (tischgerät != null)
            tischgerät.setBacklight(3);
        return true;
    }

    @Override
    public boolean GetStereoImages(Image imgLeft, Image imgRight, int VisusID) {
        return false;
    }

    @Override
    public boolean Stop(int VisusID) {
        // Only firstID is reset; aktIndex keeps its value until the next GetImage overwrites it.
        firstID = -1;
        return true;
    }

    @Override
    public boolean show(int VisusID) {
        // With mirror separation, error code 2 is reported and nothing is drawn.
        if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
            myActivity.sendError2Strg(2);
            return false;
        }
        if (!GetImage(myActivity.theWorkImage, VisusID)) return (false);
        myActivity.theWorkImage.Show();
        return (true);
    }

    @Override
    public String GetSerialDesc() {
        // Character code 27, fixed text, the five-digit ID of the current plate and its 1-based
        // number, e.g. index 2 gives "17005" and "@W3".
        return String.format(Locale.US, "%cS0011000s%05dIshihara@W%d\r\n", 27, myIDs[aktIndex], (aktIndex + 1));
    }

    @Override
    public String GetName(int VisusID) {
        // Works from the given ID, not from aktIndex; an unknown ID maps to index 0 and gives
        // "Ishihara (1)".
        return String.format(Locale.US, "Ishihara (%d)", (getIndex(VisusID) + 1));
    }

    @Override
    public int[] GetIDs() {
        return myIDs;
    }

    /**
     * One plate: a palette and circles whose coordinates are offset from (640, 512), which is
     * mapped to the drawing centre.
     */
    class Tafel {
        int id, group;
        int colorCount;
        int[] color;
        int kreisCount;
        public Kreis[] kreis;

        class Kreis {
            int posX;
            int posY;
            int r;
            int colorIndex;

            void draw(Image img, float scale) {
                int cx = img.GetWidth() / 2;
                int cy = img.GetHeight() / 2;
                // Circle position and radius are scaled around the image centre; the modulo keeps
                // the colour index inside the palette.
                img.Circle(cx + (int) (scale * (posX - 640)), cy + (int) (scale * (posY - 512)), 0,
                        (int) (scale * r), color[colorIndex % color.length]);
            }
        }

        void draw(Image img, float scale) {
            if (myActivity.theDevType == MainActivity.DEV_BINOPHOR) {

                // Corners of the left and right drawing rectangles come from preferences, falling
                // back to the defaults shown.
                int lx1 = myActivity.Pref.getInt("Tisch.lx1", 381);
                int ly1 = myActivity.Pref.getInt("Tisch.ly1", 362);
                int lx2 = myActivity.Pref.getInt("Tisch.lx2", 737);
                int ly2 = myActivity.Pref.getInt("Tisch.ly2", 718);
                int lcx = (lx1 + lx2) / 2;
                int lcy = (ly1 + ly2) / 2;
                int lw = lx2 - lx1;
                int lh = ly2 - ly1;

                int rx1 = myActivity.Pref.getInt("Tisch.rx1", 1183);
                int ry1 = myActivity.Pref.getInt("Tisch.ry1", 362);
                int rx2 = myActivity.Pref.getInt("Tisch.rx2", 1539);
                int ry2 = myActivity.Pref.getInt("Tisch.ry2", 718);
                int rcx = (rx1 + rx2) / 2;
                int rcy = (ry1 + ry2) / 2;
                int rw = rx2 - rx1;
                int rh = ry2 - ry1;

                // The smaller width and height of the two rectangles are used so the plate fits in
                // both.
                if (rw < lw) lw = rw;
                if (rh < lh) lh = rh;
                // With the defaults both sides are 356, so the cap is 0.8 * 356 / 1000 = 0.2848,
                // and scale becomes the smaller of that and the passed value.
                float maxScale = 0.8f * (lh < lw ? lh : lw) / 1000f;
                if (scale < maxScale) maxScale = scale;
                scale = maxScale;
                img.Fill(Color.BLACK);
                // Grey vertical lines are drawn 10 pixels outside the left and right edges of each
                // rectangle.
                img.Line(lx1 - 10, ly1 - 10, lx1 - 10, ly2 + 10, 1, Color.GRAY);
                img.Line(lx2 + 10, ly1 - 10, lx2 + 10, ly2 + 10, 1, Color.GRAY);
                img.Line(rx1 - 10, ry1 - 10, rx1 - 10, ry2 + 10, 1, Color.GRAY);
                img.Line(rx2 + 10, ry1 - 10, rx2 + 10, ry2 + 10, 1, Color.GRAY);
                img.Rect(rx1, ry1, rx2, ry2, Color.WHITE);
                img.Rect(lx1, ly1, lx2, ly2, Color.WHITE);

                // Each circle is drawn twice at the same scaled offset, once around each
                // rectangle's centre.
                for (int k = 0; k < kreisCount; k++) {
                    img.Circle(rcx + (int) ((kreis[k].posX - 640) * scale), rcy + (int) ((kreis[k].posY - 512) * scale),
                            0, (int) (kreis[k].r * scale), color[kreis[k].colorIndex]);
                    img.Circle(lcx + (int) ((kreis[k].posX - 640) * scale), lcy + (int) ((kreis[k].posY - 512) * scale),
                            0, (int) (kreis[k].r * scale), color[kreis[k].colorIndex]);
                }

            } else {
                img.Fill(Color.WHITE);
                for (int k = 0; k < kreisCount; k++)
                    kreis[k].draw(img, scale);
            }

        }
    }

}
