/*
 * Runs a timed visual-acuity series: each sign of the current scheme group is shown centred on a
 * white screen, followed by a blank answer window, and the key the user presses is scored against
 * the sign. A background thread drives the show/blank cycle, while key commands arrive through
 * InterpreteCommand and are handed to the thread through the shared recedKey field. Each acuity
 * level gets a fixed number of shuffled presentations; after each level the per-sign hits are
 * stored, a chance-corrected score decides whether to stop, and otherwise the next acuity step
 * follows. Every answer is logged as a tab-separated row to a timestamped file, and Stop appends
 * the per-level summary before closing it.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.text.format.Time;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;

class SpecISO19498 implements Spec_Base
{
    MainActivity myActivity;
    /**
     * Presentations per acuity level; calcIndizes shuffles them in two halves of 60.
     */
    private static final int NumDarbietungen = 120;
    private int startVisus;
    private int visusAkt;
    private int darbGesamt;
    /**
     * The arrays without V count over the whole test; the V arrays count only the current level
     * and are cleared when the level changes.
     */
    private int [] zeichenrichtig;
    private int [] zeichenrichtigV;
    private int [] zeichenDarb;
    private int [] zeichenDarbV;
    private Scheme.cGroupDef shownGroup;
    private long startTime, endTime;

    /**
     * One row per tested level in testing order, holding the per-sign correct counts;
     * saveEndergebnis rebuilds each row's acuity from startVisus.
     */
    private int[][] Endergebnis;
    private int numSigns;
    private int numVisiTested;

    SpecISO19498(Context context)
    {
        myActivity =(MainActivity)context;
    }
    @Override
    public void Init(Context context)
    {
        // A null context keeps the activity set by the constructor.
        if (context != null) myActivity =(MainActivity)context;
    }
    @Override
    public boolean CanStart(int i) {
        return true;
    }

    @Override
    public int[] GetIDs()
    {
        return new int[]{103};
    }

    @Override
    public boolean GetImage(Image image, int id) {
        return false;
    }

    @Override
    public boolean GetStereoImages(Image imgLeft, Image imgRight, int id) {
        return false;
    }

    @Override
    public boolean show(int id) {
        return false;
    }

    @Override
    public boolean touched(int x, int y) {
        return false;
    }

    /**
     * Index of the current presentation in signToShow, and also the number of presentations
     * already scored at this level.
     */
    private int aktSTSi;
    /**
     * Zero means no answer yet; the thread treats any other value as a pending answer and werteAus
     * clears it after scoring.
     */
    private int recedKey;

    private int [] signToShow=new int[NumDarbietungen];
    private FileOutputStream fosRslt;
    private MediaPlayer soundPlayer;
    DoRun doRun;
    
    /**
     * Draws the sign at signToShow[aktSTSi] at the current acuity and distance, so signToShow must
     * be filled before the first call.
     */
    private void showSign()
    {
        myActivity.theWorkImage.Fill(0xFFFFFFFF);
        int cx=myActivity.theWorkImage.GetWidth()/2;
        int cy=myActivity.theWorkImage.GetHeight()/2;

        String name=shownGroup.sign[signToShow[aktSTSi]].name;
        myActivity.theWorkImage.DrawSign(cx, cy, name, myActivity.theDistance, visusAkt);
        myActivity.theWorkImage.getSignSize(name,myActivity.theDistance, visusAkt);        
        // The redraw is posted to the activity's message handler, because this runs on the DoRun
        // thread as well as from Start.
        myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SHOW_WORKIMAGE).sendToTarget();

        myActivity.StartSST();
        // Start of the reaction time; werteAus subtracts this from endTime.
        startTime=System.nanoTime();
    }   
    private void showPause()
    {
        myActivity.theWorkImage.Fill(0xFFFFFFFF);
        myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SHOW_WORKIMAGE).sendToTarget();
    }


    @Override
    public boolean InterpreteCommand(String strCmd)
    {
        // A command of the form K followed by a number records that key code, stamps the answer
        // time and plays the confirmation sound; any other command is left to other handlers.
        if (strCmd.startsWith("K"))
        {
            recedKey = myActivity.atoi(strCmd.substring(1));
            endTime=System.nanoTime();
            soundPlayer.start();
            return true;
        }
        return false;
    }
    class DoRun extends Thread
    {
        /**
         * Nanosecond durations: index 0 is the blank answer window (4 s), index 1 the longest time
         * a sign stays visible (3 s).
         */
        long[] time =new long[]{4000000000L, 3000000000L};
        volatile boolean bMustStop=false;
        public void run()
        {
            setName("ISO19498Thread");

            // The sign is already on screen from Start, so the loop begins in the display phase
            // with its 3 s deadline.
            int nextPhase = 1;
            long nextTime = 0;
            recedKey = 0;
            
            // CurrentPhase
            // 1: Zeigt die Zeichen
            // 0: leerer Schirm, Warten auf die Antwort
            nextTime = System.nanoTime() + time[1];
            while (!bMustStop)
            {
                try
                {
                    Thread.sleep(10);
                } catch (InterruptedException e)
                {
                }
                if (bMustStop) break;
                
                // An answer during the display phase ends the display at once, so the blank screen
                // appears on the next tick.
                if ((nextPhase ==1) && (recedKey != 0)){
                	nextTime =System.nanoTime();
                }
                
                if (System.nanoTime() >= nextTime)
                {
                    if (nextPhase == 1)// leeren Schirm anzeigen
                    {
                    	showPause();
                        // Zeitfenster vorbereiten
                        nextTime += time[0];
                        nextPhase = 0;
                    }
                    else
                    {
                        // Without an answer the loop keeps waiting on the blank screen past the
                        // window; it only moves on once a key has been received.
                        if (recedKey != 0)
                        {
                            werteAus();
                            aktSTSi++;
                            // All 120 presentations of this level are scored.
                            if (aktSTSi >= signToShow.length)
                            {
                                // die Zeichenindizes wurde verbraucht,
                                // es werden also neue erzeugt
                                // vorher das Ergebnis für diesen Visus speichern
                                for (int i=0; i<numSigns; i++){
                                    Endergebnis[numVisiTested][i]=zeichenrichtigV[i];
                                }

                                // Abbruch wenn 
                                // ( (x-ng*p)/(ng*(1-p) unter 0,08 fällt
                                float x=(float)visusRichtig;
                                float n=(float)aktSTSi;
                                float p=1f/shownGroup.numSigns;
                                if (((x-n*p)/(n*(1-p))) < 0.08f){
                                    myActivity.theWorkImage.Fill(0xFF000000);
                                    myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_SHOW_WORKIMAGE).sendToTarget();
                                    bMustStop=true;
                                }

                                numVisiTested++;
                                // jetzt eine Sehschärfe schlechter nehmen
                                int vLast = visusAkt;
                                visusAkt = myActivity.theScheme.GetNextArrowVisus(visusAkt);
                                if (visusAkt <= vLast)
                                {
                                    // Spezialfall bei Schwierigkeitsgrenze überschritten
                                    switch (vLast)
                                    {
                                        case 2000:
                                            visusAkt = 2500;
                                            break;
                                        case 2500:
                                            visusAkt = 3200;
                                            break;
                                        default:
                                            visusAkt = (int) (vLast * 1.2589f);
                                            break;
                                    }
                                }
                                // Resetting aktSTSi to 0 here also keeps saveEndergebnis from
                                // storing this level a second time.
                                aktSTSi = 0;
                                visusRichtig = 0;
                                for (int i = 0; i < zeichenrichtigV.length; i++)
                                {
                                    zeichenrichtigV[i] = 0;
                                    zeichenDarbV[i] = 0;
                                }
                                // Reshuffling after visusAkt changes gives the new level a
                                // different order, since the seed depends on it.
                                calcIndizes();
                            }
                            // When stopping, no new sign is drawn, so the black screen stays.
                            if (!bMustStop) showSign();
                            nextTime = System.nanoTime() + time[1];
                            nextPhase = 1;
                        }
                    }
                }
            }
        }
    }
    /**
     * Builds the presentation order: first each sign appears in turn by index modulo numSigns, so
     * with 120 slots and 8 signs each sign appears 15 times overall.
     */
    private void calcIndizes()
    {
        // die Zeichen werden gleichmäßig auf alle Darbietungen verteilt
        for (int i = 0; i < signToShow.length; i++)
            signToShow[i] = i % numSigns;

        // die Zeichen werden jetzt zufällig permutiert
        Random z = new Random(visusAkt * numSigns);
        for (int t = 0; t < 2; t++)// jede Hälfte getrennt permutieren 
        {
            int start = (signToShow.length * t) / 2;
            int end = start + (signToShow.length / 2) - 1;
            // Each position is swapped with a random position in its own half, so no entry moves
            // between the first 60 and the last 60 slots.
            for (int i = start; i < end; i++)
            {
                int j = start + z.nextInt(signToShow.length / 2);
                int tmp = signToShow[i];
                signToShow[i] = signToShow[j];
                signToShow[j] = tmp;
            }
        }
        // Die Zeichenfolge ist nun gemischt

    }

    /**
     * Opens the result file, resets all counters for the chosen group and starting acuity, shows
     * the first sign and starts the timing thread.
     */
    @Override
    public boolean Start(Image imgWorkImg, int zs)
    {
        Time tm = new Time();
        tm.set(System.currentTimeMillis() + myActivity.lTimeOffset);
        try
        {
            // The file name comes from the current time plus the activity's time offset; month is
            // stored 0-based in Time, hence the +1.
            String strOut = myActivity.getDownloadPath() + "/"
                    + String.format(Locale.US, "%04d-%02d-%02d - %02d-%02d-%02d.csv",
                    tm.year, tm.month + 1, tm.monthDay, tm.hour, tm.minute, tm.second);
            fosRslt = new FileOutputStream(strOut);
            String s = "Entfernung\tDarbietung(gesamt)\tDarbietung(dieser Visus)\tVisus\tgezeigt\tangegeben\tkorrekt\tVisusQuote\t"
                    + "ZeichenQuote(Visus)\tZeichenquote(gesamt)\tSkalierung\tBreite\tHoehe\tZeit\r\n";
            fosRslt.write(s.getBytes());

        } catch (IOException e)
        {
        }
        // The group is fixed for the whole run; all sign indices refer to it.
        shownGroup=myActivity.theScheme.group[myActivity.theScheme.GetGroupAkt()];
        numSigns=shownGroup.numSigns;
        visusAkt=myActivity.theScheme.GetVisus();
        startVisus=visusAkt;
        darbGesamt = 0;
        visusRichtig = 0;
        zeichenrichtig = new int[numSigns];
        zeichenrichtigV = new int[numSigns];
        zeichenDarb = new int[numSigns];
        zeichenDarbV = new int[numSigns];
        for (int i = 0; i < numSigns; i++)
        {
            zeichenrichtig[i] = 0;
            zeichenDarb[i] = 0;
        }
        // Space for 30 tested levels.
        Endergebnis= new int[30][numSigns]; // bis zu 30 Sehschärfen werden aufgenommen

        numVisiTested=0;
        aktSTSi = 0;
        // Must run before showSign, which reads signToShow.
        calcIndizes();
        showSign();
        soundPlayer = new MediaPlayer();

        try {
            soundPlayer.setDataSource(myActivity.strDownloadDir + "/wupp.mp3");
            soundPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e1) {

        }
        soundPlayer.setVolume(100, 100);

        // The thread is started last, after all the state it reads is set up.
        doRun = new DoRun();
        doRun.start();
        return true;
    }
    /**
     * Writes the summary: a row of sign names, a row of presentations per sign, then one row per
     * tested level with its acuity and per-sign correct counts.
     */
    private void saveEndergebnis()
    {
        // A level interrupted part-way is stored as its own row; if the stop came just after a
        // level change, aktSTSi is 0 and nothing is added.
        if (aktSTSi!=0){ // 0 bedeutet: falls der Test kurz nach dem Test des jeweiligen Visus beendet wird
            if (numSigns >=0) System.arraycopy(zeichenrichtigV, 0, Endergebnis[numVisiTested], 0, numSigns);
            numVisiTested++;
        }
        if (fosRslt == null) return;
        String s;
        s="";
        for (int i=0; i<shownGroup.numSigns;i++)
        {
            s+= String.format("\t%s",shownGroup.sign[i].name);
        }
        String zeile=s+"\r\n";
        try
        {
            fosRslt.write(zeile.getBytes(),0,zeile.length());
        } catch (IOException e1)
        {
        }
        s="Anz. Darbietungen";
        for (int i=0; i<shownGroup.numSigns;i++)
        {
            // Integer division, so with 7 signs this shows 17 even though some signs appear 18
            // times.
            s+= String.format("\t%d",signToShow.length / shownGroup.numSigns);
        }        
        zeile=s+"\r\n";
        try
        {
            fosRslt.write(zeile.getBytes(),0,zeile.length());
        } catch (IOException e1)
        {
        }        
        
        int vFirst;
        // Replays the level sequence from the starting acuity, because only the counts, not the
        // acuity values, were stored; this overwrites visusAkt.
        visusAkt=startVisus;
        // getestete Visusstufen vom Startvisus aus erneut durchlaufen
        for (int i=0; i<numVisiTested; i++)
        {
            s = String.format("%d",visusAkt);
            for (int z=0; z<shownGroup.numSigns;z++)
            {
                s +=String.format("\t%d", Endergebnis[i][z]);
            }            
            zeile=s+"\r\n";
            try
            {
                fosRslt.write(zeile.getBytes(),0,zeile.length());
            } catch (IOException e1)
            {
            }            
            
            vFirst=visusAkt;
            visusAkt = myActivity.theScheme.GetNextArrowVisus(visusAkt);
            if (visusAkt<=vFirst){
                switch (vFirst){
                    case 2000:
                        visusAkt=2500;
                        break;
                    case 2500:
                        visusAkt=3200;
                        break;
                    default:
                        visusAkt=(int) (vFirst*1.2589f);
                        break;
                }
            }
            
        }
    }
    @Override
    public boolean Stop(int zs)
    {
        // Joining the thread first ensures no presentation is scored while the summary is being
        // written.
        if (doRun != null)
        {
            doRun.bMustStop = true;
            try
            {
                doRun.join();
            } catch (InterruptedException e)
            {
            }
        }
    	saveEndergebnis();
        if (soundPlayer!=null)
        {
            soundPlayer.stop();
            soundPlayer.release();
            soundPlayer = null;
        }
        // FileLogging stoppen
        if (fosRslt != null)
        {
            try
            {
                fosRslt.close();
            } catch (IOException e)
            {
            }
        }
        return true;
    }
    
    @Override
    public String GetSerialDesc()
    {
        // Builds the status line: escape, S, two zeros, the digit count of aktSTSi and four fixed
        // digits, then each digit of aktSTSi followed by the acuity divided by 1000, then the hit
        // ratio. With aktSTSi 12, visusAkt 1000 and 9 hits this gives the tail
        // 11.00021.000@W9/12=75%.
        String strRes = String.format(Locale.US, "%d", aktSTSi);
        String strSeriell = String.format(Locale.US, "%cS%c%c%d%d%d%d%d",
                27, '0', '0',
                strRes.length(),
                1, 0, 0, 0);
        int n = strRes.length();
        for (int i = 0; i < n; i++)
        {
            strSeriell += String.format(Locale.US, "%c%5.3f",
                    strRes.charAt(i), (double) visusAkt / 1000.0);
        }
        strSeriell+=String.format(Locale.US, "@W%d/%d=%d%c",visusRichtig, aktSTSi,
        		(aktSTSi!=0)?((visusRichtig*100)/aktSTSi):0,'%');
        strSeriell = myActivity.aktiveUntersuchung + strSeriell + myActivity.screenHelper.GetSerialDesc() + "\r\n";
        return strSeriell;
    }
    @Override
    public String GetName(int id)
    {
        return String.format(Locale.US,"ISO 19498");
    }

    private int visusRichtig;
    /**
     * Scores the pending key against the current sign, updates all counters and appends one log
     * row; only key codes 60 to 68 map to an answer, all others give -1 and count as wrong.
     */
    private void werteAus()
    {
        int idx=signToShow[aktSTSi];
        String strGeantwortet;

        boolean bRichtig = false;
        // The group of the first sign selects how answers are compared: group 2 compares a number
        // taken from the sign name, all other groups compare the sign index.
        if (shownGroup.sign[0].group==2) // ist von der Art "cXXoYY"
        {
        	int [] trans=new int[]{2,12,10,3,0,9,4,6,8};
        	
        	int italicNumber=-1;
            if ((recedKey >= 60) && (recedKey <= 68)){
            	italicNumber=trans[recedKey-60];
            }

        	// The name's number is read from the second character on; the answer is logged as c
        	// with two digits, e.g. 10 becomes c10.
        	bRichtig=italicNumber == myActivity.atoi(shownGroup.sign[idx].name.substring(1));            
        	strGeantwortet=String.format(Locale.US, "c%02d",italicNumber );
        	
        	
        }else
        {
        	int [] trans=new int[]{2, 1, 0, 7, 0, 6, 5, 4, 3};
        	
        	int kAnswered=-1;
            if ((recedKey >= 60) && (recedKey <= 68)) kAnswered = trans[recedKey - 60];
            
            
        	// Here the mapped key must equal the sign's index; the answer name is looked up only
        	// when the index is valid.
        	bRichtig=kAnswered==idx;
        	if (kAnswered>=0 && kAnswered<shownGroup.sign.length)
            	strGeantwortet =shownGroup.sign[kAnswered ].name;
        	else
        		strGeantwortet="";
        }
        
        darbGesamt++;
        zeichenDarb[idx]++;
        zeichenDarbV[idx]++;
        if (bRichtig)
        {
            visusRichtig++;
            zeichenrichtig[idx]++;
            zeichenrichtigV[idx]++;
        }

        // Nummer der Darbietung innerhalb dieses Visus
        int n = darbGesamt % signToShow.length;
        if (n == 0) n = signToShow.length;

        String strZeichen = shownGroup.sign[idx].name;
        String strCorrect;
        if (bRichtig) strCorrect = "ja";
        else
            strCorrect = "nein";
        String strGehalten;

        String strVisus = myActivity.GetVisusString(visusAkt);

        // Integer division happens before the cast, so the percentages are truncated: 7 of 9 is
        // logged as 77.0.
        float percentTotal = (float) (visusRichtig * 100 / n);
        float percentVisus = (float) (zeichenrichtigV[idx] * 100 / zeichenDarbV[idx]);
        float percentSign = (float) (zeichenrichtig[idx] * 100 / zeichenDarb[idx]);
        // Grows with distance and shrinks with acuity and pixel pitch.
        double skal = (myActivity.theDistance * 13.200000000000001) / (((double) visusAkt) * myActivity.thePitch * 6000.0);
        Point gt = myActivity.theWorkImage.getSignSize(strZeichen,myActivity.theDistance, visusAkt);
        // Nanoseconds to milliseconds from sign display to key command.
        long diffTimeMSec = (endTime - startTime) / 1000000;
        strGehalten=String.format(   "%d\t%d\t%d\t%s\t%s\t%s\t%s\t%1.1f\t%1.1f\t%1.1f\t%7.7f\t%d\t%d\t%d\r\n",
                myActivity.theDistance,darbGesamt, n,
                strVisus,
                strZeichen,
                strGeantwortet,
                strCorrect,
                percentTotal,
                percentVisus,
                percentSign,
                skal,
                gt.x,
                gt.y,
                diffTimeMSec);

        try
        {
            if (fosRslt != null) fosRslt.write(strGehalten.getBytes(), 0, strGehalten.length());
        } catch (IOException e)
        {
        }
        // Clearing the key lets the thread wait for the next answer.
        recedKey=0;
    }


}
