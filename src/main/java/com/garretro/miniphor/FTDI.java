/*
 * Opens the first FTDI device whose description matches the given name, ignoring case, through the
 * D2xxManager held by MainActivity; the device count is stored in the activity, and null is
 * returned when no device is present, none matches, or opening fails.
 */
package com.garretro.miniphor;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Locale;

public class FTDI {

    MainActivity myActivity = null;

    FTDI (MainActivity mainActivity) {
        myActivity = mainActivity;
    }

    FT_Device getFTDevByName (String name) {
        myActivity.howManyFTDIsFound = MainActivity.ftD2xx.createDeviceInfoList(myActivity);

        if (myActivity.howManyFTDIsFound == 0)
            return null;

        // Sized from the count just returned by createDeviceInfoList and filled by
        // getDeviceInfoList.
        D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[myActivity.howManyFTDIsFound];

        int n = 0;

        MainActivity.ftD2xx.getDeviceInfoList(myActivity.howManyFTDIsFound, deviceList);
        while (n < myActivity.howManyFTDIsFound) {
            if (deviceList[n].description.equalsIgnoreCase(String.format(Locale.US, name)))
                break;
            ++n;
        }
        if (n == myActivity.howManyFTDIsFound)
            return null;

        FT_Device ftdev = MainActivity.ftD2xx.openByIndex(myActivity, n);

        if (ftdev == null)
            return null;

        return ftdev;
    }

}
