/*
 * Builds and shows a layered screen: four ImageView layers (background, test field, test symbol
 * and contrast filter), plus a description text drawn into the bitmap of one of them. The set...
 * methods store the wanted state in fields, and show() renders all layers from that state, each
 * with bringToFront in a fixed order. For image backgrounds, show() first calls calcBackground().
 * It resolves aktBGID and the parallax/4O bits into a plain colour, a drawable or a .pg3 cache
 * file, which the calcImage2Cache overloads build from JPG or PG3 sources; a worker thread can
 * pre-build those files. Under mirror separation every drawing path maps its output into the two
 * areas held by MirrorSep_CalibData, which is kept in SharedPreferences and a backup file. Video
 * through MediaPlayer and animated GIFs through a WebView take over the screen by hiding the four
 * layers.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class ScreenHelper {
    /**
     * Option bits kept in aktBGoptions. One of 2D, 3d or 3D selects the parallax, and 4O is an
     * independent flag ORed on top, e.g. BG_OPT_3D | BG_OPT_4O = 0xC.
     */
    public static final int BG_OPT_Off = 0x0;
    public static final int BG_OPT_2D = 0x1;
    public static final int BG_OPT_3d = 0x2;
    public static final int BG_OPT_3D = 0x4;
    public static final int BG_OPT_4O = 0x8;

    /**
     * Background IDs step by 0x10, so BGID / BG_UNICHROME gives a small ordinal that getResID and
     * getFilename use as an array index, e.g. BG_EASTER 0x70 gives 7, minus 7 gives index 0.
     */
    public static final int BG_UNKNOWN = 0x00;
    public static final int BG_UNICHROME = 0x10;
    public static final int BG_MKH = 0x20;
    public static final int BG_LOGO = 0x30;
    public static final int BG_FOTO = 0x40;
    public static final int BG_USERBG = 0x50;

    public static final int BG_SLIDE = 0x60;
    public static final int BG_EASTER = 0x70;
    public static final int BG_MOUNTAIN = 0x80;
    public static final int BG_GIRL = 0x90;
    public static final int BG_CARIBBEAN = 0xA0;
    public static final int BG_SUMMER = 0xB0;

    public static final int BG_CUBA = 0xC0;
    public static final int BG_HOTEL = 0xD0;
    public static final int BG_MEER = 0xE0;
    public static final int BG_SAULEN = 0xF0;
    public static final int BG_LAKE = 0x100;

    public static final int BG_FILE = 0x110;

    /**
     * Backgrounds the worker thread pre-builds. Each entry pairs by index with tstForBG, so both
     * arrays must keep the same length and order.
     */
    private static final int[] bgArray = new int[] {
            BG_LOGO, BG_FOTO, BG_USERBG, BG_SLIDE, BG_EASTER,
            BG_MOUNTAIN, BG_GIRL, BG_CARIBBEAN, BG_SUMMER, BG_CUBA,
            BG_HOTEL, BG_MEER, BG_SAULEN, BG_LAKE};

    /**
     * One value per bgArray entry. Each is passed both to the license test and to
     * Spec_Factory.getBaseFilename to get that background's base file name.
     */
    private static final int[] tstForBG = new int[] {
            22000, 22100, 24000, 22200, 25000,
            26000, 27000, 28000, 29000, 30000,
            31000, 32000, 33000, 34000};

    /**
     * Parallax levels as returned by getParallaxe. They also index extensionPar, so BG_PAR_3d
     * gives "_2" and BG_PAR_3D gives "_3".
     */
    public static final int BG_PAR_OFF = 0;
    public static final int BG_PAR_2D = 1;
    public static final int BG_PAR_3d = 2;
    public static final int BG_PAR_3D = 3;

    /**
     * Name parts that getFilenameExtension joins in the order 4O, parallax, mirror. For example,
     * 4O with BG_PAR_3d under mirror separation gives "_4o_2_M".
     */
    public static final String endingCache = "pg3";
    public static final String extension4o = "_4o";
    public static final String extensionMirrorSep = "_M";
    public static final String[] extensionPar = {"", "_1", "_2", "_3"};

    /**
     * show() tells only TF_NONE apart from other values: TF_NONE hides the test field, any other
     * kind draws frame and box. TF_STANDARD combines the edge bit and the shape bit, 16 | 1 = 17.
     */
    public static final int TF_NONE = 0;
    public static final int TF_ECKIG = 1;
    public static final int TF_RUND = 2;
    public static final int TF_RANDOHNE = 0;
    public static final int TF_RANDHART = 16;
    public static final int TF_RANDWEICH = 32;
    public static final int TF_STANDARD = (TF_RANDHART | TF_ECKIG);

    public static final int TF_BGDEFAULT = 255;

    /**
     * Background ID that show() last handled from a cache file or resource; getlastBGID returns
     * it.
     */
    private int lastBGID;
    /**
     * Current background selection and option bits. The setters change them, and calcBackground,
     * show and GetSerialDesc read them.
     */
    private int aktBGID;
    private int aktBGoptions;
    /**
     * Cache file name whose bitmap is currently in bmpBackground. When calcBackground yields the
     * same name, show() skips decoding; it resets this to "" when decoding fails.
     */
    private String aktShownBGfn;
    /**
     * Inner colour of the BG_MKH pattern, already inverted for SEP_RG by setBackgroundMKH.
     */
    private int mkhInnenfarbe;
    private int uniChromeCol;

    /**
     * Calibration of the two mirror-separation areas. The constructor loads it, and every
     * mirror-separation drawing path uses it.
     */
    MirrorSep_CalibData mirrorSep_CalibData = new MirrorSep_CalibData();

    /**
     * Results of calcBackground. myBG_ResID is -2 for BG_MKH, -1 for a plain colour, 0 when
     * myBG_CacheFilename names a ready image file, or a drawable ID to decode directly.
     */
    private String myBG_BaseFilename;
    private int myBG_ResID;
    private String myBG_CacheFilename;

    /**
     * Description text for drawDesc, the 1-based line that gets a '*' marker (0 means none), and
     * whether the text is drawn without a white box.
     */
    private String strBeschriftung;
    private int markLine;
    private boolean  descTransparent;

    /**
     * Test field kind and geometry in screen pixels: centre, inner box size and frame width.
     * setTestfeld stores them and show() draws them.
     */
    int myTF;
    int myTF_midX;
    int myTF_midY;
    int myTF_width;
    int myTF_height;
    int myTF_frameWidth;
    /**
     * 100000 is the neutral value: show() then hides the contrast filter and draws the description
     * on the test symbol instead.
     */
    private int myMilliContrast;

    /**
     * Test symbol, either as one image or as a left/right pair; the setters keep the two forms
     * exclusive. imgTestZeichenStereo is the combined image for the pair and is reused across
     * calls.
     */
    private Image imgTestZeichen;
    private Image imgTestZeichenLinks;
    private Image imgTestZeichenRechts;
    private Image imgTestZeichenStereo;
    /**
     * Set only for the duration of showInvers(). While set, show() inverts the colours of the
     * plain background and of the test symbol.
     */
    private boolean bInverseTestzeichen;

    /**
     * True from the start of show() or a show-style method until a delayed Runnable clears it, 50
     * or 75 ms later.
     */
    private boolean bIsShowing;
    /**
     * Bitmaps owned by this class. bmpBackground is recycled before each reload; the white and MKH
     * bitmaps are reused and recreated only when the screen size differs.
     */
    private Bitmap bmpBackground = null;
    private Bitmap bmpBackgroundWhite = null;
    private Bitmap bmpBackgroundMKH = null;
    /**
     * PG3 header of the current background: the default header for colour and MKH backgrounds, and
     * read from the cache file for BG_FILE.
     */
    private HeaderInfo hiBackground = null;

    // bmpTestfeld ist groß wie der Screen und wird mit Rahmen und Box gefüllt
    private Bitmap bmpTestfeld = null;
    /**
     * Drawing tools for bmpTestfeld. The bitmap is redrawn only while myTF_changed is set.
     */
    private Canvas canTestfeld = null;
    private Paint paintTestfeld = null;
    /**
     * Set by the setters when the test field kind or geometry changes; cleared by show() after
     * redrawing bmpTestfeld.
     */
    boolean myTF_changed = true;
    /**
     * Screen-sized bitmap of the contrast filter layer. Each show() with a contrast other than
     * 100000 clears and repaints it.
     */
    private Bitmap bmpContrastfilter = null;
    private Canvas canContrastfilter = null;
    private Paint paintContrastfiler = null;

    /**
     * Video output. prepareVideo binds the TextureView's Surface to mediaPlayer once, and
     * stopVideo releases both. mediaStartTime lets getVideoPos take the position from the wall
     * clock while playing.
     */
    TextureView textureView = null;
    private MediaPlayer mediaPlayer = null;
    private Surface mediaSurface = null;
    private long mediaStartTime= 0;

    /**
     * Height of the prepared video, set by prepareVideo after prepare().
     */
    public int videoHeight;
    /**
     * Value of theSpecs.lastCalledID seen by the last show(); when it changes, the white break is
     * left out for one show().
     */
    private int lastSpecID = -1;

    /**
     * Background pre-build thread. It is null when none was started or after
     * stopCachingBackgrounds.
     */
    FillCacheWithBackgrounds fillCacheWithBackgrounds = null;

    MainActivity myActivity;

    /**
     * The context must be the MainActivity. MainActivity.theScreenSizePX must already hold the
     * screen size, because both work bitmaps are allocated at that size here.
     */
    ScreenHelper(Context context) {
        myActivity = (MainActivity) context;

        aktBGoptions = BG_OPT_Off;
        aktShownBGfn = "";
        bIsShowing = false;

        bmpTestfeld = Bitmap.createBitmap(MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y, Bitmap.Config.ARGB_8888);
        canTestfeld = new Canvas(bmpTestfeld);
        paintTestfeld = new Paint();
        paintTestfeld.setColor(Color.WHITE);
        paintTestfeld.setAntiAlias(false);
        paintTestfeld.setStyle(Paint.Style.FILL_AND_STROKE);

        bmpContrastfilter = Bitmap.createBitmap(MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y, Bitmap.Config.ARGB_8888);
        canContrastfilter = new Canvas(bmpContrastfilter);
        myMilliContrast = 100000;
        paintContrastfiler = new Paint();
        // Alpha starts at 0; show() sets the real colour with setARGB before any drawing.
        paintContrastfiler.setColor(Color.argb(0, 175, 175, 175));
        paintContrastfiler.setStyle(Paint.Style.FILL_AND_STROKE);

        imgTestZeichen = null;
        imgTestZeichenLinks = null;
        imgTestZeichenRechts = null;
        imgTestZeichenStereo = null;

        // Calibration is loaded only when mirror separation is licensed; otherwise all its fields
        // stay 0.
        mirrorSep_CalibData.load(myActivity.Pref);
    }

    /**
     * Deletes every cached image whose path ends in "_M.pg3", the suffix used for mirror
     * separation, so the next request for such an image builds it again from its source.
     */
    void eraseMirrorSepPG3sFromCache()
    {
        File cacheDir = myActivity.getCacheDir();
        final String endung = String.format("%s.pg3", ScreenHelper.extensionMirrorSep);
        File[] files = cacheDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String fn = pathname.getAbsolutePath();
                return fn.endsWith(endung);
            }
        });
        for(int i = 0; i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Crops a photo at the centre to the screen's aspect ratio, scales it to screen size, applies
     * the activity's brightness, contrast and gamma, and saves it to cache. Returns 0 on success,
     * 1 when the source cannot be decoded, and 2 when no scaled bitmap results. Example: screen
     * 1920x1080 (ratio 1.78), photo 4000x3000 (1.33). The photo is narrower, so newHeight = 4000 /
     * 1.78 = 2250 and rows 375 to 2624 are kept.
     */
    public int adjustFoto(String src, String cache) {
        Bitmap bmp = null;
        Bitmap bmpCrop = null;
        Bitmap bmpScale = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Full decode; the decoder also fills outWidth and outHeight, which are used below.
        options.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeFile(src, options);
        if (null == bmp)
            return 1;
        // An image that already has the screen size skips both crop and scaling.
        if (options.outWidth != MainActivity.theScreenSizePX.x || options.outHeight != MainActivity.theScreenSizePX.y)
        {
            float sourceRatio = MainActivity.theScreenSizePX.x / (float) MainActivity.theScreenSizePX.y;
            float fotoRatio = options.outWidth / (float) options.outHeight;

            if (sourceRatio > fotoRatio) {
                int newHeight = (int) (options.outWidth / sourceRatio);
                bmpCrop = Bitmap.createBitmap(bmp, 0, (options.outHeight - newHeight) / 2, options.outWidth, newHeight);
            } else if (fotoRatio > sourceRatio) {
                int newWidth = (int) (options.outHeight * sourceRatio);
                bmpCrop = Bitmap.createBitmap(bmp, (options.outWidth - newWidth) / 2, 0, newWidth, options.outHeight);
            } else {
                // Same ratio but a different size: no crop, only scaling.
                bmpCrop = bmp;
            }
            bmpScale = Bitmap.createScaledBitmap(bmpCrop, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y, false);
        }
        else
            bmpScale = bmp;

        // Checked before the Image is built, because its size comes from bmpScale.
        if (null == bmpScale)
            return 2;

        // Insert takes a centre point, so placing the scaled bitmap at half width and half height
        // fills the same-sized Image exactly.
        Image iTmp = new Image(myActivity, null, bmpScale.getWidth(), bmpScale.getHeight());
        iTmp.Insert(bmpScale, bmpScale.getWidth() / 2, bmpScale.getHeight() / 2);
        iTmp.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
        iTmp.Save(cache);

        iTmp.recycle();
        iTmp = null;

        // bmpCrop, bmpScale and bmp can be one object (no crop, or exact screen size). The
        // isRecycled checks stop that object from being recycled a second time.
        if (null != bmpCrop && !bmpCrop.isRecycled()) {
            bmpCrop.recycle();
        }
        bmpCrop = null;
        if (null != bmpScale && !bmpScale.isRecycled()) {
            bmpScale.recycle();
        }
        bmpScale = null;
        if (null != bmp && !bmp.isRecycled()) {
            bmp.recycle();
        }
        bmp = null;

        return 0;
    }

    /**
     * Sets bMustend to ask the worker to end. It then waits in 100 ms steps, up to 50 times (about
     * 5 seconds), and drops the reference even if the thread is still running.
     */
    public void stopCachingBackgrounds() {
        int count = 0;
        if (null == fillCacheWithBackgrounds) {
            return;
        }
        // A thread that has already finished needs no stop request; only the reference is cleared.
        if (fillCacheWithBackgrounds.isAlive()) {
            fillCacheWithBackgrounds.bMustend = true;
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                count++;
                if (!fillCacheWithBackgrounds.isAlive() || count >= 50) {
                    break;
                }
            } while (true);
        }
        fillCacheWithBackgrounds = null;
    }
    /**
     * Starts the pre-build worker unless one is running. With bForceCalc, a running worker is
     * stopped and replaced, and calcImage2Cache rebuilds cached images even when they exist. A
     * finished worker is simply dropped. Nothing is started for DEV_BINOPHOR.
     */
    public void refreshCachedBackgrounds(boolean bForceCalc) {
        if (null != fillCacheWithBackgrounds) {
            if (fillCacheWithBackgrounds.isAlive()) {
                if (!bForceCalc) {
                    return;
                }
                stopCachingBackgrounds();
            } else {
                fillCacheWithBackgrounds = null;
            }
        }
        if (myActivity.theDevType == MainActivity.DEV_BINOPHOR) {
            return;
        }
        fillCacheWithBackgrounds = new FillCacheWithBackgrounds();
        fillCacheWithBackgrounds.bForceCalc = bForceCalc;
        if (bForceCalc) {
            // DeleteFromCache runs before the new thread starts, so its deletions happen before
            // the worker writes any cache file.
            myActivity.DeleteFromCache("");
        }
        try {
            fillCacheWithBackgrounds.start();
        } catch (IllegalThreadStateException ex) {
            Log.e("refreshCachedBackgrounds", "IllegalThreadStateException");
        }
    }
    /**
     * Worker that walks bgArray and calls calcImage2Cache for each variant the licenses allow. It
     * reads theSep and theDistance at each call and checks bMustend before each one, so a stop
     * request takes effect between images.
     */
    private class FillCacheWithBackgrounds extends Thread {
        boolean bForceCalc = false;
        /**
         * volatile, so the loop sees the stop request written by the calling thread.
         */
        private volatile boolean bMustend = false;
        @Override
        public void run() {
            setName("FillCacheWithBackgrounds");

            // Returns at once while the licenses are not loaded yet.
            if (!myActivity.theLicenses.IsLoded())
                return;

            for (int ibg = 0; ibg < bgArray.length; ibg++) {
               // Backgrounds whose license test returns 0 or less are skipped entirely.
               if (myActivity.theLicenses.IsTestLicensed(tstForBG[ibg]) <= 0)
                    continue;
                // Loop bounds per background. BG_LOGO and BG_SLIDE use only parallax 1. BG_LOGO,
                // BG_FOTO, BG_SLIDE and BG_USERBG have no 4O pass. BG_FOTO, BG_SLIDE and BG_USERBG
                // try slides 0 to 10. For example, BG_EASTER makes 3 x 2 x 1 = 6 calls, and
                // BG_FOTO makes up to 3 x 1 x 11 = 33.
                int maxPar = ((bgArray[ibg] == BG_LOGO || bgArray[ibg] == BG_SLIDE) ? 1 : BG_PAR_3D);
                for (int par = 1; par <= maxPar ; par++) {
                    int maxOpt = ((bgArray[ibg] == BG_LOGO || bgArray[ibg] == BG_FOTO || bgArray[ibg] == BG_SLIDE || bgArray[ibg] == BG_USERBG) ? 0 : 1);
                    for (int opt = 0; opt <= maxOpt; opt++) {
                        int maxSlide = ((bgArray[ibg] == BG_FOTO || bgArray[ibg] == BG_SLIDE || bgArray[ibg] == BG_USERBG) ? 10 : 0);
                        for (int slide = 0; slide <= maxSlide; slide++) {
                            // Slide 0 gives the plain base name; higher numbers give the per-slide
                            // names from Spec_Factory.
                            String BGtstFilename = Spec_Factory.getBaseFilename(tstForBG[ibg], slide);

                            if (bMustend)
                                return;
                            String tmp = calcImage2Cache(BGtstFilename, par, (opt == 1),
                                    myActivity.theSep, myActivity.theDistance, bForceCalc);
                            // An empty result means no source for this slide, so the remaining
                            // slide numbers are not tried for this parallax and option.
                            if (!tmp.isEmpty()) {
                            } else {
                                break;
                            }
                        }
                    }
                }
                // Logged once per licensed background, after all its variants are done.
                Log.i("Precalc Backgrounds", String.format(Locale.US, "%d / %d OK", ibg + 1, bgArray.length));
            }
        }
    }

    /**
     * Inverts each colour channel as 255 - value and keeps alpha, e.g. 0xFF102030 becomes
     * 0xFFEFDFCF.
     */
    int getInversColor(int col) {
        int a = Color.alpha(col);
        int r = Color.red(col);
        int green = Color.green(col);
        int b = Color.blue(col);
        return Color.argb(a, 255-r, 255-green, 255-b);
    }

    private boolean get4O(int options) {
        return ((options & BG_OPT_4O) == BG_OPT_4O);
    }
    /**
     * Maps option bits to a parallax level, with 2D winning over 3d and 3d over 3D when several
     * bits are set. For example, 0xC (3D | 4O) gives BG_PAR_3D, and 0x8 (4O alone) gives
     * BG_PAR_OFF.
     */
    private int getParallaxe(int options) {
        if ((options & BG_OPT_2D) == BG_OPT_2D)
            return BG_PAR_2D;
        if ((options & BG_OPT_3d) == BG_OPT_3d)
            return BG_PAR_3d;
        if ((options & BG_OPT_3D) == BG_OPT_3D)
            return BG_PAR_3D;
        return BG_PAR_OFF;
    }
    /**
     * Returns the drawable for one eye of a built-in background, or 0 when BGID is outside the
     * table. The table holds four entries per background in the order normal, _2, 4O, 4O_2. The
     * index is (BGID / 0x10 - 7) * 4, plus 2 for 4O and plus 1 for BG_PAR_3d. For example,
     * BG_MOUNTAIN (0x80) with 4O and BG_PAR_3d gives (8 - 7) * 4 + 2 + 1 = 7, mountain_4o_2.
     * BG_LOGO returns a device logo for either eye.
     */
    public int getResID(boolean istLinks, int BGID, int parallaxe, boolean caller4O) {
        final int[] arrayLeftResID = {R.drawable.easter_islands_l, R.drawable.easter_islands_2_l, R.drawable.easter_islands_4o_l, R.drawable.easter_islands_4o_2_l,
                R.drawable.mountain_l, R.drawable.mountain_2_l, R.drawable.mountain_4o_l, R.drawable.mountain_4o_2_l,
                R.drawable.girl_rock_l, R.drawable.girl_rock_2_l, R.drawable.girl_rock_4o_l, R.drawable.girl_rock_4o_2_l,
                R.drawable.caribbean_beach_l, R.drawable.caribbean_beach_2_l, R.drawable.caribbean_beach_4o_l, R.drawable.caribbean_beach_4o_2_l,
                R.drawable.summer_l, R.drawable.summer_2_l, R.drawable.summer_4o_l, R.drawable.summer_4o_2_l,
                R.drawable.cuba_l, R.drawable.cuba_l, R.drawable.cuba_l, R.drawable.cuba_l,
                R.drawable.hotel_l, R.drawable.hotel_l, R.drawable.hotel_l, R.drawable.hotel_l,
                R.drawable.meer_l, R.drawable.meer_l, R.drawable.meer_l, R.drawable.meer_l,
                R.drawable.saulen_l, R.drawable.saulen_l, R.drawable.saulen_l, R.drawable.saulen_l,
                R.drawable.lake_green_haze_l, R.drawable.lake_green_haze_2_l, R.drawable.lake_green_haze_4o_l, R.drawable.lake_green_haze_4o_2_l};
        final int[] arrayRightResID = {R.drawable.easter_islands_r, R.drawable.easter_islands_2_r, R.drawable.easter_islands_4o_r, R.drawable.easter_islands_4o_2_r,
                R.drawable.mountain_r, R.drawable.mountain_2_r, R.drawable.mountain_4o_r, R.drawable.mountain_4o_2_r,
                R.drawable.girl_rock_r, R.drawable.girl_rock_2_r, R.drawable.girl_rock_4o_r, R.drawable.girl_rock_4o_2_r,
                R.drawable.caribbean_beach_r, R.drawable.caribbean_beach_2_r, R.drawable.caribbean_beach_4o_r, R.drawable.caribbean_beach_4o_2_r,
                R.drawable.summer_r, R.drawable.summer_2_r, R.drawable.summer_4o_r, R.drawable.summer_4o_2_r,
                R.drawable.cuba_r, R.drawable.cuba_r, R.drawable.cuba_r, R.drawable.cuba_r,
                R.drawable.hotel_r, R.drawable.hotel_r, R.drawable.hotel_r, R.drawable.hotel_r,
                R.drawable.meer_r, R.drawable.meer_r, R.drawable.meer_r, R.drawable.meer_r,
                R.drawable.saulen_r, R.drawable.saulen_r, R.drawable.saulen_r, R.drawable.saulen_r,
                R.drawable.lake_green_haze_r, R.drawable.lake_green_haze_2_r, R.drawable.lake_green_haze_4o_r, R.drawable.lake_green_haze_4o_2_r};

        if (BGID == BG_LOGO) {
            if (myActivity.theDevType == MainActivity.DEV_POLASKOP)
                return R.drawable.logo_polaskop;
            else if (myActivity.theDevType == MainActivity.DEV_POLAPHORBOX)
                return R.drawable.logo_polaphor_box;
            else if (myActivity.theDevType == MainActivity.DEV_BINOPHOR)
                return R.drawable.logo_tg;
            else
                return R.drawable.logo_block;
        }
        int ValIndex = (((BGID / BG_UNICHROME) - 7) * 4);
        if (caller4O)
            ValIndex += 2;
        if (parallaxe == BG_PAR_3d)
            ValIndex += 1;
        // 40 entries = 10 backgrounds x 4 variants. IDs below BG_EASTER give negative indices and
        // BG_FILE gives 40, so both return 0.
        if (ValIndex < 0 || ValIndex >= 40)
            return 0;

        // BG_PAR_2D takes the left table for both eyes, so a 2D request yields the same ID twice.
        // calcBackground checks for that equality to build a mono image.
        return ((istLinks || (!istLinks && parallaxe == BG_PAR_2D)) ? arrayLeftResID[ValIndex] : arrayRightResID[ValIndex]);
    }
    /**
     * Builds the file name suffix: "_4o" if requested, then extensionPar[parallaxe] (or "_<n>"
     * beyond the table), then "_M" for mirror separation. For example, (BG_PAR_OFF, false, another
     * sep) gives "", and (5, false, SEP_MIRRORS) gives "_5_M".
     */
    public String getFilenameExtension(int parallaxe, boolean caller4O, int sep) {
        String extension = (caller4O ? extension4o : "");
        if (parallaxe < extensionPar.length) {
            extension += extensionPar[parallaxe];
        } else {
            extension += String.format(Locale.US, "_%d", parallaxe);
        }
        if (sep == MainActivity.SEP_MIRRORS)	// mirrorsep_Besonderheit
            extension += extensionMirrorSep;

        return extension;
    }
    /**
     * Returns the base name plus suffix for a background ID, or "" for an ID without a name.
     * BG_LOGO and BG_FOTO always use 2D without 4O, so BG_LOGO with BG_PAR_3D and 4O under mirror
     * separation gives "logo_1_M".
     */
    private String getFilename(int BGID, int parallaxe, boolean caller4O, int sep) {
        String[] arrayBaseName = {"easter_islands", "mountain", "girl_rock", "caribbean_beach", "summer", "cuba", "hotel", "meer", "saulen", "lake_green"};
        if (BGID == BG_LOGO || BGID == BG_FOTO) {
            caller4O = false;
            parallaxe = BG_PAR_2D;
        }
        // Same ordinal as in getResID, without the factor 4: BG_EASTER gives 0 and BG_LAKE (0x100)
        // gives 9, the last arrayBaseName entry.
        int ValIndex = (((BGID / BG_UNICHROME) - 7));
        String BasisName = (BGID == BG_LOGO ? "logo" : (BGID == BG_FOTO ? "foto" : (BGID == BG_USERBG ? "bg" : (BGID == BG_SLIDE ? "slide" :
                (ValIndex < 0 || ValIndex >= arrayBaseName.length ? "" : arrayBaseName[ValIndex])))));
        if (BasisName == "") {
            return "";
        }
        return BasisName + getFilenameExtension(parallaxe, caller4O, sep);
    }
    /**
     * Path of a background's JPG in the file directory. For example, BG_MOUNTAIN with BG_PAR_3D,
     * 4O and a non-mirror sep gives strFileDir + "/mountain_4o_3.jpg".
     */
    public String getFilesFilename(int BGID, int parallaxe, boolean caller4O, int sep) {
        String filename = getFilename(BGID, parallaxe, caller4O, sep);
        // Slides drop the usual suffix and become "slide<parallaxe>", e.g. "slide1".
        if (BGID == BG_SLIDE)
            filename = String.format(Locale.US, "slide%d", parallaxe);
        if (filename == "") {
            return "";
        }
        return myActivity.strFileDir + "/" + filename + ".jpg";
    }
    /**
     * Same name as in getFilesFilename, but in the cache directory with ".pg3". calcBackground
     * writes built backgrounds to this path.
     */
    public String getCacheFilename(int BGID, int parallaxe, boolean caller4O, int sep) {
        String filename = getFilename(BGID, parallaxe, caller4O, sep);
        if (filename == "") {
            return "";
        }
        return myActivity.getCacheDir() + "/" + filename + ".pg3";
    }

    /**
     * Tests whether fn1 is the right-eye name and fn2 the left-eye name of one pair. Both need
     * equal length, '.' at the same index, 'r' and 'l' just before it, and equal text before the
     * two characters in front of the dot. Example: "pic_r.jpg" and "pic_l.jpg" have '.' at 5 and
     * 'r'/'l' at 4, and both prefixes up to index 3 read "pic".
     */
    private boolean isFilenameStereo(String fn1, String fn2) {
        int offs;
        if (fn1.length() != fn2.length())
            return false;
        offs = fn1.lastIndexOf('.');
        // At least two characters must come before the dot for the suffix check and for
        // substring(0, offs - 2).
        if (offs < 2)
            return false;
        if (fn2.lastIndexOf('.') != offs)
            return false;
        if (fn2.charAt(offs-1) != 'l' || fn1.charAt(offs-1) != 'r')
            return false;
        String lSub = fn2.substring(0, offs-2);
        String rSub = fn1.substring(0, offs-2);
        if (!lSub.equals(rSub))
            return false;
        return true;
    }
    /**
     * Merges every left/right pair in the picture path into one side-by-side image of double
     * width, named without the 'l', so "pic_l.jpg" becomes "pic_.jpg". The result keeps the left
     * file's header info and modification time, and both source files are then deleted.
     */
    public void alllr2sbs() {
        File dir = new File(myActivity.strBlockPicturePath);
        String[] list = dir.list();
        if (null == list)
            return;

        // All ordered pairs of names are tested. Because the 'r' name must come first, each pair
        // matches once, with its 'r' file as list[ri].
        for (int ri = 0; ri < list.length; ri++) {
            for (int li = 0; li < list.length; li++) {
                if (isFilenameStereo(list[ri], list[li])) {
                    String r = myActivity.strBlockPicturePath+ "/" + list[ri];
                    String l = myActivity.strBlockPicturePath+ "/" + list[li];

                    File f = new File(l);
                    long lastMod = f.lastModified();

                    Point sizeR = Image.GetSize(r, true);
                    Point sizeL = Image.GetSize(l, true);
                    // Pairs whose sizes differ or cannot be read are left as they are.
                    if (sizeR.x != sizeL.x || sizeR.x <= 0 ||
                            sizeR.y != sizeL.y || sizeR.y <= 0)
                        continue;

                    Image imgL = new Image(myActivity, null, sizeR.x, sizeR.y);
                    imgL.Load(l);
                    Image imgR = new Image(myActivity, null, sizeR.x, sizeR.y);
                    imgR.Load(r);

                    Image imgSbs = new Image(myActivity, null, sizeR.x * 2, sizeR.y);
                    // Insert takes a centre point, so the left image is centred at x/2 and the
                    // right at 3x/2 of the double-width canvas.
                    imgSbs.Insert(imgL.GetBitmap(), sizeR.x / 2, sizeR.y / 2);
                    imgSbs.Insert(imgR.GetBitmap(), sizeR.x * 3 / 2, sizeR.y / 2);

                    // The side-by-side file takes its header info from the left image.
                    imgSbs.setHeaderInfo(imgL.getHeaderInfo());

                    imgL.recycle();
                    imgR.recycle();
                    imgL = null; imgR = null;

                    int pos = l.lastIndexOf('.');
                    // Removes the one character just before the extension, which is the 'l'.
                    String targetName = l.substring(0, pos - 1) + l.substring(pos);
                    imgSbs.Save(targetName);
                    f = new File(targetName);
                    // The merged file keeps the left source's modification time. calcImage2Cache
                    // decides on copies by comparing such times.
                    f.setLastModified(lastMod);
                    imgSbs.recycle();
                    imgSbs = null;

                    // The sources are deleted only after the merged file has been saved.
                    f = new File(r);
                    f.delete();
                    f = new File(l);
                    f.delete();
                }
            }
        }
    }

    /**
     * Converts each .png in the cache directory and then deletes it. If absent, a .pg3 twin is
     * written in the cache and one in the picture path, both with modification time 5000 ms. Paths
     * containing "_2" or "_3" get the picture-path copy only for SEP_RET_GL/GR, as the png placed
     * twice side by side; under other separations they get none.
     */
    public void pngFromCacheToPG3() {
        File dir = new File(myActivity.getCacheDir().getAbsolutePath());
        String[] list = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".png");
            }
        });
        if (null == list)
            return;
        for (int i = 0; i < list.length; i++) {
            Image img = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
            String png = myActivity.getCacheDir().getAbsolutePath() + "/" + list[i];
            img.Load(png);

            // The filter only passes names ending in ".png", so pos always finds a dot.
            int pos = list[i].lastIndexOf('.');
            String pg3 = myActivity.getCacheDir().getAbsolutePath() + "/" + list[i].substring(0, pos) + ".pg3";
            File f = new File(pg3);
            // An existing cache .pg3 is never overwritten.
            if (!f.exists()) {
                img.Save(pg3);
                f.setLastModified(5000);
            }

            // An existing picture-path file is kept, so earlier conversions or user files win.
            String targetName = myActivity.strBlockPicturePath+ "/" + list[i].substring(0, pos) + ".pg3";
            f = new File(targetName);
            if (!f.exists()) {
                if (targetName.contains(extensionPar[2]) || targetName.contains(extensionPar[3])) {
                    if (myActivity.theSep == MainActivity.SEP_RET_GL || myActivity.theSep == MainActivity.SEP_RET_GR) {
                        Point sizeOrg = new Point(img.GetWidth(), img.GetHeight());
                        Image imgSbs = new Image(myActivity, null, sizeOrg.x * 2, sizeOrg.y);
                        imgSbs.Insert(img.GetBitmap(), sizeOrg.x / 2, sizeOrg.y / 2);
                        imgSbs.Insert(img.GetBitmap(), sizeOrg.x * 3 / 2, sizeOrg.y / 2);
                        imgSbs.setHeaderInfo(img.getHeaderInfo());
                        imgSbs.saveAsPG3(targetName);
                        imgSbs.recycle();
                        imgSbs = null;
                        f = new File(targetName);
                        f.setLastModified(5000);
                    }
                } else {
                    img.saveAsPG3(targetName);
                    f = new File(targetName);
                    f.setLastModified(5000);
                }
            }
            img.recycle();
            img = null;

            // The png is deleted in every case, whether or not a .pg3 was written.
            f = new File(png);
            if (f.exists())
                f.delete();
        }
    }

    /**
     * Builds a cache .pg3 from a given source file, with no freshness check. For 2D or no
     * parallax, a side-by-side source goes through loadSBS (or the mirror loader) and a single
     * image through Load. 3D parallax needs a side-by-side source and otherwise returns "".
     * Returns the cache path, or "" when cacheName is null or the source does not exist.
     */
    public String calcImage2Cache(String srcName, String cacheName, int parallaxe, boolean caller4O, int sep, int dist) {
        if (cacheName == null)
            return "";

        File fSrc = new File(srcName);
        if (!fSrc.exists())
            return "";
        long lastModSource = fSrc.lastModified();

        // Under mirror separation the suffix includes "_M", so mirror and normal layouts are
        // cached under different names.
        String dstName = myActivity.getCacheDir() + "/" + cacheName + getFilenameExtension(parallaxe, caller4O, sep) + ".pg3";

        if (parallaxe == ScreenHelper.BG_PAR_2D || parallaxe == ScreenHelper.BG_PAR_OFF) {
            if (Image.isSideBySide(srcName)) {
                Image imgScaledSbs = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
                if (sep == MainActivity.SEP_MIRRORS) {
                    imgScaledSbs.Fill(Color.BLACK);
                    imgScaledSbs.loadForMirrorSep(srcName, true);
                } else
                    Image.loadSBS(srcName, imgScaledSbs, null);
                imgScaledSbs.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
                imgScaledSbs.saveAsPG3(dstName);
                // The cache file gets the source's modification time.
                new File(dstName).setLastModified(lastModSource);
                imgScaledSbs.recycle();
                imgScaledSbs = null;
            } else {
                Image imgScaled = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
                if (sep == MainActivity.SEP_MIRRORS) {
                    imgScaled.Fill(Color.BLACK);
                    imgScaled.loadForMirrorsep(srcName, srcName);
                } else
                    imgScaled.Load(srcName);
                imgScaled.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
                imgScaled.saveAsPG3(dstName);
                new File(dstName).setLastModified(lastModSource);
                imgScaled.recycle();
                imgScaled = null;
            }
        }
        else {
            // 3D output needs a side-by-side source; a single image is refused with a log entry.
            if (!Image.isSideBySide(srcName)) {
                Log.e("calcImage2Cache", "2D-Bild in 3D konvertieren?");
                return "";
            }
            final Image imgScaledSbs = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
            if (sep == MainActivity.SEP_MIRRORS) {
                imgScaledSbs.Fill(Color.BLACK);
                imgScaledSbs.loadForMirrorSep(srcName, false);
            } else
                imgScaledSbs.loadSBS(srcName);
            imgScaledSbs.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
            imgScaledSbs.saveAsPG3(dstName);
            new File(dstName).setLastModified(lastModSource);
            imgScaledSbs.recycle();
        }

        return dstName;
    }

    // Sucht im Bilderverzeichnis erst .jpg, dann .pg3; 2D-Parallaxen weichen notfalls auf 3D-Bilder aus
    private String findBestFileInPicturePath(String cacheName, int parallaxe, boolean caller4O, int sep)
    {
        // Bei diesen Hintergründen wird in einem zweiten Durchlauf ohne 4O gesucht
        boolean bRetryWithout4O = cacheName.equals(Spec_Factory.getBaseFilename(30000, 0))
                || cacheName.equals(Spec_Factory.getBaseFilename(31000, 0))
                || cacheName.equals(Spec_Factory.getBaseFilename(33000, 0))
                || cacheName.equals(Spec_Factory.getBaseFilename(32000, 0))
                || cacheName.equals(Spec_Factory.getBaseFilename(22000, 0))
                || cacheName.equals(Spec_Factory.getBaseFilename(22200, 0))
                || cacheName.equals(Spec_Factory.getBaseFilename(24000, 0));

        // The second pass without 4O runs only for the names listed above and only if 4O was asked
        // for; otherwise the method returns null after the first pass.
        for (int passes = 0; passes < (bRetryWithout4O ? 2 : 1); passes++) {
            if (passes == 1) {
                if (!caller4O)
                    return null;
                caller4O = false;
            }

            // JPG candidates are tried before PG3 ones, and a PG3 must also pass
            // Image.checkPG3file. Names are built with sep 0, so no "_M" suffix is searched.
            for (int inJpg = 0; inJpg < 2; inJpg++) {
                String endg, filePathPG3;
                if (inJpg == 0)
                    endg = ".jpg";
                else
                    endg = "." + endingCache;

                int par = parallaxe;
                // Search order for parallax 1, no 4O, name X: X_1, then X, then X_3 and X only if
                // side by side. Case 0 tries X before X_1. Both cases fall through into the 3D
                // checks with par = 3.
                switch (parallaxe) {
                    case 0:
                    case 1:    // 2D Parallaxe
                        filePathPG3 = myActivity.strBlockPicturePath + "/" + cacheName + getFilenameExtension(parallaxe, caller4O, 0) + endg;
                        if (new File(filePathPG3).exists() && (inJpg == 0 || Image.checkPG3file(filePathPG3)))
                            return filePathPG3;
                        filePathPG3 = myActivity.strBlockPicturePath + "/" + cacheName + getFilenameExtension(parallaxe == 1 ? 0 : 1, caller4O, 0) + endg;
                        if (new File(filePathPG3).exists() && (inJpg == 0 || Image.checkPG3file(filePathPG3)))
                            return filePathPG3;
                        par = 3;
                    case 2:    // 3D Parallaxe
                    case 3:
                        filePathPG3 = myActivity.strBlockPicturePath + "/" + cacheName + getFilenameExtension(par, caller4O, 0) + endg;
                        // For 3D only files that Image.isSideBySide accepts qualify, first with
                        // the requested parallax suffix and then with no suffix.
                        if (Image.isSideBySide(filePathPG3) && (inJpg == 0 || Image.checkPG3file(filePathPG3)))
                            return filePathPG3;
                        filePathPG3 = myActivity.strBlockPicturePath + "/" + cacheName + getFilenameExtension(0, caller4O, 0) + endg;
                        if (Image.isSideBySide(filePathPG3) && (inJpg == 0 || Image.checkPG3file(filePathPG3)))
                            return filePathPG3;
                        break;
                }
            }
        }
        return null;
    }
    /**
     * Looks only for .pg3 files in the file directory, the exact variant first. Parallax 0 or 1
     * then falls back to the "_3" variant, parallax 3 retries its own "_3" name, and parallax 2
     * has no fallback.
     */
    private String findBestFileInFiledir(String cacheName, int parallaxe, boolean caller4O, int sep)
    {
        String filePath;
        File fp;

        filePath = myActivity.strFileDir + "/" + cacheName + getFilenameExtension(parallaxe, caller4O, 0) + "." + endingCache;
        fp = new File(filePath);
        if (fp.exists())
            return filePath;

        switch (parallaxe) {
            case 0:
            case 1:	// 2D Parallaxe
                filePath = myActivity.strFileDir + "/" + cacheName + getFilenameExtension(3, caller4O, 0) + "." + endingCache;
                fp = new File(filePath);
                return (fp.exists() ? filePath : null);
            case 2: return null;
            case 3:  // 3D1 Parallaxe
                filePath = myActivity.strFileDir + "/" + cacheName + getFilenameExtension(3, caller4O, 0) + "." + endingCache;
                fp = new File(filePath);
                return (fp.exists() ? filePath : null);
        }
        return null;
    }

    /**
     * Returns the path of the cached, screen-ready .pg3 for a background variant, or "" when no
     * source can be found or built. Sources are the picture path (JPG or PG3) and the file
     * directory (PG3), kept in step by copying. Absent built-in backgrounds are generated from
     * drawables. The cache is rebuilt from the chosen source when it does not exist or bForceCalc
     * is set.
     */
    public String calcImage2Cache(String cacheName, int parallaxe, boolean caller4O, int sep, int dist, boolean bForceCalc) {
        // Used instead of a file time for sources just generated from drawables; the rebuilt cache
        // file then gets this time.
        long lastModFixedSource = 428282880;
        if (cacheName == null)
            return "";

        // The cache name carries sep's "_M" suffix, while the source lookups below use sep 0, so
        // one source serves both layouts.
        String CacheName = myActivity.getCacheDir() + "/" + cacheName + getFilenameExtension(parallaxe, caller4O, sep) + "." + endingCache;
        File cache = new File(CacheName);
        long lastModCache = 0;
        // Unless forced, an existing cache is returned as it is, with no time check. First, a .pg3
        // with the same suffix that exists only in the picture path or only in the file directory
        // is copied to the other place.
        if (cache.exists()) {
            if (!bForceCalc) {
                String strPic = myActivity.strBlockPicturePath + "/" +  cacheName + getFilenameExtension(parallaxe, caller4O, sep)  + "." + endingCache;
                String strFile = myActivity.strFileDir + "/" +  cacheName + getFilenameExtension(parallaxe, caller4O, sep)  + "." + endingCache;
                File fFile = new File(strFile);
                File fPic = new File(strPic);

                if (!fFile.exists()) {
                    if (fPic.exists()) {
                        try {
                            MainActivity.copyFile(strPic, strFile);
                        } catch (IOException e) {

                        }
                    }
                }
                else {
                    if (!fPic.exists()) {
                        try {
                            MainActivity.copyFile(strFile, strPic);
                        } catch (IOException e) {

                        }
                    }
                }
                return CacheName;
            }
            // Only a forced rebuild reaches this point with an existing cache; its time is kept
            // for the comparisons below.
            lastModCache = cache.lastModified();
        }

        String pictureOK = null, fileOK = null;
        long lastModPicture = 0;
        long szPicture = 0;
        long szFile = 0;
        long lastModFile = 0;
        // Sizes exclude the PG3 header, so two files with the same image data but different
        // headers count as equal in size.
        pictureOK = findBestFileInPicturePath(cacheName, parallaxe, caller4O, dist);
        if (null != pictureOK) {
            File fPicture = new File(pictureOK);
            lastModPicture = fPicture.lastModified();
            szPicture = fPicture.length() - Image.getPG3HeaderSize(pictureOK);
        }
        fileOK = findBestFileInFiledir(cacheName, parallaxe, caller4O, dist);
        if (null != fileOK) {
            File fFile = new File(fileOK);
            lastModFile = fFile.lastModified();
            szFile = fFile.length() - Image.getPG3HeaderSize(fileOK);
        }

        // No source anywhere and no cache: the logo and the named built-in backgrounds are
        // generated from the app's drawables. Any other name returns "" at the final else.
        if (lastModFile == 0 && lastModPicture == 0 && lastModCache == 0) {
            // The logo is written to the picture path and to the cache and returned at once. For
            // 3d and 3D it is first combined with itself into a stereo pair.
            if (cacheName.equals("logo")) {
                final Image imgScaledSrc;
                if (myActivity.theDevType == MainActivity.DEV_POLASKOP)
                    imgScaledSrc = new Image(myActivity, null, R.drawable.logo_polaskop, true);
                else if (myActivity.theDevType == MainActivity.DEV_POLAPHORBOX)
                    imgScaledSrc = new Image(myActivity, null, R.drawable.logo_polaphor_box, true);
                else
                    imgScaledSrc = new Image(myActivity, null, R.drawable.logo_block, true);
                Image img;
                // Only the 3d and 3D levels produce a double-width image.
                if (parallaxe == BG_PAR_3d || parallaxe == BG_PAR_3D) {
                    img = new Image(myActivity, null, imgScaledSrc.GetWidth() * 2, imgScaledSrc.GetHeight());
                    img.CombineStereo(imgScaledSrc, imgScaledSrc, 9);
                    imgScaledSrc.recycle();
                } else {
                    img = imgScaledSrc;
                }
                img.saveAsPG3(myActivity.strBlockPicturePath + "/" + cacheName + getFilenameExtension(parallaxe, caller4O, sep) + "." + endingCache);
                img.saveAsPG3(CacheName);
                img.recycle();
                return CacheName;
            }
            int resIDl = 0, resIDr = 0;
            int resIDsb3d = 0, resIDsb3d2 = 0;
            // Drawables chosen per background: 3d and 3D use a left/right pair (the _2 files for
            // 3d), and any other parallax uses one left image in resIDsb3d or resIDsb3d2, which
            // the code below treats alike.
            if (cacheName.equals(Spec_Factory.getBaseFilename(25000, 0))) {
                if (caller4O) {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.easter_islands_4o_2_l;
                        resIDr = R.drawable.easter_islands_4o_2_r;
                    }
                    else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.easter_islands_4o_l;
                        resIDr = R.drawable.easter_islands_4o_r;
                    }
                    else {
                        resIDsb3d = R.drawable.easter_islands_4o_l;
                    }
                }
                else {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.easter_islands_2_l;
                        resIDr = R.drawable.easter_islands_2_r;
                    } else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.easter_islands_l;
                        resIDr = R.drawable.easter_islands_r;
                    } else {
                        resIDsb3d = R.drawable.easter_islands_l;
                    }
                }
            }
            else if (cacheName.equals(Spec_Factory.getBaseFilename(26000, 0))) {
                if (caller4O) {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.mountain_4o_2_l;
                        resIDr = R.drawable.mountain_4o_2_r;
                    }
                    else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.mountain_4o_l;
                        resIDr = R.drawable.mountain_4o_r;
                    }
                    else {
                        resIDsb3d2 = R.drawable.mountain_4o_l;
                    }
                }
                else {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.mountain_2_l;
                        resIDr = R.drawable.mountain_2_r;
                    } else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.mountain_l;
                        resIDr = R.drawable.mountain_r;
                    } else
                        resIDsb3d2 = R.drawable.mountain_l;
                }
            }
            else if (cacheName.equals(Spec_Factory.getBaseFilename(27000, 0))) {
                if (caller4O) {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.girl_rock_4o_2_l;
                        resIDr = R.drawable.girl_rock_4o_2_r;
                    }
                    else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.girl_rock_4o_l;
                        resIDr = R.drawable.girl_rock_4o_r;
                    }
                    else {
                        resIDsb3d = R.drawable.girl_rock_4o_l;
                    }
                }
                else {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.girl_rock_2_l;
                        resIDr = R.drawable.girl_rock_2_r;
                    } else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.girl_rock_l;
                        resIDr = R.drawable.girl_rock_r;
                    } else
                        resIDsb3d2 = R.drawable.girl_rock_l;
                }
            }
            else if (cacheName.equals(Spec_Factory.getBaseFilename(28000, 0))) {
                if (caller4O) {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.caribbean_beach_4o_2_l;
                        resIDr = R.drawable.caribbean_beach_4o_2_r;
                    }
                    else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.caribbean_beach_4o_l;
                        resIDr = R.drawable.caribbean_beach_4o_r;
                    }
                    else {
                        resIDsb3d = R.drawable.caribbean_beach_4o_l;
                    }
                }
                else {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.caribbean_beach_2_l;
                        resIDr = R.drawable.caribbean_beach_2_r;
                    } else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.caribbean_beach_l;
                        resIDr = R.drawable.caribbean_beach_r;
                    } else
                        resIDsb3d = R.drawable.caribbean_beach_l;
                }
            }
            else if (cacheName.equals(Spec_Factory.getBaseFilename(29000, 0))) {
                if (caller4O) {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.summer_4o_2_l;
                        resIDr = R.drawable.summer_4o_2_r;
                    }
                    else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.summer_4o_l;
                        resIDr = R.drawable.summer_4o_r;
                    }
                    else {
                        resIDsb3d = R.drawable.summer_4o_l;
                    }
                }
                else {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.summer_2_l;
                        resIDr = R.drawable.summer_2_r;
                    } else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.summer_l;
                        resIDr = R.drawable.summer_r;
                    } else
                        resIDsb3d = R.drawable.summer_l;
                }
            }

            else if (cacheName.equals(Spec_Factory.getBaseFilename(34000, 0))) {
                if (caller4O) {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.lake_green_haze_4o_2_l;
                        resIDr = R.drawable.lake_green_haze_4o_2_r;
                    }
                    else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.lake_green_haze_4o_l;
                        resIDr = R.drawable.lake_green_haze_4o_r;
                    }
                    else {
                        resIDsb3d = R.drawable.lake_green_haze_4o_l;
                    }
                }
                else {
                    if (parallaxe == BG_PAR_3d) {
                        resIDl = R.drawable.lake_green_haze_2_l;
                        resIDr = R.drawable.lake_green_haze_2_r;
                    } else if (parallaxe == BG_PAR_3D) {
                        resIDl = R.drawable.lake_green_haze_l;
                        resIDr = R.drawable.lake_green_haze_r;
                    } else
                        resIDsb3d = R.drawable.lake_green_haze_l;
                }
            }

            else
                return "";

            // A single drawable becomes the picture-path source. lastModPicture gets the fixed
            // time, so the step below copies it into the file directory.
            if (resIDsb3d != 0 || resIDsb3d2 != 0) {
                Image img = new Image(myActivity, null, resIDsb3d != 0 ? resIDsb3d : resIDsb3d2, true);
                pictureOK = myActivity.strBlockPicturePath + "/" + cacheName + getFilenameExtension(parallaxe, caller4O, 0) + "." + endingCache;
                img.saveAsPG3(pictureOK);
                img.recycle();
                szPicture = new File(pictureOK).length() - Image.getPG3HeaderSize(pictureOK);
                lastModPicture = lastModFixedSource;
            } else if (resIDl == 0 || resIDr == 0)
                return "";
            else {
                // A pair becomes one side-by-side image twice the screen width, each eye centred
                // in its half.
                Image imgSbsScaled = new Image(myActivity, null, MainActivity.theScreenSizePX.x * 2, MainActivity.theScreenSizePX.y);
                Image imgLeftScaledSrc = new Image(myActivity, null, resIDl, true);
                Image imgRightScaledSrc = new Image(myActivity, null, resIDr, true);
                imgSbsScaled.Insert(imgLeftScaledSrc.GetBitmap(), MainActivity.theScreenSizePX.x / 2, MainActivity.theScreenSizePX.y / 2);
                imgSbsScaled.Insert(imgRightScaledSrc.GetBitmap(), (MainActivity.theScreenSizePX.x * 3) / 2, MainActivity.theScreenSizePX.y / 2);

                pictureOK = myActivity.strBlockPicturePath+ "/" +  cacheName + getFilenameExtension(parallaxe, caller4O, 0) + "." + endingCache;
                imgSbsScaled.saveAsPG3(pictureOK);
                imgLeftScaledSrc.recycle();
                imgRightScaledSrc.recycle();
                imgSbsScaled.recycle();
                imgLeftScaledSrc = imgRightScaledSrc = imgSbsScaled = null;
                szPicture = new File(pictureOK).length() - Image.getPG3HeaderSize(pictureOK);
                lastModPicture = lastModFixedSource;
            }
        }

        // Reconciles the two sources. If the picture file differs from the file-dir one in both
        // time and size, it is copied (PG3) or converted (JPG) into the file directory, and its
        // time counts as the file's.
        if (lastModPicture != 0 && lastModPicture != lastModFile && szPicture != szFile) {
            String src = pictureOK;
            // The last three characters decide the format, e.g. "pg3" or "jpg".
            String ending = src.substring(src.length() - 3).toLowerCase();
            fileOK = myActivity.strFileDir + "/" + cacheName + getFilenameExtension(parallaxe, caller4O, 0) + "." + endingCache ;
            if (ending.equals("pg3")) {
                try {
                    MainActivity.copyFile(pictureOK, fileOK);
                } catch (IOException e) {
                }
            }
            else {
                Image.jpg2pg3(src, fileOK);
            }
            lastModFile = lastModPicture;
        }
        else if (lastModPicture == 0 && lastModFile != 0) {
            String targetName = myActivity.strBlockPicturePath + "/" + cacheName + getFilenameExtension(parallaxe, caller4O, 0) +
                    fileOK.substring(fileOK.length() - 4);
            try {
                MainActivity.copyFile(fileOK, targetName);
            } catch (IOException e) {
            }
        }
        else if ((lastModPicture != lastModFile || lastModPicture == 0) && (szPicture != szFile || szPicture == 0)) {
            if (lastModPicture == 0 && lastModFile == 0) {
                if (lastModCache != 0) {
                    String targetPicturePath = myActivity.strBlockPicturePath + "/" + cacheName + getFilenameExtension(parallaxe, caller4O, 0) +
                            CacheName.substring(CacheName.length() - 4);
                    try {
                        MainActivity.copyFile(CacheName, targetPicturePath);
                        String targetFilePath = myActivity.strFileDir + "/" +  cacheName + getFilenameExtension(parallaxe, caller4O, 0) +
                                CacheName.substring(CacheName.length() - 4);
                        MainActivity.copyFile(CacheName, targetFilePath);
                    } catch (IOException e) {
                    }
                    return CacheName;
                }
            }
            else {
                Log.e("calcImage2Cache", "Unknown Case");
            }
            lastModFile = 0;
            fileOK = null;
        }
        else {
            // The two sources agree in time or in size, so the picture-path file is used.
            fileOK = pictureOK;
            lastModFile = lastModPicture;
        }

        // Without a source the cache is left as it is.
        if (fileOK == null) {
            Log.i("calcImage2Cache", "No Src for " +
                    cacheName + getFilenameExtension(parallaxe, caller4O, 0));
            return "";
        }
        // Rebuilds when the source time differs from the cache time or when forced. Because an
        // existing cache returns early unless forced, in practice this runs for an absent cache or
        // a forced rebuild. Under mirror separation the image is cleared to black and loaded with
        // the mirror loaders.
        if (lastModFile != lastModCache || bForceCalc) {
            if (parallaxe == ScreenHelper.BG_PAR_2D || parallaxe == ScreenHelper.BG_PAR_OFF) {
                if (Image.isSideBySide(fileOK)) {
                    Image imgScaledSbs = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
                    if (sep == MainActivity.SEP_MIRRORS) {
                        imgScaledSbs.Fill(Color.BLACK);
                        imgScaledSbs.loadForMirrorSep(fileOK, true);
                    } else
                        Image.loadSBS(fileOK, imgScaledSbs, null);
                    imgScaledSbs.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
                    imgScaledSbs.saveAsPG3(CacheName);
                    cache = new File(CacheName);
                    // The cache gets the source's time; lastModCache holds this value on the next
                    // forced call.
                    cache.setLastModified(lastModFile);
                    imgScaledSbs.recycle();
                    imgScaledSbs = null;
                } else {
                    Image imgScaled = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
                    if (sep == MainActivity.SEP_MIRRORS) {
                        imgScaled.Fill(Color.BLACK);
                        imgScaled.loadForMirrorsep(fileOK, fileOK);
                    } else
                        imgScaled.Load(fileOK);
                    imgScaled.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
                    imgScaled.saveAsPG3(CacheName);
                    cache = new File(CacheName);
                    cache.setLastModified(lastModFile);
                    imgScaled.recycle();
                    imgScaled = null;
                }
            } else {
                // 3D output needs a side-by-side source; a single image yields "".
                if (!Image.isSideBySide(fileOK)) {
                    Log.e("calcImage2Cache", "2nd Unknown Case");
                    return "";
                }
                final Image imgScaledSbs = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
                if (sep == MainActivity.SEP_MIRRORS) {
                    imgScaledSbs.Fill(Color.BLACK);
                    imgScaledSbs.loadForMirrorSep(fileOK, false);
                } else
                    imgScaledSbs.loadSBS(fileOK);
                imgScaledSbs.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
                imgScaledSbs.saveAsPG3(CacheName);
                cache = new File(CacheName);
                cache.setLastModified(lastModFile);
                imgScaledSbs.recycle();
            }
        }

        return CacheName;
    }

    /**
     * Resolves the current background into myBG_ResID and, when a file is used, into
     * myBG_CacheFilename, building absent cache files on the way. Returns 0 when ready, -1 when
     * neither files nor resources are available, and 1 when calcImage2Cache found no source for
     * BG_FILE.
     */
    int calcBackground() {
        int iRet = 0;

        // Hintergrund Bild aufbauen
        if ((aktBGoptions & (BG_OPT_2D | BG_OPT_3d | BG_OPT_3D)) == BG_OPT_Off) {
            // With all parallax bits off no image is used: BG_MKH keeps its pattern (-2), and
            // every other ID falls back to the plain colour (-1).
            myBG_ResID = (aktBGID == BG_MKH?-2:-1);
            return 0;
        }
        switch (aktBGID) {
            case BG_UNICHROME:
                myBG_ResID = -1;	// erzwingt den Aufbau des uniChromeCol-Bitmaps ohne lokales File.
                break;
            case BG_MKH:
                myBG_ResID = -2;
            break;
            case BG_LOGO: case BG_FOTO: case BG_USERBG:
                {
                // Logo, photo and user backgrounds come from JPGs in the file directory. For 3d
                // and 3D the names are "LogoL/R" or "fotoL/R"; otherwise "Logo", "foto", or
                // "fotoL" for the user background. BG_USERBG shares the "foto" base name.
                String leftBase = "", rightBase = "";

                String baseName;
                if (aktBGID == BG_LOGO)
                    baseName = "Logo";
                else
                    baseName = "foto";

                if ((aktBGoptions & BG_OPT_3D) == BG_OPT_3D ||
                        (aktBGoptions & BG_OPT_3d) == BG_OPT_3d) {
                    rightBase = baseName + "R";
                    leftBase = baseName + "L";
                } else {
                    // A user background in 2D uses its left image.
                    if (aktBGID == BG_USERBG)
                        baseName = baseName + "L";
                }

                // The cache name forces 2D without 4O for BG_LOGO and BG_FOTO. Anything is built
                // only when this file does not exist.
                myBG_CacheFilename = getCacheFilename(aktBGID, getParallaxe(aktBGoptions), false, myActivity.theSep);

                File cacheFile = new File(myBG_CacheFilename);
                if (null == cacheFile || !cacheFile.exists()) {
                    if (!rightBase.isEmpty()) {
                        File rightFile = new File(myActivity.strFileDir + "/" + rightBase + ".jpg");
                        File leftFile = new File(myActivity.strFileDir + "/" + leftBase + ".jpg");

                        // Both eyes are needed; if either JPG is absent, show() falls back to the
                        // plain colour.
                        if (!(rightFile.exists() && leftFile.exists())) {
                            myBG_ResID = -1;
                            iRet = -1;
                        } else {
                            // The two eyes are loaded into the activity's work images, scaled for
                            // the mirrors under mirror separation, combined in theWorkImage,
                            // adjusted and saved as the cache file.
                            myActivity.theWorkImageLeft.Load(myActivity.strFileDir + "/" + leftBase + ".jpg");
                            myActivity.theWorkImageRight.Load(myActivity.strFileDir + "/" + rightBase + ".jpg");
                            if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
                                myActivity.theWorkImageLeft.scaleForMirrorSep();
                                myActivity.theWorkImageRight.scaleForMirrorSep();
                            }
                            myActivity.theWorkImage.GetBitmap().setPixel(0, 0, Color.BLACK);
                            myActivity.theWorkImage.CombineStereo(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);
                            myActivity.theWorkImage.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
                            myActivity.theWorkImage.Save(myBG_CacheFilename);
                            myBG_ResID = 0;
                            iRet = 0;
                        }
                    } else {
                        // Single JPG: under mirror separation the same image serves both eyes
                        // through CombineStereo; otherwise it is saved directly.
                        File file = new File(myActivity.strFileDir + "/" + baseName + ".jpg");
                        if (file.exists()) {
                            ImageView ll = (ImageView) myActivity.findViewById(R.id.LayerHintergrund);
                            Image tempImage = new Image(myActivity, ll, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
                            tempImage.Load(myActivity.strFileDir + "/" + baseName + ".jpg");
                            tempImage.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
                            if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
                                tempImage.scaleForMirrorSep();
                                myActivity.theWorkImage.GetBitmap().setPixel(0, 0, Color.BLACK);
                                myActivity.theWorkImage.CombineStereo(tempImage, tempImage);
                                myActivity.theWorkImage.Save(myBG_CacheFilename);
                            } else
                                tempImage.Save(myBG_CacheFilename);

                            tempImage.recycle();
                            tempImage = null;

                            myBG_ResID = 0;
                            iRet = 0;
                        } else if (aktBGID == BG_LOGO) {
                            myBG_ResID = (myActivity.theDevType == MainActivity.DEV_POLASKOP ?
                                    R.drawable.logo_polaskop :
                                    (myActivity.theDevType == MainActivity.DEV_POLAPHORBOX ?
                                            R.drawable.logo_polaphor_box :
                                            (myActivity.theDevType == MainActivity.DEV_BINOPHOR ?
                                                    R.drawable.logo_tg :
                                                    R.drawable.logo_block)));
                            ImageView ll = (ImageView) myActivity.findViewById(R.id.LayerHintergrund);
                            Image tempImage = new Image(myActivity, ll, myBG_ResID, true);

                            tempImage.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
                            if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
                                tempImage.scaleForMirrorSep();
                                myActivity.theWorkImage.GetBitmap().setPixel(0, 0, Color.BLACK);
                                myActivity.theWorkImage.CombineStereo(tempImage, tempImage);
                                myActivity.theWorkImage.Save(myBG_CacheFilename);
                            } else
                                tempImage.Save(myBG_CacheFilename);
                            tempImage.recycle();
                            tempImage = null;

                            myBG_ResID = 0;
                            iRet = 0;
                        } else {
                            myBG_ResID = -1;
                            iRet = -1;
                        }
                    }
                } else {
                    myBG_ResID = 0;
                    iRet = 0;
                }
            }
            break;

            // BG_FILE goes through the full source and cache logic with the current parallax and
            // 4O bits, unforced, so an existing cache is used as it is.
            case BG_FILE:
                myBG_CacheFilename = calcImage2Cache(myBG_BaseFilename, getParallaxe(aktBGoptions), get4O(aktBGoptions), myActivity.theSep, myActivity.theDistance, false);
                // An empty name means no source was found; myBG_ResID keeps its previous value.
                if (myBG_CacheFilename == "") {
                    iRet = 1;
                } else {
                    myBG_ResID = 0;
                    iRet = 0;
                }
                break;

            // Built-in scenic backgrounds come from drawables via getResID and are cached under
            // getCacheFilename. Equal left/right IDs give a mono image: every 2D request, and
            // every variant of cuba, hotel, meer and saulen, whose table entries repeat one image.
            // Different IDs give a stereo pair. Other IDs also reach this default and end with -1,
            // because getResID returns 0 for them.
            case BG_EASTER: case BG_MOUNTAIN: case BG_GIRL: case BG_CARIBBEAN: case BG_SUMMER:
            case BG_CUBA: case BG_HOTEL: case BG_MEER: case BG_SAULEN: case BG_LAKE:
            default:
                int resIDl = getResID(true, aktBGID, getParallaxe(), get4O());
                int resIDr = getResID(false, aktBGID, getParallaxe(), get4O());
                myBG_CacheFilename = getCacheFilename(aktBGID, getParallaxe(), get4O(), myActivity.theSep);
                myBG_ResID = 0;

                if (resIDl == 0 || resIDr == 0 || myBG_CacheFilename.isEmpty()) {
                    myBG_ResID = -1;
                    iRet = -1;
                }
                else {
                    File file = new File(myBG_CacheFilename);
                    // Drawables are only decoded when the cache file does not exist yet.
                    if (!file.exists()) {
                        final Image scaled;
                        if (resIDl == 0 || resIDr == 0 || resIDl == resIDr) {
                            if (resIDl == 0) {
                                myBG_ResID = -1;
                                iRet = -1;
                                break;
                            }
                            // Outside mirror separation the drawable is cached as loaded. Under
                            // mirror separation it is scaled for the mirrors and placed for both
                            // eyes on a screen-sized canvas.
                            if (myActivity.theSep != MainActivity.SEP_MIRRORS) {
                                scaled = new Image(myActivity, null, resIDl, true);
                            } else {
                                Image tmp = new Image(myActivity, null, resIDl, true);
                                if (myActivity.theSep == MainActivity.SEP_MIRRORS)
                                    tmp.scaleForMirrorSep();
                                Image scaledSbs = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
                                scaledSbs.GetBitmap().setPixel(0, 0, Color.BLACK);
                                scaledSbs.CombineStereo(tmp, tmp);
                                tmp.recycle();
                                tmp = null;
                                scaled = scaledSbs;
                            }
                        } else {
                            // A true pair is loaded per eye, scaled for the mirrors if needed, and
                            // combined side by side.
                            Image imgLeftScaled = new Image(myActivity, null, resIDl, true);
                            Image imgRightScaled = new Image(myActivity, null, resIDr, true);
                            if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
                                imgLeftScaled.scaleForMirrorSep();
                                imgRightScaled.scaleForMirrorSep();
                            }
                            Image scaledSbs = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
                            scaledSbs.GetBitmap().setPixel(0, 0, Color.BLACK);
                            scaledSbs.CombineStereo(imgLeftScaled, imgRightScaled);
                            imgLeftScaled.recycle();
                            imgRightScaled.recycle();
                            imgLeftScaled = null;
                            imgRightScaled = null;
                            scaled = scaledSbs;
                        }
                        // Brightness, contrast and gamma are applied here as for photos, so the
                        // cached file already holds the adjusted image.
                        scaled.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
                        scaled.Save(myBG_CacheFilename);
                        scaled.recycle();
                    }
                    break;
                }
        }
        return iRet;
    }
    /**
     * Resets to a white plain background, no test field, neutral contrast and no description.
     * uniChromeCol is set after setBackground, which does not touch it.
     */
    public void setDefaults() {
        setBackground(BG_UNICHROME);
        uniChromeCol = Color.WHITE;
        setTestfeld(TF_NONE, 0, 0, 0, 0);
        setContrast(100000);
        setDesc(null);
    }
    /**
     * Accepts only known background IDs and returns -1 for anything else, leaving aktBGID
     * unchanged. Colours and base file names are set by the dedicated setters.
     */
    public int setBackground(int BGid) {
        switch (BGid) {
            case BG_MKH: case BG_UNICHROME:  case BG_LOGO:
            case BG_FOTO: case BG_USERBG:
            case BG_EASTER: case BG_MOUNTAIN: case BG_GIRL:
            case BG_CARIBBEAN: case BG_SUMMER: case BG_CUBA:
            case BG_HOTEL: case BG_MEER: case BG_SAULEN:
            case BG_LAKE:
            case BG_FILE:
                aktBGID = BGid;
                return 0;
            default: return -1;
        }
    }

    /**
     * Selects the BG_MKH pattern. Under SEP_RG the inner colour is stored inverted, the same way
     * getInversColor computes it.
     */
    public void setBackgroundMKH(int mkhCol) {
        aktBGID = BG_MKH;
        if (myActivity.theSep == MainActivity.SEP_RG)
            mkhInnenfarbe = Color.argb(Color.alpha(mkhCol), 255 - Color.red(mkhCol), 255 - Color.green(mkhCol),
                    255 - Color.blue(mkhCol));
        else
            mkhInnenfarbe = mkhCol;

        // The colour backgrounds have no file, so they carry the default header.
        hiBackground = Image.defaultPG3Header();
    }
    public void setBackgroundUnichrome(int unichromeCol) {
        aktBGID = BG_UNICHROME;
        uniChromeCol = unichromeCol;
        hiBackground = Image.defaultPG3Header();
    }
    /**
     * Reads the PG3 header from the cache name for the parallax and 4O bits set at call time, so
     * set those options before calling this to get a matching header.
     */
    public void setBackgroundBasefile(String BaseFilename) {
        aktBGID = BG_FILE;
        myBG_BaseFilename = BaseFilename;
        int par = getParallaxe(aktBGoptions);
        boolean _4o = get4O(aktBGoptions);
        hiBackground = Image.loadPG3Header(myActivity.getCacheDir() + "/" + myBG_BaseFilename + getFilenameExtension(par, _4o, myActivity.theSep) + "." + endingCache);
    }
    public HeaderInfo getBackgroundHeaderinfo() {
        return hiBackground;
    }

    /**
     * Replaces the parallax bits but keeps 4O, e.g. 0xA (3d | 4O) with BG_PAR_2D becomes 0x9. An
     * unknown level leaves the options unchanged.
     */
    public void setParallaxe(int par) {
        boolean is4o = ((aktBGoptions & BG_OPT_4O) == BG_OPT_4O);

        switch (par) {
            case BG_PAR_OFF: aktBGoptions =  BG_OPT_Off; break;
            case BG_PAR_2D: aktBGoptions =  BG_OPT_2D; break;
            case BG_PAR_3d: aktBGoptions = BG_OPT_3d; break;
            case BG_PAR_3D: aktBGoptions = BG_OPT_3D; break;
        }
        if (is4o)
            aktBGoptions |= BG_OPT_4O;
    }
    public int getParallaxe() {
        return getParallaxe(aktBGoptions);
    }
    public int getlastBGID() { return lastBGID; }

    /**
     * Changes only the 4O bit; the parallax bits stay as they are.
     */
    public void set4O(boolean bon4O) {
        if (bon4O)
            aktBGoptions |= BG_OPT_4O;
        else
            aktBGoptions &= ~BG_OPT_4O;
    }
    public boolean get4O() {
        return get4O(aktBGoptions);
    }

    public void adjustForMirrorsep(Rect quelle, Rect qbox, Rect ziel) {
        adjustForMirrorsep(quelle, qbox, ziel, 1);
    }
    /**
     * Maps a source rectangle to the right-eye area (written to qbox) and the left-eye area
     * (written to ziel). Only the size of quelle matters, since both results are centred in their
     * calibrated areas.
     */
    public void adjustForMirrorsep(Rect quelle, Rect qbox, Rect ziel, float scale) {
        qbox.set(mirrorSep_CalibData.getRightRect(quelle, scale));
        ziel.set(mirrorSep_CalibData.getLeftRect(quelle, scale));
    }
    /**
     * When mirroring is on, shifts the rectangle sideways so its centre lands on the screen's
     * centre. Example: width 1920, rect 100..300, centre 200, shift 200 - 960 = -760, giving
     * 860..1060. The passed rect itself is changed and returned.
     */
    private Rect checkAndMirror(Rect rect) {
        if (!myActivity.theMirror)
            return rect;

        int xShift = MainActivity.theScreenSizePX.x / 2;
        int xMiddle = rect.left + ((rect.right - rect.left) / 2);
        xShift = xMiddle - xShift;
        rect.left -= xShift;
        rect.right -= xShift;
        // SEP_RET_GL/GR also move the rect one row up, matching the row shift of
        // checkAndMirror(Bitmap).
        if (myActivity.theSep == MainActivity.SEP_RET_GL || myActivity.theSep == MainActivity.SEP_RET_GR) {
            rect.top -= 1;
            rect.bottom -= 1;
        }

        return rect;
    }
    /**
     * When mirroring is on, returns a horizontally flipped copy with the source's density and
     * leaves the input as it is. For SEP_RET_GL/GR the copy's content is then moved up one row.
     */
    private Bitmap checkAndMirror(Bitmap bmp) {
        if (!myActivity.theMirror)
            return bmp;

        Matrix m = new Matrix();
        m.reset();
        m.setScale(-1, 1);
        boolean bSaveSpecial = (myActivity.theSep == MainActivity.SEP_RET_GL || myActivity.theSep == MainActivity.SEP_RET_GR);
        Bitmap b = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
        b.setDensity(bmp.getDensity());
        if (!bSaveSpecial)
            return b;

        // Bei SBS-Separation wird das gespiegelte Bild um eine Zeile nach oben verschoben
        int offs = b.getRowBytes();
        int w = b.getWidth(); int h = b.getHeight();

        // With alpha, rows are copied one at a time from row i + 1 to row i through a pixel
        // buffer; the last row keeps its old content.
        if (bmp.hasAlpha()) {
            int[] cl = new int[offs];
            for (int i = 0; i < h-1; i++) {
                b.getPixels(cl, 0, offs, 0, i + 1, w, 1);
                b.setPixels(cl, 0, offs, 0, i, w, 1);
            }
            cl = null;
        }
        else {
            // Zeilen um 1 nach oben kopieren
            Rect src = new Rect(0, 1, bmp.getWidth(), bmp.getHeight());
            Rect dst = new Rect(0, 0, bmp.getWidth(), bmp.getHeight() - 1);
            // Without alpha the bitmap is drawn onto itself one row higher, and the last row is
            // then filled from row h - 3.
            Canvas cb = new Canvas(b);
            cb.setDensity(bmp.getDensity());
            cb.drawBitmap(b, src, dst, null);
            src = dst = null;
            int[] cl = new int[offs];
            b.getPixels(cl, 0, offs, 0, b.getHeight() - 1 - 2, w, 1);
            b.setPixels(cl, 0, offs, 0, b.getHeight() - 1, w, 1);
        }

        return b;
    }
    /**
     * Builds a status string: "^D" with the parallax (0 for colour, MKH or unknown backgrounds),
     * "^O1" when 4O is on for an image background with parallax, and on DEV_MINIPHOR with licensed
     * mirror separation "^A1" or "^A0" from the sensor. For example, BG_MOUNTAIN with 3D | 4O
     * gives "^D3^O1". If the active strg's version is below 1.28, the result is "".
     */
    public String GetSerialDesc() {
        String Ret = "";

        if (myActivity.strg == MainActivity.STRG_BT && myActivity.xControlVersion < 1.28f)
            return "";
        else if (myActivity.strg == MainActivity.STRG_SERIAL && myActivity.serialVersion < 1.28f)
            return "";

        if (aktBGID == BG_UNICHROME || aktBGID == BG_MKH ||
                aktBGID == BG_UNKNOWN)
            Ret += "^D0";
        else
            Ret += String.format(Locale.US, "^D%d", getParallaxe());

        // 4O is reported only when it has an effect: an image background with some parallax bit
        // set.
        if ((aktBGoptions & BG_OPT_4O) == BG_OPT_4O && aktBGID != BG_UNICHROME && aktBGID != BG_MKH &&
                aktBGID != BG_UNKNOWN && (aktBGoptions & (BG_OPT_2D|BG_OPT_3D|BG_OPT_3d))!= BG_OPT_Off)
            Ret += "^O1";
        else
            Ret += "^O0";
        if (myActivity.theDevType == MainActivity.DEV_MINIPHOR) {
            if (myActivity.theSepLicensed == MainActivity.SEP_MIRRORS) {
                if (myActivity.mirrorSensor != null && MirrorSensor.isCovered())
                    Ret += "^A1";
                else
                    Ret += "^A0";
            }
        }

        return Ret;
    }
    /**
     * Stores test field geometry. A centre of (0, 0) means the bitmap's centre, and the frame
     * width is height / 12 (e.g. 240 gives 20). Any change flags a redraw. With TF_NONE only the
     * kind is stored, and the geometry and the flag stay as they were.
     */
    public void setTestfeld(int myTF, int midX, int midY, int width, int height) {
        if (myTF != TF_NONE) {
            if (midX == 0 && midY == 0) {
                midX = bmpTestfeld.getWidth() / 2;
                midY = bmpTestfeld.getHeight() / 2;
            }
            if (myTF != this.myTF || midX != this.myTF_midX || midY != this.myTF_midY || width != this.myTF_width || height != this.myTF_height)
                myTF_changed = true;
            this.myTF_midX = midX;
            this.myTF_midY = midY;
            this.myTF_width = width;
            this.myTF_height = height;
            this.myTF_frameWidth = height / 12;
        }

        this.myTF = myTF;
    }
    /**
     * Switches only the kind and keeps the geometry; a different kind flags a redraw.
     */
    public void setTestfeld(int myTF) {
        if (myTF != this.myTF)
            myTF_changed = true;
        this.myTF = myTF;
    }
    public void setContrast(int milliContrast) {
        myMilliContrast = milliContrast;
    }
    public int getContrast() { return myMilliContrast; }
    /**
     * The single image and the left/right pair are exclusive, and show() uses whichever one is
     * set.
     */
    public void setTestzeichen(Image img) {
        imgTestZeichenLinks = null;
        imgTestZeichenRechts = null;
        imgTestZeichen = img;
    }
    public void setTestzeichen(Image left, Image right) {
        imgTestZeichenLinks = left;
        imgTestZeichenRechts = right;
        imgTestZeichen = null;
    }

    /**
     * Only for mirror separation: returns a bitmap on black holding the screen-centred dw x dh
     * region of bmp, drawn into the left and/or right calibrated area. Other separations get bmp
     * back as it is. A mutable bmp is overwritten in place; an immutable one is replaced by a new
     * bitmap and recycled, so callers must use only the returned bitmap.
     */
    public Bitmap adjustForSeparation(boolean istLinks, boolean istRechts, Bitmap bmp) {
        if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
            // The read window starts at lese_x_start/lese_y_start, which load() centres on the
            // screen.
            Bitmap tmpBmpSrc = Bitmap.createBitmap(bmp, mirrorSep_CalibData.lese_x_start, mirrorSep_CalibData.lese_y_start, mirrorSep_CalibData.dw, mirrorSep_CalibData.dh);
            Bitmap tmpBmp;
            if (!bmp.isMutable()) {
                Bitmap.Config cfg = bmp.getConfig();
                tmpBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), cfg);
            }
            else
                tmpBmp = bmp;
            // Cleared only after the source region has been copied out, since tmpBmp may be bmp
            // itself.
            tmpBmp.eraseColor(Color.BLACK);

            if (istLinks) {
                Matrix mat = mirrorSep_CalibData.getLeftMatrix(1);
                Canvas screenCanvas = new Canvas(tmpBmp);
                screenCanvas.drawBitmap(tmpBmpSrc, mat, new Paint());
            }
            if (istRechts) {
                Matrix mat = mirrorSep_CalibData.getRightMatrix(1);
                Canvas screenCanvas = new Canvas(tmpBmp);
                screenCanvas.drawBitmap(tmpBmpSrc, mat, new Paint());
            }
            tmpBmpSrc.recycle();
            tmpBmpSrc = null;
            if (tmpBmp != bmp) {
                bmp.recycle();
                bmp = null;
            }
            return tmpBmp;
        }
        else
            return bmp;
    }

    /**
     * Shows a ready composed symbol as it is, with no mirroring, separation or description;
     * bIsShowing clears after 75 ms.
     */
    public void setTestzeichenAndShow(Image composedTestzeichen) {
        bIsShowing = true;
        ImageView testzeichenView = (ImageView) myActivity.findViewById(R.id.LayerTestZeichen);
        testzeichenView.setImageBitmap(composedTestzeichen.GetBitmap());
        testzeichenView.setVisibility(View.VISIBLE);
        testzeichenView.bringToFront();
        testzeichenView.invalidate();
        myActivity.mMsgHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                bIsShowing = false;
            }
        }, 75);
    }
    /**
     * Combines the pair into imgTestZeichenStereo, mirrors the result, and adds the description at
     * neutral contrast. imgTestZeichenStereo is created once, with the left image's size, and
     * reused afterwards.
     */
    public void setTestZeichenAndShow(Image linkesTestZeichen, Image rechtesTestZeichen) {
        bIsShowing = true;
        ImageView testzeichenView = (ImageView) myActivity.findViewById(R.id.LayerTestZeichen);
        setTestzeichen(linkesTestZeichen, rechtesTestZeichen);
        if (null == imgTestZeichenStereo)
            imgTestZeichenStereo = new Image(myActivity, testzeichenView, linkesTestZeichen.GetWidth(), linkesTestZeichen.GetHeight());
        imgTestZeichenStereo.GetBitmap().setPixel(0, 0, Color.TRANSPARENT);
        imgTestZeichenStereo.CombineStereo(imgTestZeichenLinks, imgTestZeichenRechts);

        // A flipped copy is drawn on when mirroring is on; otherwise drawDesc writes into the
        // stereo image itself.
        Bitmap b = checkAndMirror(imgTestZeichenStereo.GetBitmap());

        if (myMilliContrast == 100000) {
            drawDesc(b);
        }
        testzeichenView.setImageBitmap(b);
        testzeichenView.setVisibility(View.VISIBLE);
        testzeichenView.bringToFront();
        testzeichenView.invalidate();
        myActivity.mMsgHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                bIsShowing = false;
            }
        }, 50);
    }
    public void showTestzeichenLayer() {
        ImageView testzeichenView = (ImageView) myActivity.findViewById(R.id.LayerTestZeichen);
        testzeichenView.setVisibility(View.VISIBLE);
        testzeichenView.bringToFront();
        testzeichenView.invalidate();
    }
    /**
     * Description without a marker, drawn without a white box.
     */
    public void setDesc(String s) {
        strBeschriftung = s;
        markLine = 0;
        descTransparent = true;
    }
    public void setDesc(String s, int markLine, boolean transparent) {
        strBeschriftung = s;
        this.markLine = markLine;
        descTransparent = transparent;
    }

    /**
     * Draws strBeschriftung at the bottom right into b itself, one line per \r, so the text ends
     * up in whatever bitmap the caller passes.
     */
    private void drawDesc(Bitmap b) {
        if (null == strBeschriftung || strBeschriftung.isEmpty())
            return;

        // CRLF is folded into a single \r, and the field keeps the folded text for later calls.
        strBeschriftung = strBeschriftung.replaceAll("\r\n", "\r");

        Canvas canvas = new Canvas(b);
        canvas.setDensity(b.getDensity());
        Paint paintDesc = new Paint();
        paintDesc.setColor(Color.BLACK);
        // Raises the text size from sz until a '0' is at least sz pixels high, so the measured
        // digit height, not the font size, matches sz.
        int sz = myActivity.CalcD(630);
        paintDesc.setTextSize(sz);
        Rect bounds = new Rect();
        paintDesc.getTextBounds("0", 0, 1, bounds);
        int textSize = sz;
        while ((bounds.bottom - bounds.top) < sz) {
            paintDesc.setTextSize(++textSize);
            paintDesc.getTextBounds("0", 0, 1, bounds);
        }
        int lineHeightPx = (bounds.bottom - bounds.top);

        int numLines = 0, widthPx = 0;
        int startPos = 0;
        // Counts the lines and finds the widest one; a line ends at each \r or at the last
        // character.
        for (int pos = 0; pos < strBeschriftung.length(); pos++) {
            if (strBeschriftung.charAt(pos) == '\r' || pos == strBeschriftung.length() - 1) {
                numLines++;
                paintDesc.getTextBounds(strBeschriftung, startPos, pos + 1, bounds);
                int lineWidthPx = (bounds.right - bounds.left);
                if (lineWidthPx > widthPx)
                    widthPx = lineWidthPx;
                startPos = pos + 1;
            }
        }

        int posX = (b.getWidth() - b.getWidth() / 30 - widthPx);
        int posY = (b.getHeight() - b.getHeight() / 30);
        posY -= (numLines * lineHeightPx) * 11 / 10;

        // The white box extends sz / 3 on every side, and sz further left when a line is marked,
        // so it also covers the '*'.
        if (!descTransparent) {
            Rect rcWhite = new Rect(posX - sz/3, posY - sz/3,posX + widthPx + sz/3, posY + (numLines * lineHeightPx) * 11 / 10 + sz/3);
            if (markLine > 0)
                rcWhite.left -= sz;
            paintDesc.setColor(Color.WHITE);
            canvas.drawRect(rcWhite, paintDesc);
        }
        paintDesc.setColor(Color.BLACK);

        // Zeilenweise zeichnen
        int lineCounter = 0;
        int endPos = -1;
        // Draws line by line, with the baseline one line height below posY. The last line takes
        // the text after the last \r; the others run up to the next \r. markLine counts from 1.
        while (lineCounter < numLines) {
            lineCounter++;
            if (lineCounter == numLines) {
                String s = strBeschriftung.substring(endPos + 1);
                canvas.drawText(s, posX, posY + lineHeightPx, paintDesc);
                if (lineCounter == markLine)
                    canvas.drawText("*", posX - sz, posY + lineHeightPx, paintDesc);
            }
            else {
                startPos = ++endPos;
                while (strBeschriftung.charAt(endPos) != '\r')
                    endPos++;
                String s = strBeschriftung.substring(startPos, endPos);
                canvas.drawText(s, posX, posY + lineHeightPx, paintDesc);
                if (lineCounter == markLine)
                    canvas.drawText("*", posX - sz, posY + lineHeightPx, paintDesc);
                posY += (lineHeightPx * 11) / 10;
            }
        }
    }

    /**
     * Runs show() with inversion on: the plain background and the test symbol get a filter that
     * maps each channel c to 255 - c.
     */
    int showInvers() {
        int iRet;
        bInverseTestzeichen = true;
        iRet = show();
        bInverseTestzeichen = false;
        return iRet;
    }
    /**
     * Redraws all layers from the current state. Returns 0 when the background was shown and -1
     * when its bitmap could not be decoded. The order is calcBackground, background, test field,
     * test symbol, contrast filter, then the fade colour on the debug text; each layer's
     * bringToFront keeps the later ones on top.
     */
    int show() {
        int szX = MainActivity.theScreenSizePX.x;
        int szY = MainActivity.theScreenSizePX.y;

        int iRet = -1;

        bIsShowing = true;

        // The result of calcBackground is not used; myBG_ResID alone decides the branch below.
        calcBackground(); // Hintergrund Bild updaten
        ImageView LayerHintergrund = (ImageView) myActivity.findViewById(R.id.LayerHintergrund);
        switch (myBG_ResID) {
            case -2:
                // Square side in pixels: mkhSize * theMiniFactor * theDistance / 5500, divided by
                // thePitch. For example, a product of 550 gives 0.1, and a pitch of 0.001 then
                // gives 100 pixels.
                double visuFadeDimmOffsetCM_mkh = myActivity.mkhSize * myActivity.theMiniFactor * myActivity.theDistance / 5500.0f;
                double p = myActivity.thePitch;
                int mkhCircleSize_pixel = (int) (visuFadeDimmOffsetCM_mkh / p);

                // Reused between calls and recreated only when the screen size differs.
                if (null == bmpBackgroundMKH)
                    bmpBackgroundMKH = Bitmap.createBitmap(szX, szY, Bitmap.Config.ARGB_8888);
                if (bmpBackgroundMKH.getWidth() != szX || bmpBackgroundMKH.getHeight() != szY) {
                    bmpBackgroundMKH.recycle();
                    bmpBackgroundMKH = Bitmap.createBitmap(szX, szY, Bitmap.Config.ARGB_8888);
                }

                if (myActivity.mkhSize == 0)
                    bmpBackgroundMKH.eraseColor(mkhInnenfarbe);
                else {
                    Canvas canvas = new Canvas(bmpBackgroundMKH);
                    canvas.setDensity(bmpBackgroundMKH.getDensity());
                    // Mirror separation: the screen is black, and each calibrated area is grey
                    // with a centred square in the inner colour. The right area is dh wide and dw
                    // high, the rotated layout used throughout MirrorSep_CalibData. REPLACE makes
                    // each clip independent of the one before it.
                    if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
                        bmpBackgroundMKH.eraseColor(Color.BLACK);
                        Rect rcLinks = new Rect(mirrorSep_CalibData.x0, mirrorSep_CalibData.y0, mirrorSep_CalibData.x0 + mirrorSep_CalibData.dw, mirrorSep_CalibData.y0 + mirrorSep_CalibData.dh);
                        canvas.clipRect(rcLinks, Region.Op.REPLACE);
                        canvas.drawColor(myActivity.mkhGrey);

                        Rect rcMitteLinks = new Rect(mirrorSep_CalibData.x0 + (mirrorSep_CalibData.dw / 2) - mkhCircleSize_pixel / 2,
                                mirrorSep_CalibData.y0 +  (mirrorSep_CalibData.dh / 2) - mkhCircleSize_pixel / 2,
                                mirrorSep_CalibData.x0 +  (mirrorSep_CalibData.dw / 2) + mkhCircleSize_pixel / 2,
                                mirrorSep_CalibData.y0 +  (mirrorSep_CalibData.dh / 2) + mkhCircleSize_pixel / 2);
                        canvas.clipRect(rcMitteLinks, Region.Op.REPLACE);
                        canvas.drawColor(mkhInnenfarbe);

                        Rect rcRechts = new Rect(mirrorSep_CalibData.x1, mirrorSep_CalibData.y1, mirrorSep_CalibData.x1 + mirrorSep_CalibData.dh, mirrorSep_CalibData.y1 + mirrorSep_CalibData.dw);
                        canvas.clipRect(rcRechts, Region.Op.REPLACE);
                        canvas.drawColor(myActivity.mkhGrey);
                        Rect rcMitteRechts = new Rect(mirrorSep_CalibData.x1 + (mirrorSep_CalibData.dh / 2) - mkhCircleSize_pixel / 2,
                                mirrorSep_CalibData.y1 + (mirrorSep_CalibData.dw / 2) - mkhCircleSize_pixel / 2,
                                mirrorSep_CalibData.x1 + (mirrorSep_CalibData.dh / 2) + mkhCircleSize_pixel / 2,
                                mirrorSep_CalibData.y1 + (mirrorSep_CalibData.dw / 2) + mkhCircleSize_pixel / 2);
                        canvas.clipRect(rcMitteRechts, Region.Op.REPLACE);
                        canvas.drawColor(mkhInnenfarbe);
                    } else {
                        // Single screen: the inner colour is filled everywhere, then XOR with the
                        // centred square limits the grey to the outside, leaving the square in the
                        // inner colour.
                        bmpBackgroundMKH.eraseColor(mkhInnenfarbe);
                        Rect rcMiddle = new Rect(szX / 2 - mkhCircleSize_pixel / 2, szY / 2 - mkhCircleSize_pixel / 2, szX / 2 + mkhCircleSize_pixel / 2, szY / 2 + mkhCircleSize_pixel / 2);
                        canvas.clipRect(rcMiddle, Region.Op.XOR);
                        canvas.drawColor(myActivity.mkhGrey);
                    }
                }
                LayerHintergrund.setColorFilter(0);
                LayerHintergrund.setImageBitmap(bmpBackgroundMKH);
                LayerHintergrund.setVisibility(View.VISIBLE);
                LayerHintergrund.bringToFront();
                LayerHintergrund.invalidate();

                iRet = 0;
                break;
            // Plain colour: the bitmap is filled with uniChromeCol. With inversion, a colour
            // matrix maps each channel c to 255 - c and keeps alpha.
            case -1:
                if (null == bmpBackgroundWhite)
                    bmpBackgroundWhite = Bitmap.createBitmap(szX, szY, Bitmap.Config.ARGB_8888);
                if (bmpBackgroundWhite.getWidth() != szX || bmpBackgroundWhite.getHeight() != szY) {
                    bmpBackgroundWhite.recycle();
                    bmpBackgroundWhite = Bitmap.createBitmap(szX, szY, Bitmap.Config.ARGB_8888);
                }

                if (bInverseTestzeichen) {
                    float shiftVal = 255;
                    float[] colorMatrix = {-1, 0, 0, 0, shiftVal,
                            0, -1, 0, 0, shiftVal,
                            0, 0, -1, 0, shiftVal,
                            0, 0,  0, 1, 0};
                    ColorMatrix cm = new ColorMatrix(colorMatrix);
                    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                    LayerHintergrund.setColorFilter(f);
                } else
                    LayerHintergrund.setColorFilter(0);


                bmpBackgroundWhite.eraseColor(uniChromeCol);
                LayerHintergrund.setImageBitmap(bmpBackgroundWhite);
                LayerHintergrund.setVisibility(View.VISIBLE);
                LayerHintergrund.bringToFront();
                LayerHintergrund.invalidate();

                iRet = 0;
                break;
            // File or resource: lastBGID records the ID being shown. A cache file is decoded only
            // when its name differs from the one already on screen.
            default:
                lastBGID = aktBGID;
                if (myBG_ResID == 0) {
                    if (!myBG_CacheFilename.equals(aktShownBGfn)) {
                        BitmapFactory.Options op = new BitmapFactory.Options();
                        op.inJustDecodeBounds = false;
                        if (null != bmpBackground)
                            bmpBackground.recycle();
                        bmpBackground = null;
                        // PG3 files are read whole and decoded after the header. Images that fail
                        // Image.checkFor10Colors are rejected like decode failures.
                        if (myBG_CacheFilename.toLowerCase().endsWith("pg3")) {
                            File file = new File(myBG_CacheFilename);
                            if (file != null && file.exists() && file.length() > 0) {
                                int len = (int) file.length();
                                byte[] image = new byte[len];
                                try {
                                    FileInputStream ifs = new FileInputStream(file);
                                    try {
                                        ifs.read(image);
                                    } finally {
                                        ifs.close();
                                    }
                                    ifs = null;
                                } catch (java.io.IOException ie) {
                                }
                                int headerSize = Image.getPG3HeaderSize(image);
                                bmpBackground = BitmapFactory.decodeByteArray(image, headerSize, len - headerSize);
                                if (null != bmpBackground) {
                                    if (!Image.checkFor10Colors(bmpBackground)) {
                                        bmpBackground.recycle();
                                        bmpBackground = null;
                                    }
                                }
                                image = null;
                            }
                        }
                        else
                            bmpBackground = BitmapFactory.decodeFile(myBG_CacheFilename, op);
                        // The unusable cache file is deleted and the shown name reset, so the next
                        // calcBackground builds it again; iRet stays -1.
                        if (bmpBackground == null) {
                            // Beim nächsten Mal neu berechnen
                            LayerHintergrund.setImageBitmap(null);
                            File f = new File(myBG_CacheFilename);
                            f.delete();
                            aktShownBGfn = "";
                            break;
                        }
                        // Under mirror separation the cache files are already built in the mirror
                        // layout, so no mirroring or separation is applied to them again.
                        if (myActivity.theSep != MainActivity.SEP_MIRRORS) {
                            bmpBackground = checkAndMirror(bmpBackground);
                            bmpBackground = adjustForSeparation(true, true, bmpBackground);
                        }
                        LayerHintergrund.setImageBitmap(bmpBackground);
                        aktShownBGfn = myBG_CacheFilename;
                    }

                    // Also runs when the file was already on screen, resetting the colour filter
                    // and bringing the layer to the front again.
                    LayerHintergrund.setColorFilter(0);
                    LayerHintergrund.setImageBitmap(bmpBackground);
                    LayerHintergrund.setVisibility(View.VISIBLE);
                    LayerHintergrund.bringToFront();
                    LayerHintergrund.invalidate();
                    iRet = 0;
                }
                else {
                    // Hintergrund direkt aus der Ressource laden
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // Resources load unscaled and mutable, so adjustForSeparation can draw into
                    // the bitmap in place.
                    op.inScaled = false;
                    op.inMutable = true;
                    if (null != bmpBackground)
                        bmpBackground.recycle();
                    bmpBackground = BitmapFactory.decodeResource(myActivity.getResources(), myBG_ResID, op);
                    if (null != bmpBackground) {
                        bmpBackground = checkAndMirror(bmpBackground);
                        bmpBackground = adjustForSeparation(true, true, bmpBackground);
                        LayerHintergrund.setImageBitmap(bmpBackground);
                        LayerHintergrund.bringToFront();
                        LayerHintergrund.invalidate();
                        iRet = 0;
                    }
                }
                break;
        }

        ImageView LayerTestFeld = (ImageView)myActivity.findViewById(R.id.LayerTestFeld);
        // The test field bitmap is redrawn only after a change; otherwise the previous bitmap is
        // shown again.
        if (myTF == TF_NONE) {
            LayerTestFeld.setVisibility(View.INVISIBLE);
        }
        else {
            if (myTF_changed) {
                // SEP_RG draws black and the others draw white. The frame is drawn at alpha 127
                // and the inner box opaque on top, so a half-transparent border frameWidth wide
                // remains. Example: centre x 960, width 400, frame 20 gives frame 740..1180 and
                // box 760..1160.
                int gruen = (myActivity.theSep == MainActivity.SEP_RG ?  Color.argb(127,0,0,0) : Color.argb(127,255,255,255));
                int weiss = (myActivity.theSep == MainActivity.SEP_RG ?  Color.argb(255,0,0,0) : Color.argb(255,255,255,255));
                canTestfeld.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Rect rcFrame = new Rect(myTF_midX - myTF_width / 2 - myTF_frameWidth, myTF_midY -
                        myTF_height / 2 - myTF_frameWidth,
                        myTF_midX + myTF_width / 2 + myTF_frameWidth,
                        myTF_midY + myTF_height / 2 + myTF_frameWidth);
                // Mirror separation puts the frame and box into both calibrated areas, using only
                // their sizes.
                if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
                    Rect r1 = mirrorSep_CalibData.getLeftRect(rcFrame, 1.0f);
                    Rect r2 = mirrorSep_CalibData.getRightRect(rcFrame, 1.0f);
                    paintTestfeld.setColor(gruen);
                    canTestfeld.drawRect(r1, paintTestfeld);
                    canTestfeld.drawRect(r2, paintTestfeld);

                    Rect rc = new Rect(myTF_midX - myTF_width / 2,
                            myTF_midY - myTF_height / 2,
                            myTF_midX + myTF_width / 2,
                            myTF_midY + myTF_height / 2);
                    r1 = mirrorSep_CalibData.getLeftRect(rc, 1.0f);
                    r2 = mirrorSep_CalibData.getRightRect(rc, 1.0f);
                    paintTestfeld.setColor(weiss);
                    canTestfeld.drawRect(r1, paintTestfeld);
                    canTestfeld.drawRect(r2, paintTestfeld);

                    LayerTestFeld.setImageBitmap(bmpTestfeld);
                } else {
                    // Without mirror separation the frame and box are moved by
                    // checkAndMirror(Rect) when mirroring is on.
                    rcFrame = checkAndMirror(rcFrame);
                    paintTestfeld.setColor(gruen);
                    canTestfeld.drawRect(rcFrame, paintTestfeld);
                    Rect rc = checkAndMirror(new Rect(myTF_midX - myTF_width / 2,
                            myTF_midY - myTF_height / 2,
                            myTF_midX + myTF_width / 2,
                            myTF_midY + myTF_height / 2));
                    paintTestfeld.setColor(weiss);
                    canTestfeld.drawRect(rc, paintTestfeld);
                    LayerTestFeld.setImageBitmap(bmpTestfeld);
                }
                myTF_changed = false;
            }
            LayerTestFeld.setVisibility(View.VISIBLE);
            LayerTestFeld.bringToFront();
            LayerTestFeld.invalidate();
        }

        ImageView testzeichenView = (ImageView) myActivity.findViewById(R.id.LayerTestZeichen);
        // Identity colour matrix, replaced by the inverting one during showInvers().
        float[] colorMatrix = {1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0,  0, 1, 0};
        if (bInverseTestzeichen) {
            float shiftVal = 255;
            float[] colorMatrixInv = {-1, 0, 0, 0, shiftVal,
                    0, -1, 0, 0, shiftVal,
                    0, 0, -1, 0, shiftVal,
                    0, 0,  0, 1, 0};
            colorMatrix = colorMatrixInv;
        }
        ColorMatrix cm = new ColorMatrix(colorMatrix);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        testzeichenView.setColorFilter(f);

        // White break: the symbol stays hidden for whiteBreak ms, then a delayed Runnable shows
        // it. It is left out under the RG scheme, when theSpecs.lastCalledID changed since the
        // last show() (and is not -1), when contrast is not 100000, and when no symbol is set.
        boolean whiteBreakActive = (myActivity.whiteBreak != 0 && !myActivity.theScheme.GetRG());
        int statChanged = myActivity.theSpecs.lastCalledID;
        if (statChanged != lastSpecID && statChanged != -1) {
            whiteBreakActive = false;
        }
        if (myMilliContrast != 100000) {
            whiteBreakActive = false;
        }
        lastSpecID = statChanged;

        if (null == imgTestZeichen && null == imgTestZeichenLinks && null == imgTestZeichenRechts) {
                testzeichenView.setVisibility(View.INVISIBLE);
                whiteBreakActive = false;
        }
        else if (null != imgTestZeichen) {
            // A flipped copy from checkAndMirror is already a separate bitmap. Otherwise the
            // image's own bitmap is copied whenever adjustForSeparation or drawDesc would write
            // into it, so the stored symbol stays untouched.
            Bitmap b = imgTestZeichen.GetBitmap();
            b = checkAndMirror(b);
            if (b == imgTestZeichen.GetBitmap() && (myActivity.theSep == MainActivity.SEP_MIRRORS
                    || (myMilliContrast == 100000 && null != strBeschriftung && !strBeschriftung.isEmpty())))
                b = b.copy(Bitmap.Config.ARGB_8888, true);
            b = adjustForSeparation(true, true, b);
            // At other contrast values the description goes into the contrast filter layer
            // instead.
            if (myMilliContrast == 100000)
                drawDesc(b);
            testzeichenView.setImageBitmap(b);
            if (whiteBreakActive)
                testzeichenView.setVisibility(View.INVISIBLE);
            else {
                testzeichenView.setVisibility(View.VISIBLE);
                testzeichenView.bringToFront();
                testzeichenView.invalidate();
            }
        }
        else if (null != imgTestZeichenLinks && null != imgTestZeichenRechts) {
            // Created at screen size if setTestZeichenAndShow has not made it yet.
            if (null == imgTestZeichenStereo)
                imgTestZeichenStereo = new Image(myActivity, testzeichenView, szX, szY);
            imgTestZeichenStereo.GetBitmap().setPixel(0, 0, Color.TRANSPARENT);
            imgTestZeichenStereo.CombineStereo(imgTestZeichenLinks, imgTestZeichenRechts);
            Bitmap b = checkAndMirror(imgTestZeichenStereo.GetBitmap());

            if (myMilliContrast == 100000)
                drawDesc(b);

            testzeichenView.setImageBitmap(b);
            if (whiteBreakActive) {
                testzeichenView.setVisibility(View.INVISIBLE);
            }
            else {
                testzeichenView.setVisibility(View.VISIBLE);
                testzeichenView.bringToFront();
                testzeichenView.invalidate();
            }
        }

        // The Runnable only makes the layer visible again; it reads no other state.
        if (whiteBreakActive)
        {
            Runnable myRunnableTestschachtelAnAus = new Runnable() {
                @Override
                public void run() {
                    ImageView testzeichenView = (ImageView) myActivity.findViewById(R.id.LayerTestZeichen);
                    testzeichenView.setVisibility(View.VISIBLE);
                    testzeichenView.bringToFront();
                    testzeichenView.invalidate();
                }
            };
            myActivity.mMsgHandler.postDelayed(myRunnableTestschachtelAnAus, myActivity.whiteBreak);
        }

        // Contrast filter: at neutral contrast it is hidden. Otherwise the activity's colour is
        // painted over the test field frame when a test field and parallax are active, over both
        // calibrated areas under mirror separation, or else over the whole screen.
        ImageView contrastImageView = (ImageView) myActivity.findViewById(R.id.ContrastFilter);
        if (myMilliContrast == 100000) {
            contrastImageView.setVisibility(View.INVISIBLE);
        }
        else {
            int color = myActivity.getContrastColorValue(myMilliContrast);
            int alpha = Color.alpha(color);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);
            canContrastfilter.drawColor(Color.argb(0,255,255,255), PorterDuff.Mode.CLEAR);
            paintContrastfiler.setARGB(alpha, red, green, blue);

            if (myTF != TF_NONE && getParallaxe() != BG_PAR_OFF) {
                Rect rcFrame = checkAndMirror(new Rect(myTF_midX - myTF_width / 2 - myTF_frameWidth, myTF_midY -
                        myTF_height / 2 - myTF_frameWidth,
                        myTF_midX + myTF_width / 2 + myTF_frameWidth,
                        myTF_midY + myTF_height / 2 + myTF_frameWidth));
                if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
                    Rect r2 = mirrorSep_CalibData.getRightRect(rcFrame, 1.0f);
                    Rect r1 = mirrorSep_CalibData.getLeftRect(rcFrame, 1.0f);

                    canContrastfilter.drawRect(r2, paintContrastfiler);
                    canContrastfilter.drawRect(r1, paintContrastfiler);
                } else {
                    canContrastfilter.drawRect(rcFrame, paintContrastfiler);
                }
            }
            else if (myActivity.theSep == MainActivity.SEP_MIRRORS) {
                Rect rcLinks = new Rect(mirrorSep_CalibData.x0 , mirrorSep_CalibData.y0, mirrorSep_CalibData.x0 + mirrorSep_CalibData.dw, mirrorSep_CalibData.y0 + mirrorSep_CalibData.dh);
                canContrastfilter.drawRect(rcLinks, paintContrastfiler);
                Rect rcRechts = new Rect(mirrorSep_CalibData.x1, mirrorSep_CalibData.y1, mirrorSep_CalibData.x1 + mirrorSep_CalibData.dh, mirrorSep_CalibData.y1 + mirrorSep_CalibData.dw);
                canContrastfilter.drawRect(rcRechts, paintContrastfiler);
            }
            else {
                canContrastfilter.drawColor(color);
            }

            // The description is drawn into the filter bitmap, the topmost layer, because at this
            // contrast it is left off the symbol.
            drawDesc(bmpContrastfilter);
            contrastImageView.setImageBitmap(bmpContrastfilter);
            contrastImageView.setVisibility(View.VISIBLE);
            contrastImageView.bringToFront();
        }

        // The fade colour appears on the debug text view only when global_dimmer_alpha is
        // non-zero, bScreenOff and bSSActive are false, and dist exists with a non-zero ausblenden
        // and is on. Otherwise the view gets a transparent background.
        boolean bShowDist = false;
        if (null != myActivity.dist) {
            bShowDist = (myActivity.dist.ausblenden != 0);
            if (!myActivity.dist.isOn())
                bShowDist = false;
        }
        TextView tv = (TextView)myActivity.findViewById(R.id.debugPrint);
        if (myActivity.global_dimmer_alpha != 0 && !myActivity.bScreenOff && !myActivity.bSSActive && bShowDist) {
            tv.setBackgroundColor(myActivity.calcFadeColor());
            tv.bringToFront();
        }
        else
            tv.setBackgroundColor(Color.argb(0, 128, 128, 128));
        // bIsShowing clears 50 ms after the layers were set.
        myActivity.mMsgHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                bIsShowing = false;
            }
        }, 50);
        return iRet;
    }
    public boolean isShowing() { return bIsShowing; }

    /**
     * Shows an animated GIF from the cache directory as a full-size <img> in the WebView and hides
     * the four image layers. Returns 1 when the file does not exist, else 0.
     */
    public int startAnimGif(String GifFilename) {
        String src = myActivity.getCacheDir() + "/" + GifFilename;
        File f = new File(src);
        if (!f.exists())
            return 1;
        // Turned into a file URL for the <img> tag; setAllowFileAccess below lets the WebView read
        // it.
        src = "file:///" + src;
        WebView webView = (WebView) myActivity.findViewById(R.id.webView);
        String path = myActivity.strFileDir + "/";
        String html = "<html>\n" +
                "    <body style=\"margin: 0;\">\n" +
                "    <img src=\"" + src + "\" width=100% height=100%>\n" +
                "    <p>Der HTML-Text<br></p>\n" +
                "    </body>\n" +
                "    </html>";
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webView.loadDataWithBaseURL(	path, html, "text/html",
                "utf-8", null);
        webView.bringToFront();
        ImageView contrastImageView = (ImageView) myActivity.findViewById(R.id.ContrastFilter);
        contrastImageView.setVisibility(View.INVISIBLE);
        ImageView backgroundlayer = (ImageView)myActivity.findViewById(R.id.LayerHintergrund);
        backgroundlayer.setVisibility(View.INVISIBLE);
        ImageView testfeldlayer = (ImageView)myActivity.findViewById(R.id.LayerTestFeld);
        testfeldlayer.setVisibility(View.INVISIBLE);
        ImageView testzeichenlayer = (ImageView)myActivity.findViewById(R.id.LayerTestZeichen);
        testzeichenlayer.setVisibility(View.INVISIBLE);
        webView.invalidate();

        return 0;
    }
    /**
     * Opens the video on a MediaPlayer bound to the TextureView's surface, creating both on first
     * use. It plays about 75 ms and then pauses, so the player waits ready for startVideo. On
     * success the image layers are hidden.
     */
    public int prepareVideo(String mediaFilename) {
        int err = 0; // 0=Ok, 1 = Filefehler, 2 = IllegalArgumentException 3= SecurityException, 4 = IllegalStateException 5= IOException
        String mp4 = mediaFilename;

        File fp = new File(mp4);
        if (!fp.exists()) {
            return 1;
        }
        if (mediaPlayer == null) {
            textureView = (TextureView) myActivity.findViewById(R.id.textureView1);

            mediaPlayer =
                    new MediaPlayer();

            mediaSurface = new Surface(textureView.getSurfaceTexture());
            mediaPlayer.setSurface(mediaSurface);
        }
        // Mirroring flips the video view horizontally through a scaleX of -1.
        if (myActivity.theMirror)
            textureView.setScaleX(-1);
        else
            textureView.setScaleX(1);

        try {
            mediaPlayer.setDataSource(mp4);
            mediaPlayer.prepare();
            videoHeight = mediaPlayer.getVideoHeight();
            mediaPlayer.start();
            textureView.bringToFront();
            try {
                Thread.sleep(75);
            } catch (java.lang.InterruptedException iexc) {
            }
            mediaPlayer.pause();
        } catch (java.lang.IllegalArgumentException exc) {
            exc.printStackTrace();
            err = 2;
        } catch (java.lang.SecurityException exc) {
            exc.printStackTrace();
            err = 3;
        } catch (IllegalStateException exc) {
            exc.printStackTrace();
            err = 4;
        } catch (IOException exc) {
            exc.printStackTrace();
            err = 5;
        }

        if (err == 0) {
            ImageView contrastImageView = (ImageView) myActivity.findViewById(R.id.ContrastFilter);
            contrastImageView.setVisibility(View.INVISIBLE);
            ImageView backgroundlayer = (ImageView)myActivity.findViewById(R.id.LayerHintergrund);
            backgroundlayer.setVisibility(View.INVISIBLE);
            ImageView testfeldlayer = (ImageView)myActivity.findViewById(R.id.LayerTestFeld);
            testfeldlayer.setVisibility(View.INVISIBLE);
            ImageView testzeichenlayer = (ImageView)myActivity.findViewById(R.id.LayerTestZeichen);
            testzeichenlayer.setVisibility(View.INVISIBLE);
        }

        return err;
    }
    /**
     * Resumes playback and sets mediaStartTime so that wall-clock time minus it equals the player
     * position. For example, resuming at 2000 ms and asking 500 ms later gives 2500. Returns 1
     * without a player and 2 if already playing.
     */
    public int startVideo() {
        if (mediaPlayer == null)
            return 1;
        if (mediaPlayer.isPlaying())
            return 2;
        mediaStartTime = System.currentTimeMillis() - mediaPlayer.getCurrentPosition();
        mediaPlayer.start();
        return 0;
    }
    public int pauseVideo() {
        if (mediaPlayer == null)
            return 1;
        if (!mediaPlayer.isPlaying())
            return 2;
        mediaPlayer.pause();
        return 0;
    }
    public boolean isVideoPaused() {
        if (mediaPlayer == null)
            return true;
        return !mediaPlayer.isPlaying();
    }
    /**
     * Stops and releases the player and its surface; the next prepareVideo builds new ones.
     * Returns 1 when nothing was prepared.
     */
    public int stopVideo() {
        if (mediaPlayer == null)
            return 1;
        mediaPlayer.pause();
        mediaPlayer.stop();
        mediaPlayer.release();

        mediaPlayer = null;
        mediaSurface.release();
        mediaSurface = null;
        return 0;
    }
    /**
     * While playing, the position is taken from the wall clock since startVideo; while paused, the
     * player reports it. Returns -1 without a player.
     */
    public int getVideoPos() {
        if (mediaPlayer == null)
            return -1;
        return (mediaPlayer.isPlaying() ? (int) (System.currentTimeMillis() - mediaStartTime) : mediaPlayer.getCurrentPosition());
    }

    /**
     * Calibration of the two mirror areas in screen pixels. Area 0 at (x0, y0) is dw wide and dh
     * high; area 1 at (x1, y1) is rotated, dh wide and dw high. rlTausch swaps which area shows
     * the left eye. lese_x_start and lese_y_start mark the screen-centred dw x dh window that is
     * read from source images.
     */
    class MirrorSep_CalibData {
        public int x0;
        public int y0;
        public int dh;
        public int dw;
        public int x1;
        public int y1;
        public boolean rlTausch;
        public int lese_x_start;
        public int lese_y_start;

        /**
         * Sources in order. Nothing is loaded unless mirror separation is licensed. With no keys
         * at all, the backup file or defaults are used. With only the old keys, they are converted
         * and saved under the new keys. Otherwise the new "MirrorSep.LS" keys are read, with a
         * default per key. The sentinels -5, -800 and -4711 only detect keys that are not present.
         */
        void load(SharedPreferences Pref) {
            if ( myActivity.theSepLicensed != MainActivity.SEP_MIRRORS)
                return;
            boolean noLSValues = (Pref.getInt("MirrorSep.LS.dw", -5) == -5);

            // Wenn gar keine alten oder neuen Werte gefunden werden: Backup laden oder Standardwerte verwenden
            boolean noValues = (Pref.getInt("MirrorSep.dw", -800) == -800 &&
                    Pref.getInt("MirrorSep.LS.dw", -4711) == -4711);


            if (noValues) {
                if (!loadBackup()) {
                    // Defaults for a 1920x1080 screen: dw = 918, dh = 459, x0 = 960 - 459 = 501,
                    // y0 = 1080 - 10 - 459 = 611, x1 = 10, y1 = 540 - 459 = 81.
                    dw = (int) (MainActivity.theScreenSizePX.x / 2.09);
                    dh = dw / 2;
                    x0 = (MainActivity.theScreenSizePX.x / 2) - (dw / 2);
                    y0 = MainActivity.theScreenSizePX.y - 10 - dh;
                    x1 = 10;
                    y1 = (MainActivity.theScreenSizePX.y / 2) - (dw / 2);
                    rlTausch = false;
                }
            }
            else {
                if (noLSValues) {
                    // alte Werte übernehmen und umrechnen
                    dw = Pref.getInt("MirrorSep.dw", 800);
                    dh = Pref.getInt("MirrorSep.dh", 400);
                    x0 = Pref.getInt("MirrorSep.x0", 600);
                    y0 = Pref.getInt("MirrorSep.y0", 10);
                    x1 = Pref.getInt("MirrorSep.x1", 2020);
                    y1 = Pref.getInt("MirrorSep.y1", 1450);
                    // Old values are mirrored across the screen. For example, width 1920 with an
                    // old x0 of 600 and dw of 800 gives x0 = 1920 - 600 - 800 = 520; x1 and y1 are
                    // mirrored as points.
                    x0 = MainActivity.theScreenSizePX.x - x0 - dw;
                    y0 = MainActivity.theScreenSizePX.y - y0 - dh;
                    x1 = MainActivity.theScreenSizePX.x - x1;
                    y1 = MainActivity.theScreenSizePX.y - y1;
                    rlTausch = false;
                    // The converted values are stored under the new keys, and the mirror cache
                    // files are deleted because they were built with the old calibration.
                    save(Pref);
                    eraseMirrorSepPG3sFromCache();
                }
                else {
                    dw = Pref.getInt("MirrorSep.LS.dw", (int) (MainActivity.theScreenSizePX.x / 2.56));
                    dh = Pref.getInt("MirrorSep.LS.dh", dw / 2);
                    x0 = Pref.getInt("MirrorSep.LS.x0", (MainActivity.theScreenSizePX.x / 2 - dw / 2));
                    y0 = Pref.getInt("MirrorSep.LS.y0", MainActivity.theScreenSizePX.y - 10 - dh);
                    x1 = Pref.getInt("MirrorSep.LS.x1", 10);
                    y1 = Pref.getInt("MirrorSep.LS.y1",(MainActivity.theScreenSizePX.y / 2) - (dw / 2));
                    rlTausch = (Pref.getInt("MirrorSep.LS.rl", 0) != 0);
                }
                // A backup is written the first time values come from the preferences.
                if (!new File(getBackupFilename()).exists())
                    saveBackup();
            }
            // The read window is the dw x dh rectangle centred on the screen, e.g. (501, 311) for
            // 1920x1080 with dw 918 and dh 459.
            lese_x_start = MainActivity.theScreenSizePX.x / 2 - dw / 2;
            lese_y_start = MainActivity.theScreenSizePX.y / 2 - dh / 2;
        }
        /**
         * Writes the new keys through apply(), which stores them asynchronously, and rewrites the
         * backup file.
         */
        void save(SharedPreferences Pref) {
            SharedPreferences.Editor editor = Pref.edit();
            editor.putInt("MirrorSep.LS.x0", x0);
            editor.putInt("MirrorSep.LS.y0", y0);
            editor.putInt("MirrorSep.LS.dw", dw);
            editor.putInt("MirrorSep.LS.dh", dh);
            editor.putInt("MirrorSep.LS.x1", x1);
            editor.putInt("MirrorSep.LS.y1", y1);
            editor.putInt("MirrorSep.LS.rl", (rlTausch ? 1 : 0));
            editor.apply();
            saveBackup();
        }
        /**
         * Parses "key = value" lines as saveBackup writes them, taking the text after the last '='
         * as the value. Unknown lines are ignored, and keys not in the file keep their current
         * values. Returns true once the whole file was read, false when it does not exist or
         * reading fails.
         */
        boolean loadBackup() {
            File file = new File(getBackupFilename());
            if (!file.exists())
                return false;

            boolean bRet = false;
            FileInputStream inputStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader reader = null;
            try {
                inputStream = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);
                String line = reader.readLine();
                while (line != null) {
                    // Keys are matched by prefix, so the line order in the file does not matter.
                    int pos = line.lastIndexOf('=');
                    String numStr = line.substring(pos + 1);
                    int num = myActivity.atoi(numStr);
                    if (line.startsWith("MirrorSep.LS.x0"))
                        x0 = num;
                    if (line.startsWith("MirrorSep.LS.y0"))
                        y0 = num;
                    if (line.startsWith("MirrorSep.LS.dw"))
                        dw = num;
                    if (line.startsWith("MirrorSep.LS.dh"))
                        dh = num;
                    if (line.startsWith("MirrorSep.LS.x1"))
                        x1 = num;
                    if (line.startsWith("MirrorSep.LS.y1"))
                        y1 = num;
                    if (line.startsWith("MirrorSep.LS.rl"))
                        rlTausch = num != 0;

                    line = reader.readLine();
                }
                bRet = true;
            } catch (FileNotFoundException fex) {
                fex.printStackTrace();
            } catch(IOException iex) {
                iex.printStackTrace();
            }
            try {
                if (null != reader)
                    reader.close();
                if (null != inputStreamReader)
                    inputStreamReader.close();
                if (null != inputStream)
                    inputStream.close();
            }
            catch (IOException iex) {
                iex.printStackTrace();
            }

            return bRet;
        }
        /**
         * Recreates the backup file with one "key = value" line per calibration field, in the form
         * loadBackup parses. Returns false when the file cannot be created or written.
         */
        boolean saveBackup() {
            File file = new File(getBackupFilename());
            if (file.exists()) {
                file.delete();
            }
            try {
                file.createNewFile();

            } catch (IOException iex) {
                iex.printStackTrace();
                return false;
            }
            boolean bRet = false;
            FileOutputStream outputStream = null;
            OutputStreamWriter outputStreamWriter = null;
            BufferedWriter writer = null;
            try {
                outputStream = new FileOutputStream(file);
                outputStreamWriter = new OutputStreamWriter(outputStream);
                writer = new BufferedWriter(outputStreamWriter);
                writer.write(String.format("MirrorSep.LS.x0 = %d\n", x0));
                writer.write(String.format("MirrorSep.LS.y0 = %d\n", y0));
                writer.write(String.format("MirrorSep.LS.dw = %d\n", dw));
                writer.write(String.format("MirrorSep.LS.dh = %d\n", dh));
                writer.write(String.format("MirrorSep.LS.x1 = %d\n", x1));
                writer.write(String.format("MirrorSep.LS.y1 = %d\n", y1));
                writer.write(String.format("MirrorSep.LS.rl = %d\n", (rlTausch ? 1 : 0)));
                bRet = true;
            } catch (FileNotFoundException fex) {
                fex.printStackTrace();
            } catch(IOException iex) {
                iex.printStackTrace();
            }
            try {
                if (null != writer)
                    writer.close();
                if (null != outputStreamWriter)
                    outputStreamWriter.close();
                if (null != outputStream)
                    outputStream.close();
            }
            catch (IOException iex) {
                iex.printStackTrace();
            }

            return bRet;
        }
        /**
         * The backup lives in the download path, named by theLicenses.GetBlockSNr() plus ".kalib".
         */
        String getBackupFilename() {
            return myActivity.getDownloadPath() + "/" + String.format("%s.kalib", myActivity.theLicenses.GetBlockSNr());
        }
        /**
         * Places the dw x dh source for the left eye. Without rlTausch it is moved to (x0, y0).
         * With it, at scale 1, it is flipped, turned 90 degrees and moved so that a point (px, py)
         * lands at (x1 + dh - py, y1 + dw - px). Corner (0, 0) goes to (x1 + dh, y1 + dw) and (dw,
         * dh) to (x1, y1), filling area 1 transposed.
         */
        Matrix getLeftMatrix(float _scale) {
            Matrix _m = new Matrix();
            _m.preScale(_scale, _scale);
            if (rlTausch) {
                _m.postScale(-1,1); // 1.Eck wird zu 3. "Eck"
                _m.postRotate(90);  //3. Eck wird zu 2. "Eck"
                _m.postTranslate(x1 + dh, mirrorSep_CalibData.y1 + dw);
            }
            else
                _m.postTranslate(x0, y0);
            return _m;
        }
        /**
         * The right eye gets the same two placements the other way round: the rotated area 1
         * unless rlTausch is set, and the plain area 0 when it is.
         */
        Matrix getRightMatrix(float _scale) {
            Matrix _m = new Matrix();
            _m.preScale(_scale, _scale);
            if (rlTausch)
                _m.postTranslate(x0, y0);
            else {
                _m.postScale(-1,1);
                _m.postRotate(90);
                _m.postTranslate(x1 + dh, mirrorSep_CalibData.y1 + dw);
            }
            return _m;
        }
        /**
         * Centres a rectangle of src's scaled size in the right eye's area, with width and height
         * swapped for the rotated area. For example, src 400x200, scale 1, no rlTausch gives a
         * 200x400 rect centred at (x1 + dh/2, y1 + dw/2). The position of src is ignored.
         */
        Rect getRightRect(Rect src, float scale) {
            Rect dst = new Rect();
            if (rlTausch) {
                int width = (int) ((src.right - src.left) * scale);
                int height = (int) ((src.bottom - src.top) * scale);
                int midX = x0 + dw / 2;
                int midY = y0 + dh / 2;

                dst.left = midX - width / 2;
                dst.top = midY - height / 2;
                dst.right = dst.left + width;
                dst.bottom = dst.top + height;
            }
            else {
                int width = (int) ((src.bottom - src.top) * scale);
                int height = (int) ((src.right - src.left) * scale);
                int midX = x1 + dh / 2;
                int midY = y1 + dw / 2;

                dst.left = midX - width / 2;
                dst.top = midY - height / 2;
                dst.right = dst.left + width;
                dst.bottom = dst.top + height;
            }
            return dst;
        }
        /**
         * Left-eye counterpart: area 0 with the size unchanged unless rlTausch is set, then the
         * rotated area with width and height swapped.
         */
        Rect getLeftRect(Rect src, float scale) {
            Rect dst = new Rect();
            if (rlTausch) {
                int width = (int) ((src.bottom - src.top) * scale);
                int height = (int) ((src.right - src.left) * scale);
                int midX = x1 + dh / 2;
                int midY = y1 + dw / 2;

                dst.left = midX - width / 2;
                dst.top = midY - height / 2;
                dst.right = dst.left + width;
                dst.bottom = dst.top + height;
            }
            else {
                int width = (int) ((src.right - src.left) * scale);
                int height = (int) ((src.bottom - src.top) * scale);
                int midX = x0 + dw / 2;
                int midY = y0 + dh / 2;

                dst.left = midX - width / 2;
                dst.top = midY - height / 2;
                dst.right = dst.left + width;
                dst.bottom = dst.top + height;
            }
            return dst;
        }
   }
}
