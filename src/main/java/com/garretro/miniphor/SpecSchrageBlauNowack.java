/*
 * Runs an interactive blue-balance test on one image. Start seeds a random white point, clears the
 * image and installs nowackTouchListener on the image's view. Each touch turns the horizontal
 * position into a value in 0..1, which drawTest passes with the current level h/100 to
 * getNowackColor2. The resulting colour fills a centred square. Each result is kept in col at the
 * slot for the current h. On finger lift, a line with the colour components and h goes out over
 * myActivity.bt. Commands "K23"/"K31" step h between 40 and 80 in steps of 10, and Stop clears the
 * stored colours.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;
import java.util.Locale;

class SpecSchrageBlauNowack implements Spec_Base {

    MainActivity myActivity;
    SpecSchrageBlauNowack(Context TheContext){
            myActivity = (MainActivity) TheContext;
        }

    /**
     * One colour per level: slot (h − 40) / 10, so h = 40..80 maps to slots 0..4 (h = 50 → slot
     * 1).
     */
    int[] col;
    Image img;
    double MAX_RAND_IN_PROZENT = 25.;
    int INCREMENT = 10;
    static final int H_MIN = 40, H_MAX = 80, H_START = 50;
    int h = H_START;
    Random random = new Random();
    Time time = new Time();
    /**
     * Keeps the random white point away from the edges; see Start for the resulting range.
     */
    double[] margin = {1. / 4., 1. / 4.};
    double[] whitePoint = null;


    @Override
    public void Init(Context TheContext){}

    @Override
    public int[] GetIDs() {
        // Listed only while test licence 19104 is active.
        if( myActivity.theLicenses.IsTestLicensed(19104)>0)
            return new int[]{19104};
        else
            return new int[0];
    }

    @Override
    public boolean Start(Image theImage, int id) {
        col = new int[5];
        for (int i = 0; i < col.length; i++) col[i] = Color.BLACK;
        img = theImage;
        random = new Random();
        time = new Time();
        time.setToNow();
        // Seeded from the current time in milliseconds so each start differs.
        random = new Random(time.toMillis(false));
        randomShift = (random.nextDouble() - 0.5) * MAX_RAND_IN_PROZENT * 0.01;
        randomShift = 0.;

        myActivity.showNavBar = true;
        whitePoint = new double[2];
        // Each coordinate is 0.25 + r × 0.25, i.e. in [0.25, 0.5).
        whitePoint[0] = margin[0] + random.nextDouble() * (1 - margin[0] * 3);
        whitePoint[1] = margin[1] + random.nextDouble() * (1 - margin[1] * 3);

        img.Fill(Color.BLACK);
        ((ImageView) img.GetView()).setOnTouchListener(nowackTouchListener);
        // Passing −1 makes getNowackColor2 return black, so the first square is black.
        drawTest(myActivity.findViewById(R.id.LayerTestZeichen), -1);
        img.Show();
        return true;
    }

    /**
     * When w equals bGes the result is 1; e.g. w = bGes = 0.5 gives 0.886 / 0.886 = 1.
     */
    double ratio(double w, double bZiel, double bGes) {
        // v = (1 - bZiel) / (bGes / w - bZiel)
        return (1 - bZiel) / (bGes / w - bZiel);
    }

    double dxGlobal = 0;

    int getNowackColor2(double dx, double bGes) {
        // xS = 1.5 * (dx - 0.5) + 0.5
        dxGlobal = dx;
        // −1 is the "nothing chosen yet" value used by Start.
        if (dxGlobal == -1) return Color.BLACK;
        // Stretches 0..1 to −0.25..1.25, so touches below 1/6 or above 5/6 fall outside 0..1.
        dx = 3. / 2. * (dx - 0.5) + 0.5;
        Log.e("getNowackColor2", String.format("dx=%f", dx));
        double sat_render = 1.0;
        double b_render = 1.0;

        // Overshoot dims instead of shifting further: dx = −0.25 gives blue factor 0.75, and dx =
        // 1.25 gives red/green factor 0.75.
        if (dx < 0.0 || dx > 1.0) {
            if (dx < 0.0) {
                b_render = 1.0 + dx;
                dx = 0.0;
            }
            if (dx > 1.0) {
                sat_render = 1.0 - dx + 1;
                dx = 1.0;
            }
        } else {
            sat_render = 1.0;
            // A signed square about 0.5 keeps 0, 0.5 and 1 fixed and flattens the middle: 0.75 →
            // 0.625, 0.25 → 0.375.
            dx = (Math.pow(dx * 2. - 1., 2.) * ((dx < 0.5) ? -1 : 1) + 1.) / 2.;
        }
        Log.e("getNowackColor2", String.format("dx=%f", dx));

        double bGrenzMin, bGrenzMax;
        // After the clamps the blue range is centred on bGes: [0, 2·bGes] below 0.5, [2·bGes − 1,
        // 1] from 0.5 up. Traces: bGes 0.4 gives 0..0.8, 0.5 gives 0..1, 0.8 gives 0.6..1.
        double t0 = (bGes - 1.) / 0.114 + 1.0;
        double t1 = (bGes) / 0.114;
        bGrenzMin =  t0 ;
        bGrenzMax =  t1 ;
        t0 = (bGes - 1.) / 0.886 + 1.0;
        bGrenzMin = (t0 < 0.) ? 0 : bGrenzMin ;
        t1 = (bGes) / 0.886;
        bGrenzMax = (t1 > 1.) ? 1 : bGrenzMax ;
        bGrenzMin = (bGrenzMin < 0.)?0:bGrenzMin;
        bGrenzMax = (bGrenzMax > 1.)?1:bGrenzMax;
        bGrenzMax = (bGrenzMin == 0. &&  bGes < 0.5) ? 2 * bGes : bGrenzMax;
        bGrenzMin = (bGrenzMax == 1. &&  bGes >= 0.5) ? 1.0 - (1.- bGes) * 2 : bGrenzMin;

        // Linear pick inside the range; dx 0.5 lands on bGes, which yields a neutral grey.
        double BSym = (bGrenzMax - bGrenzMin) * dx + bGrenzMin;
        BSym *= 1.0;
        double v = ratio(BSym, 0.114, bGes);

        Log.e("getNowackColor2",       String.format("spanne=%f    %f=ratio(bSym)  bmin  = %f )  v = %f",
                              (bGrenzMax - bGrenzMin), ratio(BSym, 0.114, bGes), bGrenzMin,  v));

       // Algebraically b equals BSym and 0.114·b + 0.886·r stays bGes. E.g. bGes 0.5 with BSym 1
       // gives b 1, r 0.436, i.e. RGB (111, 111, 255). BSym 0 passes through infinities to v 0 and
       // b 0 without an exception.
       double b = bGes / (0.114 + 0.886 / v);
        b = (b > 1.0) ? 1.0 : b;
        double r = (bGes - 0.114 * b) / (0.886);
        r = (r > 1.0) ? 1.0 : r;

        b *= b_render;
        r *= sat_render;
        // Red and green are always equal, so only the blue share varies.
        double g = r;

        int iB = (int) (255 * b);
        int iG = (int) (255 * g);
        return Color.argb(255, iG, iG, iB);
    }

    /**
     * Alternative handler: maps the touch into a rectangle inset by 10 %, paints it with a grey
     * tone derived from the distance to the white point, and sends values on lift.
     */
    View.OnTouchListener schrageTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Point p = null;
            int iWidth = view.getWidth();
            int iHeight = view.getHeight() ;

            p = new Point(iWidth,iHeight);
            final double faktor = 10.;
            Rect r = new Rect((int)((double)p.x * faktor/100. + 0.),
                    (int)((double)p.y * faktor/100. + 0.),
                    (int)((double)p.x - (double)p.x * faktor/100.),
                    (int)((double)p.y - (double)p.x * faktor/100.));
            double[] dM = new double[2];
            dM[0] = ((double) motionEvent.getX() - (double)r.left) / (double)(r.right - r.left);
            dM[1] = ((double) motionEvent.getY() - (double)r.left) / (double)(r.right - r.left);
            double dXWhiteGrau = (whitePoint[0] - dM[0]) * 255;
            boolean bSigmaXStrichP = (255. - dXWhiteGrau) > 255.;
            boolean bSigmaXP2 = (255 + dXWhiteGrau) > 255.;
            img.Rect(r.left, r.top, r.right, r.bottom, Color.argb(255, 255, 255, 255));
            double dsigma = dM[1] - whitePoint[1];
            double hbsigma = (whitePoint[0] + dM[0]);
            double bhsigma = (dsigma * 2 + 1.0) * hbsigma;
            bhsigma = (bhsigma >= 1) ? (2 - bhsigma) : bhsigma;
            double b2hsigma = hbsigma * (1.0 - dsigma);
            double b2Color = ((b2hsigma >= 1) ? (2 - b2hsigma) : b2hsigma) * 255.;
            double RGBColor = bhsigma * 255;
            double dAbsGrauZuWenig = RGBColor - b2Color;
            if (dAbsGrauZuWenig <= 0) dAbsGrauZuWenig = 0.;

            // With b2Color in 0..255 these give components from about 191 to 255.
            double dGrauRG = (b2Color + 765.) / 4.;
            double dGrauB = (RGBColor + 765.) / 4.;
            img.Rect(r.left, r.top, r.right, r.bottom,
                            Color.argb(255,
                                        (int)(dGrauRG ),
                                        (int)(dGrauRG ),
                                        (int)(dGrauB  )
                                        )
                      );

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Every numeric field is reduced modulo 1000 to fit its digit width.
                myActivity.bt.Send(String.format(Locale.US, "%cS0011000s%05d@%04d %03d %03d %03d %03d %c%c",
                        27,
                        19104,
                        (int) (dAbsGrauZuWenig  + 1000) % 1000,
                        (int) (whitePoint[0] * 1000) % 1000,
                        (int) (whitePoint[1] * 1000) % 1000,
                        (int) (dM[0] * 1000) % 1000,
                        (int) (dM[1] * 1000) % 1000,
                        13, 10));
            }
            img.Show();
            return true;
        }
    };

    View.OnTouchListener nowackTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Point p = new Point(view.getWidth(), view.getHeight());
            // Raw screen X relative to the view width, plus the random offset.
            double dGes = (double) motionEvent.getRawX() / (double) p.x + randomShift;
            // Folds by reflection into 0..1: −0.05 → 0.05, 1.1 → 0.9.
            dGes = (dGes < 0) ? -dGes : dGes;
            dGes = (dGes > 1) ? 2 - dGes : dGes;
            // The modulo maps exactly 1.0 to 0.
            int c = drawTest(view, dGes * 1000 % 1000 / 1000);
            Log.d("onTouch", String.format("b/g(c)=%d/%d = drawTest( view, value=%f)",  Color.blue(c), Color.green(c),dGes));
            whitePoint[0] = dGes;
            whitePoint[1] = dGes;
            // Blue share scaled to 2000; e.g. red 111, blue 255 gives 510000 / 366 = 1393.
            int  iBlauAnteil = Color.blue(c) * 2000 /( (Color.red(c) + Color.blue(c)) );

            // Kept per level so GetSerialDesc can report the last colour chosen at the current h.
            col[(h - H_MIN) / INCREMENT] = c;

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Sent only on finger lift; the white-point pair appears twice, followed by h
                    // and the red and blue components.
                    myActivity.bt.Send(String.format(Locale.US, "%cS0011000s%05d@%04d %03d %03d %03d %03d %03d R,G=%03d   B=%03d  %c%c",
                            27,
                            19104,
                            iBlauAnteil % 10000,
                            (int) (whitePoint[0] * 1000) % 1000,
                            (int) (whitePoint[1] * 1000) % 1000,
                            (int) (whitePoint[0] * 1000) % 1000,
                            (int) (whitePoint[1] * 1000) % 1000,
                            h,
                            Color.red(c),
                            Color.blue(c),
                            13, 10));
            }
            img.Show();
            return true;
        }
    };


    double randomShift;

    /**
     * The square is ±400 pixels around the view centre regardless of view size; level h 50 becomes
     * brightness 0.5.
     */
    int drawTest(View view, double dXNow) {
        Point p = new Point(view.getWidth(), view.getHeight());
        Point pM = new Point(p.x / 2, p.y / 2);
        int iColor = getNowackColor2(dXNow, h / 100.f);
        Log.d("drawTest", String.format("getNowackColor2( %f  ,   %f)",dXNow,h / 100.f));
        img.Rect(pM.x - 400,
                pM.y - 400,
                pM.x + 400,
                pM.y + 400,
                iColor);
        return iColor;
        }

    @Override
    public boolean Stop(int id) {
        myActivity.showNavBar = false;
        // After a stop, GetSerialDesc reports zero components for every level.
        for (int i = 0; i < col.length; i++) col[i] = Color.BLACK;
        return false;
    }

    @Override
    public boolean CanStart(int id) {return true;}

    @Override
    public boolean InterpreteCommand(String Code) {
        boolean bOK = false;
        // Uses contains, so the code may appear anywhere in the command. A step past 80 or below
        // 40 is undone, leaving h unchanged.
        if(Code.contains("K23")) {
            h+=INCREMENT;
            if( h>H_MAX) h-=INCREMENT;
            bOK=true;
        } else if( Code.contains("K31")) {
            h-=INCREMENT;
            if( h<H_MIN) h+=INCREMENT;
            bOK=true;
        }
        if(bOK) {
            // A new offset in ±0.125 (±25 % × 0.5) for the next touches; nothing is redrawn here.
            randomShift = (random.nextDouble() - 0.5) * MAX_RAND_IN_PROZENT * 0.01;
            myActivity.bt.Send(GetSerialDesc());
            return true;
        } else
            return false;

    }

    @Override
    public String GetSerialDesc() {
    // Fixed placeholder fields, then h and the red and blue components stored for the current
    // level; the line ends LF then CR.
    return new String(String.format(
                                    "%cS0011000s%05d@1000 000 000 000 000 %03d R,G=%03d   B=%03d%c%c",
                                    27,
                                    19104,
                                    h,
                                    Color.red(col[(h - H_MIN) / INCREMENT]),
                                    Color.blue(col[(h - H_MIN) / INCREMENT]),
                                    10, 13 )) ;
    }

    @Override
    public String GetName(int nID) {
        return new String("Blautest n. Prof. Mustermann");
    }

    @Override
    public boolean GetImage(Image img, int nID) {return  false;}

    @Override
    public boolean GetStereoImages(Image imgL, Image imgR, int nID) {return  false;}

    @Override
    public boolean show(int nID) {return  false;}

    @Override
    public boolean touched(int x, int y) {return  false;}
}
