/*
 * Finds the first FTDI USB serial device whose description starts with "FT" and whose serial
 * number starts with "DIST", and reads distance readings from it on a background thread. Each
 * four-character reading is divided by 10 and compared with the set distance to drive the
 * activity's dimmer. A coded value is also forwarded over Bluetooth, but only after enough time
 * has passed for the size of the change. Bluetooth commands are parsed to query or change slope,
 * tolerance, ausblenden and the set distance, and to switch the sensor off. ConnectAndRun must run
 * first and disConnect stops the thread, which then closes the device; ftDev is guarded by the Dis
 * monitor in send and at close.
 */
package com.garretro.miniphor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Dis {
    /**
     * Bluetooth rate limits in milliseconds: 200, 400 (FAST), 800 (SLOW) and 1000 (MAX). The
     * bigger the change in the reading, the shorter the wait before it is sent.
     */
    int MIN_DEATH_TIME=200;
    int FAST_DEATH_TIME=MIN_DEATH_TIME*2;
    int SLOW_DEATH_TIME=MIN_DEATH_TIME*4;
    int MAX_DEATH_TIME=1000;

    FT_Device ftDev = null;
    private DoRun  DistThread  = null;
    int iavailable = 0;

    WindowManager.LayoutParams lp;

    int lastSendBtValue=0;
    MainActivity myActivity;
    int setValue;

    // variables for the distance sensor
    String received = "";
    /**
     * Sizes readData, readDataToText and Rx, and caps how many bytes one read pulls from the
     * device queue.
     */
    int length = 1024;
    /**
     * Holds the last four accepted readings, newest at index 0.
     */
    int [] lastValue = new int[4];
    byte[] readData;
    char[] readDataToText;
    byte[] Rx =null;
    /**
     * Last character sent over Bluetooth; an identical character is not sent again, though the
     * send time is still refreshed.
     */
    char letztesZeichen='\n';
    /**
     * Written by the reading thread and by disConnect, so it is volatile; it is both the loop
     * condition and the result of isConnected.
     */
    private volatile boolean bReadThreadGoing = false;
    /**
     * -1 until something sets it: 1 means the sensor is on, 0 means off. Bluetooth forwarding
     * requires exactly 1. Only HWVersion 1 starts at 1, so other hardware forwards nothing until
     * standby(false) is called.
     */
    int poweredOn=-1;
    int setTolerance;
    int tolerance;
    int slope;
    int ausblenden;
    int HWVersion;

    /**
     * When true the thread polls every 50 ms; when false it blocks on conEvent until an
     * RX-character broadcast arrives.
     */
    boolean polledReading =true;

    private Lock lockEvent;
    private Condition conEvent;

    Dis(MainActivity activity) {
        myActivity = activity;

        setValue = myActivity.theDistance;
        readData = new byte[length];
        readDataToText = new char[length];

        // Reads tolerance, slope and ausblenden from the same preference keys that the "#s"
        // commands write back.
        tolerance = myActivity.Pref.getInt("DisTolerance",1);
        slope = myActivity.Pref.getInt("DisSlope",1);
        ausblenden = myActivity.Pref.getInt("DisAusblend",0);

        // HWVersion selects the off command ("O" for 1, "." otherwise) and whether the sensor
        // counts as powered on at thread start.
        if( Build.MODEL.equals("Nexus 10")) {
            HWVersion = 1;
        }
        else {
            HWVersion = 2;
        }
    }

    public int getSollDist() {
        return setValue;
    }
    public void setSollDist(int value) {
        setValue=value;
    }

    public boolean isConnected() {return bReadThreadGoing; }

    /**
     * Blocks until the reading thread has exited, so it must not be called on that thread, which
     * would wait forever on itself. It returns at once if the thread is not running.
     */
    public void  disConnect() {
        Log.i("Distance", "DisConnect start");
        if(bReadThreadGoing) {
            bReadThreadGoing = false;
            // In event mode the thread may be parked in conEvent.await, so it is woken to see the
            // cleared flag.
            if (!polledReading) {
                conEvent.signal();
            }
            if (DistThread != null) {
                // Sleeps in 1 ms steps and ignores interrupts until the thread has finished. By
                // then the thread has closed the device and reset the dimmer.
                while (DistThread.isAlive()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
                ;
            }
        }
        Log.i("Distance", "DisConnected");
    }


    public void ConnectAndRun() {
        // Each failure below returns without an error, so the caller sees only that isConnected
        // stays false.
        if(isConnected()) return;

        myActivity.howManyFTDIsFound = myActivity.ftD2xx.createDeviceInfoList(myActivity);
        if(myActivity.howManyFTDIsFound == 0) return;

        D2xxManager.FtDeviceInfoListNode deviceList[] = new D2xxManager.FtDeviceInfoListNode[myActivity.howManyFTDIsFound];
        myActivity.ftD2xx.getDeviceInfoList(myActivity.howManyFTDIsFound, deviceList);

        int i;
        // Stops at the first match; if none matches, i ends equal to the device count and the
        // method gives up.
        for(i=0;i<myActivity.howManyFTDIsFound;i++) {
            if( deviceList[i].description.startsWith("FT")
                && deviceList[i].serialNumber.startsWith("DIST")) break;
        }

        if(i==myActivity.howManyFTDIsFound) return;

        ftDev = myActivity.ftD2xx.openByIndex(myActivity, i);

        if( ftDev == null ) {
            print("ftDev == null, but devices found.");
            return;
        }
        print("ftDEV found");

        if (ftDev.isOpen()) {
            print("ftdi is opened");
        }
        else {
            print("ftdi is NOT opened");
            return;
        }

        // Configures the port as 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control
        // before any reading starts.
        ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
        ftDev.setBaudRate(9600);
        // set data characteristic
        ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE);
        // set flow control
        ftDev.setFlowControl (D2xxManager.FT_FLOW_NONE, (byte) 0x0b, (byte) 0x0d);
        // Reset the device
        ftDev.resetDevice();

        // Clear receive buffer
        if (Rx == null) {
            Rx = new byte[length];
        }
        for (int j=0; j < length; j++) {
            Rx[j] = 0;
        }
        ftDev.setLatencyTimer((byte) 16);
        // purge the device buffer
        ftDev.purge((byte) 2);


        // for polled reading no events to handle
        if (!polledReading) {
            //Create the event and BroadcastReceiver to handle the thread signal
            lockEvent = new ReentrantLock();
            conEvent = lockEvent.newCondition();
            // The receiver must be registered before the thread starts waiting, otherwise no
            // signal would ever reach conEvent.
            LocalBroadcastManager.getInstance(myActivity).registerReceiver(mRXCHARMessageReceiver, new IntentFilter("FT_EVENT_RXCHAR"));
        }

        // isConnected turns true only once this thread has begun running, not when start returns.
        DistThread = new DoRun();//starting here to handle Distance input
        DistThread.start();
    }


    /**
     * Runs for each "FT_EVENT_RXCHAR" local broadcast and wakes the reading thread waiting on
     * conEvent.
     */
    private BroadcastReceiver mRXCHARMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            lockEvent.lock();
            conEvent.signal();
            lockEvent.unlock();
        }
    };

    class DoRun  extends  Thread {
        @Override
        public void run() {
            int pos;
            String tmpText = "";
            int alpha, lastAlpha=0;

            for(int i=0; i<lastValue.length; i++) {
                lastValue[i]=0;
            }

            print("start to run()");

            // Set inside the thread, so disConnect and isConnected track the loop that actually
            // runs.
            bReadThreadGoing = true;
            if(HWVersion==1) poweredOn=1;

            long lastSendTime=0;

            for( ; true == bReadThreadGoing ; ) {

                if (polledReading) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // An interrupt during the poll sleep ends the thread at once, skipping the
                        // Bluetooth off message and the device close after the loop.
                        bReadThreadGoing = false;
                        if(HWVersion==1) poweredOn=0;
                        return;
                    }
                } else {
                    //Wait for onRecieve to signal that characters are present
                    lockEvent.lock();
                    ftDev.setEventNotification(D2xxManager.FT_EVENT_RXCHAR);
                    try {
                        conEvent.await();
                    } catch (InterruptedException e) {
                    }
                    lockEvent.unlock();
                }

                // A device closed from elsewhere ends the loop normally, so the cleanup after it
                // still runs.
                if (ftDev.isOpen() == false) {
                    bReadThreadGoing = false;
                    if(HWVersion==1) poweredOn=0;
                    break;
                }
                iavailable = ftDev.getQueueStatus();
                if (iavailable > 0) {
                    // Example: 1500 bytes queued are read as 1024, and the rest is left for the
                    // next pass.
                    if (iavailable > length) iavailable = length;
                    ftDev.read(readData, iavailable);

                    for (int i = 0; i < iavailable; i++) {
                        readDataToText[i] = (char) (readData[i]);
                    }

                    // While the sensor is meant to be off but still sends data, the off command is
                    // sent again and the data is dropped without parsing.
                    if(poweredOn==0) {
                        Log.i("Dis", "immernoch Daten gekommen");
                        if (  ftDev !=null && ftDev.isOpen()) {
                            // Versuche nochmal etwas zu senden
                            send(HWVersion == 1 ? "O" : ".");
                        }
                        continue;
                    }

                    // Splits the stream into tokens on space, newline, NUL or '#'. A token is
                    // taken as a reading once it reaches four characters, so "#0432\n" yields
                    // "0432". Each char is zeroed after use.
                    for (int i = 0; i < iavailable; i++) {
                        if (readDataToText[i] == ' ' || readDataToText[i] == '\n' || readDataToText[i] == 0 || readDataToText[i] == '#') {
                            tmpText = "";
                        } else {
                            tmpText += String.format("%c", readDataToText[i]);
                            if (tmpText.length() >= 4) {
                                received = tmpText;
                                tmpText = "";
                            }
                        }
                        readDataToText[i] = 0;
                    }

                    // received keeps its last complete token between reads, so a read without a
                    // new complete token processes the previous reading again.
                    if(received!=null && received.length() == 4) {

                        int value = -1; // error!
                        try {
                            value = Integer.valueOf(received);
                        } catch (NumberFormatException e) {
                            // A non-numeric token skips the rest of this pass, so no dimmer
                            // update, send or history change happens.
                            continue;
                        }

                        if (value != -1) {
                            // Example: "4321" becomes 432. The 3D offset is added only while the
                            // mirror sensor reports covered.
                            value = value / 10;

                            if(myActivity.mirrorSensor!=null) {
                                if (MirrorSensor.isCovered()) {
                                    value += myActivity.distOffset3D;
                                }
                            }
                        }

                        ftDev.purge((byte) 0);

                        // Deviation beyond tolerance*10 mapped to a squared curve. Example with
                        // setValue 400, tolerance 1, slope 1: reading 430 gives 20, scaled 20/2/20
                        // = 0.5, alpha = 0.25*255 = 63. Reading 500 gives 90, scaled 2.25, squared
                        // above 0.9, so alpha 229.
                        alpha = Math.abs(value - setValue) - (tolerance * 10);
                        if (alpha < 0)
                            alpha = 0;

                        double scaled = (double) alpha / (slope + 1) / 20.0;

                        if (scaled * scaled > 0.9) {
                            alpha = 229;
                        } else {
                            alpha = (int) (scaled * scaled * 255.0);
                        }

                        print(String.format("alpha %03d, value %03d: ",alpha, value));

                        // The dimmer is only updated when alpha changed since the last reading,
                        // differs from the activity's current value, and ausblenden is nonzero.
                        // The update itself runs through the activity's message handler.
                        if (lastAlpha != alpha && alpha!= myActivity.global_dimmer_alpha) {
                            if (bReadThreadGoing && 0 !=ausblenden) {
                                myActivity.global_dimmer_alpha = alpha;
                                myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_UPDATE_DIMMER).sendToTarget();
                            }
                        }

                        long sendTimeDiff = System.currentTimeMillis()-lastSendTime;

                        // Change since the last sent value in units of 10, truncated toward zero.
                        // Example: last 400, now 425 gives 2, which sends once more than 400 ms
                        // have passed.
                        int sendValueDiff = (lastSendBtValue - value)/10;
                        if(sendValueDiff<0) sendValueDiff=-sendValueDiff;

                        boolean doSend = false;

                        // Any value is resent after 1000 ms; a change of 1, 2 or 4 units is enough
                        // after 800, 400 or 200 ms respectively.
                        if(sendTimeDiff > MAX_DEATH_TIME) {
                            doSend = true;
                        }
                        if(!doSend && sendTimeDiff > SLOW_DEATH_TIME && sendValueDiff>=1) {
                            doSend = true;
                        }
                        if(!doSend && sendTimeDiff > FAST_DEATH_TIME && sendValueDiff>=2) {
                            doSend = true;
                        }
                        if(!doSend && sendTimeDiff > MIN_DEATH_TIME && sendValueDiff>=4) {
                            doSend = true;
                        }

                        if(doSend) {
                            if (poweredOn == 1 && myActivity.bt.connectionOK() == true) {
                                char c2;
                                // Clamped to 30..65 tenths, then shifted by 3. Example: 450 gives
                                // 48, under 300 gives 32, over 650 gives 94.
                                if (value < 300) {
                                    c2 = 29;
                                } else if (value > 650) {
                                    c2 = 91;
                                } else {
                                    c2  = (char)(value/10) ;
                                }
                                c2+=3;

                                if(c2!=letztesZeichen) {
                                    myActivity.bt.Send(String.format("#%c\r\n", c2));
                                }
                                letztesZeichen = c2;
                                lastSendTime =  System.currentTimeMillis();
                                lastSendBtValue = value;
                            }
                        }


                        // The first parsed reading records in preferences that a distance sensor
                        // is available.
                        if (!myActivity.bDistFound) {
                            myActivity.Pref.edit().putBoolean("DistAvail", true).apply();

                            myActivity.bDistFound = true;
                        }

                        // Shifts the history one slot older before storing the newest value at
                        // index 0.
                        for (pos = 3; pos > 0; pos--) {
                            lastValue[pos]=lastValue[pos-1];
                        }
                        lastValue[0]=value;
                        lastAlpha = alpha;

                    }
                }
            }

            // Runs once the loop ends: reports the sensor off over Bluetooth and marks it powered
            // off.
            myActivity.bt.Send(String.format("#o\r\n"));
            poweredOn=0;

            // Holding the Dis monitor keeps send from writing while the device is being closed;
            // send returns false after ftDev becomes null.
            synchronized (Dis.this) {
                ftDev.close();
                ftDev = null;
            }

            // Resets the dimmer to fully clear so the screen is not left dimmed after
            // disconnecting.
            if (myActivity != null) {
                myActivity.global_dimmer_alpha = 0;
                if (myActivity.mMsgHandler != null) {
                    myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_UPDATE_DIMMER).sendToTarget();
                }
            }
        };
    }

    /* Sends a command string to the sensor */
    synchronized boolean send(String s) {
        // Returns false without writing when no device is open, for example after the reading
        // thread has closed it.
        if(ftDev == null) return false;

        Log.i("Dis: Send:", s);
        ftDev.write(s.getBytes());
        return true;
    }


    // Distanz an?
    boolean isOn() {
        // Treats the initial -1 as on, so only an explicit off makes this false.
        return  poweredOn!=0;
    }

    void standby(boolean goStandbyFlag) {
        // Does nothing without an open device, so poweredOn keeps its old value in that case.
        if(ftDev==null || !ftDev.isOpen()) {
            return;
        }
        Log.i("Dis.standby", (goStandbyFlag ? "true":"false"));

        if(goStandbyFlag) {
            // The off command is only written if the sensor is not already off. Bluetooth is told
            // "#o" 200 ms later either way.
            if(poweredOn!=0) {
                if (HWVersion == 1) {
                    send("O");
                } else {
                    send(".");
                }
            }
            poweredOn=0;

            myActivity.mMsgHandler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    if (myActivity!=null && myActivity.bt != null) myActivity.bt.Send("#o\r\n");
                }
            }, 200 );
        }
        else {
            // "," switches the sensor on; it is written only if poweredOn is not already 1, and
            // then poweredOn becomes 1.
            if (poweredOn!=1) send(",");
            poweredOn=1;
        }
    }

    /**
     * Every input returns true. A "#o" prefix switches the sensor off 250 ms later while
     * connected. The second block dispatches on the second character: 'g' answers a query over
     * Bluetooth, 'c' sends sensor commands, and 's' changes and stores a setting.
     */
    public boolean interpreteCommand(String bufferFromBT) {
        if(bufferFromBT != null && bufferFromBT.length()>=2 )
            if( bufferFromBT.charAt(0)=='#' && bufferFromBT.charAt(1)=='o') {
                if (isConnected()) {
                    myActivity.mMsgHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if( ftDev.isOpen()) {
                                ftDev.write((HWVersion == 1 ? "O" : ".").getBytes());
                                poweredOn = 0;
                            }
                            Toast.makeText(myActivity, "dist off!", Toast.LENGTH_LONG).show();
                        } }, 250);
                }
            }

        String set = "";
        int value = 0;

        // Needs at least three characters and an open device. Only the exact commands "#c3" and
        // "#c6" pass for 'c', while "#s" and "#g" may occur anywhere in the buffer.
        if (bufferFromBT.length() >= 3 && (bufferFromBT.equals("#c3") || bufferFromBT.equals("#c6")|| bufferFromBT.contains("#s")|| bufferFromBT.contains("#g")) && ftDev != null) {

            switch (bufferFromBT.charAt(1)) {

                case ('g'):/* "g" - query a setting, the answer is sent via bluetooth
                       *    0123456789...
                       * ->#gS
                       *<-#S002   <- Slope
                       *->#gA
                       *<-#A0     <- Ausblendung
                       *->#gT
                       *<-#T003   <- Streuung
                       *->#gV
                       *<-#V400   <- Sollabstand
                       * */
                    switch (bufferFromBT.charAt(2)) {
                        case ('S'): {
                            // Replies are zero-padded and end in CR LF. Example: slope 2 is sent
                            // as "#S002\r\n".
                            myActivity.bt.Send(String.format(Locale.US, "#S%03d%c%c"
                                    ,slope
                                    ,(char)(0x0d)
                                    ,(char)(0x0a)
                            ));
                           break;
                        }
                        case ('A'): {
                            myActivity.bt.Send(String.format(Locale.US, "#A%01d%c%c"
                                    ,ausblenden
                                    ,(char)(0x0d)
                                    ,(char)(0x0a)
                            ));
                            break;
                        }
                        case ('T'): {
                            myActivity.bt.Send(String.format(Locale.US, "#T%03d%c%c"
                                    ,tolerance
                                    ,(char)(0x0d)
                                    ,(char)(0x0a)
                            ));
                            break;
                        }
                        case ('V'): {
                            myActivity.bt.Send(String.format(Locale.US, "%s%03d%c%c","#V",
                                    setValue
                                    ,(char)(0x0d)
                                    ,(char)(0x0a)
                                    ));
                            break;
                        }
                    }
                    break;
                /*
                 * "c" - command to the sensor
                 *
                 *    01234567
                 * ->#c3
                */
                case ('c'): {
                    // "E" is written immediately; the follow-up "S" or "W" goes out 250 ms later
                    // on the message handler.
                    ftDev.write("E".getBytes());
                    switch (bufferFromBT.charAt(2)) {
                        case ('3'):{
                            myActivity.mMsgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ftDev.write("S".getBytes());
                                }
                            }, 250);
                            break;
                        }
                        case ('6'): {
                            myActivity.mMsgHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ftDev.write("W".getBytes());
                                }
                            }, 250);
                            break;
                        }
                        case('R'): {
                            ftDev.write("L".getBytes());

                            TextView viewDebugPrint = (TextView) myActivity.findViewById(R.id.debugPrint);
                            viewDebugPrint.setTextColor(0xffff0000);
                            break;
                        }
                    }
                }
                break;
                case ('s'): {
                    switch (bufferFromBT.charAt(2)) {
                        case ('V'):{
                            if(bufferFromBT.length()>=6) {
                                // Takes exactly three digits after "#sV". Example: "#sV350" sets
                                // 350, "#sV250" is raised to 300, and "#sVx12" is ignored.
                                set = bufferFromBT.substring(3, 6);
                                try {
                                    value = Integer.valueOf(set);
                                } catch (NumberFormatException e) {
                                    break;
                                }

                                // smallest accepted set distance
                                if(value<300) {
                                    value=300;
                                }
                                setValue = value;
                                // The activity's distance includes the 3D offset while the mirror
                                // is covered; setValue itself stays without it.
                                myActivity.theDistance = setValue;

                                if (myActivity.mirrorSensor != null && myActivity.mirrorSensor.isCovered()) {
                                    myActivity.theDistance += myActivity.distOffset3D;
                                }

                                myActivity.RefreshScreen();
                            }
                            break;
                        }

                        case ('S'):
                        {
                            // Each setting takes a single digit 0 to 9 at index 3, for example
                            // "#sS4" sets slope 4. It is saved under the key the constructor reads
                            // at startup.
                            if (!hasDigitAt(bufferFromBT, 3)) break;
                            SharedPreferences.Editor editor = myActivity.Pref.edit();
                            slope = bufferFromBT.charAt(3)-'0';
                            editor.putInt("DisSlope", slope);
                            editor.apply();
                            break;
                        }

                        case ('A'):
                        {
                            if (!hasDigitAt(bufferFromBT, 3)) break;
                            SharedPreferences.Editor editor = myActivity.Pref.edit();
                            ausblenden = bufferFromBT.charAt(3)-'0';
                            editor.putInt("DisAusblend", ausblenden);
                            editor.apply();
                            break;
                        }

                        case ('T'):
                        {
                            if (!hasDigitAt(bufferFromBT, 3)) break;
                            SharedPreferences.Editor editor = myActivity.Pref.edit();
                            tolerance = bufferFromBT.charAt(3)-'0';
                            editor.putInt("DisTolerance", tolerance);
                            editor.apply();
                            break;
                        }
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Has an empty body, so every print call in this class produces no output.
     */
    public void print(String text) {
    }

    /**
     * Checks the length before charAt, so a short buffer such as "#sT" returns false instead of
     * throwing.
     */
    private static boolean hasDigitAt(String s, int index) {
        return s.length() > index && s.charAt(index) >= '0' && s.charAt(index) <= '9';
    }

}
