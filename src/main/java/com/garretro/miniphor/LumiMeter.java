/*
 * Holds an FTDIModule: start only constructs it without opening anything, stop stops it if
 * present, and both always return 0.
 */
package com.garretro.miniphor;

public class LumiMeter {
    MainActivity myActivity = null;

    FTDIModule myLumi = null;

    LumiMeter(MainActivity a) {
        myActivity = a;
    }

    public int start() {
        myLumi = new FTDIModule(myActivity);

        return 0;
    }

    public int stop() {
        if (myLumi == null)
            return 0;

        myLumi.stop();

        return 0;
    }
}
