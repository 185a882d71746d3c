/*
 * Manages three film tests (IDs 51000, 51100, 51200). Each film is stored either as one combined
 * .pf1 file or as a split pair of .inf header and movie file. A background check started by Init
 * waits for licences, compares the test version held in each form and rebuilds the older form from
 * the newer one, then records which IDs have files; GetIDs reports those. Start loads the .inf
 * header through FilmInfo, prepares the movie in the screen helper and launches SendInfo, which
 * keeps passing GetSerialDesc on until Stop clears lastID. checkInternetUpdate and internetUpdate
 * download newer .pf1 files and split them into the same pair.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * lastID, filmInfo and filesFound are read and written both by the calling thread and by the
 * CheckFiles, SendInfo and InternetUpdateThread threads started from here.
 */
class SpecFilm implements Spec_Base
{
    /**
     * Header of the current film; Start replaces it on every call, even when loading the .inf then
     * fails.
     */
    FilmInfo filmInfo;
    static final byte TAG_TESTID='I';
    static final byte TAG_OSIZE='O';
    static final byte TAG_SIZE='S';
    static final byte TAG_TEXT='T';
    static final byte TAG_TESTVERSION='V';
    static final byte TAG_KAMERAWINKEL = 'W';
    MainActivity myActivity;
    /**
     * Overwritten by the filesFound initializer below, which runs after this one in textual order.
     */
    int[] myIDs = null;

    /**
     * Selects '2' instead of '0' as the third character of the serial description.
     */
    boolean bChangeRL=false;
    /**
     * Display height in millimetres and the angle in degrees it spans for the viewer; these
     * defaults hold until Start recomputes both.
     */
    double displayHeight=500.;
    double betrachterScreenWinkel=5.;

    /**
     * Field initializers have already run here, so myIDs and filesFound exist; the cast requires
     * the context to be a MainActivity.
     */
    SpecFilm(Context _myActivity){
        for(int i=0;i<filesFound.length;i++)
            filesFound[i]=false;
        filesChecked=false;
        myActivity=(MainActivity)_myActivity;
    }


    /*
	Dieses Special liefert keine eigene Anzeige.
	*/
    public boolean show(int ID)
    {
        return false;
    }

    /*
        Liefert den Menuetext fuer die gegebene ID.
        */
    int lastID=0;
    /**
     * All three IDs in myIDs map to "Speed"; "Film" is returned only for other IDs, such as lastID
     * 0 after Stop.
     */
    public String GetName(int ID)
    {
        if(ID==51000 || ID==51100 || ID==51200)
            return "Speed";
        return "Film";
    }

    /*
        Startet einmalig die Pruefung der Film-Dateien.
        */
    CheckFiles checkFiles=null;
    /**
     * Only the first call creates the thread; later calls do nothing even after it has finished,
     * so the check runs once per instance.
     */
    public void Init(Context _myActivity){
        if(checkFiles==null) {
            checkFiles = new CheckFiles();
            checkFiles.start();
        }
    }
    /**
     * Allocates one found flag per ID and assigns myIDs inside the same expression; an index into
     * filesFound always matches the same index into myIDs.
     */
    boolean filesFound[]=new boolean[(myIDs = new int[]{51000, 51100, 51200}).length];
    /**
     * Set true once CheckFiles or GetIDs has filled filesFound; splitPF1 clears it so that the
     * next GetIDs rescans the disk.
     */
    boolean filesChecked;

    class CheckFiles extends Thread{
        public void run(){
            setName("SpecFilm-CheckFiles");
            // Polls every 250 ms until theLicenses reports loaded; interrupts are swallowed and
            // the wait simply continues.
            while(!myActivity.theLicenses.IsLoded()){
                try {
                    sleep(250);
                }catch(InterruptedException e){}
            }

            for(int iID=0;iID<myIDs.length;iID++){
                // Unlicensed IDs are skipped and keep whatever flag the constructor or GetIDs set.
                if(myActivity.theLicenses.IsTestLicensed(myIDs[iID]) > 0){
                    FilmInfo pf1=new FilmInfo();
					/* Version in pf1 Datei */
                    String pfn = getPpFilename(myIDs[iID]);
                    // The .pf1 version counts only when the header parses and its embedded testID
                    // is this ID or absent (0); otherwise it is 0 and cannot win the comparison.
                    int vPf1 = (pf1.load(pfn) ==0) && ((pf1.testID == myIDs[iID]) || (pf1.testID == 0))?
                                pf1.testVersion:0;

					/* Version in Inf Datei */
                    FilmInfo inf=new FilmInfo();
                    String infn = getFdInfFilename(myIDs[iID]);
                    // The .inf version is 0 when that header is missing or malformed.
                    int vInf = (inf.load(infn)==0)?
                                inf.testVersion:0;

                    // The newer side overwrites the older. For example, vPf1 3 and vInf 2 splits
                    // the .pf1 into .inf plus movie, while vPf1 0 and vInf 2 rebuilds the .pf1.
                    // Equal versions touch nothing.
                    if(vPf1  > vInf){
                        String movN = getFdMovieFilename(myIDs[iID], pf1.dateiEndung);
                        splitPF1(pfn, movN, infn);
                    } else if(vInf > vPf1) {
                        String movN = getFdMovieFilename(myIDs[iID], inf.dateiEndung);
						/* Inf-Datei ist neuer: PF1 neu zusammensetzen */
                        concatToPF1(movN,infn,pfn);
                    }
                    // The flag depends only on the versions read, not on the result of the split
                    // or concat above.
                    filesFound[iID]= (vInf > 0) || (vPf1 > 0);
                }
            }
            // Set after the loop, so any clearing by splitPF1 during the loop is overridden here.
            filesChecked=true;
        }
    }


    /*
    * Befehl "K27" schaltet das Video zwischen Pause und Wiedergabe um.
    *
    * String command: Ist der Befehl von der Seherseite.
    * bool Return: Ob Befehl erkannt und bearbeitet.
    */
    public boolean InterpreteCommand(String command){
        // Matches any "K" command whose remainder parses to 27, e.g. "K27" or "K027"; a
        // non-numeric remainder such as "Kx" makes Integer.valueOf throw NumberFormatException.
        if(command.startsWith("K") && Integer.valueOf(command.substring(1)).intValue()==27){
            if(myActivity.screenHelper.isVideoPaused()){
                myActivity.screenHelper.startVideo();
            } else {
                myActivity.screenHelper.pauseVideo();
            }
            return true;
        }
        return false;
    }

    /**
     * Combines four hex digit characters, most significant first: word('0','1','2','A') = 0*4096 +
     * 1*256 + 2*16 + 10 = 298.
     */
    int word( char a3, char a2, char a1, char a0 ){
        return (nibble(a3) << 12)+ (nibble(a2) << 8)+ (nibble(a1) << 4)+ (nibble(a0) << 0);
    }

    /**
     * Reads eight hex digits as one int, with the first four forming the upper 16 bits; a leading
     * digit of 8 or more sets the sign bit.
     */
    int dword(char a7, char a6, char a5, char a4, char a3, char a2, char a1, char a0){
        return ((word(a7,a6,a5,a4)<<16)+word(a3,a2,a1,a0));
    }
    /**
     * Maps '0'-'9' to 0-9, 'A'-'F' and 'a'-'f' to 10-15 and a space to 0. The ranges are tested
     * from the highest down, so other characters yield values outside 0-15 rather than an error;
     * for example 'G' gives 16.
     */
    int nibble(char ch){
        if(ch>='a')
            return ch-97+10;
        if(ch>='A')
            return ch-65+10;
        if(ch==' ')
            return 0;
        return ch-48;
    }

    /*
 Bekommt Name der zu zerlegenden Datei und teilt diese auf
 */
    int splitPF1(String filein, String filenameMovie, String filenameInf){
        // Cleared so that a later GetIDs rescans the files instead of trusting flags set before
        // the split.
        filesChecked=false;
        long origLast;
        File f, fo;
        f = new File(filein);
        // The .pf1 modification time is copied to both outputs at the end.
        origLast = f.lastModified();
        FilmInfo movieInfo = new FilmInfo();
        // Parsed only for infoLen, the header byte count that goes to the .inf; if parsing fails
        // before the length is read, infoLen is 0 and the .inf receives no bytes.
        movieInfo.load(filein);

		/* File-Info neu schreiben */
		/* FileInputStream */
        FileInputStream fis = null;
        // The same stream fis continues after this header read, so the movie copy below starts at
        // byte infoLen.
        byte buffer[] = new byte[movieInfo.infoLen ];
        try {
            fis = new FileInputStream(f);
            fis.read(buffer);
        } catch (IOException e) {}
        // Only an input that cannot be opened returns -1; write errors below are ignored and the
        // method still returns 0.
        if (fis == null) return -1;

		/* FileOutputStream */
        fo = new File(filenameInf);
        try {
            FileOutputStream fos = new FileOutputStream(fo);
            fos.write(buffer);
            fos.close();
        } catch (IOException e) {}
        fo.setLastModified(origLast);

		/* File-Movie schreiben */
        byte[] buf = new byte[10*1024*1024];
        f = new File(filenameMovie);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {}
        int anzBytes = 0;
        // Copies in chunks of up to 10 MiB until read returns -1 at end of file.
        while (anzBytes >= 0) {
            try {
				/* FileInputStream */
                anzBytes = fis.read(buf);
                if (anzBytes > 0) {
                    fos.write(buf, 0, anzBytes);
                }

            } catch (IOException e) {
            }
        }

        try {
            fis.close();
            fos.close();
        } catch (IOException e) {}
        f.setLastModified(origLast);

        return 0;
    }

    /*
        Bekommt File-Name wo die Movie-Daten gespeichert sind und Inf-File (2 unterschiedliche) und
        schreibt daraus PF1

    */
    int concatToPF1(String fileMovie, String fileInf, String filePF1){
        // One 10 MiB buffer serves both inputs; the .inf is copied with a single read into it.
        byte data[] = new byte[10*1024*1024];
        File fo = new File(filePF1);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fo);
        } catch(FileNotFoundException e){}
        File f;
        FileInputStream fis = null;
        int anzBytes;

		/* FileInfo einlesen */
        f = new File(fileInf);
        try {
            fis = new FileInputStream(f);
            anzBytes = fis.read(data);
            // The header goes first, so the result starts with the 'P','F' magic that
            // FilmInfo.load checks, followed by the movie bytes.
            fos.write(data,0,anzBytes);
            fis.close();

			/* FileMovie einlesen */
            f = new File(fileMovie);
            fis = new FileInputStream(f);
            // anzBytes still holds the non-negative header count here, so the loop is entered and
            // runs until the movie read returns -1.
            while (anzBytes >= 0) {
                anzBytes = fis.read(data);
                if (anzBytes > 0)
                    fos.write(data, 0, anzBytes);
            }
            fis.close();
            // Any IOException skips the remaining copy; the method returns 0 in every case.
            fos.close();
        } catch(IOException e){}

        return 0;
    }



    /*
	Checkt ob geg file richtig ausschaut
	*/
    public boolean checkPF1File(String fn){
        // Valid means FilmInfo.load returns 0, which covers the magic, length, record and
        // file-name ID checks.
        FilmInfo fi=new FilmInfo();
        return fi.load(fn)==0;
    }



    /**
     * Parsed film header: a fixed 10-byte prefix followed by tag records, holding version, ID, the
     * size-over-time table and the movie file extension.
     */
    public class FilmInfo {
        int testVersion;
        String text;
        int sizeOriginal; // Size of Object in millimeter
        double kameraWinkel;
        int testID;
        int height; // height of Movie
        /**
         * Parallel arrays with one entry per S record in file order: a time and the size at that
         * time.
         */
        int[] time;
        int[] size;
        String dateiEndung;
        int dateiVersion;
        /**
         * Total header length in bytes, which is also the offset where movie data begins in a
         * .pf1.
         */
        int infoLen;

        /**
         * Resets every field, so a new load never inherits values from an earlier file.
         */
        private void macheleer(){
            testVersion =0;
            text="";
            sizeOriginal=0;
            kameraWinkel=0.;
            testID=0;
            height=0;
            time=null;
            size=null;
            dateiEndung="";
            dateiVersion=0;
            infoLen=0;
        }

        /**
         * Returns 0 on success, -4 for a bad magic or extension and -5 for a bad length or record;
         * fields parsed before a failure keep their values.
         */
        public int load( byte[] data) {
            /* loescht info */
            macheleer();

			/* check magic code */
            if(data.length < 10) return -4;
            if(data[0]!='P') return -4;
            if(data[1]!='F') return -4;
            /* check length and version */
            int len = word((char) data[9], (char) data[3], (char) data[8], (char) data[2]);
            // Must cover at least the 10-byte prefix and fit inside the data given.
            if (len < 10 || len > data.length) return -5;
            infoLen = len;
            dateiVersion = data[4] - '0';

            /* Check Dateiendung */
            dateiEndung = String.format("%c%c%c",data[7],data[5],data[6]);
            if(dateiEndung.indexOf('/') >= 0 || dateiEndung.indexOf('\0') >= 0) {
                dateiEndung = "";
                return -4;
            }

			/* Zaehle size-time Paare */
            int count = 0;
            int i = 10;
            while (i < infoLen) {
                if (i + 1 >= data.length) return -5;
                byte Tag = data[i];
                // Record length is one hex character counting the whole record, tag and length
                // byte included, so records span 1 to 15 bytes; 0 or less is rejected because it
                // would not advance i.
                int LC = nibble((char) data[i + 1]);
                if (LC <= 0 || i + LC > infoLen) return -5;
                switch (Tag) {
                    case TAG_SIZE:
                        count++;
                    default:
                }
                i += LC;
            }

            // The second pass reads payloads; each record's bounds were already checked against
            // infoLen above.
            time=new int[count];
            size=new int[count];
            count=0;
            i=10;
            while(i<infoLen){
                byte Tag=data[i];
                int LC= nibble((char)data[i+1]);
                // Minimum bytes from the record start that the payload read needs, counting tag,
                // length and digits; for S this is 2 + 8 + 4 = 14.
                int needed;
                switch( Tag ){
                    case TAG_TESTID:
                    case TAG_OSIZE:
                        needed = 10;
                        break;
                    case TAG_TESTVERSION:
                        needed = 3;
                        break;
                    case TAG_KAMERAWINKEL:
                        needed = 6;
                        break;
                    case TAG_SIZE:
                        needed = 14;
                        break;
                    default:
                        needed = 0;
                }
                if(i + needed > data.length) return -5;
                switch( Tag ){
                    case TAG_TESTID:
                        testID=dword(
                                (char)data[i+0+2], (char)data[i+1+2], (char)data[i+2+2], (char)data[i+3+2],
                                (char)data[i+4+2], (char)data[i+5+2], (char)data[i+6+2], (char)data[i+7+2]
                        );
                        break;
                    case TAG_OSIZE:
                        sizeOriginal=dword(
                                (char)data[i+0+2], (char)data[i+1+2], (char)data[i+2+2], (char)data[i+3+2],
                                (char)data[i+4+2], (char)data[i+5+2], (char)data[i+6+2], (char)data[i+7+2]
                        );
                        break;
                    case TAG_TESTVERSION:
                        // A single hex digit, e.g. '3' gives 3.
                        testVersion=nibble((char)data[i+2]);
                        break;
                    case TAG_KAMERAWINKEL:{
                        // Four characters parsed as a decimal, e.g. "45.5"; anything
                        // Double.valueOf rejects fails the whole load with -5.
                        String s= String.format("%c%c%c%c",
                                (char)data[i+2], (char)data[i+3], (char)data[i+4], (char)data[i+5]
                        );
                        try {
                            kameraWinkel=Double.valueOf(s);
                        } catch(NumberFormatException e) {
                            return -5;
                        }
                    }
                    break;
                    case TAG_TEXT:{
                        text="";
                        // Text is the payload after tag and length, LC - 2 characters, with each
                        // byte taken as one char.
                        for(int c=0;c<LC-2;c++) {
                            text += (char) data[i + 2 + c];
                        }
                    }
                    break;
                    case TAG_SIZE:
                        // S payload is eight hex digits of time followed by four of size; count
                        // walks the arrays in record order.
                        time[count]=dword(
                                (char)data[i+0+2], (char)data[i+1+2], (char)data[i+2+2], (char)data[i+3+2],
                                (char)data[i+4+2], (char)data[i+5+2], (char)data[i+6+2], (char)data[i+7+2]
                        );
                        size[count]=word(
                                (char)data[i+8+2], (char)data[i+9+2], (char)data[i+10+2], (char)data[i+11+2]
                        );
                        count++;
                    default:
                }
                i+=LC;
            }
            return 0;
        }

        /**
         * Reads at most the first 10 KiB, so a declared header length above that fails with -5.
         * Returns -1 if the file does not exist and -2 on a read error.
         */
        public int load( String dateiname){
            macheleer();
            File file = new File(dateiname);
            if(!file.exists())
                return -1;
            byte buffer[]=new byte[10*1024];
            try{
                FileInputStream fis = new FileInputStream(file);
                try {
                    fis.read(buffer);
                } finally {
                    fis.close();
                }
            } catch(IOException e){
                return -2;
            }
			/* Test Konsitenzx with name of the file */
            int ret=load(buffer);
            // When the header carries an ID, the name after the last '/' must yield the same value
            // through myActivity.atoi; otherwise the result is -100.
            if((testID != 0) && (ret==0)){
                int pos=dateiname.lastIndexOf('/');
                String s=dateiname.substring(pos+1);
                int i=myActivity.atoi(s);
                if((i!=testID)){
                    return -100;
                }
            }

            return ret;
        }

        /**
         * Returns the index of the last entry whose successor lies after t, so that i and i+1
         * bracket t. With time {0,1000,2000}, t = 1500 returns 1; t before the first entry, or at
         * or after the last, gives -1.
         */
        private int getSizetimeIndex(int t){
            int i=0;
            while(i<time.length) {
                if(time[i]> t) {
                    return i-1;
                }
                i++;
            }
            return -1;
        }

        /**
         * Interpolates 1/size linearly between bracketing entries, extrapolating from the first or
         * last interval when t lies outside. Sizes 100 and 50 at times 0 and 1000 give 1/(0.02 -
         * 0.005) ≈ 66.7 at t = 500 rather than a linear 75. Needs at least two entries.
         */
        private double getSize(int t){
            int i=1;
            while(i+1<time.length) {
                if(time[i]> t) {
                    break;
                }
                i++;
            }
            double fa=size[i-1];
            double fb=size[i];
            double ra;

            ra=1./(1./fb + (time[i]-t)*((1./fa - 1./fb)/(time[i] - time[i-1])));
            Log.i("getSize", String.format("size(t=%d)=%4.1f", t, ra));
            return ra;
        }
    }
    public String GetSerialDesc(){
        String s;
        // The prefix is ESC, 'S', the side flag, a fixed field, lastID as five digits and the
        // name.
        s=String.format(Locale.US, "%cS%c011000s%05d%s",0x1b, bChangeRL?'2':'0', lastID, GetName(lastID));

        int time=myActivity.screenHelper.getVideoPos();
        FilmInfo f;
        f=filmInfo;
        // Without a loaded film, the @W field is a blank placeholder.
        if(f==null)
            s+="@W' '";
        int pixel=0;

        int distance=0;
        int visus=0;
        if(f!=null){
            int i=f.getSizetimeIndex(time);
            if(i>=0) {
                // Size is interpolated linearly at the video position and scaled from film height
                // to screen pixel height. Sizes 100 and 200 at times 0 and 1000, position 250,
                // screen height 1080 and film height 540 give 125 * 2 = 250 pixels.
                double pixelExakt = 1.
                        * (f.size[i]+1.*(f.size[i+1] - f.size[i])/(f.time[i+1]-f.time[i])*(time - f.time[i]))
                        * MainActivity.theScreenSizePX.y / f.height;
                pixel = (int)(0.5 + pixelExakt);
                visus=myActivity.calcVisusFromPixel(pixel);
                // The angle the object spans in the film: the camera angle times its share of the
                // film height.
                double winkel=f.kameraWinkel*(pixelExakt/f.height);
                // Distance is in sizeOriginal's unit: object size over the tangent of that angle,
                // rescaled by how this angle compares with the viewer's angle on screen. The text
                // below divides it by 1000 and truncates.
                distance=(int)(
                        f.sizeOriginal /
                                Math.tan(Math.PI*winkel/180)
                                 * winkel
                                / (betrachterScreenWinkel * (pixelExakt * myActivity.thePitch / displayHeight))
                );
            }

            // When the position has no bracketing entries, distance and visus stay 0 but the text
            // is still appended.
            s+=String.format(Locale.US
                    , "@W'%s %dm  %s'"
                    ,f.text
                    ,(distance / 1000)
                    ,myActivity.GetVisusString(visus)
            );
        }

        return s
                +myActivity.screenHelper.GetSerialDesc()
                +"\r\n"
                ;
    }

    /*
    * Liefert die IDs der Filme, deren Dateien vorhanden sind.
    */
    public int[] GetIDs(){
        // Device class 3 gets no films.
        if(myActivity.theDevClass==3)
            return new int[0];

		/* Falls files noch nicht geschaut */
        if(!filesChecked){
            for(int i = 0; i< myIDs.length; i++){
                if(new File(getFdInfFilename(myIDs[i])).exists() ) filesFound[i]=true;
                else if(new File(getPpFilename(myIDs[i])).exists() ) filesFound[i]=true;
                else filesFound[i]=false;
            }
            filesChecked=true;
        }

		/* Zaehle gefundene Files */
        int cntFound=0;
        // The result keeps myIDs order with only found IDs, e.g. flags {true,false,true} give
        // {51000, 51200}.
        for(int i = 0; i< myIDs.length; i++) if(filesFound[i]) cntFound++;
        int []res= new int[cntFound];
        int s = 0;
        for(int i = 0; i< myIDs.length; i++) if(filesFound[i]) res[s++]=myIDs[i];
        return res;
    }
    /*
        Dieses Special liefert keine Bilder.
        */
    public boolean GetImage(Image img, int id){
        return false;
    }


    /*
        Dieses Special liefert keine Stereo-Bilder.
        */
    public boolean GetStereoImages(Image imgLeft, Image imgRight, int id){
        return false;
    }

    /*
        Starte Movie in Screen-Processor
     */
    public boolean Start(Image img, int ID){
        // Height in inches of a 16:9 screen with diagonal theScreensize, computed as diagonal * 9
        // / sqrt(16² + 9²); a 10-inch diagonal gives about 4.90 inches, or 124.5 mm.
        double zoll=Math.sqrt(
                myActivity.theScreensize * myActivity.theScreensize * 81.0 / 337.0
        );
        displayHeight=25.4 * zoll;
        // Full vertical angle in degrees that the display spans at theDistance, which must share
        // displayHeight's unit.
        betrachterScreenWinkel = 2*Math.atan( (displayHeight / (2* myActivity.theDistance )) )*360/(2*Math.PI);

        String strInf = getFdInfFilename(ID);
        filmInfo = new FilmInfo();
        // The header comes from the .inf file; a missing or mismatching header refuses the start.
        int r = filmInfo.load(strInf) ;
        if(r!=0) return false;

        // The same path that getFdMovieFilename builds with the header's extension.
        String strPfn = String.format(Locale.US, "%s/%d_1.%s",myActivity.strFileDir, ID, filmInfo.dateiEndung); // Name-File schaun
        r = myActivity.screenHelper.prepareVideo(strPfn);
        if(r==0){
            // The prepared video's height replaces the header value, so GetSerialDesc scales by
            // the actual video height.
            filmInfo.height = myActivity.screenHelper.videoHeight;
            // lastID must be set before SendInfo starts, since its loop exits as soon as lastID is
            // 0.
            lastID=ID;
            new SendInfo().start();
        }

        return r==0;
    }

    public boolean touched(int x,int y){return false;}
    public boolean Stop(int ID){
        // Clearing lastID ends the SendInfo loop after its current 120 ms sleep.
        lastID=0;
        myActivity.screenHelper.stopVideo();
        return true;
    }
    /**
     * The .pf1 lives in strBlockPicturePath, while the .inf and movie live in strFileDir; all
     * three are named after the ID followed by "_1".
     */
    String getPpFilename( int ID){
        return String.format(Locale.US, "%s/%d_1.pf1",myActivity.strBlockPicturePath, ID  );
    }

    String getFdMovieFilename( int ID, String dateiEnd){
        return String.format(Locale.US, "%s/%d_1.%s",myActivity.strFileDir, ID, dateiEnd );
    }

    String getFdInfFilename( int ID){
        return String.format(Locale.US, "%s/%d_1.inf",myActivity.strFileDir, ID );
    }

    /** Ob der Film mit der gegebenen ID gestartet werden kann.
     *
     * @return immer true.
     */
    public boolean CanStart( int ID){
        return true; /// INNER FUNCTION NOT IMPLEMENTED
    }

    /**
     * Every 120 ms, passes GetSerialDesc to myActivity.send2All, but only when the video position
     * differs from the last one sent, so a paused video produces no repeats.
     */
    class SendInfo extends Thread {
        public void run(){
            setName("Film_SendInfo");
            int lastPut=-1;
            while(lastID!=0){
                try {
                    sleep( 120 );
                } catch (InterruptedException e) {}
                // Rechecked after the sleep, so a Stop during the wait does not trigger one more
                // send.
                if(lastID!=0) {
                    int time = myActivity.screenHelper.getVideoPos();
                    if (time != lastPut) {
                        myActivity.send2All(GetSerialDesc());
                        lastPut = time;
                    }
                }
            }

        }
    }









    /**
     * Blocks the calling thread while each licensed ID's .pf1 is fetched in turn. Returns how many
     * IDs have a newer version and stores them in updateIDs; the reported file size of every
     * fetched ID is summed into gesamtzuladen.
     */
    public int checkInternetUpdate(){
        gesamtzuladen=0;

        int[] ids= new int[myIDs.length];
        int newIDs=0;
		/* Check Downloads from Server */
        for(int i=0;i<myIDs.length;i++){
			/* Lizenz pruefen */
            if(myActivity.theLicenses.IsTestLicensed(myIDs[i]) <=0) continue;
            String strURL=getURL( myIDs[i]);
            InternetDownload idPf1 = new InternetDownload(strURL,1024);
            idPf1.start();

			/* Warten bis Internet-Down-Load fertig */
            while( idPf1.IsRunning() )
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {}

            byte[] buffer=idPf1.GetBuffer();
            if(buffer!=null) {
                gesamtzuladen+=idPf1.getFilesize();

                // Die downgeladene Datei wird überprüft, ob sie eine neuere Movie
                // Version hat als die jetzt schon installierte
                FilmInfo filmInfo = new FilmInfo();
                // Only remote headers that parse are counted; a missing installed .inf leaves
                // testVersion at 0, so any positive remote version counts as newer.
                if(filmInfo.load(buffer)==0){
                    int ver=filmInfo.testVersion;
                    filmInfo.load(getFdInfFilename( myIDs[i]));
                    if(ver>filmInfo.testVersion){
                        ids[newIDs++]=myIDs[i];
                    }
                }
            }
        }

		/* Ausgesuchte Downloads in Array zusammen fassen */
        if(newIDs>0){
            updateIDs=new int[newIDs];
            for(int i=0; i < newIDs; i++){
                updateIDs[i]=ids[i];
            }
        }

        return newIDs;
    }

    /**
     * The download path depends on the screen size in pixels, e.g. 1920x1080 and ID 51000 end in
     * /1920x1080/51000_1.pf1.
     */
    String getURL(int ID){
        return String.format(
                "http://downloads.example/Sehzeichen/Movie/%dx%d/%d_1.pf1",MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y, ID
        );
    }

    /**
     * Returns the movie extension named in a header file, or "" when the header does not load.
     */
    String getFilmEndung( String dateiname){
        FilmInfo filmInfo = new FilmInfo();
        int r = filmInfo.load(dateiname) ;
        if(r!=0) return "";
        return filmInfo.dateiEndung;
    }

    int[] updateIDs;
    /**
     * Total of the sizes found by checkInternetUpdate, used as the denominator of the overall
     * progress percentage.
     */
    int gesamtzuladen;

    class InternetUpdateThread extends Thread {
        public void run()
        {
            // Does nothing unless checkInternetUpdate found newer films.
            if(updateIDs==null) return;
            if(updateIDs.length==0) return;
            setName("SpecFilm-Download");

            long geladen = 0;
            int pos = 0;
            for(pos=0;pos<updateIDs.length;pos++) {
                String refreshURL  = getURL(updateIDs[pos]);
                String refreshFile = getPpFilename(updateIDs[pos]);
                // The download goes to a name ending in "$", so the existing .pf1 stays in place
                // until the transfer completes.
                String tempFile    = refreshFile+"$";
                InternetDownload download = new InternetDownload(refreshURL, tempFile);
				download.start();
                while(download.IsRunning()) {
                    try {
                        sleep(250);
                    } catch (InterruptedException e) {}

                    // Progress message fields are overall percent, 1-based position, ID count and
                    // this file's percent. With 1000 bytes already done, 500 of 1000 read now and
                    // gesamtzuladen 2000, the message is "75 2 2 50".
                    long total = download.getFilesize();
                    long jetzt = download.getRead();
					/* Es wird der Gesamtfortschritt ermittelt, ID pos+1 von ges.
					* X% der ID pos+1 ist schon geladen.*/
                    String m = String.format(Locale.US
                            ,"%d %d %d %d"
                            ,(geladen + jetzt  ) * 100 / gesamtzuladen
                            ,pos + 1
                            ,updateIDs.length
                            ,(jetzt * 100) / total
                    );
                    myActivity.bt.sendToTellUser(Bluetooth.TELL_UPDATE_PROGRESS_FILM,m);
                }
                // Counted even when the file is then rejected below, so the overall percent keeps
                // advancing.
                geladen += download.getFilesize();
				// Download fertig: Temp-Datei ersetzt die bisherige Datei
                File tempF = new File(tempFile);
                // A missing temp file, or one whose length differs from the reported size, is
                // deleted and this ID skipped.
                if(!tempF.exists() || tempF.length() != download.getFilesize()) {
                    tempF.delete();
                    continue;
                }
                File refreshF = new File(refreshFile);
                // The old .pf1 is removed first so the temp file can take its name.
                if(refreshF.exists())
                    refreshF.delete();
                tempF.renameTo(refreshF);
                FilmInfo filmInfo= new FilmInfo();
                filmInfo.load(refreshFile);
                // Split into .inf and movie so that Start, which reads those files, sees the new
                // version.
                String fnMov=getFdMovieFilename(updateIDs[pos], filmInfo.dateiEndung);
				/* File-Split */
                splitPF1(refreshFile, fnMov, getFdInfFilename(updateIDs[pos]));
				/* files auf gefunden setzen */
                for(int i=0;i < myIDs.length;i++)
                    if(myIDs[i]==updateIDs[pos])
                        filesFound[i]=true;
            }
        }
    };

    /**
     * Returns 0 at once; the download runs on its own thread and reports progress through
     * messages.
     */
    public int internetUpdate(){
        InternetUpdateThread iut = new InternetUpdateThread();
        iut.start();
        return 0;
    }



}
