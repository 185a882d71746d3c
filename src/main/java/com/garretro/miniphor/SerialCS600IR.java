package com.garretro.miniphor;

import android.os.Message;

/**
 * Infrared variant of SerialCS600: the same CS600 telegrams arrive through an FTDI infrared
 * receiver ("CS600IR"). It needs no licence, it is there when its receiver is found; License then
 * grants scheme 15. Received data goes to its own handler as MSG_CSPOLA_IR_REC.
 */
public class SerialCS600IR extends SerialCS600 {

    SerialCS600IR(MainActivity activity) {
        super(activity);
    }

    @Override
    public boolean init() {
        if(myMsgHandler==null) {
            myMsgHandler = new IRMsgHandler(myActivity);
        }
        if(ftdi!=null) {
            ftdi.stop();
        }else{
            ftdi = new FTDIModule(myActivity);
        }

        // received data is delivered to the handler as message 39, terminated by EOT
        if(ftdi.start("CS600IR", 2400, (short)0, EOT, false, MainActivity.MSG_CSPOLA_IR_REC, myMsgHandler)==0) return true;
        return false;
    }

    @Override
    public void exit() {
        if(myMsgHandler!=null) {
            myMsgHandler.removeMessages(MainActivity.MSG_CSPOLA_IR_REC);
        }
        super.exit();
    }

    class IRMsgHandler extends CustomMsgHandler {
        IRMsgHandler(MainActivity activity) {
            super(activity);
        }
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MainActivity.MSG_CSPOLA_IR_REC) interpreteCSPola600();
        }
    }
}
