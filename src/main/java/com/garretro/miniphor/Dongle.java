/*
 * Drives a USB dongle through an FTDIModule and turns its replies into messages for the activity's
 * handler. start opens the dongle at 57600 baud; if it does not answer and the serial license is
 * present, it opens a plain serial converter at 9600 baud instead and sets onlySerialport.
 * Outgoing commands get a base-36 length digit, a base-36 checksum digit and a carriage return.
 * GetAndInterprete drains received lines: in plain-serial mode each goes to the command
 * interpreter, otherwise interpreteRecdString dispatches on the first character. External serial
 * data is either handed over at once or collected by ConcatExtserReced until 50 ms pass without a
 * new chunk, then picked up with getExtRecdString.
 */
package com.garretro.miniphor;

import android.os.Message;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Locale;

public class Dongle {
    MainActivity myActivity;
    boolean bLogTraffic = true;

    private FTDIModule ftdiModule = null;

    /**
     * Remote ID for which the visus lists were last applied; a frame from the same ID does not
     * reapply them while the control source stays IR.
     */
    int					remoteLastID = 0;
    int					rkRepeatMax  = 28;			// obere Grenze des Tastencodes bei Sender-ID 249
    int					rkRepeatMin  = 26;			// untere Grenze des Tastencodes bei Sender-ID 249
    int					remoteRecID;				// die zuletzt erhaltene Fernbedienungs-ID
    int					remoteID;
    /**
     * Replaced only for remote IDs that have a table, so IDs without one keep the previous
     * remote's direct list.
     */
    int[]               directVisus = null;

    private int			foundSWMain = 0;			// Software Version Hauptteil des Dongles
    private int			foundSWSub  = 0;			// Software Version Subversion  (0 ... 2.00, 1 ... 2.01)

    private boolean		bNidekUsed     = false;		// ob "mx" bereits gesendet wurde

    private String		extRecdString;				// empfangener String über die Serielle
    private boolean     onlySerialport;

    /**
     * Codes equal to the previous one are not posted again; it starts at 0, so a decoded 0 is not
     * posted until some other code has arrived.
     */
    private int			lastNidekRecCode;

    Dongle (MainActivity mainActivity) {
        this.myActivity = mainActivity;
    }

    ConcatExtserReced   concatExtserReced = null;

    /**
     * Maps byte frame[2] of a 'P' frame to a key number, e.g. index 12 gives key 2. It has 69
     * entries, so codes of 69 or more are rejected before lookup.
     */
    public static final int[] KeyFromCode ={ //	variable Key
            0,   1,    5,   9,  13,  17,   21, 25, 29, 33,   37, 0,    2,  3,   4,   7,  11, 15, 19, 23,   26, 28, 31, 35,   38, 40, 39, 41,   45, 46, 47, 48,    6, 10, 14, 18,   8, 12, 16, 20,   27,  34, 36, 42,   43, 44,  0,  0,   0,  0,  0,  0,    0,  0,  0,  0,   0,  0,  0,  0,   60, 61, 62, 63,   0,  65, 66, 67,  68
    };
    /**
     * Remote IDs compared against byte frame[0] of a 'P' frame to choose the visus lists.
     */
    public static final int  RI_Bluetooth = 215;
    public static final int  riDefault    = 217;
    public static final int  riDefault2   = 216;
    public static final int  riPolaLin01  = 218;
    public static final int  riPolaLin02  = 219;
    public static final int  riIndividual = 220;

    /**
     * Two hex characters to 0..255, e.g. "1F" gives 1*16+15 = 31.
     */
    int Byte (char str[]) {
        return nibble(str[0])*16+nibble(str[1]);
    }
    /**
     * Four hex characters, high byte first, e.g. "01FF" gives 1*256+255 = 511.
     */
    int Word (char str[]) {
        return Byte(str)*256+nibble(str[2])*16+nibble(str[3]);
    }

    int start () {
        // An existing module is stopped and reused rather than replaced, so a restart keeps the
        // same FTDIModule object.
        if (ftdiModule != null)
            ftdiModule.stop ();
        else
            ftdiModule = new FTDIModule(myActivity);

        int returnValue;
        // A return value of 0 counts as success for every start call here.
        returnValue = ftdiModule.start("Polaphor HD Dongle", 57600, (short) 0, '\r', false, MainActivity.MSG_DONGLE_REC, myActivity.mMsgHandler);
        if (returnValue == 0)
            onlySerialport = false;

        // Without the serial license no fallback port is tried and no concatenation thread runs,
        // so 'X' data is published chunk by chunk.
        if (myActivity.theLicenses.serialLicense() == 1) {
            //	Lizenz für die Serielle-Schnittstelle
            if (returnValue == 0) {
                //	Dongle hat sich gemeldet
                concatExtserReced = new ConcatExtserReced ();
                concatExtserReced.start();
            } else {
                //	Dongle hat sich nicht gemeldet, also gibt es einen Port, der nur serial muss es sein
                returnValue = ftdiModule.start("USB Serial Converter", 9600, (short) 0, '\0', false, MainActivity.MSG_DONGLE_REC, myActivity.mMsgHandler);
                if (returnValue == 0)
                    onlySerialport = true;
            }
        }
        // Returns 0 whether or not any device opened; callers learn the outcome through
        // isConnected.
        return 0;
    }

    int stop () {
        if (ftdiModule != null)
            ftdiModule.stop ();
        // Nulling the module also ends the ConcatExtserReced loop, which runs only while
        // ftdiModule is non-null.
        ftdiModule = null;
        return 0;
    }

    boolean isConnected () {
        if (ftdiModule == null)
            return (false);
        return ftdiModule.isConnected();
    }

    /**
     * Requires start to have created the module. send stops at the '\r', so the frame is "?" plus
     * length '1' and checksum 63 % 36 = 27, giving 'R', i.e. "?1R\r"; the reply starting with "?"
     * is awaited with a timeout of 500.
     */
    String getVersion () {
        //	Abfrage der Versionsnummer
        send ("?\r");
        return ftdiModule.getReceivedString ("?", 500);
    }

    public void GetAndInterprete () {
        if (ftdiModule == null)
            return;
        if (onlySerialport) {
            //	nur Serielle-Schnittstelle
            while (true) {
                String receivedString = ftdiModule.getReceivedString ();
                if (receivedString == null)
                    break;
                // Marks the serial line as the control source before the command is interpreted.
                myActivity.strg = MainActivity.STRG_SERIAL;
                myActivity.mMiniphor.InterpreteCommand(receivedString);
            }
            return;
        }
        String receivedString = ftdiModule.getReceivedString ();
        while (receivedString != null) {
            // Drops the last two characters, the line ending; strings of two characters or fewer
            // pass unchanged.
            if (receivedString.length() > 2)
                receivedString = receivedString.substring(0, receivedString.length() - 2);
            interpreteRecdString(receivedString);
            receivedString = ftdiModule.getReceivedString();
        }
    }

    /**
     * Consumes the stored text: a second call returns null until new data arrives.
     */
    String getExtRecdString () {
        if (extRecdString == null)
            return (null);
        String returnString;
        if (extRecdString.endsWith("\r\n")) {
            returnString = extRecdString.substring(0, extRecdString.length() - 2);
        } else {
            returnString = extRecdString;
        }
        extRecdString = null;
        return (returnString);
    }

    /**
     * Joins 'X' chunks that arrive in quick succession into one string. addString runs on the
     * receiving side and run polls every 15 ms; both touch gesamt, bActive and lastRecTime only
     * while holding this object's monitor.
     */
    class ConcatExtserReced extends Thread {
        boolean    bActive = false;
        long       lastRecTime = -1;
        String     gesamt;

        synchronized void addString (String recdString) {
            lastRecTime = System.currentTimeMillis();
            if (gesamt == null) {
                gesamt = recdString;
            } else {
                // Only the newest chunk keeps its line ending, e.g. "AB\r\n" then "CD\r\n" becomes
                // "ABCD\r\n".
                if (gesamt.endsWith("\r\n")) {
                    gesamt = gesamt.substring(0, gesamt.length() - 2);
                }
                gesamt = gesamt + recdString;
            }
            bActive = true;
        }

        public void run() {
            setName("ConcatExtserReced");
            while (ftdiModule != null) {
                try {
                    sleep (15);
                } catch (InterruptedException exception) {
                }
                synchronized (this) {
                    if (bActive) {
                        // Publishes after more than 50 ms of silence; with a last chunk at 1000
                        // ms, the first poll after 1050 ms hands it over.
                        if (System.currentTimeMillis() > lastRecTime + 50) {
                            extRecdString = gesamt;
                            Log.i ("Dongle RecExt Complete", extRecdString);
                            gesamt = null;
                            Message message;
                            message = Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_EXTSER_REC);
                            myActivity.mMsgHandler.sendMessage(message);
                            bActive = false;
                        }
                    }
                }
            }
        }
    }

    void sendExtSerial (String sendString) {
        if (ftdiModule == null)
            return;
        // A plain serial port gets the text unframed.
        if (onlySerialport) {
            ftdiModule.send(sendString);
            return;
        }
        // Each UTF-8 byte becomes two uppercase hex digits after an "x"; bytes above 127 also give
        // two digits, since Formatter prints a negative byte as its unsigned value.
        byte buffer[] = sendString.getBytes(Charset.forName("UTF-8"));
        sendString = "x";
        for (int z=0; z < buffer.length; z++) {
            sendString += String.format(Locale.US, "%02X", buffer[z]);
        }

        //	die l"ange und Checksumme:
        buffer			= sendString.getBytes();
        int checksum	= 0;												// Zeichen-Checksumme
        // Sums the ASCII codes of the whole "x..." string, unlike send, which stops at a carriage
        // return.
        for (int z=0; z < buffer.length; z++) {
            checksum	+= buffer[z];
        }
        checksum		%= 36;
        int checksum1	= buffer.length % 36;
        // Example: "A" becomes "x41"; length 3 gives '3', sum 120+52+49 = 221, and 221 % 36 = 5
        // gives '5', so "x4135\r" is sent.
        sendString = sendString + String.format (Locale.US, "%c%c\r", checksum1<10?checksum1+'0':checksum1-10+'A', checksum <10?checksum +'0':checksum -10+'A');
        ftdiModule.send(sendString);
    }

    void sendExtSerialIL (String sendString) {					// nur senden, wenn die Seriell-Lizenz vorliegt
        if (myActivity.theLicenses.serialLicense() != 1)
            return;
        sendExtSerial (sendString);
    }

    public float	softwareVersion () {
        // Sub-version counts hundredths, e.g. main 2 and sub 1 give 2.01.
        return foundSWMain + foundSWSub/100.0f;
        }

    void InitNidek () {
        // 2.01 and above get "m2", older firmware "m1"; the flag lets a later first version reply
        // of 2.01 or above repeat this init.
        if (softwareVersion() > 2.00) {
            //  mx an den Dongle senden,  wenn das Modul nun erkannt wurde
            send("m2");
        } else {
            send("m1");
        }
        bNidekUsed = true;
    }

    void SendNidekOK () {
        // Only firmware below 2.01 is sent "o1".
        if (softwareVersion() < 2.01f) {
            send("o1\r\n");
        }
    }

    void interpreteRecdString (String receivedString) {					// Auswertung des empfangenen Kommandostrings
        if (onlySerialport == true)
            return;

        byte receivedBytes[] = receivedString.getBytes();

        if (receivedBytes.length == 0)
            return;

        // The first character selects the message kind; unknown leading characters are ignored.
        switch (receivedString.charAt(0)) {

            case '?':		//	Version
                // The main version is the two characters at length-5 and length-4, the sub-version
                // the last two; the character between them is skipped.
                if (receivedString.length() >= 9) {
                    boolean firstTime = (foundSWMain == 0 && foundSWSub == 0);
                    int length = receivedString.length();
                    foundSWMain = myActivity.atoi(receivedString.substring(length - 5, length - 3));
                    foundSWSub = myActivity.atoi(receivedString.substring(length - 2, length));
                    //	nach erstmaligem Erkennen einer neueren Version das Nidek-Modul erneut initialisieren
                    if (foundSWMain >= 2 && foundSWSub >= 1 && firstTime && bNidekUsed)
                        InitNidek();
                }
                break;

            case 'N':		//	Nidek
                // Unless one of schemes 3, 4, 5, 6, 17 or 18 is already loaded, license values 1
                // to 6 pick them in that order; any other value drops the message.
                if (myActivity.theScheme.schemeIDloaded != 4 && myActivity.theScheme.schemeIDloaded != 5
                        && myActivity.theScheme.schemeIDloaded != 3 && myActivity.theScheme.schemeIDloaded != 6
                        && myActivity.theScheme.schemeIDloaded != 17 && myActivity.theScheme.schemeIDloaded != 18) {
                    if (myActivity.theLicenses.nidekLicense() == 1)
                        myActivity.theScheme.load(3);
                    else if (myActivity.theLicenses.nidekLicense() == 2)
                        myActivity.theScheme.load(4);
                    else if (myActivity.theLicenses.nidekLicense() == 3)
                        myActivity.theScheme.load(5);
                    else if (myActivity.theLicenses.nidekLicense() == 4)
                        myActivity.theScheme.load(6);
                    else if (myActivity.theLicenses.nidekLicense() == 5)
                        myActivity.theScheme.load(17);
                    else if (myActivity.theLicenses.nidekLicense() == 6)
                        myActivity.theScheme.load(18);
                    else
                        return;
                }

                char 	cArray[];
                int		lenInput = receivedBytes.length;

                if (lenInput < 4)
                    break;

                // Keeps an even number of hex digits after the 'N', e.g. 6 bytes give (5>>1)*2 = 4
                // digits and the odd last character is dropped.
                lenInput = ((lenInput-1)>>1)*2;
                cArray = new char[lenInput];

                for (int i=0; i<lenInput; i++) {
                    cArray[i] = (char) receivedBytes[1+i];
                }

                int codeBuffer = 0;

                // Packs the digit pairs high byte first; past eight digits only the last four
                // bytes remain in the int.
                for (int z=0; z<lenInput/2; z++)
                    codeBuffer = (codeBuffer<<8) +
                            (nibble(cArray[2*z])<<4) +
                            (nibble(cArray[2*z+1]));

                // Firmware 1.x and 2.00 need the low 16 bits reversed, the two bytes swapped and
                // 0x97 put on top: 0x0001 reverses to 0x8000 and becomes 0x970080.
                if (foundSWMain == 1
                        || (foundSWMain == 2 && foundSWSub == 0)) {	// 2.00 : Bit-Swap und Leerzeichen-Code einfügen
                    int codeCopy = codeBuffer;
                    codeBuffer = 0;
                    for (int z=0; z<16; z++)
                        if ((codeCopy&(1<<z)) != 0)
                            codeBuffer |= (1<<(15-z));
                    int codeLow  = codeBuffer&0xff;
                    int codeHigh = (codeBuffer&0xff00)>>8;
                    codeBuffer = (0x97<<16) + (codeLow<<8) + codeHigh;
                }


                if (codeBuffer != lastNidekRecCode) {

                    lastNidekRecCode = codeBuffer;
                    Message message = Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_NIDEK_REC);
                    message.arg1 = codeBuffer;
                    myActivity.mMsgHandler.sendMessage(message);
                }
                break;

            case 'T':		//	Topcon
                // Scheme 19 is preferred, then 11, then 9, each only if licensed; with none
                // licensed the message is dropped.
                if (myActivity.theScheme.schemeIDloaded != 9 && myActivity.theScheme.schemeIDloaded != 11
                        && myActivity.theScheme.schemeIDloaded != 19) {
                    if (myActivity.theLicenses.IsSchemeLicensed(19) != 0)
                        myActivity.theScheme.load(19);
                    else if (myActivity.theLicenses.IsSchemeLicensed(11) != 0)
                        myActivity.theScheme.load(11);
                    else if (myActivity.theLicenses.IsSchemeLicensed(9) != 0)
                        myActivity.theScheme.load(9);
                    else
                        return;
                }

                // Everything after the first three characters is parsed as hex by htoi.
                codeBuffer = myActivity.htoi (receivedString.substring(3, receivedString.length()));


                Message message;
                message = Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_TOPCON_IR);
                message.arg1 = codeBuffer;
                myActivity.mMsgHandler.sendMessage(message);
                Log.i ("Topcon Rec: ", String.format("0x%02x", codeBuffer));
                break;

            case 'P':		//	Fernbedienungs-Code
                // A valid frame is 'P' plus five hex-coded bytes.
                if (receivedString.length() != 11)
                    return;
                int frame[] = new int[5];
                int c;
                for (int z=0; z < 5; z++) {
                    frame[z] = 16*nibble(receivedString.charAt(1+2*z)) + nibble(receivedString.charAt(2+2*z));
                }
                c = frame[1];
                if ((c&108) != 96)		return;		// Bit 5 und 6 gesetzt, Bit 2 und 3 gelöscht
                // frame[3] must be the bitwise complement of frame[2] and frame[4] that of
                // frame[0], compared as bytes; frame[0] = 217 (0xD9) needs frame[4] = 38 (0x26).
                c = (byte)~frame[2];
                if ((byte)c != (byte)frame[3])		return;		// erste und zweite Code-Pr"ufung
                c = (byte)~frame[0];
                if ((byte)c != (byte)frame[4])		return;		// erste und dritte Code-Pr"ufung
                if (frame[2] >= KeyFromCode.length)	return;		// Code außerhalb der Tabelle
                // With the default limits, sender 249 passes only keys 26 and 28.
                if (frame[0] == 249 && (KeyFromCode[frame[2]] > rkRepeatMax ||
                        KeyFromCode[frame[2]] < rkRepeatMin ||
                        KeyFromCode[frame[2]] == 27)) {
                    return;
                }

                // Frames from other senders identify the remote, but only while the loaded scheme
                // ID modulo 100 is 1.
                if (frame[0] != 249) {				//	Erkennung der Fernbedienung durchführen

                    if (myActivity.theScheme.schemeIDloaded % 100 == 1) {
                        remoteRecID = frame[0];
                        if (remoteRecID != remoteLastID || myActivity.strg != MainActivity.STRG_IR) {
                            remoteID	= remoteRecID;
                            int[] list = null;
                            // RI_Bluetooth, riIndividual and unknown IDs leave list null and
                            // directVisus as it was.
                            switch (remoteID) {
                                case RI_Bluetooth:

                                    break;

                                case riDefault2:
                                    list = new int[]{50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000};
                                    directVisus = new int[]{50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250};
                                    break;

                                case riDefault:
                                    list = new int[]{50, 63, 80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000};
                                    directVisus = new int[]{80, 100, 125, 160, 200, 250, 320, 400, 500, 630, 800, 1000, 1250, 1600, 2000};
                                    break;

                                case riIndividual:
                                    break;

                                case riPolaLin01:
                                    list = new int[]{50, 80, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1200, 1400, 1600, 2000};
                                    directVisus = new int[]{50, 80, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1200, 1400, 1600};
                                    break;

                                case riPolaLin02:
                                    list = new int[]{50, 80, 125, 140, 160, 200, 250, 300, 400, 500, 600, 700, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
                                    directVisus = new int[]{80, 100, 125, 140, 160, 200, 250, 300, 400, 500, 600, 700, 800, 900, 1000};
                                    break;
                            }            //	case
                            remoteLastID = remoteID;
                            // When checkFreekeyFunk(5) holds, 700 is added to the arrow list
                            // through addIntToArray.
                            if (myActivity.checkFreekeyFunk(5) == true) {
                                list = myActivity.addIntToArray(list, 700, true);
                            }
                            if (list != null)
                                myActivity.theScheme.setVisusByArrowList(list);
                            if (directVisus != null)
                                myActivity.theScheme.setVisusDirect(directVisus);
                        }
                    }
                }

                // Every frame that passed the checks posts its key, whether or not remote
                // detection ran.
                int code = KeyFromCode[frame[2]];

                message = Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_IR_REC);
                message.arg1 = code;
                myActivity.mMsgHandler.sendMessage(message);
                break;

            case 'X':		//	Empfang über die externe Serielle (hex-kodiert)
                String recdString = "";
                // Decodes pairs of uppercase hex digits after the 'X' until the end or the first
                // byte below '0', such as a trailing carriage return; "X4142" gives "AB".
                for (int z=1; z < receivedBytes.length && receivedBytes[z] >= '0'; z += 2) {
                    int high = (receivedBytes[z] >= 'A') ? receivedBytes[z] - 'A' + 10 : receivedBytes[z] - '0';
                    int low  = (receivedBytes[z+1] >= 'A') ? receivedBytes[z+1] - 'A' + 10 : receivedBytes[z+1] - '0';
                    recdString += (char) (high*16 + low);
                }
                // With the concatenation thread running the chunk is only queued; otherwise it is
                // published at once.
                if (concatExtserReced != null) {
                    concatExtserReced.addString(recdString);
                    Log.i ("Dongle RecExt Added", recdString);
                } else {
                    extRecdString = recdString;
                    message = Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_EXTSER_REC);
                    myActivity.mMsgHandler.sendMessage(message);
                    Log.i ("Dongle RecExt", extRecdString);
                }
                break;
        }
    }

    /**
     * Copies up to the first '\r', NUL or end, then appends length % 36 and character sum % 36 as
     * digits 0-9, A-Z and a '\r'. "s1" sums to 115+49 = 164, and 164 % 36 = 20 gives 'K', so
     * "s12K\r" is sent; the three extra buffer bytes hold exactly these additions.
     */
    void send (byte str[]) {	// Checksumme wird an den String angehängt

        if (ftdiModule == null)
            return;

        byte buffer[]		= new byte[str.length+3];	// 1 Null-Zeichen am Schluss für die Sicherheit
        char checksum		= 0;						// Zeichen-Checksumme
        int  checksum1		= 0;						// String-L"ange
        int  z = 0;

        while (str[z] != '\r' && str[z] != '\0') {
            buffer[z] = str[z];
            checksum += str[z];
            if (++z == str.length)		break;
        }
        checksum1 = z % 36;
        if (checksum1 >= 10)
            buffer[z++] = (byte)(65 + checksum1 - 10);
        else
            buffer[z++] = (byte)(48 + checksum1);
        checksum %= 36;
        if (checksum >= 10)
            buffer[z++] = (byte)(65 + checksum - 10);
        else
            buffer[z++] = (byte)(48 + checksum);
        buffer[z++] = '\r';

        ftdiModule.send (buffer, z);
    }

    void send (String str) {
        send (str.getBytes());
    }

    /**
     * Frames the command exactly like send, then hands it to the module to wait for waitingFor
     * within timeOut; without a module it returns an empty string.
     */
    String sendAndWait (String sendString, int timeOut, String waitingFor) {
        if (ftdiModule == null)
            return ("");

        byte buffer[]		= sendString.getBytes();
        byte buffer2[]		= new byte[buffer.length+3];	// 1 Null-Zeichen am Schluss für die Sicherheit
        char checksum		= 0;						// Zeichen-Checksumme
        int  checksum1		= 0;						// String-L"ange
        int  z = 0;

        while (buffer[z] != '\r' && buffer[z] != '\0') {
            buffer2[z] = buffer[z];
            checksum += buffer[z];
            if (++z == buffer.length)		break;
        }
        checksum1 = z % 36;
        if (checksum1 >= 10)
            buffer2[z++] = (byte)(65 + checksum1 - 10);
        else
            buffer2[z++] = (byte)(48 + checksum1);
        checksum %= 36;
        if (checksum >= 10)
            buffer2[z++] = (byte)(65 + checksum - 10);
        else
            buffer2[z++] = (byte)(48 + checksum);
        buffer2[z++] = '\r';

        // Only the framed bytes up to and including the final '\r' are converted.
        String trimmedString		= new String(buffer2, 0, z);

        return ftdiModule.sendAndWait(trimmedString, timeOut, waitingFor);
    }

    void sendExtSerialNAK () {
        // The ASCII NAK control character followed by CR LF, framed by sendExtSerial.
        String dummy = String.format(Locale.US, "%c\r\n", 0x15);
        sendExtSerial(dummy);
    }


    void	setExternalBaud (int baudO) {			// Baudrate für die externe Serielle setzen
        if (onlySerialport == true)
            return;
        send (String.format(Locale.US, "t%d", baudO).getBytes());
    }

    void	setIR (int offset, int onD, int timeD) {	// Offset (ÄnderungsByte für Init-Mode, Ein-Zeit, Aus-Zeit) in ms
        // A negative on or off time resets both to 0.
        if (onD < 0 || timeD < 0)
            onD = timeD = 0;
        if (onlySerialport == true)
            return;
        // Offset in decimal, times as two lowercase hex digits each: offset 1, onD 10, timeD 255
        // give "e10aff".
        send (String.format(Locale.US, "e%d%02x%02x", offset, onD, timeD));
    }

    void errorBeep () {
        if (onlySerialport == true)
            return;
        send ("s3");
    }

    void shortBeep () {
        if (onlySerialport == true)
            return;
        send ("s1");
    }

    public void setSystemOn(boolean value) {
        if (onlySerialport == true)
            return;
        if (value)
            send("rs1");
        else
            send("q");
    }

    public void setBacklightOn(boolean value) {
        if (onlySerialport == true)
            return;
        send("b" + ((value) ? "1" : "0"));
    }

    public void setBacklightBright(int value) {							// 1 ... 255
        if (onlySerialport == true)
            return;
        int inv = 0;
        // Inverter value 7 inverts the brightness, e.g. 200 is sent as 55.
        if (myActivity.theLicenses.GetInverter() == 7)
            inv = 1;
        send (String.format(Locale.US, "h%04x", (inv == 1) ? 255-value : value));
    }


    public void setDefaultBacklightBright (int onTime, int onBright, int offBright) {		// Bildschrim-Einschaltzeit, Bildschrim-Einschalthelligkeit, Bildschrim-Grundhelligkeit beim Einschalten des Geräts
        if (onlySerialport == true)
            return;
        // onTime and onBright as four hex digits, offBright in decimal: 30, 200, 5 give
        // "i001e00c85".
        send (String.format(Locale.US, "i%04x%04x%d", onTime, onBright, offBright));
    }

    static int nibble (char c) {					// Umwandlung der Hexa-Ziffern in Dezimal
        // Accepts hex digits in either case and treats a space as 0; any other character yields
        // its offset from '0'.
        return (c>='a')?(c-'a'+10):((c>='A')?(c-'A'+10):((c==' ')?0:(c-'0')));
    }

}
