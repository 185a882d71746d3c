/*
 * Runs a slideshow of imported pictures under the single ID 22200. importSlide copies a picture in
 * as JPEG and writes an unadjusted PG3 backup and an adjusted PG3 cache copy. Init sets numImages
 * by counting cache files numbered upward from 1. Start shows the first slide and starts a DoRun
 * thread that advances every bildDauer milliseconds, while commands K28 and K26 step manually and
 * restart that thread. On a Binophor device with ID 40500 registered, advancing alternates with
 * switching its LEDs. removeSlideshow deletes slide files from all three directories.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

class SpecSlideshow implements Spec_Base {

    /**
     * Only one DoRun is meant to be active; stopping just sets its flag, and the thread ends after
     * its current sleep.
     */
    DoRun                          doRun = null;

    MainActivity                   myActivity = null;
    int                            numImages;
    int                            lastImage;
    int                            bildDauer;
    Timer                          tmrSlide;
    TimerTask                      ttSlide;
    Bitmap                         bmpSlide;
    boolean						   bInitOK;


    SpecSlideshow(Context a) {
        myActivity = (MainActivity)a;
        bInitOK = false;
        tmrSlide = new Timer();
    }

    public String getFilename(int Image) {
        if (myActivity == null) {
            return("");
        }
        // Returns an empty name while no activity is attached.
        return(Spec_Factory.getBaseFilename(22200, Image) + myActivity.screenHelper.getFilenameExtension(1, false, myActivity.theSep));
    }

    public void removeSlideshow() {
        if (myActivity == null) {
            return;
        }
        String Filename;
        FilenameFilter Ext = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (filename.toLowerCase().startsWith("slide")) {
                    return true;
                } else {
                    return false;
                }
            };
        };
        // The filter matches names starting with "slide" in any case; this directory loses only
        // matching .jpg and .pg3 files, the other two lose every match.
        String[] Files1 = new File(myActivity.strBlockPicturePath).list(Ext);
        if (Files1 != null) {
            for (int i = 0; i < Files1.length; i++) {
                File f = new File(myActivity.strBlockPicturePath + "/" + Files1[i]);
                if (f.exists() && !f.isDirectory()) {
                    Filename = Files1[i].toLowerCase();
                    if ((Filename.endsWith(".jpg")) || Filename.endsWith(".pg3")) {
                        if (Filename.startsWith("slide")) {
                            f.delete();
                        }
                    }
                }
            }
        }

        String[] Files = new File(myActivity.strFileDir).list(Ext);
        if (Files != null) {
            for (int i = 0; i < Files.length; i++) {
                File f = new File(myActivity.strFileDir + "/" + Files[i]);
                if (f.exists()) {
                    f.delete();
                }
            }
        }

        Files = new File(myActivity.getCacheDir().getAbsolutePath()).list(Ext);
        if (Files != null) {
            for (int i = 0; i < Files.length; i++) {
                File f = new File(myActivity.getCacheDir() + "/" + Files[i]);
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        // bInitOK is left unchanged, so a later GetIDs does not recount the files.
        numImages = 0;
    }

    public int importSlide(String tmpSlideName, int aktSlideIndex) {
        String strSlideName;
        String strSlideFile;
        // Returns -1 when the source is missing and -2 when the copy fails; the image load and
        // save results are not checked.
        if (!new File(tmpSlideName).exists()) {
            return (-1);
        }
        strSlideName = myActivity.strBlockPicturePath + "/" + Spec_Factory.getBaseFilename(22200, aktSlideIndex) + ".jpg";
        try {
            MainActivity.copyFile(tmpSlideName, strSlideName);
        } catch (IOException e) {
            return (-2);
        }
        // Anlegen von Backup
        strSlideFile = myActivity.strFileDir + "/" + getFilename(aktSlideIndex) + ".pg3";
        Image myImg = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
        myImg.Load(strSlideName);
        myImg.saveAsPG3(strSlideFile);
        // Anlegen von Cache - Daten
        myImg.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
        strSlideFile = myActivity.getCacheDir() + "/" + getFilename(aktSlideIndex) + ".pg3";
        myImg.saveAsPG3(strSlideFile);
        myImg.recycle();
        // numImages only grows here; Init later counts only consecutive cache files from 1, so
        // importing slide 5 without slide 4 would be counted as 3 there.
        if (numImages < aktSlideIndex) {
            numImages = aktSlideIndex;
        }
        return (0);
    }


    @Override
    public void Init(Context a) {
        if (a != null) {
            myActivity = (MainActivity) a;
        }
        numImages = 0;
        lastImage = 0;
        if (myActivity == null) {
            return;
        }
        String Filename;
        // Counting stops at the first gap: cache files for slides 1, 2 and 4 give numImages 2.
        while (true) {
            Filename = myActivity.getCacheDir() + "/" + getFilename(numImages + 1) + ".pg3";
            if (new File(Filename).exists()) {
                numImages++;
            } else {
                bInitOK = true;
                return;
            }
        }
    }

    @Override
    public int[] GetIDs() {
        // Passing null keeps the activity already stored.
        if (!bInitOK) {
            Init(null);
        }
        if (numImages == 0) {
            return (new int[0]);
        }
        return (new int[]{22200});
    }

    @Override
    public boolean touched(int x, int y) {
        return (false);
    }

    @Override
    public boolean show(int ID) {
        return (false);
    }

    @Override
    public boolean GetImage(Image theWorkImage, int ID) {
        return (false);
    }

    @Override
    public boolean GetStereoImages(Image Left, Image Right, int ID) {
        return false;
    }

    private boolean ShowSlide(int num) {
        String strSlideFile;
        boolean bWorked;
        strSlideFile = myActivity.getCacheDir() + "/" + getFilename(num) + ".pg3";
        Log.i("ShowSlide", strSlideFile);
        // The cache copy is tried first; if it fails to load, it is regenerated from the imported
        // JPEG and loaded again.
        bWorked = myActivity.theWorkImage.Load(strSlideFile);
        if (!bWorked) {
            String strSlideName;
            strSlideName = myActivity.strBlockPicturePath + "/" + Spec_Factory.getBaseFilename(22200, num) + ".jpg";
            bWorked = (myActivity.screenHelper.adjustFoto(strSlideName, strSlideFile) == 0);
            if (bWorked) {
                bWorked = myActivity.theWorkImage.Load(strSlideFile);
            }
        }
        // The display is requested through a message to mMsgHandler rather than drawn here, and
        // the message is sent even when loading failed; the method reports success in every case.
        myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SHOW_WORKIMAGE).sendToTarget();
        return (true);
   }

    private boolean ShowNextImage() {
        boolean ret = false;
        // With the Binophor, a tick with ledOn[0] equal to 1 advances the slide, sets LED
        // brightness from "Tisch.Meso.Blend" (default 100) and turns the LEDs off; otherwise it
        // only turns the LEDs on, so slides advance every second tick.
        if (myActivity.theDevType == MainActivity.DEV_BINOPHOR) {
            int idx = myActivity.theSpecs.GetFIfromID(40500);
            if (idx >= 0) {
                SpecBinophor theBino = (SpecBinophor)myActivity.theSpecs.test[idx];
                if (theBino.ledOn[0] == 1) {
                    lastImage ++;

                    // Wraps forward: with numImages 3, lastImage 3 becomes 4 and then 1.
                    if (lastImage > numImages) {
                        lastImage = 1;
                    }
                    ShowSlide(lastImage);

                    int b = myActivity.Pref.getInt("Tisch.Meso.Blend", 100);
                    theBino.setLedBright(b, b);
                    theBino.setBacklight(3);
                    theBino.led(false, false);
                    ret = true;
                } else {
                    theBino.led(true, true);
                    ret = true;
                }
                return(ret);
            }
        }
        lastImage ++;
        if (lastImage > numImages) {
            lastImage = 1;
        }
        ret = ShowSlide(lastImage);
        return(ret);
    }

    private boolean ShowPrevImage() {
        // Wraps backward: lastImage 1 becomes 0 and then numImages.
        lastImage --;
        if (lastImage == 0) {
            lastImage = numImages;
        }
        return(ShowSlide(lastImage));
    }

    @Override
    public boolean InterpreteCommand(String Command) {
        // The thread is restarted after a manual step, so the full interval passes before the next
        // automatic change.
        if (Command.startsWith("K28")) {
            StopTimer();
            ShowNextImage();
            StartTimer();
            return(true);
        }
        if (Command.startsWith("K26")) {
            StopTimer();
            ShowPrevImage();
            StartTimer();
            return(true);
        }
        return(false);
    }

    @Override
    public boolean Start(Image theWorkImage, int ID) {
        // Resetting to 0 makes the first ShowNextImage show slide 1; slides change every 5000 ms.
        lastImage = 0;
        bildDauer = 5000;
        if (ShowNextImage()) {
            StartTimer();
            return (true);
       }
        return (false);
    }

    @Override
    public boolean Stop(int ID) {
        StopTimer();
        if (myActivity.theDevType == MainActivity.DEV_BINOPHOR) {
            int idx = myActivity.theSpecs.GetFIfromID(40500);
            if (idx >= 0) {
                SpecBinophor theBino = (SpecBinophor)myActivity.theSpecs.test[idx];
                theBino.exitFTDI();
            }
        }
        return(true);
    }

    private void StartTimer() {
        // The old thread is flagged before the new one starts; it may still be sleeping, but its
        // check after sleep makes it exit without showing a slide.
        if (doRun != null) {
            doRun.bMustStop = true;
        }
        doRun = new DoRun();
        doRun.start();
    }

    private void StopTimer() {
        if (doRun != null) {
            doRun.bMustStop = true;
        }
    }

    @Override
    public boolean CanStart(int ID) {
        return (true);
    }

    @Override
    public String GetSerialDesc() {
        // Example: lastImage 2 and numImages 5 give ESC, then "S0011000s22200Slide2/5" and CRLF.
        return (String.format(Locale.US, "%cS0011000s%05d%s\r\n", 27, 22200, GetName(22200) + String.valueOf(lastImage) + "/" + String.valueOf(numImages)));
    }

    @Override
    public String GetName(int a) {
        return (String.format(Locale.US, "Slide"));
    }

    class DoRun extends Thread {
        /**
         * volatile, so a flag set from the command or UI side is seen by this thread.
         */
        volatile boolean bMustStop = false;

        @Override
        public void run() {
            setName("SlideThread");
            while (!bMustStop) {
                try {
                    // An interrupt only cuts the sleep short; the flag check that follows decides
                    // whether the thread continues.
                    Thread.sleep(bildDauer);
                } catch (InterruptedException ex) {
                }
                if (bMustStop) {
                    return;
                }
                ShowNextImage();
                // After each automatic step, the current position is reported over both bt and the
                // dongle.
                myActivity.bt.Send(GetSerialDesc());
                myActivity.dongle.sendExtSerialIL(GetSerialDesc());
            }
        }
    }

}
