package com.garretro.miniphor;

import android.app.Activity;
import java.util.Locale;

public class MainActivity extends Activity {

    Bluetooth bt;
    public Scheme theScheme;
    public Spec_Factory theSpecs;
    Dongle dongle = null;
    double thePitch; // distance from one pixel to the neighbor (microns)



    public class Miniphor {
        boolean bInTopconRecSeq = false; // Special: in a 2 byte sequence

        /**
         * Decodes one IR code per call. Code 39 only arms bInTopconRecSeq, and the next call reads
         * its code from the mask table instead of the key table. A 39 arriving as the second code
         * re-arms the sequence, and any other unlisted second code just ends it.
         */
        void InterpreteTopconIR78(int dwCodeRep)
        {
            int dwCode =0;

            int Code = dwCodeRep;
            if (this.bInTopconRecSeq)
            {
                // second code of a 2 byte sequence: select the mask
                this.bInTopconRecSeq = false;

                // Second code of a 39 sequence: the value picks a mask and its position.
                switch (Code)
                {
                    case 29:
                        theScheme.setMask(1, 1, 0);
                        break;
                    case 30:
                        theScheme.setMask(1, 0, 1);
                        break;
                    case 31:
                        theScheme.setMask(2, 0, 3);
                        break;
                    case 32:
                        theScheme.setMask(4, 0, 3);
                        break;
                    case 33:
                        theScheme.setMask(2, 0, 1);
                        break;
                    case 34:
                        theScheme.setMask(0, 1, 1);
                        break;
                    case 35:
                        theScheme.setMask(2, 1, 1);
                        break;
                    case 37:
                        theScheme.setMask(4, 0, 1);
                        break;
                    case 38:
                        theScheme.setMask(4, 1, 1);
                        break;
                    case 39: // First IR code of a 2 byte Seq
                        this.bInTopconRecSeq = true;
                        break;
                    case 40:
                        theScheme.setMask(1, 1, 1);
                        break;
                    case 41:
                        theScheme.setMask(0, 0, 1);
                        break;
                    case 42:
                        theScheme.setMask(1, 0, 1);
                        break;
                    case 43:
                        theScheme.setMask(2, 0, 1);
                        break;
                    case 44:
                        theScheme.setMask(3, 0, 1);
                        break;
                    case 45:
                        theScheme.setMask(0, 1, 1);
                        break;
                    case 46:
                        theScheme.setMask(1, 1, 1);
                        break;
                    case 47:
                        theScheme.setMask(2, 1, 1);
                        break;
                    case 48:
                        theScheme.setMask(3, 1, 1);
                        break;
                    case 49:
                        theScheme.setMask(0, 2, 1);
                        break;
                    case 50:
                        theScheme.setMask(1, 2, 1);
                        break;
                    case 51:
                        theScheme.setMask(2, 2, 1);
                        break;
                    case 52:
                        theScheme.setMask(3, 2, 1);
                        break;
                    case 53:
                        theScheme.setMask(4, 2, 1);
                        break;
                }

            }
            else
                switch (Code)
                {
                    // Codes 1 to 6 map to screens 0 to 5 of group 4. For example, code 3 gives
                    // screen 2. Each group below subtracts its own first code in the same way.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        theScheme.SetGroup(4);
                        theScheme.setScreen(Code - 1);
                        theSpecs.SetInactive();
                        theScheme.SetMask(0);
                        break;
                    case 7:
                        dwCode = 4304;
                        break;
                    case 8:
                        dwCode = 1004;
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        theScheme.SetGroup(1);
                        theScheme.setScreen(Code - 9);
                        theScheme.SetMask(0);
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        theScheme.SetGroup(3);
                        theScheme.setScreen(Code - 13);
                        theScheme.SetMask(0);
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        theScheme.SetGroup(0);
                        theScheme.setScreen(Code - 17);
                        theScheme.SetMask(0);
                        break;
                    case 21:
                        dwCode = 7104;
                        break;
                    case 22:
                        dwCode = 10004;
                        break;
                    case 23:
                        dwCode = 2036;
                        break;
                    case 24:
                        dwCode = 3237;
                        break;
                    case 25:
                        dwCode = 8437;
                        break;
                    case 26:
                        dwCode = 8037;
                        break;
                    case 27:
                        dwCode = 5037;
                        break;
                    case 28:
                        dwCode = 5237;
                        break;
                    case 31:
                        dwCode = 15037;
                        break;
                    case 32:
                        dwCode = 9084;
                        break;

                    // Toggles mask 3. It turns on only if no spec is active and the matrix is at
                    // least 3 wide. If mask 3 is already on, it may always be turned off. Either
                    // way RG ends up off.
                    case 33:
                        if (!theSpecs.IsActive() && (theScheme.screenShown.matrix.sizeX >= 3 || theScheme.GetMask() == 3))
                        {
                            if (theScheme.GetMask() != 3)
                                theScheme.setMask(3,0,0);
                            else
                                theScheme.setMask(0,0,0);
                            theScheme.SetRG(false);
                        }
                        else
                            dongle.errorBeep();
                        break;

                    // Moves the mask up one row. At row 0 it steps to the previous screen instead.
                    // For masks 1 and 2 it then lands on that screen's last row, which is sizeY -
                    // 1 read after the step.
                    case 35:
                        if (theSpecs.IsActive())
                            dongle.errorBeep();
                        else
                            if (theScheme.getMaskY()>0)
                                theScheme.setMaskY(theScheme.getMaskY()-1);
                            else
                            {
                                if (theScheme.DecrementScreenAkt())
                                {
                                    if (theScheme.GetMask()==1 || theScheme.GetMask()==2)
                                        theScheme.setMaskY(theScheme.screenShown.matrix.sizeY-1);
                                }
                                else
                                    dongle.errorBeep();
                            }
                        break;
                    case 36: // on/off
                        // Locale.US keeps the key number in ASCII digits. rkPwr gives "K48".
                        InterpreteCommand(String.format(Locale.US, "K%d", cRemoteKey.rkPwr));
                        break;
                    // Same toggle as code 33, for mask 2 and the matrix height.
                    case 37:
                        if (!theSpecs.IsActive() && (theScheme.screenShown.matrix.sizeY >= 3 || theScheme.GetMask() == 2))
                        {
                            if (theScheme.GetMask() != 2)
                                theScheme.setMask(2,0,0);
                            else
                                theScheme.setMask(0,0,0);
                            theScheme.SetRG(false);
                        }
                        else
                            dongle.errorBeep();
                        break;
                    // Left and right are passed on as remote keys only while a mask other than 0
                    // or 2 is set.
                    case 38:
                        if (theScheme.GetMask() != 0 && theScheme.GetMask() != 2 && !theSpecs.IsActive())
                        {
                            InterpreteCommand(String.format(Locale.US, "K%d", cRemoteKey.rkLeft));
                        }
                        else
                            dongle.errorBeep();
                        break;
                    case 39: // First IR code of a 2 byte Seq
                        this.bInTopconRecSeq = true;
                        break;
                    case 40:
                        if (theScheme.GetMask() != 0 && theScheme.GetMask() != 2 && !theSpecs.IsActive())
                        {
                            InterpreteCommand(String.format(Locale.US, "K%d", cRemoteKey.rkRight));
                        }
                        else
                            dongle.errorBeep();
                        break;
                    // Same toggle as code 33, for mask 1 and the matrix height.
                    case 41:
                        if (!theSpecs.IsActive() && (theScheme.screenShown.matrix.sizeY >= 3 || theScheme.GetMask() == 1))
                        {
                            if (theScheme.GetMask() != 1)
                                theScheme.setMask(1, 0,0);
                            else
                                theScheme.setMask(0, 0,0);
                            theScheme.SetRG(false);
                        }
                        else
                            dongle.errorBeep();
                        break;
                    // Toggles RG and drops any mask. It needs a matrix at least 3 wide and no
                    // active spec.
                    case 42:
                        if (!theSpecs.IsActive() && (theScheme.screenShown.matrix.sizeX >= 3))
                        {
                            theScheme.SetRG(!theScheme.GetRG());
                            theScheme.setMask(0,0,0);
                        }
                        else
                            dongle.errorBeep();
                        break;
                    // The reverse of code 35. Masks 1 and 2 walk down the rows first. Other masks,
                    // or the last row, step to the next screen and restart at row 0. If there is
                    // no next screen, it beeps and nothing moves.
                    case 43:
                        if (theSpecs.IsActive())
                            dongle.errorBeep();
                        else
                            if (theScheme.GetMask() == 1 || theScheme.GetMask() == 2)
                            {
                                if (theScheme.getMaskY() < theScheme.screenShown.matrix.sizeY - 1)
                                    theScheme.setMaskY(theScheme.getMaskY()+1);
                                else
                                {
                                    if (theScheme.IncrementScreenAkt())
                                        theScheme.setMaskY(0);
                                    else
                                        dongle.errorBeep();
                                }
                            }
                            else
                            {
                                if (theScheme.IncrementScreenAkt())
                                    theScheme.setMaskY( 0);
                                else
                                    dongle.errorBeep();
                            }
                        break;
                    case 44:
                        theScheme.setMask(0,0,0);
                        theScheme.SetRG(false);
                        break;
                    // The last argument runs 0 to 1 here and 0 to 2 for codes 47 to 49.
                    case 45:
                    case 46:
                        theScheme.setMask(2,0, Code-45);
                        break;
                    case 47:
                    case 48:
                    case 49:
                        theScheme.setMask(2,0, Code-47);
                        break;
                    // The middle argument runs 0 to 1 here and 0 to 3 for codes 52 to 55.
                    case 50:
                    case 51:
                        theScheme.setMask(3,Code-50,0);
                        break;
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                        theScheme.setMask(3,Code-52,0);
                        break;

                    // Code 56 returns before the spec, screen and send steps below, so it changes
                    // nothing visible.
                    case 56: // Second Code => reset
                        if (!this.bInTopconRecSeq)
                            return;
                        this.bInTopconRecSeq = false;
                        break;
                }
            // dwCode stays 0 unless the key table picked a spec test. For example, 4304 is padded
            // to five digits and sent as "S0011000s04304". Every other code, including second
            // codes of a sequence, deactivates the specs.
            if (dwCode != 0)
            {
                theSpecs.InterpreteCommand(String.format("S0011000s%05d", dwCode));
            }
            else
                theSpecs.SetInactive();

            // An active spec test and a mask or RG cannot be shown together, so starting a test
            // clears both.
            if (theSpecs.IsActive())
            {
                theScheme.SetRG(false);
                theScheme.setMask(0,0,0);
            }
            // A mask and RG are also exclusive. Any mask left set here turns RG off.
            if (theScheme.GetMask() != 0)
                theScheme.SetRG(false);
            // While the first byte of a pair is pending, nothing is redrawn or sent. The pair
            // produces output only once the second code arrives.
            if (!this.bInTopconRecSeq)
            {
                // The on/off key is the only code that is not followed by CheckForScreenOn(false).
                if (Code!=36) // this code for on/off
                    CheckForScreenOn(false);
                RefreshScreen();
                bt.Send(getSerialDesc());
            }

        }

    } // Miniphor

    /**
     * Several names share a value: rkMenu and rkS0 are both 33, rkPwr and rkS15 are both 48, and
     * rkFree1 to rkFree3 equal rkS4, rkS8 and rkS12. A switch over these keys cannot list both
     * names of a pair.
     */
    public static final class cRemoteKey {

        public static final int rkNone = 0;
        public static final int rkG0 = 1;
        public static final int rkV0 = 2;
        public static final int rkV1 = 3;
        public static final int rkV2 = 4;
        public static final int rkG1 = 5;
        public static final int rkV3 = 6;
        public static final int rkV4 = 7;
        public static final int rkV5 = 8;
        public static final int rkG2 = 9;
        public static final int rkV6 = 10;
        public static final int rkV7 = 11;
        public static final int rkV8 = 12;
        public static final int rkG3 = 13;
        public static final int rkV9 = 14;
        public static final int rkV10 = 15;
        public static final int rkV11 = 16;
        public static final int rkG4 = 17;
        public static final int rkV12 = 18;
        public static final int rkV13 = 19;
        public static final int rkV14 = 20;
        public static final int rkM0 = 21;
        public static final int rkLeft0 = 22;
        public static final int rkUp = 23;
        public static final int rkRight0 = 24;
        public static final int rkM2 = 25;
        public static final int rkLeft = 26;
        public static final int rkOK = 27;
        public static final int rkRight = 28;
        public static final int rkM1 = 29;
        public static final int rkLeft2 = 30;
        public static final int rkDn = 31;
        public static final int rkRight2 = 32;
        public static final int rkMenu = 33;
        public static final int rkS0 = 33;
        public static final int rkS1 = 34;
        public static final int rkS2 = 35;
        public static final int rkS3 = 36;
        public static final int rkS4 = 37;
        public static final int rkS5 = 38;
        public static final int rkS6 = 39;
        public static final int rkS7 = 40;
        public static final int rkS8 = 41;
        public static final int rkS9 = 42;
        public static final int rkS10 = 43;
        public static final int rkS11 = 44;
        public static final int rkS12 = 45;
        public static final int rkS13 = 46;
        public static final int rkS14 = 47;
        public static final int rkS15 = 48;
        public static final int rkPwr = 48;
        public static final int rkFract12 = 61;
        public static final int rkFract10 = 62;
        public static final int rkFract3 = 63;
        public static final int rkLong = 64;
        public static final int rkFract9 = 65;
        public static final int rkFract4 = 66;
        public static final int rkFract6 = 67;
        public static final int rkFract8 = 68;
        public static final int rkFract2 = 60;
        public static final int rkRightLong = 90;
        public static final int rkLeftLong = 92;
        public static final int rkOKLong = 91;
        public static final int rkUpLong = 87;
        public static final int rkDnLong = 95;
        public static final int rkFree1 = 37;
        public static final int rkFree2 = 41;
        public static final int rkFree3 = 45;




    } // class cRemoteKey

    // Schieldata zu Schieleinstellungen
    public class Schieldata
    {
        /**
         * Step counts start at 0 and are set back to 0 only by reset().
         */
        int xSteps = 0;
        int ySteps =0;
        int distance = 1000;  // distance from eye to screen in mm
        int stepsProDpt = 8; // number of steps for 1 Dpt
        double dPixelProStep ;
        int [] supportedTests;

        /**
         * Reads thePitch from the enclosing activity once, when the object is built. A pitch set
         * later takes effect only after reset().
         */
        public Schieldata()
        {
            // The value is distance / (stepsProDpt * 1000) / (thePitch / 10). With the defaults
            // and thePitch 250 this is 1000 / 8000 / 25 = 0.005. A pitch of 0 yields Infinity
            // rather than an exception, because the arithmetic is in double.
            dPixelProStep =(double) distance / ((double)stepsProDpt * 1000)/(((double)thePitch/10));
            supportedTests = new int[]{8037,8137,8237,
                                       8337,8437,8537,8637,
                                       8737,
                                       5037,
                                       5237,
                                       5337,
                                       5137
                                      };
        }
        /**
         * Clears both step counts and recomputes dPixelProStep, so changes to distance,
         * stepsProDpt or thePitch are picked up.
         */
        void reset()
        {
            xSteps = 0;
            ySteps = 0;
            dPixelProStep =(double) distance / ((double)stepsProDpt * 1000)/(((double)thePitch/10));
        }

    } // class Schieldata

}
