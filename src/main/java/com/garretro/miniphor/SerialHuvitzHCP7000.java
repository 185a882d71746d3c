/*
 * Turns text commands arriving on an FTDI serial port into changes of MainActivity's scheme
 * screens and spec display. init opens the port, first at 9600 baud as "HCP7000" and, if that
 * fails, at 57600 baud as "HCP7000L" in a hex-framed mode. It hands MSG_HCP7000Rec and
 * CustomMsgHandler to the port, and the handler calls interpreteHCP7000 for that message.
 * interpreteHCP7000 unwraps framed input, reads a command letter and a two-digit number, and
 * updates group, screen and mask. Those fields persist between calls, so K commands can move the
 * mask one step at a time.
 */
package com.garretro.miniphor;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

public class SerialHuvitzHCP7000 {
    MainActivity myActivity ;
    FTDIModule ftdi = null;
    CustomMsgHandler myMsgHandler;
    /**
     * True once the port was opened through the 57600-baud fallback; interpreteHCP7000 then
     * expects hex-framed payloads instead of plain lines.
     */
    boolean bLawicell = false;
    /**
     * Static, so it is shared by all instances; it keeps the last decoded payload that did not end
     * in '$', so that a '$'-terminated payload can be joined to it.
     */
    static String lastRec = "";

    /**
     * Cached scheme position. A group of -1 means it has not been taken from the scheme yet, which
     * happens on the first call and again after an unknown command letter.
     */
    int group=-1;
    int screen=-1;
    int mask=-1;
    int maskX=0;
    int maskY=0;
    boolean bRG = false;
    /**
     * Column count of the current matrix; it indexes the rows of xtab, so it must stay within
     * 0..5.
     */
    int breite=5;

    /**
     * Column on a five-column scale that survives screen changes. xtab[breite][x5] turns it into a
     * real column: on a width-3 screen x5=4 gives column 2, and on width 5 the value is used
     * unchanged.
     */
    int x5;

    int [][] xtab= {
            {0,0,0,0,0},
            {0,0,0,0,0},
            {0,0,1,2,2},
            {0,0,1,2,2},
            {0,0,1,2,2},
            {0,1,2,3,4}};

    // Huvitz spec index -> spec ID
    int [] SpecEntry = {4304,7104,8037,8437,5337,5137,15437,15037,3237,3605,3705,
            1004,2636,6085,9084,9184,10004,4004 };

    /**
     * Mapped spec ID sent by the last S command, or -1 after any other command; an identical
     * repeated S request switches to changeMapping's alternative.
     */
    int lastReqSpecID;
    int numSameIdRequest;


    /**
     * Pairs of spec IDs handed to changeMapping when the same spec is requested twice in a row.
     */
    int [][] mapTab = {
            {5137,5037},
            {5337,5237},
            {3237,3437},
            {7104,4605},
    };

    SerialHuvitzHCP7000(MainActivity mainActivity) {
        myActivity=mainActivity;
    }

    /**
     * Reuses the handler and stops a running port before restarting it. A return of 0 from start
     * counts as success, and the method returns false only when neither port name could be
     * started.
     */
    public boolean init() {
        if (myMsgHandler == null) {
            myMsgHandler = new CustomMsgHandler(myActivity);
        }
        if (ftdi != null) {
            ftdi.stop();
        } else {
            ftdi = new FTDIModule(myActivity);
        }
        if (ftdi.start("HCP7000",9600,(short)0,(char)13,false,MainActivity.MSG_HCP7000Rec,myMsgHandler) == 0) {
            bLawicell= false;
            return true;
        }
        if (ftdi.start("HCP7000L",57600,(short)0,(char)13,false,MainActivity.MSG_HCP7000Rec,myMsgHandler) == 0) {
            bLawicell= true;
            // In fallback mode it sends three bare carriage returns, then four setup strings via
            // sendE, each after a 25 ms pause; this blocks the calling thread for about 100 ms.
            ftdi.send("\r\r\r");
            try {Thread.sleep(25);} catch (InterruptedException e) {}
            ftdi.sendE("C");
            try {Thread.sleep(25);} catch (InterruptedException e) {}
            ftdi.sendE("s4335");
            try {Thread.sleep(25);} catch (InterruptedException e) {}
            ftdi.sendE("X1");
            try {Thread.sleep(25);} catch (InterruptedException e) {}
            ftdi.sendE("O");
            return true;
        }
        return false;
    }

    /**
     * Also removes queued receive messages; init must run again before any further input is
     * handled.
     */
    public void exit() {
        if (ftdi != null) {
            ftdi.stop();
            ftdi=null;
        }
        if (myMsgHandler != null) {
            myMsgHandler.removeMessages(MainActivity.MSG_HCP7000Rec);
            myMsgHandler =null;
        }
    }


    /**
     * On a three-column screen x5 steps 0, 2, 4, so each step lands on a distinct xtab column (0,
     * 1, 2); other widths step by one.
     */
    private void incX5() {
        x5++;
        if(breite==3) {
            if (x5==1) x5=2;
            if (x5==3) x5=4;
        }
    }
    /**
     * Mirror of incX5: on width 3, x5 steps from 4 to 2 to 0.
     */
    private void decX5() {
        x5--;
        if(breite==3) {
            if (x5==3) x5=2;
            if (x5==1) x5=0;
        }
    }


    /**
     * Returns true when a command was acted on, and false when nothing was read or the input was
     * malformed or refused.
     */
    public boolean interpreteHCP7000 ( ) {
        if (ftdi==null) return false;
        String s=ftdi.getReceivedString();
        if (s==null) return false;
        // Scheme 12 is loaded before parsing, even if the input is then rejected.
        if (myActivity.theScheme.schemeIDloaded !=12) {
            myActivity.theScheme.load(12);
        }

        if (bLawicell) {
            // CAN frame: decode the hex payload bytes
            if (!s.startsWith("t060")) return false;
            if ( s.length()<5) return false;
            char c=s.charAt(4);
            if (c<'0' || c>'9') return false;
            int rawLen=c-'0';
            // The fifth character is the payload byte count, 1 to 9, and two hex digits follow for
            // each byte; "t0602" plus four hex digits yields a two-character payload.
            if (rawLen==0 || s.length()<5+2*rawLen) return false;
            String rawOut="";
            for (int i=0; i<rawLen; i++) {
                c=(char)(Dongle.nibble(s.charAt(5+2*i))*16 +Dongle.nibble(s.charAt(5+2*i+1)));
                rawOut=rawOut.concat(String.format("%c",(int)c));
            }
            // A payload ending in '$' closes a message and is joined to the stored one behind an
            // 'H'. Any other payload is stored and parsed alone, so it passes the header check
            // only if it already holds the whole header.
            if (rawOut.charAt(rawOut.length()-1)!='$') {
                lastRec=rawOut;
                s=rawOut;
            } else {
                s="H"+lastRec+rawOut;
            }
        }

        // Expected form: the header, a command letter, then two decimal digits. "H#0300 3s05"
        // gives c='S' and i=5; non-digit characters are not rejected.
        if (!s.startsWith("H#0300 3")) return false;
        if ( s.length()<11) return false;
        Log.i("Huvitz:",s);
        char c=s.charAt(8);
        if (c>='a' && c<='z') c-=32;
        int i = (s.charAt(9)-'0')*10 +(s.charAt(10)-'0');

        breite =5;
        // On first use, or after an unknown letter, the position is copied from the active scheme;
        // without an active scheme it starts at group 2, screen 0, with no mask.
        if (group==-1) {
            if (myActivity.theScheme.IsActive()) {
                group = myActivity.theScheme.GetGroupAkt();
                screen = myActivity.theScheme.getScreenAkt();
                mask = myActivity.theScheme.GetMask();
                maskX = myActivity.theScheme.getMaskX();
                maskY = myActivity.theScheme.getMaskY();
                bRG = myActivity.theScheme.GetRG();
            } else {
                group = 2;
                screen = 0;
                mask = 0;
                maskX = 0;
                maskY = 0;
                bRG = false;
            }
        }
        breite =myActivity.theScheme.group[group].screen[screen].matrix.sizeX;
        // These resets run before the switch. Repeat detection spans only consecutive S commands,
        // red-green stays on only through consecutive R commands, and the mask survives only
        // consecutive K commands.
        if (c!='S') lastReqSpecID=-1;
        if (c!='R') myActivity.theScheme.SetRG(false);
        if (c!='K') mask=0;

        switch(c) {
            case 'L':
                // L01 changes nothing. L00 blanks the work image, sends "O0" to clients, turns the
                // backlight off and sets the screen-off flags. Any other number selects screen i
                // of group 3.
                if (i==1) {
                    return true;
                }
                if (i==0) {
                    myActivity.theSpecs.SetInactive();
                    myActivity.theWorkImage.Fill(Color.BLACK);
                    myActivity.theWorkImage.Show();
                    myActivity.send2All("O0\r\n");

                    myActivity.dongle.setBacklightOn(false);
                    myActivity.StopSST();
                    myActivity.bScreenOff = true;
                    myActivity.bSSActive= true;
                    return true;
                }
                group=3;
                screen=i;
                break;
            case 'S':
                // The index is looked up in SpecEntry, mapped, and remapped through mapTab when it
                // equals the previous request. This path returns without touching the scheme.
                if (i>=SpecEntry.length) return false;
                String pr;
                int id=SpecEntry[i];
                int id2map=myActivity.theSpecs.getMappedID("Huvitz",id);
                if (id2map==lastReqSpecID) {
                    id2map=myActivity.theSpecs.changeMapping("Huvitz",id,mapTab);
                }
                if (id2map!=lastReqSpecID) {
                    numSameIdRequest=0;
                }
                lastReqSpecID=id2map;
                // The command is ESC, then "S0011000s", then the zero-padded five-digit ID; for
                // example, 5337 gives "...s05337".
                pr=String.format(Locale.US,"%cS0011000s%05d",27,id2map);
                if (myActivity.theSpecs.InterpreteCommand(pr)) {
                    myActivity.StartSST();
                    myActivity.send2All(myActivity.theSpecs.GetSerialDesc());
                    return true;
                }
                return false;
            // O, A, C, W and N each pick a group and use i as the screen index, with no range
            // check here.
            case 'O':
                group=0;
                screen=i;
                break;
            case 'A':
                group=4;
                screen=i;
                break;
            case 'C':
                group=2;
                screen=i;
                break;
            case 'W':
                group=1;
                screen=i;
                break;
            case 'N':
                group=3;
                screen=i;
                break;
            case'R':
                if (!myActivity.theScheme.IsActive()) return false;
                myActivity.theScheme.SetRG(!myActivity.theScheme.GetRG());
                break;
            case'K':
                if (!myActivity.theScheme.IsActive()) return false;
                // i gives the direction. 0 and 2 start a type 1 mask at the first or last column,
                // 3 starts a type 2 mask at row 1, 1 and 5 move up and down, 4 and 6 move left and
                // right. Any other command resets mask to 0, so the first K after it sees mask 0.
                switch(i) {
                    case 0:
                        mask=1;
                        maskX=0;
                        maskY=0;
                        x5=0;
                        break;
                    case 1:
                        //up
                        if (mask==0) {
                            mask=2;
                            maskY=0;
                            break;
                        }
                        if (maskY>0) {
                            maskY--;
                            break;
                        }
                        // At the top row the mask moves to the previous screen, on its last row
                        // unless the mask is type 3. The column is recomputed from x5, so it stays
                        // aligned when the width differs.
                        if (screen>0) {
                            screen--;
                            breite =myActivity.theScheme.group[group].screen[screen].matrix.sizeX;
                            maskY=(mask!=3)? myActivity.theScheme.group[group].screen[screen].matrix.sizeY -1 :0;
                            maskX=xtab[breite][x5];
                        }
                        break;
                    case 2:
                        mask=1;
                        maskX=myActivity.theScheme.group[group].screen[screen].matrix.sizeX -1;
                        x5=4;
                        maskY=0;
                        break;
                    case 3:
                        mask=2;
                        maskX=0;
                        maskY=1;
                        if (1>=myActivity.theScheme.group[group].screen[screen].matrix.sizeY) maskY=0;
                        break;
                    case 4:
                        //left
                        if (mask==0 || mask==2) {
                            mask=3;
                            maskX=0;
                            x5=0;
                            break;
                        }
                        // Steps left and wraps from column 0 to the last column, with x5 reset to
                        // 4.
                        maskX--;
                        decX5();
                        if (maskX<0) {
                            maskX = myActivity.theScheme.group[group].screen[screen].matrix.sizeX -1;
                            x5=4;
                        }
                        break;
                    case 5 :
                        //down
                        if (mask==0) {
                            mask=2;
                            maskY=myActivity.theScheme.group[group].screen[screen].matrix.sizeY-1;
                            break;
                        }
                        // A type 3 mask moves to the next screen, keeping its column; on the last
                        // screen it stays put.
                        if (mask==3) { //hex
                            if (screen<myActivity.theScheme.group[group].screenCount-1) screen++;
                            breite =myActivity.theScheme.group[group].screen[screen].matrix.sizeX;
                            maskX=xtab[breite][x5];
                            break;
                        }
                        // Types 1 and 2 move down a row and, below the last row, go to row 0 of
                        // the next screen.
                        if (mask==1 || mask==2) { //highlight
                            if (maskY<(myActivity.theScheme.group[group].screen[screen].matrix.sizeY -1)) {
                                maskY++;
                                break;
                            }
                            if (screen<myActivity.theScheme.group[group].screenCount-1) {
                                screen++;
                                breite =myActivity.theScheme.group[group].screen[screen].matrix.sizeX;
                                maskY=0;
                                maskX=xtab[breite][x5];
                            }
                            break;
                        }
                        break;
                    case 6 :
                        //right
                        if (mask==0 || mask==2) {
                            mask=3;
                            maskX=breite -1 ;
                            x5=4;
                            break;
                        }
                        // Steps right and wraps past the last column back to column 0.
                        maskX++;
                        incX5();
                        if (maskX>= breite) {
                            maskX=0;
                            x5=0;
                        }
                        break;
                }
                break;
            default:
                // An unknown letter clears group, so SetGroup is skipped and the next call
                // re-reads the position from the scheme.
                group=-1;
                break;
        }
        // Applies whichever fields are set; mask is 0 after any non-K command, so such commands
        // clear the mask. It then deactivates specs, restarts SST, redraws and reports.
        if (group!=-1) myActivity.theScheme.SetGroup(group);
        if (screen!=-1) myActivity.theScheme.setScreen(screen);
        if (mask!= -1) myActivity.theScheme.setMask(mask,maskX,maskY);

        myActivity.theSpecs.SetInactive();
        myActivity.StartSST();
        myActivity.theScheme.show();
        myActivity.send2All(myActivity.theScheme.GetSerialDesc());
        return true;
    }

    /**
     * The constructor ignores its argument. The no-argument Handler constructor binds to the
     * Looper of the thread that first called init, so interpreteHCP7000 runs on that thread.
     */
    class CustomMsgHandler extends Handler {
        CustomMsgHandler( MainActivity mainActivity) {

        }

        @Override
        public void handleMessage( Message msg ) {
            if ( msg.what == MainActivity.MSG_HCP7000Rec ) {
                interpreteHCP7000();
            }
        }
    };
}
