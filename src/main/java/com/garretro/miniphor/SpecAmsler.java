package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;
import java.util.Random;

/**
 * Amsler charts 1-7 (18105-18705, the hundreds give the chart): a field of 20 x 20 squares of 1°
 * (smaller when the screen is too small) around a fixation dot.
 * 1 white grid on black, 2 the same with both diagonals, 3 red grid, 4 random dots without lines,
 * 5 horizontal lines only, 6 black horizontal lines on white, closer near the centre,
 * 7 grid whose central 8 x 8 squares are halved.
 */
class SpecAmsler implements Spec_Base {
    MainActivity myActivity;
    int[] myIDs = new int[]{18105, 18205, 18305, 18405, 18505, 18605, 18705};
    int lastID = 0;

    SpecAmsler(Context context) {
        myActivity = (MainActivity) context;
    }

    @Override
    public void Init(Context context) {
        if (context != null)
            myActivity = (MainActivity) context;
    }

    @Override
    public int[] GetIDs() {
        if (myActivity.theDevClass == 3)
            return new int[0];
        return myIDs;
    }

    @Override
    public String GetName(int id) {
        if (id < 18105 || id > 18705) return "Amsler";
        return String.format(Locale.US, "Amsler %d", (id / 100) % 10);
    }

    @Override
    public String GetSerialDesc() {
        return String.format(Locale.US, "%cS0011000s%05d%s\r\n", 27, lastID, GetName(lastID));
    }

    @Override
    public boolean show(int id) {
        int chart = (id / 100) % 10;
        if (chart < 1 || chart > 7) return false;
        lastID = id;
        Image img = myActivity.theWorkImage;
        img.fillTransparent();
        myActivity.screenHelper.setDefaults();
        myActivity.screenHelper.setBackgroundUnichrome(chart == 6 ? Color.WHITE : Color.BLACK);

        int cX = img.GetWidth() / 2;
        int cY = img.GetHeight() / 2;
        // one square is 1°, the 20 squares must fit into 90% of the screen
        int q = myActivity.calcPixelFromAngle(3600);
        int max = Math.min(img.GetWidth(), img.GetHeight()) * 9 / 200;
        if (q > max) q = max;
        int s = q / 25 + 1;
        int col = (chart == 3) ? myActivity.colorRed : (chart == 6) ? Color.BLACK : Color.WHITE;
        int l = cX - 10 * q, r = cX + 10 * q, t = cY - 10 * q, b = cY + 10 * q;

        if (chart == 4) {
            // fixed seed: the dots stay where they are
            Random rand = new Random(4711);
            for (int i = 0; i < 1600; i++)
                img.Circle(l + rand.nextInt(20 * q), t + rand.nextInt(20 * q), 0, s, col);
        } else {
            for (int i = -10; i <= 10; i++) {
                img.Line(l, cY + i * q, r, cY + i * q, s, col);
                if (chart != 5 && chart != 6)
                    img.Line(cX + i * q, t, cX + i * q, b, s, col);
            }
            if (chart == 2) {
                img.Line(l, t, r, b, s, col);
                img.Line(l, b, r, t, s, col);
            }
            if (chart == 6) {
                // central 4 squares: a line every half square
                for (int i = -2; i < 2; i++)
                    img.Line(l, cY + i * q + q / 2, r, cY + i * q + q / 2, s, col);
            }
            if (chart == 7) {
                // central 8 x 8 squares halved
                for (int i = -4; i < 4; i++) {
                    img.Line(cX - 4 * q, cY + i * q + q / 2, cX + 4 * q, cY + i * q + q / 2, s, col);
                    img.Line(cX + i * q + q / 2, cY - 4 * q, cX + i * q + q / 2, cY + 4 * q, s, col);
                }
            }
        }
        img.Circle(cX, cY, 0, 3 * s, col);

        myActivity.screenHelper.setTestzeichen(img);
        myActivity.screenHelper.show();
        return true;
    }

    @Override
    public boolean Stop(int id) {
        return true;
    }

    @Override
    public boolean CanStart(int id) { return false; }
    @Override
    public boolean GetImage(Image img, int id) { return false; }
    @Override
    public boolean GetStereoImages(Image left, Image right, int id) { return false; }
    @Override
    public boolean Start(Image img, int id) { return false; }
    @Override
    public boolean InterpreteCommand(String s) { return false; }
    @Override
    public boolean touched(int x, int y) { return false; }
}
