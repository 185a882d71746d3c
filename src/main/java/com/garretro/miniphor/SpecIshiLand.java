/*
 * Draws a Landolt ring hidden among coloured dots, then reveals it step by step. In transparency
 * mode the reveal fades out a grey mask view; in saturation mode it raises the colour saturation
 * of the drawn chart from grey to full. Start stores the target image and draws every dot through
 * drawLandolt, which asks getColor for each dot's colour according to whether its centre lies on
 * the ring. Start then posts a Runnable that the Handler re-posts every delay_time milliseconds.
 * The fields counter, run, overlay and cImg are shared by Start, the Runnable, Stop and touched.
 * touched maps a touch position to one of eight directions and marks that direction around the
 * screen centre.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.widget.ImageView;

import java.util.Locale;

/**
 * All run state lives in plain fields. Start cancels every pending post on its Handler before
 * posting, so a second Start replaces the running animation rather than adding a second one.
 */
public class SpecIshiLand implements Spec_Base {
    /**
     * The image Start was given. setSaturation draws into this one while the Runnable shows cImg,
     * and Start sets both to the same object.
     */
    Image img;

    /**
     * Number of reveal steps. With delay_time at 20 ms, the reveal takes about 256 × 20 = 5120 ms
     * after the first 100 ms delay, plus drawing time.
     */
    private static final int STUFEN = 256;

    /**
     * The radii are in chart units, the same units as the points_array coordinates before scaling
     * by zw. The squared forms let getColor compare x² + y² without a square root. For example,
     * the first dot (-52.95, -136.25) becomes (-52, -136), giving 2704 + 18496 = 21200, which is
     * above 12100, so that dot lies outside the ring.
     */
    static final int Landolt_Outer_Radius = 110;
    static final int Landolt_Outer_Radius_Quqdratic = Landolt_Outer_Radius * Landolt_Outer_Radius ;
    static final int Landolt_Inner_Radius = 62;
    static final int Landolt_Inner_Radius_Quqdratic = Landolt_Inner_Radius * Landolt_Inner_Radius ;

    private static final int UNSPECIFIED = -1;
    /**
     * Indexes the first dimension of colors. Dots on the ring get a PRIMARY colour; background and
     * gap dots get a SECONDARY colour.
     */
    private static final int PRIMARY = 0;
    private static final int SECONDARY = 1;
    /**
     * Column index in points_array. drawLandolt reads this column as the dot's diameter and halves
     * it to get a radius.
     */
    private static final int RADIUS2 = 3;

    /**
     * Refreshed from myActivity.CalcFaktor55() on every Start. drawLandolt multiplies it by 1.75
     * to get the chart-unit-to-pixel scale.
     */
    private double faktor55;
    MainActivity myActivity;
    /**
     * In saturation mode, the full-colour copy of the drawn chart that each tick filters back onto
     * img. Otherwise a blank screen-sized bitmap that only receives touch marks.
     */
    private Bitmap overlay;

    /**
     * Degrees counterclockwise from the right. They match the loop angles of drawTouchResponse (0,
     * 45 … 315) and, for 0, 90, 180 and 270, the cases of getColor's switch.
     */
    private static final int OBEN = 90;
    private static final int OBEN_RECHTS = 45;
    private static final int RECHTS = 0;
    private static final int UNTEN_RECHTS = 315;
    private static final int UNTEN = 270;
    private static final int UNTEN_LINKS = 225;
    private static final int LINKS = 180;
    private static final int OBEN_LINKS = 135;

    /**
     * Radius in screen pixels of the touch marks. Unlike the dots, it is not scaled by zw.
     */
    private static final int TEST_RADIUS = 300;

    /**
     * Column indices for the centre coordinates in each points_array row.
     */
    private static final int X = 0;
    private static final int Y = 1;

    /**
     * Direction of the ring's gap in degrees. getColor cuts a gap only for 0, 90, 180 and 270; any
     * other value leaves the ring closed.
     */
    private int landolt_Dir = 0;
    /**
     * Second index into colors, from 0 to 10, choosing which colour set the chart uses.
     */
    int Chart_No = 0;

    /**
     * Chooses the reveal method used by drawLandolt and by each tick; the default is transparency.
     */
    static final int TYPE_TRANSPARENCY = 1;
    static final int TYPE_SATURATION = 2;
    int TYPE=TYPE_TRANSPARENCY;



    /**
     * Set on every touch, even before any chart has been drawn.
     */
    Point last = null;


    /**
     * A Handler made with no arguments binds to the looper of the thread that constructs this
     * object, so every tick runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Milliseconds between ticks after the first one.
     */
    private int delay_time = 20;
    /**
     * Steps completed so far, from 0 to STUFEN. Start resets it, and it drives both the saturation
     * value and the mask alpha.
     */
    private int counter = 0;
    /**
     * Read at the start of every tick. Setting it to false ends the chain on its next tick instead
     * of removing the post from the queue.
     */
    private boolean run = true;

    /**
     * The image drawLandolt last drew. While it is null, touches are ignored and a tick stops
     * re-posting.
     */
    private Image cImg = null;

    public Runnable runnable = null;
    /**
     * Half-height of the gap in chart units. For landolt_Dir 0, ring dots with x > 0 and |y| < 30
     * turn into background, opening a gap 60 units tall on the right.
     */
    int Luecke = 30;
    /**
     * Flips between 0 and 1 on each getColor call. Start does not reset it, so the alternation
     * carries over from one chart to the next.
     */
    int kippstufe = 0;
    /**
     * The value last passed to setSaturation; it starts at full colour, 1.0.
     */
    private float saturation = 1.0f;
    boolean 	bChangeRL = false;

    /**
     * The context must be a MainActivity; the cast in Init throws ClassCastException for any other
     * Context.
     */
    SpecIshiLand(Context context){
        Init(context);
    }

    /**
     * Rebinds to the given activity only; no drawing or animation state is reset.
     */
    public void Init(Context context){
        myActivity = (MainActivity)context;
    }




    /**
     * GetImage here draws nothing and returns true, so show just displays theWorkImage as it
     * currently is.
     */
    @Override
    public boolean show(int ID) {

        if (!GetImage(myActivity.theWorkImage, ID))
            return false;
        // show the image
        myActivity.theWorkImage.Show();
        return true;
    }


    /**
     * Returns a 24-bit RGB colour for the dot centred at (x, y) in unscaled chart units. Its
     * result also depends on how many calls came before, because kippstufe alternates between the
     * first and last colour variant of the chosen entry.
     */
    int getColor(float x, float y){
        int c;
        // c becomes 1 on the first call after kippstufe was 0, then 0, and so on. It is used only
        // as a multiplier for the variant index.
        if (kippstufe == 0)	c = 1; else c = 0;
        kippstufe = c;

        // The index is either 0 or the last position. Entries with one colour give length - 1 = 0,
        // so they never alternate. For chart 0, primary dots alternate 0x60615A and 0x9C9E49 while
        // secondary dots stay 0xDE8143.
        int colIdxSecond = (colors[1][Chart_No].length - 1 ) * c;
        int colIdxPrimary = (colors[0][Chart_No].length - 1 ) * c;
        c = colors[PRIMARY][Chart_No][colIdxPrimary];

        // The coordinates arrive already truncated to int by drawLandolt, so r is the squared
        // distance of the truncated centre.
        int r = (int) ((x * x) + (y * y));

        // The band test is inclusive: r equal to 3844 or to 12100 still counts as ring. Only the
        // dot's centre decides its colour, so a ring dot may reach past the band.
        if ( r < Landolt_Inner_Radius_Quqdratic || r > Landolt_Outer_Radius_Quqdratic) {
            c = colors[SECONDARY][Chart_No][colIdxSecond];
        } else {
            // Cuts the gap out of the ring. For example, with direction 0, the dot (80, 10) has r
            // = 6500, inside the band; since x > 0 and |10| < 30, it takes the secondary colour.
            // The dot (0, -80) keeps the primary colour.
            switch (landolt_Dir) {
                case 0:
                    if (x > 0)
                        if (Math.abs(y) < Luecke)
                            c = colors[SECONDARY][Chart_No][colIdxSecond];
                    break;
                case 90:
                    if (y > 0)
                        if (Math.abs(x) < Luecke)
                            c = colors[SECONDARY][Chart_No][colIdxSecond];
                    break;
                case 180:
                    if (x < 0)
                        if (Math.abs(y) < Luecke)
                            c = colors[SECONDARY][Chart_No][colIdxSecond];
                    break;
                case 270:
                    if (y < 0)
                        if (Math.abs(x) < Luecke)
                            c = colors[SECONDARY][Chart_No][colIdxSecond];
                    break;

            }

        }
        return c;
    }

    /**
     * Draws one straight mark per direction, as a chord between the angles i + 22 and i - 22 on a
     * circle of TEST_RADIUS around the screen centre. The chosen direction is drawn dark grey and
     * the other seven white, so a new touch paints over the previous highlight. Always returns
     * true.
     */
    private boolean drawTouchResponse (Image img, int winkel){
        // Draws on overlay and on the image, which is then shown. In saturation mode overlay is the
        // source setSaturation keeps redrawing, so the marks also survive the next step.
        Canvas tempCanvas = new Canvas(overlay);
        Canvas imgCanvas = img.getCanvas();

        // Eight iterations, at 0, 45, … 315 degrees; winkel can match at most one of them.
        for (int i = 0 ; i < 360 ; i += 45) {
            double f,f1;
            f = (i + 22) * Math.PI / 180;
            f1 = (i - 22) * Math.PI / 180;
            int x, y, x1 , y1;

            // The sine is negated because screen y grows downward. For i = 90: f = 112° gives
            // (-112, -278) and f1 = 68° gives (112, -278), a level line about 225 px long, 278 px
            // above the centre.
            x = (int) (Math.cos(f) * TEST_RADIUS);
            y = (int) (Math.sin(-f) * TEST_RADIUS);
            x1 = (int) (Math.cos(f1) * TEST_RADIUS);
            y1 = (int) (Math.sin(-f1) * TEST_RADIUS);

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(10);
             paint.setColor( i == winkel ? Color.DKGRAY : Color.WHITE);
            // Positions come from the screen centre, while the dots are placed around the image
            // centre.
            tempCanvas.drawLine((MainActivity.theScreenSizePX.x / 2) + x, (MainActivity.theScreenSizePX.y / 2) + y, (MainActivity.theScreenSizePX.x / 2) + x1, (MainActivity.theScreenSizePX.y / 2) + y1, paint);
            imgCanvas.drawLine((MainActivity.theScreenSizePX.x / 2) + x, (MainActivity.theScreenSizePX.y / 2) + y, (MainActivity.theScreenSizePX.x / 2) + x1, (MainActivity.theScreenSizePX.y / 2) + y1, paint);
        }
        // The image is shown right away, so the mark appears without waiting for the next tick.
        img.Show();

        return true;
    }



    /**
     * Scales every dot of points_array onto img around its centre and paints it in its getColor
     * colour. It then prepares the reveal for the current TYPE and sets cImg so that ticks and
     * touches can act.
     */
    private boolean drawLandolt(Image img) {
        this.cImg = img;
        int mx_x = MainActivity.theScreenSizePX.x;
        int mx_y = MainActivity.theScreenSizePX.y;
        // A new screen-sized bitmap on every draw, so touch marks from an earlier chart are
        // dropped.
        overlay = Bitmap.createBitmap(mx_x, mx_y, Bitmap.Config.ARGB_8888);

        double zw, zw_x, zw_y;
        int j;
        int r;
        int c = Color.WHITE;

        // Scale from chart units to pixels, capped so that 300 chart units fit the image height.
        // For example, with faktor55 = 2.0 and a height of 600, zw starts at 3.5; since 1050 >
        // 600, it is capped to 2.0.
        zw = 1.75 * faktor55 ;

        if (300.0 * zw > img.GetHeight())
            zw = img.GetHeight() / 300.0;

        // Chart coordinate (0, 0) maps to the middle of img.
        int width2_x = img.GetWidth() / 2;
        int width2_y = img.GetHeight() / 2;

        // theWorkImageRight is only cleared here; nothing is drawn into it.
        myActivity.theWorkImageRight.Fill(Color.WHITE);
        img.Fill(Color.WHITE);
        // Row order matters: getColor alternates variants on each call, so consecutive rows get
        // alternating colour variants.
        for (j = 0; j < points_array.length; j++) {
            // The truncated integers feed only the ring test. The position and size use the
            // unrounded doubles scaled by zw.
            int x = (int) (points_array[j][X]);
            int y = (int) (points_array[j][Y]);

            zw_x = points_array[j][X] * zw;
            zw_y = points_array[j][Y] * zw;
            // Column RADIUS2 holds a diameter. With zw = 2.0, the first row's 16.0 gives r = 16
            // px, and its centre lands at (width/2 - 105, height/2 - 272).
            r = (int) (points_array[j][RADIUS2] * zw / 2);

            c = getColor(x, y);
            // the chart colours carry no alpha, so make them opaque
            img.Circle(width2_x + (int)zw_x , width2_y + (int)zw_y , 0, r, c + 0xFF000000);

            // In transparency mode, each dot gets a grey twin on theWorkImageLeft at the same
            // position and size. These twins form the mask that is later faded out.
            if (TYPE == TYPE_TRANSPARENCY) {
                myActivity.theWorkImageLeft.Circle(width2_x + (int) zw_x, width2_y + (int) zw_y, 0, r, Color.rgb(127, 127, 127));
            }


        }

        // Sets up the starting state that the Runnable's ticks then change.
        switch (TYPE) {
            case TYPE_SATURATION:
                // A mutable copy keeps the full-colour chart as the fixed source for every
                // saturation step, and lets drawTouchResponse draw on it through a Canvas.
                overlay = img.GetBitmap().copy(img.GetBitmap().getConfig(), true);
                break;
            case TYPE_TRANSPARENCY:
                // The ContrastFilter view shows the grey mask at full opacity. Each tick then
                // lowers this alpha.
                ImageView view = myActivity.findViewById(R.id.ContrastFilter);
                view.setImageBitmap(myActivity.theWorkImageLeft.GetBitmap());
                view.setAlpha(1.0f);
                break;
        }
        return true;
    }


    /**
     * Redraws source onto img through a ColorMatrix saturation filter: 0 gives grey, 1 keeps the
     * colours. With counter 64 the value is 64 / 256 = 0.25. Returns whether the value changed, a
     * result the Runnable ignores.
     */
    public boolean setSaturation(float saturation, Bitmap source) {


        float old = this.saturation;
        this.saturation = saturation;

        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(this.saturation);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(10);
        p.setColorFilter(filter);


        // Draws into the img field set by Start, not into a parameter, so Start must have run
        // first.
        Canvas c = img.getCanvas();

        c.drawBitmap(source, 0, 0, p);

        return old != saturation;
    }

    /**
     * Order matters here. Start stores img and lastID, refreshes faktor55 before drawLandolt uses
     * it, and clears all three images. It draws the chart, which also sets cImg and overlay that
     * the ticks read, and only then resets the counters and posts the first tick.
     */
    @Override
    public boolean Start(Image img, int ID) {

        this.img = img;
        lastID = ID;

        faktor55 = myActivity.CalcFaktor55();

        img.Fill(Color.WHITE);
        myActivity.theWorkImageLeft.Fill(Color.WHITE);
        myActivity.theWorkImageRight.Fill(Color.WHITE);

        drawLandolt(img);

        runnable = new Runnable() {
            // Returns false only when cImg is null, which ends the re-posting. Once counter
            // reaches STUFEN it still returns true, so ticks keep coming every 20 ms without
            // drawing until Stop clears run.
            boolean exec(){
                if (cImg == null)
                    return false;
                if (counter < STUFEN) {
                    counter++;

                    switch (TYPE) {
                        case TYPE_SATURATION:
                            // The first tick uses 1/256 and tick 256 reaches 1.0. The whole chart
                            // is redrawn from overlay each time, so touch marks drawn on overlay
                            // remain.
                            setSaturation((float) counter / STUFEN, overlay);
                            cImg.Show();
                            break;
                        case TYPE_TRANSPARENCY:
                            ImageView view = myActivity.findViewById(R.id.ContrastFilter);
                            // The alpha falls from 255/256 on the first tick to 0 on tick 256; at
                            // counter 128 it is 0.5.
                            view.setAlpha((1.0f * (STUFEN - counter)) / STUFEN);
                            break;
                    }
                }
                return true;
            }
            public void run() {
                // run is checked before exec, so a tick that is already queued when Stop runs does
                // nothing and does not re-post.
                if(run == true){
                    if (exec()){
                        handler.postDelayed(this, delay_time);
                    }
                }
            }
        };
        // Reset before the first post so the new chain starts at step 0 and is not stopped at once
        // by an earlier Stop.
        counter = 0;
        run = true;
        // Drops every pending post on this Handler, including the chain from an earlier Start, so
        // only one chain runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, 100);

        return true;
    }


    /**
     * Clearing run ends the tick chain on its next run. Nulling runnable does not remove the
     * instance the Handler still holds. The mask view is hidden; in saturation mode img keeps
     * whatever saturation it had reached. Always returns false.
     */
    @Override
    public boolean Stop(int ID) {
        run = false;
        runnable = null;
        ImageView view = myActivity.findViewById(R.id.ContrastFilter);
        view.setAlpha(0.0f);
        return false;
    }

    /**
     * %05d pads the ID to five digits, so 42 would print as 00042. %5.3f prints myMilliVisus in
     * thousandths with three decimals.
     */
    @Override
    public String GetSerialDesc() {
        // Locale.US keeps the decimal point a dot whatever the device locale. Example: lastID 17800
        // and myMilliVisus 800 give ESC, the fixed text, "17800", "IshiLand", "0.800" and a CR LF
        // ending.
        return String.format(Locale.US, "%cS0011000s%05d%s@%5.3f\r\n", (char)27,lastID ,GetName(lastID), ((float)myMilliVisus)/1000.0);
    }

    /**
     * Examples: (50, 10) gives atan2 ≈ 11°, below 23, so RECHTS. (-30, 40) gives 53°, so the
     * diagonal branch with x ≤ 0 and y > 0 yields OBEN_LINKS. (0, 0) gives 0° and falls to LINKS.
     * A positive y selects OBEN, which drawTouchResponse draws above the screen centre. Always
     * returns false.
     */
    @Override
    public boolean touched(int x, int y) {
        last = new Point(x, y);
        if (cImg != null) {
            // quantise the touch angle to one of the eight directions
            int winkel = (int) (Math.atan2(Math.abs(y), Math.abs(x)) * 180 / Math.PI);
            winkel = Math.abs(winkel);
            int dir;
            // Using absolute values keeps the angle within 0 to 90. The cut-offs at 23 and 67
            // split that range into bands around 0, 45 and 90, and the signs of x and y then pick
            // the quadrant.
            if (winkel < 23)
                dir = x > 0 ? RECHTS : LINKS;
            else if (winkel > 67)
                dir = y <= 0 ? UNTEN : OBEN;
            else if (x > 0)
                dir = y > 0 ? OBEN_RECHTS : UNTEN_RECHTS;
            else
                dir = y > 0 ? OBEN_LINKS : UNTEN_LINKS;
            drawTouchResponse(cImg, dir);
        }
        return false;
    }

    /**
     * Draws nothing and leaves Painter untouched; the chart is drawn only by Start.
     */
    @Override
    public boolean GetImage(Image Painter, int ID) {
        return true;
    }

    /**
     * No command is recognised; every string returns false.
     */
    @Override
    public boolean InterpreteCommand(String sCmd) {
        return false;
    }

    /**
     * Set by Start and printed by GetSerialDesc; it starts at 0.
     */
    int lastID = 0;

    /**
     * Offers no stereo pair and leaves both images untouched.
     */
    @Override
    public boolean GetStereoImages(Image LeftImage, Image RightImage, int ID) {
        return false;
    }

    /**
     * Returns an empty array when the device is DEV_POLASKOP and the licence check for 17800
     * returns 0. In every other case it returns the single ID 17800.
     */
    @Override
    public int[] GetIDs() {
        int[] IDs = { 17800, };
        if ((myActivity.theDevType == MainActivity.DEV_POLASKOP) && (myActivity.theLicenses.IsTestLicensed(17800) == 0))
            return new int[0];
        return IDs;
    }

    /**
     * The same name for any ID, including IDs this class does not list.
     */
    @Override
    public String GetName(int ID) {
        return "IshiLand";
    }

    /**
     * Thousandths printed by GetSerialDesc after dividing by 1000; its initial 0 prints as 0.000.
     */
    int myMilliVisus = 0;

    /**
     * Reports every ID as startable, with no licence or device check.
     */
    @Override
    public boolean CanStart(int ID) {
        return true;
    }

    /**
     * Each row is a dot: columns X and Y give its centre in chart units around (0, 0), roughly
     * within ±155, and column RADIUS2 gives its diameter. drawLandolt scales all of these by zw.
     */
    double[][] points_array = {
            {-52.95, -136.25, 16.0, 16.0},
            {-28.7, -142.5, 15.3, 15.3},
            {-41.2, -144.4, 9.3, 9.3},
            {-39.2, -136.9, 3.6, 3.6},
            {-37.55, -125.5, 18.0, 18.0},
            {-20.55, -121.9, 15.9, 15.9},
            {-13.1, -145.9, 14.8, 14.8},
            {-20.85, -133.45, 6.0, 6.2},
            {-26.4, -131.15, 4.5, 4.7},
            {-12.2, -132.95, 8.9, 9.2},
            {-0.3, -147.95, 10.4, 10.7},
            {1.2, -133.15, 15.5, 16.0},
            {15.6, -144.8, 17.6, 18.2},
            {-7.6, -125.7, 6.0, 6.2},
            {-9.5, -116.65, 4.5, 4.7},
            {-0.4, -118.5, 9.7, 10.0},
            {26.35, -127.85, 9.7, 10.0},
            {16.5, -131.85, 6.2, 6.4},
            {31.6, -145.95, 8.2, 8.5},
            {30.1, -136.6, 6.7, 7.0},
            {-67.1, -136.6, 8.3, 8.6},
            {-53.5, -120.85, 8.8, 9.1},
            {-66.0, -123.8, 14.6, 15.0},
            {-82.1, -125.1, 10.0, 10.3},
            {-76.8, -131.4, 5.0, 5.2},
            {-93.8, -113.15, 16.3, 16.9},
            {-76.75, -116.35, 7.3, 7.6},
            {-59.4, -113.7, 6.3, 6.5},
            {-69.95, -108.2, 10.7, 11.0},
            {-48.7, -109.2, 11.6, 12.0},
            {-31.2, -109.7, 12.1, 12.5},
            {-74.7, -96.85, 10.1, 10.5},
            {-107.0, -106.75, 9.1, 9.4},
            {-98.75, -98.0, 7.8, 8.1},
            {-79.85, -107.75, 7.8, 8.1},
            {-86.65, -101.3, 6.2, 6.4},
            {-88.6, -90.1, 12.1, 12.5},
            {-77.75, -87.8, 6.2, 6.4},
            {-119.9, -95.55, 4.5, 4.6},
            {-110.05, -93.35, 15.2, 15.7},
            {-60.4, -93.75, 15.5, 16.1},
            {-58.75, -106.65, 5.0, 5.2},
            {-51.0, -99.5, 5.0, 5.2},
            {-40.4, -114.15, 4.5, 4.7},
            {-19.85, -109.8, 6.9, 7.1},
            {-17.5, -103.5, 5.2, 5.4},
            {-7.75, -107.05, 13.1, 13.5},
            {7.25, -106.6, 13.1, 13.5},
            {15.85, -120.6, 14.4, 14.9},
            {26.5, -118.2, 6.7, 7.0},
            {41.75, -123.9, 17.2, 17.8},
            {35.75, -112.75, 5.2, 5.4},
            {42.8, -106.25, 12.2, 12.6},
            {41.8, -140.3, 12.2, 12.6},
            {58.5, -133.7, 17.2, 17.8},
            {75.5, -127.3, 15.8, 16.3},
            {85.2, -120.25, 7.2, 7.5},
            {60.95, -117.6, 11.9, 12.3},
            {51.65, -114.6, 7.0, 7.2},
            {53.5, -122.45, 5.2, 5.4},
            {75.0, -108.95, 15.8, 16.3},
            {59.5, -103.1, 15.8, 16.3},
            {27.1, -105.55, 14.4, 14.9},
            {16.25, -99.7, 7.4, 7.6},
            {22.5, -94.2, 5.9, 6.1},
            {30.35, -87.7, 10.8, 11.2},
            {36.65, -98.55, 5.2, 5.4},
            {44.9, -90.25, 15.8, 16.3},
            {97.75, -110.7, 17.2, 17.8},
            {86.75, -102.75, 5.7, 5.9},
            {81.25, -97.55, 6.0, 6.2},
            {71.95, -91.35, 14.5, 15.0},
            {83.0, -86.4, 6.2, 6.4},
            {58.6, -87.85, 8.6, 8.9},
            {89.35, -93.7, 10.4, 10.7},
            {97.75, -96.9, 5.7, 5.9},
            {90.25, -83.9, 5.7, 5.9},
            {108.6, -84.55, 5.7, 5.9},
            {103.85, -79.55, 3.8, 3.9},
            {98.85, -87.35, 9.4, 9.7},
            {109.4, -97.55, 14.1, 14.5},
            {119.85, -86.15, 13.7, 14.2},
            {122.6, -73.35, 10.6, 11.0},
            {138.6, -63.7, 7.0, 7.2},
            {133.5, -70.05, 8.1, 8.4},
            {110.4, -71.75, 13.7, 14.2},
            {98.5, -64.5, 9.4, 9.7},
            {95.9, -76.1, 10.8, 11.2},
            {79.85, -75.6, 15.2, 15.7},
            {88.8, -65.75, 6.7, 6.9},
            {-39.2, -96.55, 14.8, 15.3},
            {-26.85, -97.7, 8.6, 8.9},
            {-12.05, -91.9, 15.8, 16.3},
            {-0.45, -96.15, 7.4, 7.6},
            {12.75, -87.7, 15.6, 16.1},
            {21.85, -68.95, 15.6, 16.1},
            {21.65, -80.8, 5.9, 6.1},
            {31.65, -77.05, 6.9, 7.1},
            {41.15, -78.0, 7.1, 7.3},
            {47.75, -78.8, 5.2, 5.4},
            {58.05, -75.0, 13.1, 13.5},
            {68.25, -78.55, 6.2, 6.4},
            {-0.45, -82.35, 11.3, 11.7},
            {-29.65, -90.4, 5.0, 5.2},
            {-23.75, -90.4, 4.2, 4.3},
            {-20.8, -84.9, 3.5, 3.6},
            {-28.4, -81.15, 11.6, 11.9},
            {-39.5, -85.6, 5.0, 5.2},
            {-38.85, -79.15, 5.9, 6.1},
            {-37.85, -71.8, 6.8, 7.0},
            {-38.4, -66.0, 4.0, 4.1},
            {-49.15, -84.8, 10.0, 10.3},
            {-57.05, -80.2, 7.3, 7.6},
            {-69.6, -81.6, 10.1, 10.5},
            {-70.25, -89.45, 4.2, 4.3},
            {-48.35, -72.3, 13.0, 13.5},
            {-27.0, -65.8, 15.4, 15.9},
            {-15.5, -76.45, 13.5, 13.9},
            {-2.95, -69.15, 13.3, 13.7},
            {7.7, -65.45, 6.6, 6.9},
            {8.95, -74.95, 9.0, 9.3},
            {14.25, -60.5, 4.0, 4.1},
            {-4.1, -58.85, 5.7, 5.9},
            {-14.0, -65.95, 4.7, 4.9},
            {-12.25, -58.55, 8.8, 9.1},
            {3.2, -57.8, 8.6, 8.8},
            {-5.6, -45.5, 15.8, 16.4},
            {16.0, -49.65, 16.6, 17.1},
            {-0.55, -33.3, 5.2, 5.4},
            {25.95, -56.65, 6.6, 6.9},
            {32.95, -61.65, 6.6, 6.9},
            {33.15, -69.65, 5.8, 6.0},
            {44.9, -64.95, 15.7, 16.2},
            {45.9, -51.65, 7.1, 7.4},
            {43.5, -42.9, 8.3, 8.6},
            {34.9, -50.55, 13.0, 13.4},
            {58.3, -63.8, 7.1, 7.3},
            {80.05, -62.8, 7.1, 7.3},
            {69.9, -65.45, 12.2, 12.6},
            {71.9, -51.9, 13.2, 13.6},
            {58.05, -53.8, 11.3, 11.7},
            {89.3, -52.85, 16.7, 17.3},
            {109.0, -55.5, 15.7, 16.2},
            {125.15, -60.95, 13.4, 13.9},
            {122.85, -48.1, 10.5, 10.9},
            {136.75, -51.9, 15.4, 15.9},
            {100.2, -45.85, 6.7, 6.9},
            {134.75, -41.3, 4.7, 4.9},
            {127.75, -33.4, 15.4, 15.9},
            {146.0, -37.15, 13.9, 14.3},
            {152.6, -27.8, 7.6, 7.8},
            {141.35, -22.9, 13.1, 13.5},
            {109.0, -36.35, 16.4, 17.0},
            {94.05, -37.95, 10.5, 10.9},
            {124.55, -10.15, 16.0, 16.6},
            {147.8, -1.75, 17.5, 18.1},
            {150.35, -16.3, 7.6, 7.8},
            {137.45, -12.05, 6.3, 6.5},
            {130.35, -20.9, 5.6, 5.8},
            {122.6, -21.65, 5.6, 5.8},
            {117.75, -28.0, 3.0, 3.1},
            {114.75, -45.85, 3.0, 3.1},
            {111.9, -20.9, 12.8, 13.2},
            {88.15, -24.8, 11.1, 11.5},
            {97.7, -19.7, 8.9, 9.2},
            {87.85, -11.2, 12.0, 12.4},
            {96.95, -28.35, 5.6, 5.8},
            {102.85, -5.35, 16.6, 17.1},
            {112.7, -11.0, 5.6, 5.8},
            {115.35, 0.95, 9.6, 9.9},
            {108.4, 4.75, 4.0, 4.1},
            {101.3, 7.25, 6.9, 7.1},
            {121.55, 8.9, 6.9, 7.1},
            {139.95, 11.9, 8.2, 8.4},
            {154.85, 10.75, 7.4, 7.6},
            {147.75, 10.9, 4.9, 5.1},
            {135.85, 19.3, 4.9, 5.1},
            {119.3, 24.3, 4.9, 5.1},
            {113.3, 27.2, 5.9, 6.1},
            {98.8, 20.8, 5.0, 5.2},
            {93.6, 16.75, 5.5, 5.7},
            {91.1, 24.6, 5.7, 5.9},
            {110.4, 15.85, 15.8, 16.3},
            {126.65, 18.2, 11.5, 11.9},
            {130.75, 4.3, 11.5, 11.9},
            {146.65, 22.05, 13.2, 13.6},
            {134.2, 27.9, 8.2, 8.4},
            {123.4, 35.7, 15.8, 16.3},
            {110.8, 37.45, 4.9, 5.1},
            {128.85, 46.1, 4.9, 5.1},
            {134.95, 40.9, 6.7, 6.9},
            {145.65, 37.0, 13.3, 13.7},
            {138.2, 53.05, 16.6, 17.2},
            {123.35, 61.1, 4.9, 5.1},
            {122.0, 53.3, 9.5, 9.8},
            {132.65, 67.8, 12.8, 13.3},
            {113.4, 66.15, 16.4, 17.0},
            {120.85, 85.65, 14.5, 15.0},
            {130.05, 79.1, 6.6, 6.8},
            {123.45, 74.0, 4.8, 5.0},
            {110.9, 48.15, 11.9, 12.3},
            {94.2, 64.35, 13.8, 14.2},
            {92.85, 48.55, 16.2, 16.8},
            {83.65, 35.45, 13.8, 14.3},
            {100.6, 31.15, 13.8, 14.3},
            {103.05, 41.8, 3.8, 4.0},
            {92.75, 37.4, 3.8, 4.0},
            {103.8, 56.6, 7.4, 7.6},
            {88.85, 5.3, 14.7, 15.2},
            {81.65, 19.95, 12.5, 12.9},
            {62.05, 24.95, 16.6, 17.2},
            {74.2, 27.85, 6.2, 6.4},
            {70.75, 14.85, 7.1, 7.4},
            {74.55, 8.2, 7.8, 8.1},
            {75.85, -2.5, 11.3, 11.7},
            {72.95, -18.05, 16.4, 16.9},
            {76.8, -36.65, 16.4, 16.9},
            {57.3, -37.05, 17.8, 18.4},
            {67.55, -42.5, 4.0, 4.1},
            {67.7, -29.65, 5.5, 5.6},
            {48.75, -28.45, 4.3, 4.4},
            {28.7, -39.95, 8.5, 8.8},
            {38.1, -31.9, 14.2, 14.6},
            {29.6, -18.4, 15.3, 15.9},
            {47.0, -17.55, 13.5, 14.0},
            {59.15, -22.3, 10.1, 10.5},
            {59.0, -11.45, 8.7, 9.0},
            {65.0, -3.3, 6.6, 6.8},
            {64.3, 6.75, 11.0, 11.4},
            {56.8, 13.4, 7.0, 7.2},
            {51.15, -1.4, 16.2, 16.7},
            {35.15, 3.0, 13.2, 13.6},
            {44.65, 13.35, 11.4, 11.8},
            {14.65, 3.9, 16.1, 16.6},
            {12.95, -23.4, 17.9, 18.5},
            {25.6, -30.3, 6.7, 6.9},
            {18.95, -36.65, 5.6, 5.8},
            {6.5, -37.55, 8.5, 8.8},
            {-9.25, -28.7, 13.5, 14.0},
            {-20.75, -49.85, 13.5, 14.0},
            {-15.9, -39.7, 4.4, 4.5},
            {-24.8, -32.75, 15.6, 16.1},
            {4.45, -9.0, 12.6, 13.0},
            {17.9, -10.1, 8.5, 8.8},
            {25.7, -5.2, 8.8, 9.1},
            {38.7, -7.45, 7.6, 7.8},
            {25.4, 6.95, 5.5, 5.7},
            {29.45, 18.65, 17.3, 17.8},
            {45.6, 32.8, 14.8, 15.3},
            {40.85, 21.8, 5.5, 5.7},
            {50.05, 22.9, 5.5, 5.7},
            {58.15, 41.5, 13.2, 13.7},
            {76.4, 48.0, 12.1, 12.6},
            {69.85, 37.75, 9.3, 9.6},
            {63.9, 52.45, 8.1, 8.4},
            {72.45, 59.45, 6.9, 7.2},
            {82.95, 58.95, 7.9, 8.2},
            {90.95, 76.1, 7.9, 8.2},
            {101.8, 74.85, 9.1, 9.4},
            {108.7, 80.1, 5.9, 6.1},
            {98.1, 87.4, 15.2, 15.7},
            {110.35, 89.25, 6.5, 6.8},
            {97.7, 98.4, 5.1, 5.3},
            {88.3, 96.0, 6.6, 6.8},
            {80.1, 100.85, 7.6, 7.8},
            {78.3, 89.25, 14.9, 15.4},
            {85.5, 81.35, 4.8, 5.0},
            {75.9, 72.05, 16.9, 17.4},
            {61.4, 63.55, 12.1, 12.6},
            {52.65, 58.95, 5.2, 5.4},
            {54.65, 51.95, 5.2, 5.4},
            {38.25, 62.15, 6.2, 6.4},
            {29.85, 40.15, 7.2, 7.4},
            {37.15, 39.85, 5.2, 5.4},
            {43.25, 50.6, 17.7, 18.3},
            {33.3, 31.85, 8.6, 8.9},
            {24.9, 30.4, 6.3, 6.5},
            {17.9, 25.4, 7.7, 8.0},
            {46.9, 71.15, 16.9, 17.4},
            {58.15, 73.45, 3.8, 3.9},
            {63.4, 75.35, 6.1, 6.3},
            {68.05, 84.15, 6.6, 6.8},
            {55.7, 83.6, 11.8, 12.2},
            {66.8, 99.85, 14.5, 15.0},
            {57.4, 93.6, 4.8, 5.0},
            {45.1, 83.6, 5.4, 5.6},
            {37.95, 80.1, 4.6, 4.8},
            {34.05, 86.2, 8.8, 9.1},
            {45.7, 96.65, 18.1, 18.7},
            {55.45, 107.25, 8.7, 9.0},
            {63.1, 113.25, 8.2, 8.5},
            {75.15, 113.85, 12.8, 13.3},
            {90.85, 108.85, 17.2, 17.8},
            {108.9, 101.0, 14.6, 15.1},
            {103.9, 111.8, 7.4, 7.6},
            {82.9, 123.65, 9.8, 10.1},
            {67.8, 127.65, 16.8, 17.4},
            {54.05, 137.4, 14.3, 14.8},
            {51.75, 118.55, 12.0, 12.4},
            {44.9, 110.3, 8.6, 8.9},
            {48.7, 127.7, 5.8, 6.0},
            {41.25, 118.55, 5.8, 6.0},
            {29.65, 97.55, 8.8, 9.1},
            {31.95, 110.8, 15.8, 16.3},
            {36.05, 129.9, 17.5, 18.1},
            {41.0, 145.25, 12.4, 12.8},
            {26.7, 145.35, 13.4, 13.8},
            {20.6, 123.5, 12.1, 12.5},
            {21.15, 134.2, 7.5, 7.7},
            {9.95, 142.15, 15.8, 16.3},
            {3.15, 150.95, 5.8, 6.0},
            {-1.85, 127.75, 17.7, 18.3},
            {7.5, 109.0, 15.5, 16.0},
            {-1.7, 115.35, 5.8, 6.0},
            {10.4, 130.05, 5.8, 6.0},
            {9.9, 121.15, 6.9, 7.1},
            {-4.6, 143.7, 11.1, 11.4},
            {-13.2, 149.4, 7.4, 7.6},
            {-11.95, 137.15, 7.4, 7.6},
            {-15.85, 130.0, 5.9, 6.1},
            {-14.05, 122.6, 5.2, 5.3},
            {-5.15, 103.7, 6.2, 6.4},
            {0.15, 97.3, 7.6, 7.8},
            {9.0, 96.05, 8.6, 8.9},
            {20.3, 101.4, 11.3, 11.6},
            {19.75, 112.6, 5.8, 6.0},
            {18.95, 86.55, 15.6, 16.1},
            {28.85, 72.75, 15.6, 16.1},
            {1.7, 84.3, 16.8, 17.4},
            {30.05, 60.45, 7.4, 7.7},
            {25.65, 51.0, 11.7, 12.1},
            {18.6, 61.65, 12.2, 12.6},
            {17.1, 72.55, 7.9, 8.2},
            {7.95, 72.05, 8.9, 9.2},
            {7.7, 64.35, 6.0, 6.2},
            {3.45, 42.5, 7.0, 7.3},
            {15.4, 38.55, 16.2, 16.8},
            {7.2, 53.15, 13.6, 14.0},
            {-5.6, 64.65, 17.5, 18.0},
            {-7.7, 76.45, 4.4, 4.5},
            {-10.95, 86.1, 5.3, 5.5},
            {-18.4, 87.7, 5.3, 5.5},
            {-19.3, 78.0, 12.7, 13.1},
            {-5.65, 48.8, 10.7, 11.0},
            {3.3, 26.3, 16.2, 16.8},
            {16.4, 16.45, 7.7, 8.0},
            {8.25, 14.55, 5.3, 5.5},
            {0.85, 9.7, 9.4, 9.7},
            {-8.2, 17.0, 10.9, 11.2},
            {-12.0, -0.35, 15.8, 16.4},
            {2.05, 1.4, 5.3, 5.5},
            {0.5, -22.2, 6.1, 6.3},
            {-6.7, -15.3, 11.1, 11.4},
            {-23.1, -18.6, 8.6, 8.9},
            {-15.0, -19.85, 5.4, 5.6},
            {-17.8, -11.1, 6.9, 7.1},
            {-41.4, -10.55, 8.8, 9.1},
            {-30.4, -9.05, 12.6, 13.1},
            {-26.25, 1.65, 9.2, 9.5},
            {-20.15, 12.0, 7.9, 8.2},
            {-28.8, 10.65, 8.3, 8.6},
            {-23.0, 19.75, 5.3, 5.5},
            {-123.55, -88.0, 10.1, 10.5},
            {-118.7, -74.15, 14.5, 15.0},
            {-115.4, -84.05, 4.5, 4.6},
            {-101.0, -85.9, 6.1, 6.3},
            {-107.85, -80.3, 7.4, 7.6},
            {-132.3, -74.1, 6.6, 6.8},
            {-127.95, -80.3, 5.6, 5.8},
            {-121.8, -62.2, 6.8, 7.0},
            {-109.3, -65.3, 8.5, 8.8},
            {-99.9, -58.4, 9.7, 10.0},
            {-81.2, -55.9, 12.0, 12.4},
            {-97.4, -72.4, 17.9, 18.5},
            {-79.45, -76.65, 13.2, 13.6},
            {-134.95, -61.5, 17.3, 17.9},
            {-114.6, -53.6, 14.3, 14.7},
            {-142.35, -44.1, 15.2, 15.7},
            {-144.85, -55.15, 5.2, 5.4},
            {-131.2, -45.35, 5.2, 5.4},
            {-126.6, -49.75, 8.3, 8.6},
            {-133.35, -38.95, 4.5, 4.7},
            {-121.35, -37.9, 15.9, 16.4},
            {-101.35, -43.9, 14.7, 15.2},
            {-111.15, -43.1, 5.5, 5.7},
            {-87.0, -44.8, 7.8, 8.0},
            {-91.6, -54.2, 6.3, 6.5},
            {-91.1, -61.85, 6.3, 6.5},
            {-85.1, -66.85, 7.1, 7.4},
            {-76.6, -66.1, 6.3, 6.5},
            {-88.75, -79.8, 4.2, 4.4},
            {-71.3, -58.75, 4.8, 5.0},
            {-71.7, -38.5, 5.6, 5.8},
            {-78.75, -44.3, 7.8, 8.1},
            {-83.25, -33.0, 14.6, 15.1},
            {-64.15, -50.2, 15.8, 16.4},
            {-64.45, -68.15, 15.8, 16.4},
            {-53.45, -58.85, 9.3, 9.6},
            {-40.55, -56.1, 10.4, 10.7},
            {-36.35, -43.0, 13.7, 14.2},
            {-51.25, -34.65, 16.2, 16.7},
            {-65.6, -31.4, 11.2, 11.6},
            {-49.75, -48.8, 8.6, 8.9},
            {-38.9, -31.3, 7.1, 7.3},
            {-61.65, -38.65, 3.8, 3.9},
            {-31.85, -53.7, 5.7, 5.9},
            {-35.9, -21.65, 11.1, 11.5},
            {-46.8, -21.9, 7.5, 7.8},
            {-57.8, -23.5, 6.6, 6.8},
            {-67.85, -17.7, 11.0, 11.4},
            {-55.75, -10.7, 15.8, 16.4},
            {-81.85, -10.7, 13.4, 13.8},
            {-65.65, -4.75, 6.6, 6.8},
            {-71.0, -9.0, 4.8, 5.0},
            {-73.9, -27.5, 4.8, 5.0},
            {-78.65, -22.2, 7.3, 7.5},
            {-96.5, -31.7, 8.8, 9.1},
            {-90.45, -21.05, 10.5, 10.9},
            {-105.2, -21.55, 15.4, 15.9},
            {-115.3, -28.3, 4.8, 5.0},
            {-109.95, -34.05, 6.4, 6.6},
            {-134.0, -29.3, 10.4, 10.8},
            {-136.5, -17.8, 9.4, 9.8},
            {-151.25, -10.4, 14.5, 15.0},
            {-148.6, -27.3, 17.5, 18.1},
            {-122.65, -19.95, 14.2, 14.7},
            {-149.8, 5.7, 14.2, 14.7},
            {-132.75, -3.65, 16.4, 17.0},
            {-114.25, -6.15, 13.1, 13.5},
            {-90.1, 4.65, 13.8, 14.3},
            {-94.3, -12.95, 4.8, 5.0},
            {-93.2, -5.7, 6.1, 6.3},
            {-101.45, -8.2, 9.0, 9.3},
            {-103.7, 2.8, 11.5, 11.8},
            {-122.5, 12.85, 13.1, 13.6},
            {-138.0, 10.95, 10.0, 10.3},
            {-109.05, 16.95, 13.1, 13.5},
            {-91.15, 24.95, 14.3, 14.8},
            {-122.7, 1.8, 5.3, 5.5},
            {-114.2, 5.45, 7.5, 7.7},
            {-98.0, 14.05, 8.1, 8.4},
            {-84.4, 15.35, 8.1, 8.4},
            {-60.5, 1.1, 6.6, 6.9},
            {-51.8, 0.65, 5.2, 5.4},
            {-55.25, 9.65, 10.8, 11.1},
            {-45.8, 28.95, 10.8, 11.1},
            {-77.25, 20.85, 8.4, 8.6},
            {-71.5, 6.5, 16.4, 17.0},
            {-61.7, 23.75, 17.2, 17.8},
            {-80.7, -0.4, 3.8, 3.9},
            {-47.65, 17.5, 8.2, 8.5},
            {-39.8, 3.2, 15.4, 15.9},
            {-32.75, 22.8, 12.8, 13.2},
            {-38.35, 13.9, 4.1, 4.2},
            {-19.0, 30.6, 13.9, 14.4},
            {-5.15, 36.7, 9.0, 9.3},
            {-7.85, 27.85, 5.3, 5.5},
            {-34.6, 37.05, 11.2, 11.6},
            {-15.05, 44.1, 9.7, 10.0},
            {-26.7, 45.85, 8.0, 8.3},
            {-14.2, 53.5, 6.8, 7.0},
            {-23.3, 60.45, 17.4, 18.0},
            {-36.0, 51.9, 9.2, 9.5},
            {-46.05, 59.4, 13.7, 14.2},
            {-49.0, 43.55, 15.7, 16.2},
            {-37.0, 64.75, 6.8, 7.0},
            {-31.65, 75.5, 11.0, 11.3},
            {-30.45, 91.5, 16.4, 16.9},
            {-12.25, 96.15, 13.6, 14.1},
            {-20.7, 104.0, 6.2, 6.4},
            {-13.1, 112.6, 13.4, 13.8},
            {-31.35, 107.6, 13.7, 14.2},
            {-26.0, 122.85, 16.4, 17.0},
            {-24.7, 141.2, 18.1, 18.7},
            {-36.3, 132.25, 6.7, 6.9},
            {-42.55, 140.0, 12.7, 13.1},
            {-43.5, 126.25, 10.7, 11.1},
            {-58.0, 136.9, 15.2, 15.8},
            {-53.75, 127.9, 4.8, 4.9},
            {-58.0, 124.1, 3.3, 3.4},
            {-62.45, 118.8, 4.8, 4.9},
            {-72.0, 127.1, 17.2, 17.8},
            {-53.35, 114.95, 13.5, 13.9},
            {-41.5, 115.5, 9.0, 9.3},
            {-46.95, 97.8, 17.5, 18.1},
            {-61.7, 95.85, 9.9, 10.3},
            {-58.9, 105.15, 6.6, 6.8},
            {-70.15, 109.95, 14.5, 15.0},
            {-86.6, 115.0, 17.5, 18.0},
            {-72.25, 98.4, 7.3, 7.5},
            {-79.4, 103.95, 4.9, 5.0},
            {-100.2, 111.5, 9.8, 10.1},
            {-93.05, 102.0, 10.8, 11.1},
            {-99.7, 91.4, 10.8, 11.1},
            {-109.95, 100.3, 13.4, 13.9},
            {-82.45, 91.0, 17.5, 18.1},
            {-83.95, 65.7, 15.6, 16.1},
            {-120.7, 85.4, 17.2, 17.8},
            {-109.35, 68.15, 14.0, 14.5},
            {-95.5, 77.7, 14.7, 15.2},
            {-47.0, 74.25, 13.5, 13.9},
            {-61.25, 74.2, 11.6, 12.0},
            {-56.0, 85.6, 11.6, 12.0},
            {-73.95, 77.5, 10.1, 10.5},
            {-68.25, 87.4, 8.7, 9.0},
            {-82.9, 78.0, 7.2, 7.4},
            {-69.25, 63.45, 9.2, 9.5},
            {-58.95, 62.05, 7.9, 8.2},
            {-72.1, 69.45, 3.6, 3.7},
            {-97.1, 66.1, 6.5, 6.8},
            {-108.0, 81.25, 9.0, 9.2},
            {-108.9, 89.55, 6.0, 6.2},
            {-119.9, 71.55, 6.0, 6.2},
            {-85.45, 54.15, 6.0, 6.2},
            {-73.45, 50.1, 16.8, 17.3},
            {-77.25, 34.4, 13.9, 14.3},
            {-95.7, 55.4, 11.9, 12.3},
            {-116.2, 48.85, 16.4, 16.9},
            {-117.15, 29.85, 14.6, 15.1},
            {-102.35, 35.3, 9.9, 10.3},
            {-88.7, 45.9, 9.2, 9.5},
            {-89.7, 36.7, 6.7, 6.9},
            {-94.55, 41.5, 5.3, 5.5},
            {-101.4, 45.65, 7.7, 8.0},
            {-59.05, 52.65, 8.9, 9.2},
            {-61.2, 43.65, 7.4, 7.7},
            {-66.6, 37.6, 6.5, 6.7},
            {-58.0, 36.05, 5.9, 6.1},
            {-25.2, 38.3, 4.2, 4.3},
            {-103.4, 25.95, 7.4, 7.7},
            {-110.45, 38.7, 4.7, 4.9},
            {-128.65, 31.3, 4.7, 4.9},
            {-123.95, 39.25, 7.0, 7.2},
            {-132.3, 23.25, 10.8, 11.2},
            {-149.4, 21.65, 15.4, 15.9},
            {-137.85, 37.75, 16.2, 16.8},
            {-133.6, 54.65, 14.4, 14.9},
            {-131.75, 71.25, 14.4, 14.9},
            {-123.15, 62.1, 10.0, 10.4},
            {-144.95, 50.85, 8.7, 9.0},
            {-141.8, 62.15, 7.2, 7.4},
            {-107.85, 56.7, 5.6, 5.7},
            {-129.0, 45.55, 4.2, 4.3},
            {-151.4, 39.85, 4.9, 5.0},
            {-150.4, 32.9, 5.9, 6.1},
            {93.55, 122.65, 7.4, 7.6},
            {79.2, 132.5, 5.3, 5.4},
            {64.75, 140.25, 4.1, 4.2},
            {-42.2, 85.2, 7.1, 7.3},
    };

    /**
     * Indexed as [PRIMARY or SECONDARY][Chart_No][variant], holding 24-bit RGB values without
     * alpha. Entries 1 and 2 are equal. Entries 3 and 4, 5 and 6, 7 and 8, and 9 and 10 swap their
     * ring and background colours.
     */
    int[][][] colors = {
            {
                    { 0x9C9E49, 0x60615A, },
                    { 0xDE8076, 0xF2C204, },
                    { 0xDE8076, 0xF2C204, },
                    { 0x955840, },
                    { 0x446031, },
                    { 0x5C554E, },
                    { 0x446031, },
                    { 0x6B6358, },
                    { 0x955840, },
                    { 0x706932, 0x7E7E00, },
                    { 0x575F97, 0x4F6C97, },
            },
            {
                    { 0xDE8143, },
                    { 0xAAAA77, 0x87A7B4, },
                    { 0xAAAA77, 0x87A7B4, },
                    { 0x446031, },
                    { 0x955840, },
                    { 0x446031, },
                    { 0x5C554E, },
                    { 0x955840, },
                    { 0x6B6358, },
                    { 0x575F97, 0x4F6C97, },
                    { 0x706932, 0x7E7E00, },
            },
    };

}
