/*
 * Runs luminance measurement series against a meter opened through FTDIModule. Each series puts a
 * gray frame, backlight level or LED level on the SpecBinophor found in myActivity.theSpecs and
 * schedules a "MES" request. getReced then parses each answer. aktMode picks which AddVal method
 * takes the number; that method records and reports it, sets the next stimulus and schedules the
 * next request, so a series moves on one reading at a time. Start must run first, because it opens
 * ftdi and resolves specTischgerät, which InterpreteCommand needs before it accepts any "K"
 * command. Results go to CSV files in the download path and partly into SharedPreferences, and
 * Stop saves unsaved tables, stops ftdi and closes the time log.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;

/**
 * Of the Spec_Base hooks, only GetIDs and GetSerialDesc vary their answers; GetIDs offers ID 101
 * only when the meter is attached.
 */
class SpecBinophorKalib implements Spec_Base {
    MainActivity myActivity;
    FTDIModule ftdi = null;
    int lastID;
    String filename;

    SpecBinophor specTischgerät;

    /**
     * Values for aktMode that getReced dispatches on; Stop sets aktMode to 0, which matches none,
     * so later readings are parsed but not used.
     */
    final int aktModeGamma =1;
    final int aktModeZeit =2;
    final int aktModeLED =3;
    final int aktModeLedEinzel=4;
    final int aktModeGrayBright=5;
    final int aktModeBLextremwerte=6;
    int aktMode;

    /**
     * The 21 gray levels of the backlight series, with wider steps toward 255; brightTab columns
     * follow this order.
     */
    final int[] grayValtab = {0, 1, 2,3,4,5,6,8,11,14,18,24, 31, 40, 52, 68, 89, 116, 151, 196, 255};
    /**
     * Index 0 holds the reading at backlight 1 and index 1 the reading at backlight 3; -1 means
     * the reading has not come in yet.
     */
    float[] blExtremwert = new float[2];

    /**
     * Holds numRun*2 rows: the first numRun runs are taken at backlight 3 and the rest at
     * backlight 1, matching the Hell/Dunkel headers in saveBrightTab.
     */
    float[][] brightTab;
    int numRun = 2;
    int aktRun;
    int grayValIndex;
    int minuten;

    int brightStepLed = 5;
    int numRunLed = 2;
    /**
     * Indexed by ledVal/brightStepLed, so levels 0..255 with step 5 need 52 columns, the same
     * count saveLedTab writes.
     */
    float[][] brightTabLED;
    int ledVal;
    boolean aktRunLED;
    boolean bLedEinzeltest;

    boolean bLSchecked;
    boolean bLSpresent;
    /**
     * The device check runs once per instance and is then cached, so a meter plugged in later is
     * not offered by GetIDs until a new instance is made.
     */
    private boolean isLSpresent() {
        if(!bLSchecked) {
            bLSpresent = FTDIModule.Check(myActivity, "LS-100");
            bLSchecked=true;
        }
        return bLSpresent;
    }


    /**
     * A null context keeps the current activity; the LED level comes from the same preference key
     * that command K31 writes, with 100 as the default.
     */
    public void Init(Context context) {
        if(context!=null) myActivity=(MainActivity) context;
        ledVal=myActivity.Pref.getInt("Tisch.Meso.Blend",100);
    }

    public SpecBinophorKalib(Context context){
        myActivity = (MainActivity) context;
        bLSchecked=false;
        osZeit=null;
    }


    @Override
    public int[] GetIDs() {
        if(isLSpresent()) return new int[]{101};
        return new int[]{};
    }

    /**
     * Accepts only "K<number>" and only after Start has set specTischgerät; in every other case it
     * returns false and leaves the command unhandled.
     */
    public boolean InterpreteCommand(String cmd){
        if(!cmd.startsWith("K")) return false;
        if(specTischgerät == null) return false;

        int cmdVal=myActivity.atoi(cmd.substring(1));

        if(cmdVal ==27){ startBacklightReihe(); return true;}
        if(cmdVal ==23){   StartTimeReihe();  return true; }
        if(cmdVal ==87){ startBacklightExtremwerte(); return true;}

        // K28 and K90 raise the LED level by 1 and 20, and K26 and K92 lower it by 1 and 20,
        // clamped to 0..255 (245 plus K90 gives 265, stored as 255). The backlight is set to 1
        // then 0 and the frame is made black so only the LEDs light the target; the reading is
        // then reported by getReced in aktModeLedEinzel.
        if(cmdVal ==28 || cmdVal ==90 || cmdVal ==26 || cmdVal ==92) {
            aktMode = aktModeLedEinzel;
            specTischgerät.setBacklight(1);
            specTischgerät.setBacklight(0);
            myActivity.theWorkImage.Fill(Color.argb(255, 0, 0, 0));
            myActivity.theWorkImage.Show();
            if(cmdVal==28)ledVal++;
            if(cmdVal==90)ledVal+=20;
            if(cmdVal==26)ledVal--;
            if(cmdVal==92)ledVal-=20;
            if(ledVal<0)ledVal=0;
            if(ledVal>255)ledVal=255;

            specTischgerät.setLedBright(ledVal, ledVal);
            specTischgerät.led(true, true);
            btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@WLED:%d\r\n",27,'0', lastID, GetName(lastID), ledVal);
            myActivity.bt.Send(btAnswer);
            sendDelayed("MES\r\n");
            return true;
        }

        // Storing is allowed only after an LED adjust command has switched to single-LED mode, so
        // K31 in any other mode is ignored.
        if(cmdVal ==31 && aktMode == aktModeLedEinzel) {
            SharedPreferences.Editor edit = myActivity.Pref.edit();
            edit.putInt("Tisch.Meso.Blend", ledVal);
            edit.apply();
            btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@WLED:%d gespeichert\r\n",27,'0', lastID, GetName(lastID), ledVal);
            myActivity.bt.Send(btAnswer);
            return true;
        }

        if(cmdVal ==95) {
            aktMode = aktModeGrayBright;
            startGrayBright();
            return true;
        }



        return false;
    }

    /**
     * State of the gray-brightness series: brightVal is indexed by gray value, searchedVal holds
     * the target luminances, and searchedValMax, the largest target, ends the series once a
     * reading exceeds it.
     */
    int grayVal;
    float[] brightVal;  //Grauwert=Index
    float[] searchedVal;//Soll-Werte
    float searchedValMax;

    /**
     * The save flags are cleared first so that a Stop before any series writes no empty tables.
     */
    public boolean Start(Image img, int ID){
        bMustSaveBrightTab=false;
        bMustSaveLedTab=false;
        lastID=ID;
        aktRun=0;

        if(ftdi == null) ftdi = new FTDIModule(myActivity);
        int ftdiResult = ftdi.start("LS-100", 4800, (byte) 2, (byte) 7, (byte) 2,
                (short) 256, ((char)13), false, MainActivity.MSG_LUMIMETER_REC,
                myActivity.mMsgHandler);

        // A failed open still returns true after the message, and specTischgerät is not looked up
        // on this path.
        if(ftdiResult !=0){
            btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@WKein LS-100 dran\r\n",27,'0', lastID, GetName(lastID));
            myActivity.bt.Send(btAnswer);
            return true;
        }

        // The four setup commands are spaced 400 ms apart; an interrupt skips the rest without
        // notice.
        try {
            ftdi.send("MDS,04\r\n");
            Thread.sleep(400);
            ftdi.send("MDS,07\r\n");
            Thread.sleep(400);
            ftdi.send("MDS,09\r\n");
            Thread.sleep(400);
            ftdi.send("CCW,1.011\r\n");
            Thread.sleep(400);
        } catch (InterruptedException e) {
        }

        // Needs the spec registered under ID 40000; without it Start returns false and every K
        // command is refused.
        int specTischID=myActivity.theSpecs.GetFIfromID(40000);
        if(specTischID<0) return false;
        specTischgerät = (SpecBinophor) myActivity.theSpecs.test[specTischID];

        if (myActivity.tmrScreenSaver!=null) myActivity.tmrScreenSaver.cancel();
        myActivity.tmrScreenSaver =null;


        myActivity.theSSTime1=0;
        myActivity.theSSTime2=0;

        // ftdiResult is always 0 here because nonzero results returned earlier, so this path
        // returns true.
        if (ftdiResult == 0) return true;
        return false;
    }

    /**
     * Each call starts a new SendDelayed thread with waitTime 700, the same unit as the
     * minutes*60*1000 conversion below, so the request goes out after a pause rather than at once.
     */
    private void sendDelayed(String text){
        SendDelayed snd = new SendDelayed();
        snd.string=text;
        snd.waitTime=700;
        snd.ftdi=ftdi;
        snd.start();
    }

    /**
     * Example: 10 minutes gives 600000. The thread is kept in sndZeit so that StartTimeReihe can
     * cancel a pending request.
     */
    private void sendLongDelayed(int minutes, String text){
        SendDelayed snd = new SendDelayed();
        snd.string=text;
        snd.waitTime=minutes*60*1000;
        snd.ftdi=ftdi;
        sndZeit=snd;
        snd.start();
    }

    /**
     * Starts at gray 0 with the backlight at 1 and LEDs off. searchedValMax works out to 0.1000
     * (entry 16), so the series runs until a reading passes 0.1 or gray 255 is reached.
     */
    public void startGrayBright(){
        ftdi.flush();
        specTischgerät.setBacklight(1);
        specTischgerät.led(false, false);

        grayVal=0;
        brightVal = new float[256];
        searchedVal = new float[]{0.0043f,0.0200f,0.0370f,0.0500f,0.0599f,0.0680f,0.0800f,0.0870f,0.0014f,0.0064f,0.0119f,0.0160f,0.0192f,0.0218f,0.0256f,0.0281f,0.1000f,0.0320f};
        searchedValMax=0;
        for(int i=0 ; i< searchedVal.length; i++) if(searchedVal[i]>searchedValMax)searchedValMax=searchedVal[i];

        specTischgerät.fillframe(myActivity.theWorkImage, Color.rgb(grayVal,grayVal,grayVal));
        specTischgerät.setBacklight(1);
        specTischgerät.led(false, false);
        myActivity.theWorkImage.Show();
        sendDelayed("MES\r\n");
    }

    /**
     * Each reading is scaled by 0.99 before it is stored and reported, so the CSV and the chosen
     * indexes use the scaled value.
     */
    private void AddValGrayBright(float val){

        val*=0.99;
        brightVal[grayVal]=val;
        String text = String.format(Locale.US, "Grau %d = %4.3f cd/m²", grayVal, val);
        btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@W%s\r\n", 27, '0', lastID, GetName(lastID), text);
        myActivity.bt.Send(btAnswer);

        // On finishing, brightVal holds entries 0..grayVal only, and the loops below scan just
        // that range.
        if (val > searchedValMax || grayVal == 255) {
            File path = new File( myActivity.getDownloadPath());
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(java.lang.System.currentTimeMillis() + myActivity.lTimeOffset);
            text = String.format(Locale.US, "Grauwerte %s %d-%02d-%02d - %02d-%02d.csv", myActivity.theLicenses.GetBlockSNr(),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1             //gibt 0-11 zurück
                    , c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            File file = new File(path, text);

            FileOutputStream fos = null;
            // If the file cannot be opened, fos stays null; the preferences are still written, but
            // the CSV rows are skipped at the continue below.
            if (!path.isDirectory()) path.mkdirs();
            try {
                file.createNewFile();
                fos = new FileOutputStream(file);
                text = String.format("#Grauwert;Gemessene Helligkeit\r\n");
                fos.write(text.getBytes());
                for (int i = 0; i <= grayVal; i++) {
                    text = String.format(Locale.US, "%d;%5.4f\r\n", i, brightVal[i]);
                    fos.write(text.getBytes());
                }
                text = String.format("\r\n#Key;Grauwert;Soll-Helligkeit;Gemessene Helligkeit\r\n");
                fos.write(text.getBytes());
            } catch (IOException fe) {
            }

            SharedPreferences.Editor edit = myActivity.Pref.edit();
            // idx1 scans upward and keeps the lowest of equally close entries, and idx2 scans
            // downward and keeps the highest, so on a plateau the midpoint is used. Example: equal
            // readings at gray 3, 4 and 5 give idx1=3, idx2=5 and idx=4.
            for(int isoll=0; isoll<searchedVal.length; isoll++){
                int idx1=0;
                for(int i=0; i<=grayVal; i++)
                    if(Math.abs(brightVal[i]-searchedVal[isoll]) < Math.abs(brightVal[idx1]-searchedVal[isoll])) idx1=i;
                int idx2=0;
                for(int i=grayVal; i>0 ; i--)
                    if(Math.abs(brightVal[i]-searchedVal[isoll]) < Math.abs(brightVal[idx2]-searchedVal[isoll])) idx2=i;
                int idx=(idx1+idx2)/2;

                // Targets 0-7 map to ZeichenBlend0-7, targets 8-15 to Zeichen0-7, 16 to
                // UmgebungBlend and 17 to Umgebung.
                if(isoll<8) 		text = String.format(Locale.US, "Tisch.Meso.ZeichenBlend%d",isoll);
                else if(isoll<16) 	text = String.format(Locale.US, "Tisch.Meso.Zeichen%d",isoll-8);
                else if(isoll==16) 	text = "Tisch.Meso.UmgebungBlend";
                else 			text = "Tisch.Meso.Umgebung";
                edit.putInt(text,idx);
                if(fos == null) continue;
                try {
                    fos.write((text+";").getBytes());
                    text = String.format(Locale.US, "%d;",idx);       fos.write(text.getBytes());
                    text = String.format(Locale.US, "%5.4f;",searchedVal[isoll]);         fos.write(text.getBytes());
                    text = String.format(Locale.US, "%5.4f\r\n",brightVal[idx]);         fos.write(text.getBytes());
                } catch (IOException e1) {
                }
            }
            edit.apply();
            try {
                if(fos != null) fos.close();
            } catch (IOException e1) {
            }
            text = String.format(Locale.US, "%s fertig", file.getName());
            btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@W%s\r\n",27,'0', lastID, GetName(lastID), text);
            myActivity.bt.Send(btAnswer);
            myActivity.bt.Send(btAnswer);
        }
        else{
            // Below the target range, the next gray level is shown and measured.
            grayVal++;

            specTischgerät.fillframe(myActivity.theWorkImage, Color.rgb(grayVal,grayVal,grayVal));
            myActivity.theWorkImage.Show();
            sendDelayed("MES\r\n");
        }
    }


    /**
     * osZeit is the open CSV of the time series, and sndZeit is its pending ten-minute request.
     */
    OutputStream osZeit;
    SendDelayed sndZeit;

    /**
     * Measures a white frame at backlight 1 repeatedly to log brightness over time.
     */
    public void StartTimeReihe(){
        aktMode = aktModeZeit;
        specTischgerät.fillframe(myActivity.theWorkImage, Color.rgb(255,255,255));
        specTischgerät.setBacklight(1);
        specTischgerät.led(false, false);
        myActivity.theWorkImage.Show();

        File path = new File( myActivity.getDownloadPath());
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(java.lang.System.currentTimeMillis()+myActivity.lTimeOffset);
        String text = String.format(Locale.US,"Time-%d-%02d-%02d - %02d-%02d.csv",
                c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1             //gibt 0-11 zurück
        	    ,c.get(Calendar.DATE),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
        File file= new File(path, text);

        if(!path.isDirectory()) path.mkdirs();
        try {
            // A pending ten-minute request is detached from ftdi and interrupted, and the previous
            // log is closed, before the new file opens. If opening fails, osZeit stays null and
            // AddValZeit drops the readings while the series keeps running.
            if(sndZeit != null){ sndZeit.ftdi=null; sndZeit.interrupt(); }
            if(osZeit != null) osZeit.close();
            osZeit = null;
            file.createNewFile();
            osZeit = new FileOutputStream(file);
            osZeit.write("Zeit;Helligkeit\r\n".getBytes());
        }catch (IOException fe){
            Log.e("Kalib SaveTab fail", file.getPath() + "/" + file.getName());
            text = String.format(Locale.US, "%cS%c011000s%05d%s@W%s fehlgeschlagen\r\n", 27, '0', lastID, GetName(lastID), file.getName());
            myActivity.bt.Send(text);
        }
        btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@W%s gestartet\r\n",27,'0', lastID, GetName(lastID), file.getName());
        myActivity.bt.Send(btAnswer);

        // The first reading comes about 700 ms after start and is logged as minute 0, and each
        // later one ten minutes after the one before.
        minuten=0;
        sendDelayed("MES\r\n");
    }

    /**
     * The table is allocated once and reused; the clearing loop uses aktRun as its counter, hence
     * the reset to 0 below.
     */
    public void startBacklightReihe(){
        int runDoppelt = numRun * 2;
        if(brightTab==null) brightTab = new float[runDoppelt][grayValtab.length];
        for(aktRun=0; aktRun< numRun; aktRun++){
            for(int g=0; g < grayValtab.length; g++) brightTab[aktRun][g]=0;
        }

        aktMode = aktModeGamma;
        aktRun=0;
        grayValIndex=0;

        int grauval=grayValtab[0];
        specTischgerät.fillframe(myActivity.theWorkImage, Color.rgb(grauval,grauval,grauval));
        specTischgerät.setBacklight(3);
        specTischgerät.led(false, false);
        myActivity.theWorkImage.Show();
        sendDelayed("MES\r\n");
        // The flag makes Stop write the partial table if the series is stopped early.
        bMustSaveBrightTab =true;
    }

    /**
     * The first reading is taken on a white frame at backlight 1, and AddValBLExtrem switches to
     * backlight 3 for the second.
     */
    public void startBacklightExtremwerte(){
        int runDoppelt = numRun * 2;
        if(brightTab==null) brightTab = new float[runDoppelt][grayValtab.length];
        for(aktRun=0; aktRun< numRun; aktRun++){
            for(int g=0; g < grayValtab.length; g++) brightTab[aktRun][g]=0;
        }
        aktMode = aktModeBLextremwerte;

        btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@WMesse Hintergrundhelligkeit... \r\n",27,'0', lastID, GetName(lastID));
        myActivity.bt.Send(btAnswer);

        specTischgerät.fillframe(myActivity.theWorkImage, Color.rgb(255,255,255));
        myActivity.theWorkImage.Show();
        specTischgerät.setBacklight(1);
        specTischgerät.led(false, false);

        blExtremwert[0]=-1;
        blExtremwert[1]=-1;
        sendDelayed("MES\r\n");
    }

    /**
     * Runs alternate direction: even runs step up grayValtab and odd runs step down, and at each
     * end the index stays put, so the end level is measured again as the first value of the next
     * run. With numRun 2, runs 0 and 1 use backlight 3; when aktRun reaches 2 the backlight goes
     * to 1 with a one-second wait; at aktRun 4 the table is saved and no further request is sent.
     */
    private void AddValGamma(float val){
        brightTab[aktRun][grayValIndex]=val;

        btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@W%d %d %4.3f\r\n",27, '0', lastID, GetName(lastID), aktRun+1, grayValtab[grayValIndex],val);
        myActivity.bt.Send(btAnswer);

        if(aktRun%2==0 ){
            grayValIndex++;
            if(grayValIndex == grayValtab.length) {
                grayValIndex--;
                aktRun++;
            }
        }
        else{
            grayValIndex--;
            if(grayValIndex < 0) {
                grayValIndex++;
                aktRun++;
                if(aktRun==numRun) {
                    specTischgerät.setBacklight(1);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                // The flag is cleared before saving so that a later Stop does not write the file a
                // second time.
                if(aktRun==numRun*2){ bMustSaveBrightTab=false; saveBrightTab(); return;}
            }
        }
        int grauval=grayValtab[grayValIndex];
        specTischgerät.fillframe(myActivity.theWorkImage, Color.rgb(grauval,grauval,grauval));
        myActivity.theWorkImage.Show();

        sendDelayed("MES\r\n");
    }

    private void AddValZeit(float val){
        if(osZeit == null) return;

        // This uses the default locale, unlike the message below, so the decimal mark in the file
        // follows the device setting.
        String out = String.format("%d;%4.3f\r\n", minuten, val);
        try {
            osZeit.write(out.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = String.format(Locale.US, "%d Minuten: %4.3fcd/m²", minuten, val);

        btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@W%s\r\n",27,'0', lastID, GetName(lastID), out);
        myActivity.bt.Send(btAnswer);

        minuten+=10;
        sendLongDelayed(10,"MES\r\n");
    }


    /**
     * The same zig-zag as AddValGamma, over LED levels in steps of brightStepLed; going up from
     * 255 gives 260, which is set back to 255 and starts the next run. In single-test mode the
     * level is never stepped.
     */
    private void AddValLED(float val){
        brightTabLED[aktRun][ledVal/brightStepLed]=val;

        btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@WLED:%d %d %4.3f\r\n",27, '0', lastID, GetName(lastID), aktRun+1, ledVal,val);
        myActivity.bt.Send(btAnswer);

        if(bLedEinzeltest) return;//bei Einzeltest keine Fortschaltung

        if(aktRun%2==0 ){
            ledVal += brightStepLed;
            if(ledVal > 255) {
                ledVal-=brightStepLed;
                aktRun++;
            }
        }
        else{
            ledVal-= brightStepLed;
            if(ledVal<0) {
                ledVal+= brightStepLed;
                aktRun++;
            }
        }

        specTischgerät.setLedBright(ledVal, ledVal);

        // After numRunLed runs the table is saved and Stop ends the whole session.
        if(aktRun==numRunLed){
            saveLedTab();
            Stop(0);               //nach Messung das ganze komplett ordentlich beenden
        }
    }



    /**
     * Takes exactly two readings: the first is stored and triggers backlight 3 and one more
     * request, and the second completes the report with no further request.
     */
    public void AddValBLExtrem(float val){
        if(blExtremwert[0]==-1){
            blExtremwert[0]=val;
            specTischgerät.setBacklight(3);
            sendDelayed("MES\r\n");
        }
        else{
            blExtremwert[1]=val;

            String text = String.format(Locale.US,"dunkel: %4.3f  hell: %4.3f",
                    blExtremwert[0],blExtremwert[1]);
            btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@W%s\r\n",27, '0', lastID, GetName(lastID), text);
            myActivity.bt.Send(btAnswer);
        }
    }

    public void getReced(){
        String recText=ftdi.getReceivedString();
        // A null answer becomes "?", which is not empty and does not start with "OK", so it takes
        // the retry path.
        if(recText==null)recText="?";

        if(recText.isEmpty()) return;

        int specTischID=myActivity.theSpecs.GetFIfromID(40000);
        specTischgerät = (SpecBinophor) myActivity.theSpecs.test[specTischID];

        // Drops one trailing control character, then scans back over digits and dots to the start
        // of the trailing number. For a reply ending in ",12.34" and CR, the scan stops at the
        // comma and gives 12.34. Signs and exponents end the scan, and if no digit comes before
        // the end, zahlText is empty and Float.valueOf throws.
        if(recText.startsWith("OK")) {
            int zahlEnd = recText.length()-1;
            if(recText.charAt(zahlEnd) < 32 ) {zahlEnd--;recText=recText.substring(0, recText.length() - 1);}
            int zahlStart = zahlEnd;
            while(zahlStart > 0 &&  (   (recText.charAt(zahlStart) >='0' && recText.charAt(zahlStart) <='9') ||
                    recText.charAt(zahlStart) =='.' )) zahlStart--;

            String zahlText = recText.substring(zahlStart+1);
            float val = Float.valueOf(zahlText);

            if(aktMode == aktModeGamma) AddValGamma(val);
            if(aktMode == aktModeZeit) AddValZeit(val);
            if(aktMode == aktModeLED) AddValLED(val);
            if(aktMode == aktModeLedEinzel) {
                btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@WLED:%d %4.3f\r\n",27,'0', lastID, GetName(lastID), ledVal, val);
                myActivity.bt.Send(btAnswer);
            }
            if(aktMode == aktModeGrayBright) AddValGrayBright(val);
            if(aktMode == aktModeBLextremwerte) AddValBLExtrem(val);
        }
        else{
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            ftdi.flush();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            ftdi.flush();

            sendDelayed("MES\r\n");
        }
    }

    boolean bMustSaveBrightTab;
    boolean bMustSaveLedTab;

    /**
     * Writes one row per grayValtab level with numRun Hell columns and then numRun Dunkel columns.
     * On an I/O error it closes the stream, reports the failure and returns false.
     */
    private boolean saveBrightTab(){
        File path = new File( myActivity.getDownloadPath());
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(java.lang.System.currentTimeMillis()+myActivity.lTimeOffset);
        String text = String.format(Locale.US,"brightness-%d-%02d-%02d - %02d-%02d.csv",
               c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1             //gibt 0-11 zurück
       	    ,c.get(Calendar.DATE),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
        File file= new File(path, text);


        if(!path.isDirectory()) path.mkdirs();
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);

            text = "#Grauwert";
            for(int i=0; i< numRun; i++)
                text += String.format(Locale.US, ";Hell%d",i+1);
            for(int i=0; i< numRun; i++)
                text += String.format(Locale.US, ";Dunkel%d",i+1);
            text += "\r\n";
            fos.write(text.getBytes());

            for(int g=0; g < grayValtab.length; g++) {
                text= String.format(Locale.US, "%d", grayValtab[g]);
                for(int m=0; m< numRun *2; m++)
                    text+=String.format(Locale.US, ";%5.4f",brightTab[m][g]);
                text+="\r\n";
                fos.write(text.getBytes());
            }
            fos.close();
        }catch (IOException fe){
            Log.e("Kalib SaveTab fail", file.getPath() + "/" + file.getName());
            if(fos != null) try { fos.close(); } catch (IOException e) {}
            btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@W%s fehlgeschlagen\r\n", 27, '0', lastID, GetName(lastID), file.getName());
            myActivity.bt.Send(btAnswer);
            return false;
        }

        btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@W%s fertig\r\n", 27, '0', lastID, GetName(lastID), file.getName());
        myActivity.bt.Send(btAnswer);
        return true;
    }

    private boolean saveLedTab(){
        File path = new File( myActivity.getDownloadPath());
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(java.lang.System.currentTimeMillis()+myActivity.lTimeOffset);
        String text = String.format(Locale.US,"LED %s %d-%02d-%02d - %02d-%02d.csv",
                        myActivity.theLicenses.GetBlockSNr(),
			            c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1             //gibt 0-11 zurück
       	                ,c.get(Calendar.DATE),c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE));
        File file= new File(path, text);


        if(!path.isDirectory()) path.mkdirs();
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);

            text = "LED-Wert";
            for(int i=0; i< numRunLed; i++)
                text += String.format(Locale.US, ";Messwert%d",i+1);
            text += "\r\n";
            fos.write(text.getBytes());

            // 256/5+1 gives 52 rows, for LED levels 0, 5, ..., 255.
            int ledSteps=256/brightStepLed+1;
            for(int g=0; g < ledSteps; g++) {
                text= String.format(Locale.US, "%d", brightStepLed*g);
                for(int m=0; m< numRunLed; m++)
                    text+=String.format(Locale.US, ";%5.4f",brightTabLED[m][g]);
                text+="\r\n";
                fos.write(text.getBytes());
            }
            fos.close();
        }catch (IOException fe){
            Log.e("Kalib SaveTab fail", file.getPath() + "/" + file.getName());
            if(fos != null) try { fos.close(); } catch (IOException e) {}
            myActivity.bt.Send(String.format(Locale.US, "%cS%c011000s%05d%s@W%s fehlgeschlagen\r\n", 27, '0', lastID, GetName(lastID), file.getName()));
            return false;
        }

        btAnswer = String.format(Locale.US, "%cS%c011000s%05d%s@W%s fertig\r\n", 27, '0', lastID, GetName(lastID), file.getName());
        myActivity.bt.Send(btAnswer);
        return true;
    }


    /**
     * Tables still flagged as unsaved are written before ftdi stops. Setting aktMode to 0 makes
     * getReced ignore late readings.
     */
    public boolean Stop(int theID){
        if(bMustSaveBrightTab) saveBrightTab();
        if(bMustSaveLedTab) saveLedTab();

        if(ftdi != null) ftdi.stop();

        if(osZeit != null){
            try {
                osZeit.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            osZeit=null;
        }

        aktMode =0;
        return true;
    }

    public boolean CanStart(int theID){
        return true;
    }

    public String GetName(int theID){
        return "Meso Kalib";
    }

    public boolean GetImage(Image theImg, int theID){
        return false;
    }

    public boolean GetStereoImages(Image theLeftImg, Image theRightImg, int theID){
        return false;
    }

    public boolean touched(int x, int y){
        return false;
    }

    public boolean show(int theID){
        return false;
    }

    String btAnswer;
    /**
     * In single-LED mode this reports the current level; otherwise it returns a line filled with
     * zeros.
     */
    public String GetSerialDesc(){
        if(aktMode==aktModeLedEinzel) btAnswer=String.format(Locale.US, "%cS%c011000s%05d%s@WLED = %d\r\n", 27, '0', lastID, GetName(lastID), ledVal);
        else btAnswer=String.format(Locale.US, "%cS%c011000s%05d%s@W%d %d %4.3f\r\n", 27, '0', lastID, GetName(lastID),0,0,0.0);
        return btAnswer;
    }
}
