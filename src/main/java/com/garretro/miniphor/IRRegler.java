/*
 * Accumulates signed counter changes per channel that arrive as text lines over an FTDI serial
 * link, until a caller reads them. start creates the module on first use, clears the counters and
 * opens the link at 38400 baud with carriage-return-terminated lines, and changes are posted to
 * the activity handler as MSG_IRREGLER_CHANGE. interpreteReced drains the received lines into
 * rectDiff. getRecedDiff hands out each sum and resets it.
 */
package com.garretro.miniphor;

import android.util.Log;

public class IRRegler {

    private static final String	ftdiName = "IRR";
    FTDIModule ftdi = null;
    MainActivity myActivity;
    /**
     * One slot per channel, so only channel 00 is counted; each slot holds the sum of changes
     * since it was last read.
     */
    int[] rectDiff = new int[1];

    IRRegler(MainActivity a) {
        myActivity = a;
    }

    public boolean isConnected() {
        if (ftdi != null) {
            if (ftdi.isConnected()) {
                return true;
            }
        }

        // With no open module, the result falls back to FTDIModule.Check for a device under this
        // name.
        if (FTDIModule.Check(myActivity, IRRegler.ftdiName) == true) {
            return true;
        } else {
            return false;
        }
    }

    public void start() {
        if (ftdi == null) {
            ftdi = new FTDIModule(myActivity);
        }

        for (int idx = 0; idx < rectDiff.length; idx++) {
            rectDiff[idx] = 0;
        }

        if ((ftdi != null) && (!ftdi.isOpen())) {
            ftdi.start(IRRegler.ftdiName, 38400, (byte) 0, (byte) 8, (byte) 0, (short) 0, '\r', false, MainActivity.MSG_IRREGLER_CHANGE, myActivity.mMsgHandler);
        }
    }

    public void stop() {
        if (ftdi != null)
            ftdi.stop();
    }

    public synchronized void interpreteReced() {
        while (ftdi.hasReceived() > 0) {
            String received = ftdi.getReceivedString();

            boolean IsHex = false;

            // Only exactly four characters from 0-9 and lowercase a-f are accepted; anything else,
            // including uppercase hex, is skipped.
            if (received.length() == 4) {
                IsHex = true;
                for (int i = 0; i < 4; i++) {
                    char c = received.charAt(i);
                    if (((c < '0') || (c > '9')) && ((c < 'a') || (c > 'f'))) {
                        IsHex = false;
                    }
                }
            }

            if (IsHex) {
                // The first byte selects the channel; channels past the array end are dropped.
                int idx = myActivity.htoi(received.substring(0, 2));
                if (idx < rectDiff.length) {
                    int val = myActivity.htoi(received.substring(2));
                    // The second byte is a two's-complement delta: for example "00fe" gives
                    // channel 0, 254 - 256 = -2.
                    if (val > 127) {
                        val -=  256;
                    }
                    rectDiff[idx] += val;
                }
            }
        }
    }

    public int getRecedDiff(int idx) {
        if ((idx < 0) || (idx >= rectDiff.length))
            return 0;

        int val = rectDiff[idx];
        // Reading resets the slot, so each call returns only the change since the previous call.
        rectDiff[idx] = 0;

        if (val != 0) {
            Log.e("getRectDiff", String.format("%d", val));
        }

        return val;
    }
}
