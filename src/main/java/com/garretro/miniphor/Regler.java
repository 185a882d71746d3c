/*
 * Wraps a serial link to the FTDI device with the given name, opened at 9600 baud with lines
 * ending in '\r'. Each received line is announced to MainActivity's handler as MSG_REGLER_CHANGE.
 * Then interpreteReced reads the buffered strings, and getLastVal returns the last parsed number.
 */
package com.garretro.miniphor;

public class Regler {
	private	final static String ftdiName = "Schielomat";
    MainActivity myActivity;
	FTDIModule ftdi = null;
    int lastval;

	Regler(MainActivity xcontext) {
        myActivity = xcontext;
	}
	
    /**
     * Reports connected when an open module says so, or when the static check finds the named
     * device.
     */
    public boolean isConnected() {
    	if ((ftdi != null) && ftdi.isConnected()) return true;
        // not yet opened?
    	if (FTDIModule.Check(myActivity, ftdiName)) return true;
    	return false;
    }
    
    public void start() {
    	// An existing module is stopped and reused instead of being replaced, and lastval is reset
    	// to 0.
    	if (ftdi != null) ftdi.stop();
    	else ftdi = new FTDIModule(myActivity);
    	lastval = 0;
      	ftdi.start(ftdiName, 9600,
				 (byte) 0,
				 (byte) 8,
				 (byte) 0,
				 (short) 0,
				 '\r',
				 false, MainActivity.MSG_REGLER_CHANGE,
				 myActivity.mMsgHandler);
    }

    public void stop() {
    	if (ftdi != null) ftdi.stop();
    }
           
    /**
     * Only the last buffered string counts, and only if it has four characters. If nothing was
     * received, s stays "0" and lastval is unchanged. start must run first, because ftdi is
     * dereferenced here.
     */
    public void interpreteReced() {
        String s = "0";
        while(ftdi.hasReceived() > 0)
            s = ftdi.getReceivedString();

        if (s.length() == 4) {
            lastval = myActivity.atoi(s);
        }
    }
    
    public int getLastVal() {
    	return lastval;
    }
}
