package com.garretro.miniphor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;

public class UsbStick {

     MainActivity myActivity;

    private BroadcastReceiver mUsbPlugEvents = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            Log.i("USB", action);

            // Detaching also recounts FTDI devices; attaching only rescans the paths.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Aktuelle Situation prüfen
                refreshPathAkt();

                // FTDI neu suchen
                myActivity.howManyFTDIsFound = MainActivity.ftD2xx.createDeviceInfoList(myActivity);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Aktuelle Situation prüfen
                refreshPathAkt();

            }


        }
    };

    private static void requestPermission(Context context) {
        // es ist erforderlich auf den permission Request der Main Klasse die Activity zuzugreifen
        ActivityCompat.requestPermissions((Activity)context ,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23 );
        }


    // mögliche Pfade der Sticks bei deren Anlegen bzw. entfernen eine gute chance besteht, dass
    // eventuelle fest verbaute Sticks NICHT gelistet sind.
    // solange nicht ein allgemeines Schema zur Verfügung steht wie die Sticks letztlich in
    // den Pfad eingebunden werden, führt jede Änderung im SW Stand zu anderen Pfad Namen.

    // Nomen: komplette Destination Pfad
    // wenn diese Elemente auf Existenz überprüft werden, so sollte kompletter Pfad gelistet sein
    // außer, das Element endet auf die Zeichenfolge : "????-????"
    String[] pathAkt;
    // Liste beim letzten maßgeblichen Check der angeschlossenen Devices
    String[] pathLast;

    String[] path2Check;


    UsbStick(MainActivity activity) {

        // Erforderliche Android6 Permission zur Laufzeit prüfen
        if( ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            // Returns with path2Check and myActivity still null. No receiver is registered, every
            // refresh returns early and getNumSticks() stays 0.
            requestPermission( activity );
            return;
        }
        // **********************************************************************************************
        // jeweils passende gerätespezifische Pfade einbinden
        // these Strings equals to Build.HARDWARE
        if      (Build.HARDWARE.equals("amlogic") || (Build.HARDWARE.equals("freescale") ) )
        {
            if ( Build.MODEL.equals("Orbsmart S84") )
            {
                path2Check = new String[] {
                        "storage/????-????"
                    };
            }
            else
            {
                // generelle Fallback Variante
                path2Check = new String[] {
                    "storage/udisk",
                    "storage/external_storage/sda1",
                    "storage/external_storage/sdb1",
                    "storage/external_storage/sdc1",
                    "storage/external_storage/sdd1",
                    "mnt/media_rw/????-????"
                    };
                }
        }
        else if (Build.HARDWARE.equals("rk30board"))
        {
            if ( Build.MODEL.equals("RKM MK68") )
            {
                path2Check = new String[] {
                    "storage/????-????"
                };
            }
            else
            {
                path2Check = new String[] {
                    "mnt/usb_storage/USB_DISK0/(1)", // Laufwerk ohne Partition
                    "mnt/usb_storage/USB_DISK0/udisk0", // Laufwerk mit Partition
                    "mnt/usb_storage/USB_DISK1/udisk0",
                    "mnt/usb_storage/USB_DISK2/udisk0",
                    "mnt/usb_storage/USB_DISK3/udisk0"
                    };
            }
        }
         else
        {
                // generelle Fallback Variante, mnt Version
                path2Check = new String[] {
                    "mnt/media_rw/????-????",
                    };
        }


        //************************************************************************************************

        myActivity = null;

        refreshPathAkt();
        // Makes the sticks present at start count as old, so getNewStickPath() returns null for
        // them.
        pathAkt2Last();

        // wir prüfen nicht vorgängig, ob irgendwas überhaupt funktioniert, denn
        // selbst bei einem physikalischen Problem (HW) oder falschen Pfaden kann dies sich ändern

        IntentFilter Filter = new IntentFilter();
        Filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        Filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Lowest system priority, so other receivers of these ordered broadcasts run first.
        Filter.setPriority(-1000);

        // Set only after the initial scan, so that scan sends no UI message. A non-null value also
        // marks the receiver as registered for stop().
        myActivity = activity;

        myActivity.registerReceiver(mUsbPlugEvents, Filter);
    }

    // ermittelt die aktuell vorhandenen Stick Pfade in einem eigenen Thread und wartet auf dessen Ende
    private void refreshPathAkt() {

        int lastNumSticks;
        // hat überhaupt schon durchlauf statt gefunden
        if      ( pathAkt != null) lastNumSticks = pathAkt.length;
        else                       lastNumSticks = 0;

        // This is the case when the storage permission was missing in the constructor.
        if ( path2Check == null ) return;
        if ( path2Check.length == 0) return;

        // liefert die Anzahl der Sticks in numFoundNow zurück
        CheckNumSticks Check = new CheckNumSticks(lastNumSticks);

        try {
            Check.start();
        }
        catch (java.lang.IllegalThreadStateException E) {
            // If the thread cannot start, pathAkt and pathLast keep their old values.
            return;
        }

        // Blocks the calling thread, possibly the UI thread, until the scan ends; this can take
        // several seconds. Interrupts are swallowed and waiting continues.
        while ( Check.isAlive() ) try {
            // UI Thread schlafen schicken
            Thread.sleep(1);
            }
        catch (InterruptedException E) {
            continue;
        }

        int NumSticks = Check.numFoundNow;
        // Read only after the thread has ended, because run() may replace bFoundI with a longer
        // array.
        boolean [] bFoundI = Check.bFoundI;

        Log.i("USB", String.format("vorher %d, jetzt %d gefunden", lastNumSticks, NumSticks) );

        // Backup
        pathAkt2Last();

        // Backup existiert, nun die aktuelle Liste aufbauen

        if (NumSticks != 0)
        {
            pathAkt = new String[NumSticks];

            int k = 0;
            for ( int i = 0; i < path2Check.length; i++)
            {
                // path2Check here is the list as extended by the thread, and bFoundI has the same
                // length.
                if ( bFoundI[i] )
                    pathAkt[k++] = path2Check[i];
            }
        }
        else
        {
            // keiner gefunden
            pathAkt = null;
        }

        // mehr Sticks als vorher: UI benachrichtigen
        int numNow = 0;
        // pathLast now holds the list from before this refresh.
        if ( pathLast != null ) numNow = pathLast.length;
        // A message is sent only when the stick count grows; removing sticks sends none.
        if ( NumSticks > numNow)
        {
            // eventuell ist der UI handler noch nicht installiert
            if (myActivity != null) if (myActivity.mMsgHandler != null)
                myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_USB_CHANGED).sendToTarget();
        }
    }

    // aktuelle Liste als letzte Liste sichern
    private void pathAkt2Last() {
        if (pathAkt != null) {
            // Backup
            pathLast = new String[pathAkt.length];
            for (int i = 0; i < pathAkt.length; i++)
                pathLast[i] = pathAkt[i];
        }
        else {
            pathLast = null;
        }
    }

    // Activity Receiver deregistrieren (Check vor Unregister ob überhaupt einer da ist!)
    public void stop() {
        if ( myActivity != null ) if ( mUsbPlugEvents != null)
            myActivity.unregisterReceiver( mUsbPlugEvents );
    }

    public int getNumSticks() {
        // noch keine Liste vorhanden
        if (pathAkt == null)
        {
            return 0;
        }
        // kein einziger Stick
        if (pathAkt.length == 0) {
            return 0;
        }
        return pathAkt.length;
    }

    public String getNewStickPath() {

        // noch keine Liste vorhanden
        if (pathAkt == null)
        {
            return null;
        }
        // kein einziger Stick
        if (pathAkt.length == 0) {
            return null;
        }
        // Backup nicht vorhanden, dann ist der letzte der neue
        if ((pathLast == null)) {
            // Without an earlier list the last entry counts as new. Folders appended from a
            // wildcard come last.
            return pathAkt[pathAkt.length - 1];
        }
        if ((pathLast.length == 0)) {
            return pathAkt[pathAkt.length - 1];
        }

        // aktuelle Liste der erkannten Sticks durchlaufen und prüfen, ob aktueller Stick
        // auch im vorhergehenden Check gefunden wurde
        boolean bFound;
        // Returns the first current path missing from the earlier list. It gives null when sticks
        // were only removed.
        for (int i = 0; i < pathAkt.length; i++) {
            bFound = false;
            for (int j = 0; j < pathLast.length; j++)
                if ( pathAkt[i].equals(pathLast[j]) ) bFound = true;
            // der erste nicht vorher vorhandene ist der neue
            if ( (bFound==false) ) return pathAkt[i];
        }
        return null;
    }

    /**
     * Returns the internal array itself, or null when no stick was found.
     */
    public String [] getStickPaths() {
        // Array zum Zugriff auf alle Partitionen (Sticks)

        return pathAkt;
    }

    public void init(Context activ) {
    }

    // ***********************************************************************************************
    // ***********************************************************************************************
    // ***********************************************************************************************

    // prüft in einem eigenen Thread, welche Pfade aus path2Check existieren und lesbar sind;
    // Einträge auf "????-????" werden durch die im Elternverzeichnis gefundenen UUID Ordner ergänzt
    class CheckNumSticks extends java.lang.Thread
    {
        public int numFoundNow;
        boolean [] bFoundI;
        private int lastNumFound;

        CheckNumSticks(int last) {

            // Sized to the list before the wildcard expansion in run(). The expansion replaces it
            // when the list grows.
            bFoundI = new boolean[path2Check == null ? 10 : path2Check.length];
            lastNumFound = last;

        }

        public void run() {

            setName("CheckNumSticks");

            if ( path2Check == null ) return;
            if ( path2Check.length == 0) return;

            for (int i=0; i<path2Check.length; i++) {

                if (path2Check[i].endsWith("????-????")) {
                    // Liste bis einschließlich dieses Eintrags kürzen, gefundene Pfade werden danach angehängt
                    String [] buffList = new String[i+1];
                    for ( int k=0; k<=i; k++ )
                        buffList[k] = path2Check[k];
                    // The list is cut right after the wildcard entry, so anything listed behind it
                    // is never checked. Folders appended on an earlier run are dropped here and
                    // found again.
                    path2Check = buffList;

                    // Elternordner des Stern Konstrukts nach UUID Ordnern durchsuchen
                    String dirStart = path2Check[i].substring(0,path2Check[i].lastIndexOf('/'));
                    String [] directoryList;
                    long startT = System.currentTimeMillis();
                    do {
                        try {
                            sleep(125);
                        } catch (java.lang.InterruptedException E) {
                        }
                        File directory = new File(dirStart);
                        directoryList = directory.list(new FilenameFilter() {
                            // Only 9-character names with the last '-' at index 4 pass, e.g.
                            // "1A2B-3C4D".
                            @Override
                            public boolean accept(File file, String name) {
                                // bei UUID muss ein letztes "-" erscheinen, dann noch xxxx
                                // Länge ok
                                return (
                                        (name.lastIndexOf('-') == (name.length() - 5)) &&
                                                (name.length() == 9)
                                );
                            }
                        });
                    // warten bis etwas gefunden wird, das sich von der letzten Anzahl unterscheidet, höchstens 2,5 Sek
                    } while ( ((startT+2500L) > System.currentTimeMillis()) && ((((directoryList != null) ? directoryList.length : 0) == 0) || (((directoryList != null) ? directoryList.length : 0) == lastNumFound)) );

                    int numDir2Add = ((directoryList != null) ? directoryList.length : 0);
                    // alle unter dem Stern Konstrukt gefundenen Ordner hinten an die path Liste anhängen
                    if (numDir2Add > 0) {
                        buffList = new String[path2Check.length+numDir2Add];
                        for ( int k=0; k<path2Check.length; k++ )
                            buffList[k] = path2Check[k];
                        for ( int k=0; k<directoryList.length; k++ )
                            buffList[path2Check.length+k] = dirStart + "/" + directoryList[k];
                        // ACHTUNG! bFoundI darf nicht rausspringen auf dem Array
                        path2Check = buffList;
                        // Verlängerung des bFoundI Arrays um die Einträge aus dem Directory listing
                        bFoundI = new boolean[path2Check.length];
                    }
                }
            }

            // Stick Mount-Points tun nicht sofort
            int count = 0, // Anzahl der innerhalb der Zeit gefundenen Sticks (bzw. Verzeichnisse)
                wait = 0, // Wartezahler (max. 12, Wartezeit 0,25 sec)
                i;    // zählt die Pfade

            // Up to 12 passes of 250 ms each. Every existing path may add up to 20 list retries of
            // 250 ms each.
            do
            {
                try {
                    sleep(250);
                } catch (java.lang.InterruptedException E) {
                }
                count = 0;
                for ( i = 0; i < path2Check.length; i++) {
                    File directory = new File(path2Check[i]);
                    bFoundI[i] = directory.exists();
                    if (bFoundI[i] == true) {
                        count++;

                        // wenn aufgezähltes Verzeichnis null zurückliefert, dann nochmals Zeit zum
                        // Aufzählen lassen. wenn nach 20 Versuchen noch null, als nicht vorhanden zählen
                        int listLoop = 0;
                        do {
                            String retList[] = directory.list();
                            if (retList == null) {
                                try {
                                    sleep(250);
                                } catch (java.lang.InterruptedException E) {
                                }
                            }
                            else {
                                break;
                            }
                        } while (++listLoop < 20 );
                        // Reaches 20 only when every list() attempt returned null, because a
                        // non-null result breaks out earlier.
                        if (listLoop == 20 ) {
                            bFoundI[i] = false;
                            count--;
                        }
                     }
                }
                wait++;

                // weiter warten solange sich die Anzahl nicht geändert hat; ohne Activity nur ein Durchlauf
            } while ( (count == lastNumFound) && (wait < 12) && (myActivity != null) );

            // Counts existing, listable paths from the extended list, so it can exceed the number
            // of configured entries.
            numFoundNow = count;
        }
    }

}
