/*
 * Drives a single FTDI USB-serial adapter through the D2xx library: it finds a device whose
 * description matches a name, opens and configures it, and writes bytes to it. When a message ID
 * is given, a background EventThread waits for receive-event broadcasts, reads the waiting bytes
 * and splits them into strings. It splits on an end character, or it gathers a quiet-time burst
 * when the end character is 0. Finished strings go into a shared queue and the handler is
 * notified. Callers can poll that queue, or block for a line with a given prefix, which holds back
 * the handler notice for matching lines.
 */
package com.garretro.miniphor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class FTDIModule {
    /**
     * Set by start to the handler passed in; the event thread uses its own copy of the handler.
     */
    Handler msgHandler;
    /**
     * Status codes returned by open, close, start, stop and the send methods; ERR_OK (0) means
     * success.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_NODEVICE = 1;
    public static final int ERR_DEV_NOT_FOUND = 2;
    public static final int ERR_CANT_OPEN_DEVICE = 3;
    public static final int ERR_DEV_NOT_OPEN = 4;
    public static final int ERR_CANT_STOP_RECTHREAD = 5;
    public static final int ERR_PARAMETER = 6;

    private Context FtdiEventContext;
    /**
     * When true, sent data and received lines are written to the log, tagged with the device name.
     */
    public boolean bLogTraffic = true;

    private MainActivity myActivity = null;
    public FT_Device ftDev = null;
    private String ftdiName, ftdiSnr;
    private int recMsgID;
    private boolean convertRec2Int;

    /**
     * Receiver thread, present only while start ran with a nonzero message ID; isOpen and the
     * end-character send methods depend on it.
     */
    private EventThread eventThread;
    /**
     * Loop flag of the event thread: run sets it to true, and close clears it to end the loop.
     */
    private boolean bEventThreadEnable;
    private java.util.concurrent.locks.Lock lockEvent;
    private java.util.concurrent.locks.Condition conEvent;
    /**
     * Time one byte takes on the line, set in start; it sets the quiet-time timing in raw mode.
     */
    private int millisPerByte;
    /**
     * Written by the event thread on each wakeup and read by the delayed runnable to tell whether
     * the line has gone quiet.
     */
    private long lastRecTimeMillis;
    /**
     * Completed received strings, filled by the event thread or its delayed runnable and drained
     * by the getReceivedString methods.
     */
    private java.util.Queue<String> mRecStr = new java.util.concurrent.ConcurrentLinkedQueue<String>();
    /**
     * Prefixes that getReceivedString(waitFor, millis) is currently waiting for; received lines
     * starting with one of them produce no handler notice.
     */
    private java.util.Queue<String> strWaitFor = new java.util.concurrent.ConcurrentLinkedQueue<>();


    FTDIModule(MainActivity a) {
        FtdiEventContext = a;
        myActivity = a;
    }

    /**
     * Refreshes the device count stored on the activity and reports whether any attached device's
     * description equals name, ignoring case; returns false at once when no device is attached.
     */
    static boolean Check(MainActivity a, String name) {
        D2xxManager.FtDeviceInfoListNode[] deviceList;
        boolean bFound = false;

        a.howManyFTDIsFound = MainActivity.ftD2xx.createDeviceInfoList(a);
        if (a.howManyFTDIsFound == 0) return false;
        deviceList = new D2xxManager.FtDeviceInfoListNode[a.howManyFTDIsFound];
        MainActivity.ftD2xx.getDeviceInfoList(a.howManyFTDIsFound, deviceList);
        for (int i = 0; i< a.howManyFTDIsFound; i++) {
            if (deviceList[i].description.equalsIgnoreCase(name)) {
                bFound = true;
                break;
            }
        }
        return bFound;
    }

    /**
     * Closes any previous device first, then matches name against device descriptions
     * case-insensitively and opens the first match by index, recording its description and serial
     * number.
     */
    private int open(String name) {
        int i;

        close();

        D2xxManager.FtDeviceInfoListNode[] deviceList;
        D2xxManager ftD2xx;

        try {
            ftD2xx = D2xxManager.getInstance(this.myActivity);
        } catch (D2xxManager.D2xxException ex) {
            ex.printStackTrace();
            return ERR_CANT_OPEN_DEVICE;
        }

        this.myActivity.howManyFTDIsFound = ftD2xx.createDeviceInfoList(this.myActivity);
        if (this.myActivity.howManyFTDIsFound == 0) {
            return ERR_NODEVICE;
        }
        deviceList = new D2xxManager.FtDeviceInfoListNode[this.myActivity.howManyFTDIsFound];
        ftD2xx.getDeviceInfoList(this.myActivity.howManyFTDIsFound, deviceList);

        for (i=0; i<this.myActivity.howManyFTDIsFound; i++) {
            if (deviceList[i].description.equalsIgnoreCase(name)) {
                ftdiName = deviceList[i].description;
                ftdiSnr = deviceList[i].serialNumber;
                break;
            }
        }
        // The loop runs to the end only when nothing matched, so i equal to the count means not
        // found.
        if (i == this.myActivity.howManyFTDIsFound) return ERR_DEV_NOT_FOUND;

        ftDev = ftD2xx.openByIndex(this.myActivity, i);
        if (ftDev == null) {
            return ERR_CANT_OPEN_DEVICE;
        }

        return ERR_OK;
    }

    /**
     * Clears the receive queue even when no device is open, and in that case returns
     * ERR_DEV_NOT_OPEN.
     */
    private int close() {

        int iTimeout;
        int result = ERR_OK;

        flush();

        // check if FTDIobject is open.

        if (ftDev == null) return ERR_DEV_NOT_OPEN;

        // wait for thread ending
        if (eventThread != null) {
            // Clearing the flag before the interrupt makes the woken thread leave run instead of
            // waiting again.
            bEventThreadEnable = false;
            eventThread.interrupt();
            LocalBroadcastManager.getInstance(FtdiEventContext).unregisterReceiver(mRXCHARMessageReceiver);
            iTimeout = 0;
            // Polls every 100 ms, 20 times, so it gives the thread about 2 seconds to end before
            // reporting ERR_CANT_STOP_RECTHREAD.
            while ((eventThread.isAlive()) && (iTimeout < 20)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) { }
                ++iTimeout;
            }
            if (iTimeout == 20) result = ERR_CANT_STOP_RECTHREAD;
            eventThread = null;
        }

        // close FTDI handle

        ftdiName = null;
        ftdiSnr = null;
        ftDev.close();
        ftDev = null;
        return result;
    }

    /**
     * Reports whether the receiver thread is running, not whether the device handle is open;
     * compare isConnected.
     */
    public boolean isOpen() {
        if (eventThread == null) return false;
        return eventThread.isAlive();
     }

    /**
     * Reads and frames incoming bytes; it lives from start to close and holds a 1024-byte buffer
     * plus read and write positions.
     */
    class EventThread extends Thread {
        byte endChar;
        byte endchar2;
        int readBufferSize = 1024;
        byte[] readBuffer = null;
        int readBufferReadPos;
        int readBufferWritePos;
        Handler handler;
        int pendingCount;

        EventThread(char cEndChar, Handler h) {
            super();
            setName(ftdiName + " EventThread");
            endChar = (byte)cEndChar;
            // With a CR end character, LF also ends a line, so both CR and CRLF terminators work.
            if (cEndChar == '\r') endchar2 = 10; else endchar2 = endChar;
            handler = h;
            readBuffer = new byte[readBufferSize];
            readBufferReadPos = 0;
            readBufferWritePos = 0;
        }

        public void run() {
            boolean bWaitForMore;
            int readCount;
            int bytesAvailable;
            int messageCount = 0;
            byte[] readData = new byte[readBufferSize];

            // Registering the receiver here ties event delivery to this thread's lifetime; close
            // unregisters it.
            bEventThreadEnable = true;

            // signal for EventReceiver

            LocalBroadcastManager.getInstance(FtdiEventContext).registerReceiver(mRXCHARMessageReceiver,
                    new IntentFilter("FT_EVENT_RXCHAR"));

            while (bEventThreadEnable) {
                // Re-arms the receive-character notification under the lock, then sleeps until the
                // broadcast receiver signals conEvent.
                lockEvent.lock();

                ftDev.setEventNotification(D2xxManager.FT_EVENT_RXCHAR);

                // wait event

                try {
                    conEvent.await();
                } catch (InterruptedException e) { }

                lockEvent.unlock();

                // An interrupt or a wakeup after the device was closed ends the thread here.
                if (ftDev == null) bEventThreadEnable = false;
                else if (!ftDev.isOpen()) bEventThreadEnable = false;

                if (!bEventThreadEnable) {
                    return;
                }

                lastRecTimeMillis = System.currentTimeMillis();

                // Zeroes the scratch array, using the field pendingCount as the loop index.
                for (pendingCount=0; pendingCount < readBufferSize; pendingCount++) readData[pendingCount] = 0;


                // check byte counter
                bytesAvailable = ftDev.getQueueStatus();

                // read data
                if (bytesAvailable > readBufferSize) bytesAvailable = readBufferSize;
                // Reads at most 1024 bytes per wakeup; the rest stays queued in the device.
                if (bytesAvailable > 0) {
                    ftDev.read(readData, bytesAvailable);
                }

                // store data in charBuffer
                if (endChar == 0) {
                    synchronized (readBuffer) {
                        for (readCount=0; readCount<bytesAvailable; readCount++) {
                            // In this mode the write index does not wrap. It goes back to 0 only when
                            // a delayed flush emits the buffer. Bytes beyond the buffer size are dropped.
                            if (readBufferWritePos < readBufferSize) readBuffer[readBufferWritePos++] = readData[readCount];
                        }
                    }
                    // Raw mode emits the whole buffer only once the line has been quiet for 20
                    // byte-times. Each wakeup posts one runnable, and runnables that fire too soon
                    // return, so the last one emits. Example at 9600 baud: millisPerByte is
                    // 1000/960 = 1, so the runnable runs 25 ms after the read and emits if nothing
                    // arrived in the last 20 ms.
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Log.i(ftdiName,"WaitForMore..." );
                            if (lastRecTimeMillis + 20 *millisPerByte  > System.currentTimeMillis() ) {
                                // waitMessageReturn
                                Log.i(ftdiName,"waitReturn" );
                                return;
                            }
                            String recStr="";
                            synchronized (readBuffer) {
                            if (convertRec2Int) {
                                for (int i = 0; i < readBufferWritePos; i++) {
                                    // Numeric mode writes each byte as an unsigned value padded to
                                    // four places, for example byte -1 becomes " 255".
                                    recStr += String.format(Locale.US,"%4d", readBuffer[i] < 0 ? readBuffer[i] + 256 : (int) readBuffer[i]);
                                }
                            } else {
                                for (int i = 0; i < readBufferWritePos; i++) {
                                    recStr += (char)readBuffer[i];
                                }
                            }
                            // Resetting the write index empties the raw buffer for the next burst.
                            readBufferWritePos = 0;
                            }
                            mRecStr.add(recStr);
                            handler.obtainMessage(recMsgID).sendToTarget();
                            Log.i(ftdiName,"waitMessageSent " + recStr);
                        }
                    };
                    handler.postDelayed(myRunnable,25*millisPerByte);
                } else

                // interpret and store data char for char
                {
                    // Only the first of consecutive terminator bytes within one read is stored and
                    // counted, so "OK\r\n" stores "OK\r" and counts one message; bytes go into a
                    // 1024-byte ring.
                    boolean endCharReached = false;
                    for (readCount = 0; readCount < bytesAvailable; readCount++) {
                        if (readData[readCount] == endChar || readData[readCount] == endchar2) {
                            if (endCharReached == false) {
                                readBuffer[readBufferWritePos] = readData[readCount];
                                readBufferWritePos = (readBufferWritePos + 1) % readBufferSize;
                                ++messageCount;
                                endCharReached = true;
                            }
                        } else {
                            readBuffer[readBufferWritePos] = readData[readCount];
                            readBufferWritePos = (readBufferWritePos + 1) % readBufferSize;
                            endCharReached = false;
                        }
                    }

                    // signal message if end reached
                    while (messageCount > 0) {
                        int readPosCache = readBufferReadPos;
                        String recStr = "";
                        // Scans from the read position to the write position; each terminator
                        // completes recStr and queues it, and other bytes are appended as chars.
                        while (readBufferReadPos != readBufferWritePos) {
                            if (readBuffer[readBufferReadPos] == endChar || readBuffer[readBufferReadPos] == endchar2) {
                                // Remembers the position just after the last terminator, so
                                // trailing bytes of an unfinished line can be read again later.
                                readPosCache = (readBufferReadPos + 1) % readBufferSize;
                                mRecStr.add(recStr);
                                //signal message
                                if ((handler != null) && (recMsgID != 0)) {
                                    bWaitForMore = false;
                                    Object[] myWords = null;
                                    // A line that starts with any prefix a getReceivedString
                                    // caller is waiting for is queued without a handler message,
                                    // leaving it to that caller.
                                    if (!strWaitFor.isEmpty()) {
                                        try {
                                            myWords = strWaitFor.toArray();
                                        } catch (Exception ignore) {}
                                        if (myWords != null) {
                                            for (int i=0; i<myWords.length; i++) {
                                                if (recStr.startsWith((String) myWords[i])) bWaitForMore = true; // do not send message
                                            }
                                        }
                                    }
                                    if (!bWaitForMore) {
                                        handler.obtainMessage(recMsgID).sendToTarget();
                                    }
                                }
                                --messageCount;
                                if (bLogTraffic) Log.i(ftdiName, "Recd: »" + recStr + "«");
                                recStr = "";
                            } else {
                                recStr += (char)(readBuffer[readBufferReadPos]);
                            }
                            readBufferReadPos = (readBufferReadPos + 1) % readBufferSize;
                        }

                        // Rewinds to just after the last complete line, so a partial line is kept
                        // until its terminator arrives.
                        readBufferReadPos = readPosCache;
                    }
                }
            }
        }
    }

    /**
     * Opens and configures the device, and starts the receiver thread only when messageID is
     * nonzero; a nonzero ID without a handler returns ERR_PARAMETER. The device stays open when a
     * later setting fails.
     */
    public int start(String name, int baudRate, byte parityType, byte dataBits, byte stopBit, short flowControl, char endChar, boolean numeric, int messageID, Handler handle) {
        int result = open(name);
        if (result != ERR_OK) return result;

        if ((messageID != 0) && (handle==null)) return ERR_PARAMETER;
        msgHandler = handle;

        // set parameter

        ftDev.resetDevice();
        if (!ftDev.setBaudRate(baudRate)) {
            return ERR_PARAMETER;
        }
        if (!ftDev.setDataCharacteristics(dataBits, stopBit, parityType)) {
            return ERR_PARAMETER;
        }
        // Sets the device latency timer to 16 ms.
        ftDev.setLatencyTimer((byte) 16);
        ftDev.clrDtr();
        ftDev.setRts();
        // XON/XOFF flow control
        if (flowControl == 1024) {
            if (!ftDev.setFlowControl((short) 1024, (byte)0x11 , (byte)0x13)) {
                return ERR_PARAMETER;
            }
        }
        else if (!ftDev.setFlowControl(flowControl, (byte) 0, (byte) 0)) {
            return ERR_PARAMETER;
        }

        // start event thread?

        if (messageID == 0) return ERR_OK;

        recMsgID = messageID;
        convertRec2Int=numeric;
        lockEvent = new ReentrantLock();
        conEvent = lockEvent.newCondition();
        // Treats each byte as 10 bits on the line, for example 9600 baud gives 1000/960 = 1 ms per
        // byte.
        millisPerByte = 1000/(baudRate/10);

        eventThread = new EventThread(endChar,handle);
        eventThread.start();

        return ERR_OK;
    }

    /**
     * Passes 0, 8 and 0 for parity, data bits and stop bits to the full start.
     */
    public int start(String name, int baudRate, short flowControl, char endChar, boolean numeric, int messageID, Handler handle) {
        return start(name, baudRate, (byte)0, (byte)8, (byte)0, flowControl, endChar, numeric, messageID, handle);
    }

    /**
     * Same as close: stops the thread, clears the queue and releases the device.
     */
    public int stop() {
        return close();
    }

    public boolean isConnected() {
        if (ftDev == null) return false;
        if (!ftDev.isOpen()) return false;
        return true;
    }

    /**
     * Sends the string's bytes, with the string's char count as the length.
     */
    int send(String command){
        return send(command.getBytes(), command.length());
    }

    /**
     * Returns ERR_OK whenever a device is open, whatever the write did; the elapsed write time
     * only appears in the log.
     */
    int send(byte[] command, int len){
        int result = ERR_OK;
        int i;
        long t0,t1;

        // check if FTDIobject is open.

        if (ftDev == null) return ERR_DEV_NOT_OPEN;

        // write command thru UART

        t0=System.currentTimeMillis();
        ftDev.write(command, len);
        t1=System.currentTimeMillis();
        if (bLogTraffic) {
            long tDiff = t1 - t0;
            String comText="";
            char c;
            for (i = 0; i < len; i++) {
                c=(char)(command[i]);
                // For the log, printable chars are shown as they are, NAK, CR, LF and NUL as
                // bracketed tags, and other control bytes as the replacement character.
                if (c >= ' ') comText += c;
                else
                if (c == 0x15) comText +="[NAK]";
                else
                if (c == 13) comText +="[CR]";
                else
                if (c == 10) comText +="[LF]";
                else
                if (c == 0) comText +="[0]";
                else
                    comText +="\uFFFD";
            }
            Log.i(ftdiName, String.format("Send: »%s« in %d ms\r\n", comText, tDiff));
        }
        return result;
    }

    /**
     * Appends the receiver thread's end character, so it expects start to have run with a message
     * ID.
     */
    int sendE(String command){
        int result = ERR_OK;

        // check if FTDIobject is open.

        if (ftDev == null) return ERR_DEV_NOT_OPEN;

        // write command thru UART

        result = send(String.format(Locale.US, "%s%c", command, (char)(eventThread.endChar)));

        return result;
    }

    public String getName() {
        return ftdiName;
    }

    public String getSnr() {
        return ftdiSnr;
    }

    // Wait for msg
    public int hasReceived() {
        return mRecStr.size();
    }
    /**
     * Takes the oldest queued string, or null when the queue is empty.
     */
    public String getReceivedString() {
        if (mRecStr.isEmpty()) return null;
        try {
            return mRecStr.poll(); // if queue is empty, poll returns null. element throws exception
        } catch (java.util.NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Registers waitFor so the event thread sends no handler message for matching lines, then
     * checks every 50 ms until millis have passed. A single queued string is returned at once if
     * it matches. With several, each matching entry of a snapshot is removed, and the last match
     * found becomes the result.
     */
    public String getReceivedString(String waitFor, int millis) {
        long mils0;
        Object[] recStrArray;
        int i;
        String result = null;
        int cnt;
        mils0 = System.currentTimeMillis();
        strWaitFor.add(waitFor);
        do {
            if ((cnt=mRecStr.size()) == 1) {
                String first = mRecStr.peek();
                if (first != null && first.startsWith(waitFor)) {
                    strWaitFor.remove(waitFor);
                    return mRecStr.poll();
                }
            } else

            if (cnt > 1) {
                recStrArray = null;
                try {
                    recStrArray = mRecStr.toArray();
                } catch (Exception ignore) { }
                if (recStrArray != null) {
                    for (i=0; i<recStrArray.length; i++) {
                        String recStr = (String) recStrArray[i];
                        if (recStr.startsWith(waitFor)) {
                            strWaitFor.remove(waitFor);
                            mRecStr.remove(recStrArray[i]);
                            result = recStr;
                        }
                    }
                }
            }
            if (result == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignore) { }
            }

        } while (System.currentTimeMillis() < mils0+millis);
        // Only on timeout does the prefix still need removing, since a match already removed it.
        if (result == null) strWaitFor.remove(waitFor);
        return result;
    }

    /**
     * Discards every received string not yet fetched.
     */
    public void flush() {
        mRecStr.clear();
    }

    /**
     * Sends the command as given, then waits up to millis for a line starting with waitFor;
     * returns null on timeout.
     */
    public String sendAndWait(String command, int millis, String waitFor) {
        send(command);
        return getReceivedString(waitFor, millis);
    }

    /**
     * Returns null without sending when no receiver thread exists, since the end character comes
     * from it.
     */
    public String sendEAndWait(String command, int millis, String waitFor) {
        if (this.eventThread == null) return null;
        return sendAndWait(String.format(Locale.US, "%s%c", command, (char) (eventThread.endChar)), millis, waitFor);
    }

    /**
     * Runs for each receive-event broadcast and wakes the event thread waiting on conEvent; the
     * lock is required to signal the condition.
     */
    private BroadcastReceiver mRXCHARMessageReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // signal the Event Thread

            lockEvent.lock();
            conEvent.signal();
            lockEvent.unlock();
            return;
        }
    };

}
