package com.garretro.miniphor;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

public class SerialCS600 {
    public static final char SOH = '\u0001';
    public static final char EOT = '\u0004';

    MainActivity myActivity;
    FTDIModule ftdi = null;
    CustomMsgHandler myMsgHandler;
    int zufallI = 0;

    SerialCS600(MainActivity activity) {
        myActivity = activity;
    }

    public boolean init() {
        if(myActivity.theLicenses.serialLicense() != 4) return false;

        if(myMsgHandler==null) {
            myMsgHandler = new CustomMsgHandler(myActivity);
        }
        if(ftdi!=null) {
            ftdi.stop();
        }else{
            ftdi = new FTDIModule(myActivity);
        }

        // received data is delivered to the handler as message 38, terminated by EOT
        if(ftdi.start("USB Serial Converter", 2400, (short)0, EOT, false, MainActivity.MSG_CSPOLA_REC, myMsgHandler)==0) return true ;
        return false;
    }

    public void exit() {
        if(ftdi!=null) {
            ftdi.stop();
            ftdi = null;
        }
        if(myMsgHandler!=null) {
            myMsgHandler.removeMessages(MainActivity.MSG_CSPOLA_REC);
            myMsgHandler = null;
        }
    }

    class CustomMsgHandler extends Handler {
        CustomMsgHandler(MainActivity activity) {
        }
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case MainActivity.MSG_CSPOLA_REC:
                    interpreteCSPola600();
                    break;
                default:
                    break;
            }
        }
    }

    // Parses a "[SOH]CE..." command: characters 3-4 hold the command number, 6-7 a parameter,
    // 9 a single digit, 10-11 and 12-14 further numbers. The result is either a spec command
    // or a scheme image whose decimal digits in imageScheme are valid where imageFlags is set.
    public int interpreteCSPola600() {
        int zeichen;
        String cCS600 = ftdi.getReceivedString();
        zeichen = cCS600.length();
        char[] cCS = new char[zeichen];
        cCS600.getChars(0,cCS600.length(),cCS,0);
        int ende = 0;
		long imageFlags = 0;
		long imageScheme = 0;
		boolean randomNow = false;
		boolean specCommand = false;
		if(cCS.length < 5) return -1;
		if(cCS[0] != SOH) return -1;
		if(cCS[1] != 'C') return -1;
		if(cCS[2] != 'E') return -1;
		if(myActivity.theScheme.schemeIDloaded != 13) {
			myActivity.theScheme.load(13);
		}

		for(ende = 0; ende < cCS.length && cCS[ende] != EOT; ende++) {
		}
		int nI = myActivity.theScheme.getScreenAkt();
		int nG = myActivity.theScheme.GetGroupAkt();
		int nMaskMode = myActivity.theScheme.GetMask();
		int nMX = myActivity.theScheme.getMaskX();
		int nMY = myActivity.theScheme.getMaskY();
		int cs = 0, code = 0, digit = 0, number = 0;
		if(cCS[3] != ' ')
			cs = ((int) cCS[3] - 48) * 10;
		if(cCS[4] != ' ')
			cs += ((int) cCS[4]) - 48;
		int delay = 0;
		if(ende > 7) {
			if(cCS[6] != ' ')
				delay = ((int) cCS[6] - 48) * 10;
			if(cCS[7] != ' ')
				delay += ((int) cCS[7]) - 48;
		}
		if(ende > 9) {
			if(cCS[9] != ' ')
				digit = ((int) cCS[9]) - 48;
		}
		if(ende > 11) {
			if(cCS[10] != ' ')
				code = ((int) cCS[10] - 48) * 10;
			if(cCS[11] != ' ')
				code += ((int) cCS[11] - 48) * 1;
		}
		if(ende > 14) {
			if(cCS[12] != ' ')
				number = ((int) cCS[12] - 48) * 100;
			if(cCS[13] != ' ')
				number += ((int) cCS[13] - 48) * 10;
			if(cCS[14] != ' ')
				number += ((int) cCS[14] - 48) * 1;
		}
        Log.i("CS600",String.format("[SOH]CE%2d[CR]%2d[CR]%d%2d%3d\r\n", cs, delay, digit, code, number));
        // Szenariumstart
		if(cs == 0) {
			if(delay == 1) {
				randomNow = true;
			}else if(delay == 6 & digit == 0) {
                int x = number % 4;
                if (x == 0 && number <= 24) {
                    imageScheme = 40000000L + (number / 4 - 1) * 1000000 + code * 10;
                    imageFlags = 11111111L;
                } else if (number == 3 || number == 7 || number == 11 || number == 15 || number == 120 || number == 121) {
					if (number == 3)
						x = 2;
					else if (number == 7)
						x = 4;
					else if (number == 11)
						x = 5;
					else if (number == 15)
						x = 6;
					else if (number == 120)
						x = 0;
					else
						x = 1;
					imageScheme = 10000000L + x * 1000000 + code * 10;
					imageFlags = 11111111L;
				} else if (x == 3 && number >= 19 && number <= 31) {
					imageScheme = 30000000L + (number - 19) / 4 * 1000000 + code * 10;
                    imageFlags = 11111111L;
                } else if (x == 2 && number <= 14) {
					imageScheme = 0L + (number - 2) / 4 * 1000000 + code * 10;
					imageFlags = 11111111L;
				}
			}
		}else if(cs == 2) {
			imageFlags = 11111101L;
			imageScheme = 0L;
		}else if(cs == 3) {
			imageFlags = 11111101L;
			imageScheme = 12000000L;
		}else if(cs == 4) {
			imageFlags = 11111101L;
			imageScheme = 40000000L;
		}else if(cs == 6) {
			imageFlags = 11111101L;
			imageScheme = 1000000L;
		}else if(cs == 7) {
			imageFlags = 11111101L;
			imageScheme = 13000000L;
		}else if(cs == 8) {
			imageFlags = 11111101L;
			imageScheme = 41000000L;
		}else if(cs == 9) {
			imageScheme = 15237L;
			specCommand = true;
		}else if(cs == 10) {
			imageFlags = 11111101L;
			imageScheme = 2000000L;
		}else if(cs == 11) {
			imageFlags = 11111101L;
			imageScheme = 14000000L;
		}else if(cs == 12) {
			imageFlags = 11111101L;
			imageScheme = 42000000L;
		}else if(cs == 14) {
			imageFlags = 11111101L;
			imageScheme = 3000000L;
		}else if(cs == 15) {
			imageFlags = 11111101L;
			imageScheme = 15000000L;
		}else if(cs == 16) {
			imageFlags = 11111101L;
			imageScheme = 43000000L;
		}else if(cs == 18) {
			imageScheme = 5037L;
			specCommand = true;
		}else if(cs == 19) {
			imageFlags = 11111101L;
			imageScheme = 30000000L;
		}else if(cs == 20) {
			imageFlags = 11111101L;
			imageScheme = 44000000L;
		}else if(cs == 22) {
			imageScheme = 8037L;
			specCommand = true;
		}else if(cs == 23) {
			imageFlags = 11111101L;
			imageScheme = 31000000L;
		}else if(cs == 24) {
			imageFlags = 11111101L;
			imageScheme = 45000000L;
		}else if(cs == 26) {
			imageScheme = 9084L;
			specCommand = true;
		}else if(cs == 27) {
			imageFlags = 11111101L;
			imageScheme = 32000000L;
		}else if(cs == 28) {
			imageScheme = 1004L;
			specCommand = true;
		}else if(cs == 31) {
			imageFlags = 11111101L;
			imageScheme = 33000000L;
		}else if(cs == 32) {
			imageScheme = 3237L;
			specCommand = true;
		}else if(cs == 35) {
			if(myActivity.theScheme.GetRG() == true) {
				imageScheme = (myActivity.theScheme.getScreenAkt() - 1) * 1000000;
				imageFlags = 1000000L;
			}else if((nMaskMode == 1 && nMY > 0) || (nMaskMode == 2)) {
				if(nMY > 0) {
					imageScheme = (nMY - 1) * 1000;
					imageFlags = 1000L;
				}else if(nI > 0) {
					int prev = nI - 1;
					imageScheme = (myActivity.theScheme.GetGroups()[nG].screen[prev].matrix.sizeY - 1) * 1000 + prev * 1000000;
					imageFlags = 1001000L;
				}
			}else if((nMaskMode == 1 || nMaskMode == 3) && nI > 0) {
				int prev = nI - 1;
				imageScheme = prev * 1000000 + (myActivity.theScheme.GetGroups()[nG].screen[prev].matrix.sizeY - 1) * 1000;
				if(myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeX == 5 &&
						myActivity.theScheme.GetGroups()[nG].screen[prev].matrix.sizeX == 3) {
					long offsetX = 10000L;
					if(nMX == 0) {
						offsetX = 0L;
					}else if(nMX == 4) {
						offsetX = 20000L;
					}
					imageScheme += offsetX;
					imageFlags = 1011000L;
				}else if(myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeX == 3 &&
						myActivity.theScheme.GetGroups()[nG].screen[prev].matrix.sizeX == 1) {
					imageScheme += 0L;
					imageFlags = 1011000L;
				}else {
					imageFlags = 1001000L;
				}
			}
		}else if(cs == 36) {
			imageScheme = 20305L;
			specCommand = true;
		}else if(cs == 38) {																	//Cursor Position
			if(nMaskMode == 1 && (nMX > 0 || nMY > 0 || nI > 0)) {
				if(nMX == 0 ) {
					long flagsBase = 1001000L;
					long cursor;
					if (nMY == 0) {
						nI--;
						cursor = nI * 1000000 + 0L + (myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeY - 1) * 1000;
					}else {
						cursor = (nMY - 1) * 1000 + 0L;
						flagsBase = 1000L;
					}
					imageScheme = (myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeX - 1) * 10000 + cursor;
					imageFlags = flagsBase + 10000L;
				}else {
					imageScheme = (nMX - 1) * 10000;
					imageFlags = 10000L;
				}
			}else if(nMaskMode == 3) {
				if(nMX == 0 ) {
					imageScheme = (myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeX - 1) * 10000;
				}else {
					imageScheme = (nMX - 1) * 10000;
				}
				imageFlags = 10000L;
			}
		}else if(cs == 39) {
			imageFlags = 111111L;
			switch(delay) {
				case 29:
				case 41:
					imageScheme = 100000L;
					break;
				case 30:
				case 42:
					imageScheme = 110000L;
					break;
				case 31:
					imageScheme = 320000L;
					break;
				case 32:
					imageScheme = 340000L;
					break;
				case 33:
				case 43:
					imageScheme = 120000L;
					break;
				case 34:
				case 45:
					imageScheme = 101000L;
					break;
				case 35:
				case 47:
					imageScheme = 121000L;
					break;
				case 37:
					imageScheme = 140000L;
					break;
				case 38:
					imageScheme = 141000L;
					break;
				case 40:
				case 46:
					imageScheme = 111000L;
					break;
				case 44:
					imageScheme = 130000L;
					break;
				case 48:
					imageScheme = 131000L;
					break;
				case 49:
					imageScheme = 102000L;
					break;
				case 50:
					imageScheme = 112000L;
					break;
				case 51:
					imageScheme = 122000L;
					break;
				case 52:
					imageScheme = 132000L;
					break;
				case 53:
					imageScheme = 142000L;
					break;
				default:
					imageFlags = 0L;
					imageScheme = 0L;
					break;
			}
		}else if(cs == 40) {																		// Cursor Position
			if(nMaskMode == 1) {
				if(nMX == (myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeX - 1)) {
					if(nMY == (myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeY - 1)) {
						imageScheme = (nI + 1) * 1000000 + 0L;
						imageFlags = 1011000L;
					}else {
						imageScheme = (nMY + 1) * 1000 + 0L;
						imageFlags = 11000L;
					}
				}else {
					imageScheme = (nMX + 1) * 10000;
					imageFlags = 10000L;
				}

			}else if(nMaskMode == 3) {
				imageScheme = ((nMX + 1) % myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeX) * 10000;
				imageFlags = 10000L;
			}
		}else if(cs == 42) {
			imageFlags = 111111L;
			imageScheme = 100L;
		}else if(cs == 43) {
			if(myActivity.theScheme.GetRG() == true) {
				imageScheme = (nI + 1) * 1000000;
				imageFlags = 1000000L;
			}else {
				if((nMaskMode == 1 && nMY < (myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeY - 1)) || (nMaskMode == 2)) {
					if(nMY < (myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeY - 1)) {
						imageScheme = (nMY + 1) * 1000;
						imageFlags = 1000L;
					}else {
						if(nI < (myActivity.theScheme.GetGroups()[nG].screenCount - 1)) {
							imageScheme = (nI + 1) * 1000000;
							imageFlags = 1001000L;
						}
					}
				}else if(nMaskMode == 1 || nMaskMode == 3) {
					int next = nI + 1;
					imageScheme = next * 1000000;
					long offsetX = 10000L;
					if(myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeX == 3 &&
							myActivity.theScheme.GetGroups()[nG].screen[next].matrix.sizeX == 5) {
						if(nMX != 0 ) {
							if(nMX == 2 ) {
								offsetX = 30000L;
							}else {
								offsetX = 20000L;
							}
						}
						imageScheme += offsetX;
						imageFlags = 1011000L;
					}else  if(myActivity.theScheme.GetGroups()[nG].screen[nI].matrix.sizeX == 1 &&
							myActivity.theScheme.GetGroups()[nG].screen[next].matrix.sizeX == 3) {
						if(nMaskMode != 3) {
							offsetX = 0L;
						}
						imageScheme += offsetX;
						imageFlags = 1011000L;
					}else {
						imageFlags = 1001000L;
					}
				}
			}
		}else if(cs == 44) {
			imageFlags = 111111L;
			imageScheme = 0L;
		}else if(cs == 45 || cs == 47) {
			imageFlags = 111111L;
			imageScheme = 200000L;
		}else if(cs == 46 || cs == 48) {
			imageFlags = 111111L;
			imageScheme = 201000L;
		}else if(cs == 49) {
			imageFlags = 111111L;
			imageScheme = 202000L;
		}else if(cs == 50 || cs == 52) {
			imageFlags = 111111L;
			imageScheme = 300000L;
		}else if(cs == 51 || cs == 53) {
			imageFlags = 111111L;
			imageScheme = 310000L;
		}else if(cs == 54) {
			imageFlags = 111111L;
			imageScheme = 320000L;
		}else if(cs == 55) {
			imageFlags = 111111L;
			imageScheme = 330000L;
		}else if(cs == 63) {
			if(delay == 1 || delay == 2 || delay == 3) {
				imageScheme = 7004L;
				specCommand = true;
			}else if(delay == 20) {
				imageFlags = 11111111L;
				imageScheme = 10000000L;
			}else if(delay == 21) {
				imageFlags = 11111111L;
				imageScheme = 11000000L;
			}else if(delay == 8 || delay == 9 || delay == 10) {
				imageScheme = 4204L;
				specCommand = true;
			}else if(delay == 15) {
				imageScheme = 20405L;
				specCommand = true;
			}else if(delay == 16) {
				imageScheme = 5337L;
				specCommand = true;
			}else if(delay == 17) {
				imageScheme = 10004L;
				specCommand = true;
			}else if(delay == 18) {
				imageScheme = 8437L;
				specCommand = true;
			}
		}

		if(specCommand) {
			myActivity.theSpecs.InterpreteCommand("S0011000s" + String.format(Locale.US, "%05d",imageScheme));
			myActivity.theScheme.SetInactive();
			myActivity.send2All(myActivity.theSpecs.GetSerialDesc());
		}else{
			myActivity.theSpecs.SetInactive();
			if((imageFlags % 10) != 0)													// RandomScreen
				zufallI = (int)(imageScheme % 10);
			imageFlags = imageFlags / 10;
			imageScheme = imageScheme / 10;

			int iFB = 0;
			if((imageFlags % 10) != 0) { 												// contrast level
				iFB = (int)(imageScheme % 10);
			}
			imageFlags = imageFlags / 10;
			imageScheme = imageScheme / 10;

			if((imageFlags % 10) != 0) {
				myActivity.theScheme.SetRG((imageScheme % 10) != 0);
			}
			imageFlags = imageFlags / 10;
			imageScheme = imageScheme / 10;

			// mask row, mask column, mask type, screen and group
			if((imageFlags % 10) != 0) {
				nMY = (int)(imageScheme % 10);
			}
			imageFlags = imageFlags / 10;
			imageScheme = imageScheme / 10;

			if((imageFlags % 10) != 0) {
				nMX = (int)(imageScheme % 10);
			}
			imageFlags = imageFlags / 10;
			imageScheme = imageScheme / 10;

			if((imageFlags % 10) != 0) {
				nMaskMode = (int)(imageScheme % 10);
			}
			imageFlags = imageFlags / 10;
			imageScheme = imageScheme / 10;

			if((imageFlags % 10) != 0) {
				nI = (int)(imageScheme % 10);
			}
			imageFlags = imageFlags / 10;
			imageScheme = imageScheme / 10;

			if((imageFlags % 10) != 0) {
				nG = (int)(imageScheme % 10);
			}
			imageFlags = imageFlags / 10;
			imageScheme = imageScheme / 10;

			myActivity.theScheme.SetGroup(nG);
			myActivity.theScheme.setScreen(nI);
			myActivity.theScheme.setMask(nMaskMode, nMX, nMY);

		    myActivity.screenHelper.setDefaults();
		    if(randomNow) {
                myActivity.theScheme.bRandomNow = true;
            }
            myActivity.theScheme.GetImage(myActivity.theWorkImage);
			myActivity.screenHelper.setTestzeichen(myActivity.theWorkImage);
            switch(iFB) {
                case 2:
                    myActivity.screenHelper.setContrast(50000);
                    break;
                case 3:
                    myActivity.screenHelper.setContrast(25000);
                    break;
                case 4:
                    myActivity.screenHelper.setContrast(12500);
                    break;
                case 5:
                    myActivity.screenHelper.setContrast(10000);
                    break;
                case 6:
                    myActivity.screenHelper.setContrast(8000);
                    break;
                case 7:
                    myActivity.screenHelper.setContrast(6000);
                    break;
                case 8:
                    myActivity.screenHelper.setContrast(5000);
                    break;
                case 9:
                    myActivity.screenHelper.setContrast(2500);
                    break;
                default:
                    break;
            }

            myActivity.screenHelper.show();
            myActivity.send2All(myActivity.theScheme.GetSerialDesc());
		}

		myActivity.StartSST();
		return 0;
    }
}
