/*
 * A thread that waits waitTime ms and then sends string over ftdi. A null or empty string, or a
 * null module, means nothing is sent.
 */
package com.garretro.miniphor;

class SendDelayed extends Thread {
    FTDIModule ftdi;
    int waitTime;
    String string;

    @Override
    public void run() {
        setName("SendDelayed");

        if (string == null) return;
        if (string.isEmpty()) return;
        // An interrupt only cuts the wait short; the string is still sent.
        try {
            Thread.sleep(waitTime);
        } catch (InterruptedException e) { }

        if (ftdi == null) return;
        ftdi.send(string);
    }
}
