/*
 * Receives four-character command strings over a serial link opened through FTDIModule and turns
 * each one into either a test display or a scheme display on MainActivity. init starts the link
 * together with a CustomMsgHandler, and every MSG_CVTRec message that handler receives calls
 * interpreteCVT. interpreteCVT decodes the last two characters as a hex command number. Test
 * commands produce an ID that is mapped and sent to theSpecs as an escape command. Scheme commands
 * change the group, screen, mask and mask position fields, which persist across calls and are then
 * applied to theScheme. lastReqSpecID carries the previous test ID between calls for the Ishihara
 * stepping and the mapping switch.
 */
package com.garretro.miniphor;

import android.os.Handler;
import android.os.Message;

import java.util.Locale;

/**
 * Keeps the scheme navigation state between received commands; group starts at -1 so that the
 * first interpreteCVT call can seed all of it from theScheme.
 */
public class SerialCVTIR {

    /**
     * Null until init runs and again after exit; interpreteCVT returns false while it is null.
     */
    FTDIModule ftdi;
    CustomMsgHandler myMsgHandler;
    MainActivity myActivity;

    int group, screen, mask;
    /**
     * Mask position within the current screen's matrix, column then row; commands 66, 71 and 74
     * step it within matrix.sizeX and matrix.sizeY.
     */
    int maskX, maskY;
    boolean bRG;

    /**
     * Test ID shown by the last test command, or -1 after a scheme command; as an int field it
     * starts at 0.
     */
    int lastReqSpecID;


    //Umsetzung MAP-TID in CVT-TID
    int[][] mapTab = {
            {5337, 5137, 5237, 5037},
            {3237, 3037},
            {8437, 8037},
            {2937, 2837},
    };

    /**
     * 24 IDs in display order; getNextIshiTID walks this order and wraps from the last entry back
     * to 17000.
     */
    private int[] ishiTafelTID = {
            17000, 17004, 17005,
            17100, 17104, 17105,
            17200, 17204, 17205,
            17300, 17304, 17305,
            17400, 17404, 17405,
            17500, 17504, 17505,
            17600, 17604, 17605,
            17700, 17704, 17705
    };

    /**
     * Only stores the activity and resets the state; the serial link stays closed until init is
     * called.
     */
    SerialCVTIR(MainActivity activity){
        ftdi = null;
        group = -1;
        screen = -1;
        mask = -1;
        maskX = 0;
        maskY = 0;
        bRG = false;
        myActivity = activity;
    }

    //------------------------------------------------------------------------
    // init() - Initialisierung des FTDIModuls
    //------------------------------------------------------------------------
    public boolean init(){

        // The handler is created once and reused across repeated init calls, so received messages
        // always reach the same object.
        if(myMsgHandler == null) {
            myMsgHandler = new CustomMsgHandler(myActivity);
        }

        // A second init call stops the running module and restarts it rather than creating another
        // one.
        if (ftdi != null) {
            ftdi.stop();
        } else {
            ftdi = new FTDIModule(myActivity);
        }

        // start returning 0 is the only case in which init returns true.
        int iRet =
                ftdi.start(
                        "CVT",
                        38400,
                        (short)0,
                        '\r',
                        false,
                        MainActivity.MSG_CVTRec,
                        myMsgHandler);

        if(iRet == 0){
            return true;
        }else{
            return false;
        }
    }

    //------------------------------------------------------------------------
    // exit() - Schließen des FTDIModuls
    //------------------------------------------------------------------------
    public void exit(){

        // Both fields are nulled so that a later init builds a fresh module and handler; removing
        // queued MSG_CVTRec messages stops interpreteCVT from running after exit.
        if (ftdi != null) {
            ftdi.stop();
            ftdi = null;
        }
        if(myMsgHandler != null){
            myMsgHandler.removeMessages(MainActivity.MSG_CVTRec);
            myMsgHandler = null;
        }
    }


    //Index der Tafel in der Ishihara-Serie
    //falls nicht Teil der Serie -> -1
    private int getIshiharaTafelIndex(int ID){
        // Linear search that returns the first matching position.
        int i;
        for(i = 0; i < ishiTafelTID.length; i++){
            if(ishiTafelTID[i] == ID){
                return i;
            }
        }
        return -1;
    }

    //Bestimme das nächste Test-ID aus der Ishihara-Serie
    private int getNextIshiTID(int ID){
        // An ID missing from the table gives index -1, so the next ID is the first entry, 17000;
        // the last entry, 17705, gives index 24, which wraps to 0.
        int iRet = getIshiharaTafelIndex(ID) + 1;
        if(iRet >= ishiTafelTID.length){
            iRet = 0;
        }
        return ishiTafelTID[iRet];
    }

    /**
     * Only a range check, so an ID such as 17001 that is absent from ishiTafelTID still counts,
     * and stepping from it restarts at 17000.
     */
    private boolean isIshihara(int ID){
        if(ID >= 17000){
            if(ID <= 17705){
                return true;
            }
        }
        return false;
    }

    //------------------------------------------------------------------------
    // interpreteCVT()
    //------------------------------------------------------------------------
    public boolean interpreteCVT(){

        if(ftdi == null)
            return false;

        String s;
        s = ftdi.getReceivedString();  //Daten holen

        if (s == null) {
            return false;
        }

        // Scheme 16 is loaded before any command is handled, so the group and screen tables read
        // below belong to it.
        if (myActivity.theScheme.schemeIDloaded != 16) {
            myActivity.theScheme.load(16);
        }

        int tid = -1;
        int cmdVal;
        int len = s.length();
        // Strings of any length other than four are dropped without changing state.
        if (len != 4) {
            return false;
        }

        //String Parsen und Kommando ermitteln
        int d1 = (int)s.charAt(2);
        int d2 = (int)s.charAt(3);
        if(d1 >= 97){
            d1 = d1 - 97 + 10;
        }else{
            d1 = d1 - 48;
        }
        d1 = d1 * 16;

        if(d2 >= 97){
            d2 = d2 - 97 + 10;
        }else{
            d2 = d2 - 48;
        }
        cmdVal = d1 + d2;

        // On the first handled command the state is taken from theScheme if it is active;
        // otherwise it falls back to group 2, screen 0, mask 0.
        if(group == -1){  //Erster Aufruf
            if(myActivity.theScheme.IsActive()){
                group   = myActivity.theScheme.GetGroupAkt();
                screen  = myActivity.theScheme.getScreenAkt();
                mask    = myActivity.theScheme.GetMask();
                maskX   = myActivity.theScheme.getMaskX();
                maskY   = myActivity.theScheme.getMaskY();
                bRG     = myActivity.theScheme.GetRG();
            }else{
                //Voreinstellung
                group   = 2;
                screen  = 0;
                mask    = 0;
                maskX   = 0;
                maskY   = 0;
                bRG     = false;
            }
        }

        // bRG is cleared on every command, so only command 73 leaves it true when the scheme is
        // shown.
        bRG = false;

        // Commands 0 to 20 mostly pick a group and screen with mask 0, others set tid for a test,
        // 64 to 74 change or move the mask, and 78 turns the screen off. Values without a case
        // reach default and return false without changing the display.
        switch(cmdVal){
            case 0:  //LC
                group = 2;
                screen = 0;
                mask = 0;
                break;
            case 1:  //mLC
                group = 1;
                screen = 0;
                mask = 0;
                break;
            case 2:  //LS-
                group = 3;
                screen = 0;
                mask = 0;
                break;
            case 3:  //NORM
                group = 0;
                screen = 0;
                mask = 0;
                break;
            case 4:  //LC-R
                group = 2;
                screen = 1;
                mask = 0;
                break;
            case 5:  //mLC-R
                group = 1;
                screen = 1;
                mask = 0;
                break;
            case 6:  //LS-R
                group = 3;
                screen = 1;
                mask = 0;
                break;
            case 7:  //NORM-R
                group = 0;
                screen = 1;
                mask = 0;
                break;
            case 8:  //LC-G
                group = 2;
                screen = 2;
                mask = 0;
                break;
            case 9:  //mLC-G
                group = 1;
                screen = 2;
                mask = 0;
                break;
            case 10:  //LS-G
                group = 3;
                screen = 2;
                mask = 0;
                break;
            case 11:  //NORM-G
                group = 0;
                screen = 2;
                mask = 0;
                break;
            case 12:  //LC-B
                group = 2;
                screen = 3;
                mask = 0;
                break;
            case 13:  //mLC-B
                group = 1;
                screen = 3;
                mask = 0;
                break;
            case 14:  //LS-B
                group = 3;
                screen = 3;
                mask = 0;
                break;
            case 15:  //BlueYellow
                tid = 7004;  //BlueYellow
                break;
            case 16:  //LC-Y
                group = 2;
                screen = 4;
                mask = 0;
                break;
            case 17:  //mLC-Y
                group = 1;
                screen = 4;
                mask = 0;
                break;
            case 18:  //LS-Y
                tid = 4304;  //LS-Y
                break;
            case 19:  //TNO1
                tid = 1004;  //TNO1
                break;
            case 20:  //LC-P
                group = 2;
                screen = 5;
                mask = 0;
                break;
            case 21:  //LAB
                tid = 8437;  //LAB
                break;
            case 22:  //RG-blau-rosa
                tid = 5337;  //RG-blau-rosa
                break;
            case 23:  //Cyan
                tid = 3237;  //Cyan
                break;
            case 25:  //Neutral.
                tid = 4004;  //Neutral.
                break;
            case 26:  //futsch (farbschwach)
                tid = 15037;  //RG-indifferent
                break;
            case 27:  //futsch (S/blau)
                tid = 9084;  //Cyan
                break;
            case 30:  //Ishi.
                // Repeating command 30 steps through the table: 17000 is followed by 17004, and
                // 17705 is followed by 17000 again.
                if(isIshihara(lastReqSpecID)){
                    tid = getNextIshiTID(lastReqSpecID);
                }else{
                    tid = 17000;   //Ishi. -> Erste Tafel
                }
                break;
            case 31:
                tid = 20405;
                break;

            case 64:  //S< -- Groesser (Farbmodell)
                mask = 3;
                maskX = 0;
                maskY = 0;
                break;
            case 66:  //S< -- zurueck
                // At row 0 this goes back to the previous screen, landing on its last row unless
                // mask is 3 (with sizeY 3 that gives maskY 2). At row 0 of screen 0 nothing
                // changes.
                if(maskY == 0){
                    if(screen > 0){
                        screen--;
                        maskX = 0;
                        if(mask != 3)
                            maskY = myActivity.theScheme.group[group].screen[screen].matrix.sizeY-1;
                    }
                }else{
                    maskX = 0;
                    maskY--;
                }
                break;
            case 68:  //S< -- Sensor 1 (mittig)
                mask = 2;
                maskX = 0;
                maskY = 0;
                break;
            case 71:  //move up
                // Steps column, then row, then screen, and stops at the last screen. With sizeX 3
                // and sizeY 2, (2,0) becomes (0,1), and (2,1) becomes (0,0) on the next screen.
                if(maskX < (myActivity.theScheme.group[group].screen[screen].matrix.sizeX-1)){
                    maskX++;
                }else{
                    if(maskY < (myActivity.theScheme.group[group].screen[screen].matrix.sizeY-1)){
                        maskX = 0;
                        maskY++;
                    }else{
                        if(screen < myActivity.theScheme.group[group].screenCount-1){
                            screen++;
                            maskX = 0;
                            maskY = 0;
                        }
                    }
                }
                break;
            case 72:  //down
                mask = 1;
                maskX = 0;
                maskY = 0;
                break;
            case 73:  //Right
                bRG = true;
                mask = 0;
                maskX = 0;
                maskY = 0;
                break;
            case 74:  //Left
                // With mask 3 the row never advances, so each command goes straight to the next
                // screen; on the last screen nothing changes.
                if((maskY < (myActivity.theScheme.group[group].screen[screen].matrix.sizeY-1)) && (mask != 3)  ){
                    maskX = 0;
                    maskY++;
                }else{
                    if(screen < myActivity.theScheme.group[group].screenCount-1){
                        screen++;
                        maskX = 0;
                        maskY = 0;
                    }
                }
                break;
            case 75:  //TNO-BY
                tid = 2636;  //TNO-BY
                break;
            case 78:  //screen off
                // This path returns early and leaves lastReqSpecID and the scheme state untouched.
                myActivity.theSpecs.SetInactive();
                myActivity.theWorkImage.Fill(0xff000000);
                myActivity.theWorkImage.Show();
                myActivity.send2All("O0\r\n");   //alles aus
                myActivity.dongle.setBacklightOn(false);
                myActivity.StopSST();
                myActivity.bScreenOff = true;
                myActivity.bSSActive = true;
                return true;
            case 79: //screen on -> MAP-Briggs
                tid = 4404;  //MAP-Briggs
                break;

            case 88:  //CFD
                tid = 6287;  //CFD
                break;
            case 89:  //CCFT-BY
                tid = 2937;
                break;
            case 90:  //B-Y
                tid = 2036;
                break;
            case 91:  //TNO-RG
                tid = 10004;  //TNO-RG
                break;

            default:
                return false;
        }

        //Test oder Schema?
        if(tid != -1){  //-> Test
            // Ishihara IDs skip the mapping so that the table order is kept.
            if(!isIshihara(tid)){
                //Mapping f. CVT?
                int iCVTTid = myActivity.theSpecs.getMappedID("CVT", tid); //Mapping[tid] -> CVT-ID?
                // When the mapped ID equals the test already shown, changeMapping is asked for
                // another ID using mapTab; otherwise the mapped ID is used as is.
                if(iCVTTid == lastReqSpecID){
                    tid = myActivity.theSpecs.changeMapping("CVT", tid, mapTab); //Mapping wechseln
                }else{
                    tid = iCVTTid;
                }
            }

            lastReqSpecID = tid;

            int id = tid;
            //Test anzeigen
            // S0011000sXXXXX
            String c = String.format(Locale.US, "%cS0011000s%05d", 0x1b, id);
            // If theSpecs rejects the command, false is returned, but lastReqSpecID already holds
            // the new tid.
            if(myActivity.theSpecs.InterpreteCommand(c)){
                myActivity.StartSST();
                myActivity.send2All(myActivity.theSpecs.GetSerialDesc());
            }else{
                return false;
            }

        }else{  //-> Schema
            // Resetting this to -1 makes the next Ishihara command start at 17000.
            lastReqSpecID = -1;

            //Schema anzeigen
            if(group != -1)
                myActivity.theScheme.SetGroup(group);
            if(screen != -1)
                myActivity.theScheme.setScreen(screen);
            if(mask != -1)
                myActivity.theScheme.setMask(mask, maskX, maskY);
            myActivity.theScheme.SetRG(bRG);

            myActivity.theSpecs.SetInactive();

            myActivity.StartSST();
            myActivity.theScheme.show();
            myActivity.send2All(myActivity.theScheme.GetSerialDesc());
        }

        return true;
    }

    //------------------------------------------------------------------------
    // Handler f. Messages von FTDIModule
    //------------------------------------------------------------------------
    class CustomMsgHandler extends Handler {

        /**
         * The activity argument is not used; the no-argument Handler constructor binds to the
         * Looper of the thread that creates it, which is the thread that calls init.
         */
        @SuppressWarnings("unused")
        CustomMsgHandler(MainActivity activity){
            //nothing to do
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Only MSG_CVTRec is acted on, and the boolean returned by interpreteCVT is ignored
            // here.
            switch(msg.what)
            {
                case MainActivity.MSG_CVTRec:
                    interpreteCVT();
                    break;
                default:
                    break;
            }
        }
    }
}
