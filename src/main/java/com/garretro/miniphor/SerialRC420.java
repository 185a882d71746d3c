/*
 * Maps four-digit "SC" codes from an FTDI serial port to scheme screens or spec displays on
 * MainActivity. init opens the port only when the serial license value is 5, and CustomMsgHandler
 * calls interpreteRC420 for MSG_RC420Rec; exit stops the port and clears pending messages. Code
 * 5100 blanks the screen, codes whose second digit is 5 or 6 are looked up in sondercode, and
 * every other code is decoded into group, screen, mask type and mask cell.
 */
package com.garretro.miniphor;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import java.util.Locale;

public class SerialRC420 {

    MainActivity myActivity;
    FTDIModule ftdi = null;
    CustomMsgHandler myMsgHandler;

    /**
     * Flat pairs: a received code at each even index, followed by its spec ID; 3545 maps to 3237.
     */
    int [] sondercode= {3500,4204,
                        3505,7104,
                        3560,4104,
                        3520,9084,
                        3515,6085,
                        3600,1004,
                        3555,5037,
                        3620,10004,
                        3550,5337,
                        3530,8037,
                        3525,8437,
                        3535,15437,
                        3545,3237,
                        3605,2636,
                        3540,15037,
                        3610,3605,
                        3615,3705,
                        3565,22300,
                        3510,9184
    };

    int zufallI=0;

    SerialRC420(MainActivity c) {
        myActivity=c;
    }

    public void init( ) {
        if (myActivity.theLicenses.serialLicense()!=5) return;
        if (myMsgHandler == null) {
            myMsgHandler = new SerialRC420.CustomMsgHandler(myActivity);
        }
        if (ftdi != null) {
            ftdi.stop();
        } else {
            ftdi = new FTDIModule(myActivity);
        }
        // The terminator is passed as char 69, and the start result is not checked.
        ftdi.start("RC420",9600,(short)0,(char)69,false,MainActivity.MSG_RC420Rec,myMsgHandler);
    }

    public void exit() {
        if (ftdi != null) {
            ftdi.stop();
            ftdi=null;
        }
        if (myMsgHandler != null) {
            myMsgHandler.removeMessages(MainActivity.MSG_RC420Rec);
            myMsgHandler =null;
        }
    }


    /**
     * Returns 0 when handled, -1 for missing, short or non-"SC" input, and -3 for a special code
     * missing from the table.
     */
    public int interpreteRC420() {
        String inStr;
        int i = 0;

        inStr=ftdi.getReceivedString();
        if (inStr==null) return -1;
        if (inStr.length()<6) return -1;
        char []cInStr=new char[inStr.length()];
        inStr.getChars(0,inStr.length(),cInStr,0);
        if (cInStr[0]!='S') return -1;
        if (cInStr[1]!='C') return -1;

        if (myActivity.theScheme.schemeIDloaded !=14) {
            myActivity.theScheme.load(14);
        }

        // The four characters after "SC" form a decimal code, so "SC1207" gives 1207; they are not
        // checked to be digits.
        i=(cInStr[2]-'0')*1000+(cInStr[3]-'0')*100+(cInStr[4]-'0')*10+cInStr[5]-'0';
        if (i==5100) {
            myActivity.theSpecs.SetInactive();
            myActivity.theWorkImage.Fill(Color.BLACK);
            myActivity.theWorkImage.Show();
            myActivity.send2All("O0\r\n");

            myActivity.dongle.setBacklightOn(false);
            myActivity.StopSST();
            myActivity.bScreenOff = true;
            myActivity.bSSActive= true;
            return 0;
        }
        // Every code except 5100 turns the backlight back on.
        myActivity.dongle.setBacklightOn(true);

        if (cInStr[3]=='5' || cInStr[3]=='6') {
            // sondercode holds pairs: received code, spec ID
            int k=0;
            while (k<sondercode.length) {
                if (sondercode[k]==i) {
                    myActivity.theSpecs.InterpreteCommand( String.format(Locale.US, "S0011000s%05d",sondercode[k+1]));
                    myActivity.theScheme.SetInactive();
                    myActivity.send2All(myActivity.theSpecs.GetSerialDesc());
                    return 0;
                }
                k+=2;
            }
            return -3;
        }

        // The last two digits, nr, give the cell. nr=7 gives cx=1, cy=0; nr=12 gives cx=1, cy=1;
        // nr=23 gives cx=3, cy=1.
        int nr = (cInStr[4]-'0')*10+cInStr[5]-'0';
        int cx = nr %5;
        if (nr<15) cx /=2;
        int cy = (nr>=15)? ((nr%15)/5) : ((nr<10)?0:1);

        boolean bRG=false;
        int maskTyp=0;
        // The first digit picks the mask type and zeroes the axis that type ignores; '4' turns
        // red-green on with mask type 0.
        switch(cInStr[2]) {
            case '0': maskTyp=1;
                break;
            case '1': maskTyp=2;cx=0;
                break;
            case '2': maskTyp=3;cy=0;
                break;
            case '3': maskTyp=0;cx=0;cy=0;
                break;
            case '4': maskTyp=0;bRG=true;
                break;
            default:
                break;
        }
        // The second digit selects the group; any other digit leaves group 0.
        int gruppe=0;
        if      (cInStr[3]=='0') gruppe=2;
        else if (cInStr[3]=='1') gruppe=4;
        else if (cInStr[3]=='2') gruppe=3;
        else if (cInStr[3]=='3') gruppe=1;


        // The screen is nr/15, plus one for groups 2 and 0 once nr≥5. nr=7 in group 2 gives screen
        // 1, and nr=20 in group 4 gives screen 1.
        int s=nr/15;
        if ((gruppe==2 || gruppe==0)  && nr>=5) s++;


        myActivity.theScheme.SetGroup(gruppe);
        myActivity.theScheme.setScreen(s);
        myActivity.theScheme.SetRG(bRG);
        myActivity.theScheme.setMask(maskTyp,cx,cy);

        // Renders through screenHelper onto the work image, then reports and restarts SST.
        myActivity.screenHelper.setDefaults();
        myActivity.theScheme.GetImage(myActivity.theWorkImage);
        myActivity.screenHelper.setTestzeichen(myActivity.theWorkImage);
        myActivity.screenHelper.show();

        myActivity.send2All(myActivity.theScheme.GetSerialDesc());
        myActivity.StartSST();
        return 0;
    }

    /**
     * Forwards only MSG_RC420Rec, on the Looper of the thread that first called init.
     */
    class CustomMsgHandler extends Handler {
        CustomMsgHandler( MainActivity mainActivity) {

        }

        @Override
        public void handleMessage( Message msg ) {
            if ( msg.what == MainActivity.MSG_RC420Rec ) {
                interpreteRC420();
            }
        }
    };

}
