/*
 * Builds and draws an acuity chart of rotated C signs: three charts of twelve rows, each row
 * holding up to twelve positions, with one sign size per row. Init derives the sign sizes, the
 * gaps within rows, the row spacing and the overall chart width from the activity's distance and
 * pitch. It uses one of two table sets depending on lastID. InterpreteCommand changes the group,
 * mask, chart and visible row window. GetImage then re-runs Init, picks the visible rows through
 * calcMaxLines, positions and draws each sign, and records each drawn name in shownSigns, which
 * GetSerialDesc serializes.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Random;

/**
 * Keeps chart, mask, group and row window state between calls; Init must have run before
 * calcMaxLines or GetImage read signSizes, gaps or gapsline.
 */
class SpecC implements Spec_Base {
    boolean bChangeRL=false;
    int lastID = 0;
    /**
     * Indexed [column][visible line], so index 0 on the second axis is row ypos of the chart, not
     * chart row 0.
     */
    String[][] shownSigns = new String[12][12];
    MainActivity myActivity;
	private int chartAkt;
    private int maskAkt;
    int[] visus;
    byte[][][] defaultDir;
    final int[] visusN = {1250,1000,900,800,700,600,500,400,320,250,200,160};
    /**
     * Holds the same twelve values as visusN in the opposite order, so the two tests run through
     * the rows in reverse.
     */
    final int[] visusI = {160,200,250,320,400,500,600,700,800,900,1000,1250};
    /**
     * Three charts of twelve rows with up to twelve codes each; 0 marks an empty position after
     * the last sign. defaultDirI holds the same rows in reverse row order per chart.
     */
    final byte[][][] defaultDirN = new byte[][][]{
            {{3,9,6,3,0,0,0,0,0,0,0,0},{3,9,3,6,0,0,0,0,0,0,0,0},{9,3,9,6,0,0,0,0,0,0,0,0},{12,6,6,12,0,0,0,0,0,0,0,0},
            {3,9,3,12,0,0,0,0,0,0,0,0},{6,12,3,9,0,0,0,0,0,0,0,0},{12,6,12,0,0,0,0,0,0,0,0,0},{6,12,12,0,0,0,0,0,0,0,0,0},
            { 12,6,3,0,0,0,0,0,0,0,0,0},{6,12,9,0,0,0,0,0,0,0,0,0},{3,9,0,0,0,0,0,0,0,0,0,0},{6,12,0,0,0,0,0,0,0,0,0,0}},
            //einfache Signs
            {{3,12,9,3,6,3,3,12,0,0,0,0},{3,6,9,12,3,3,6,9,0,0,0,0},{9,12,3,12,9,6,6,6,0,0,0,0},{12,9,6,9,6,3,12,9,0,0,0,0},
                    {3,12,9,6,3,3,12,0,0,0,0,0},{6,3,12,9,3,6,9,0,0,0,0,0},{12,3,6,9,12,6,0,0,0,0,0,0},{6,9,12,3,12,3,0,0,0,0,0,0},
                    {12,3,6,12,3,0,0,0,0,0,0,0},{6,3,12,6,9,0,0,0,0,0,0,0},{3,6,9,12,0,0,0,0,0,0,0,0},{6,9,12,3,0,0,0,0,0,0,0,0}},

            //Zweifarbige Signs
            {{3,6,9,12,6,9,12,3,3,6,3,12},{12,9,6,6,3,3,6,9,9,3,9,6},{3,6,6,9,3,12,6,3,12,9,12,6},{3,12,9,6,9,12,9,12,12,3,6,9},
                    {3,12,9,6,6,3,12,6,9,6,3,9},{6,12,3,9,6,12,9,12,9,12,12,3},{3,9,6,12,9,3,6,12,3,9,6,3},{6,3,6,9,3,12,3,12,9,12,3,0},
                    {3,9,6,12,9,3,6,12,3,0,0,0},{9,12,3,6,3,12,12,0,0,0,0,0},{9,6,3,12,12,9,0,0,0,0,0,0},{6,3,6,9,12,0,0,0,0,0,0,0}}};

    final byte[][][] defaultDirI = {
            {{6,12,0,0,0,0,0,0,0,0,0,0},{3,9,0,0,0,0,0,0,0,0,0,0},{6,12,9,0,0,0,0,0,0,0,0,0},{12,6,3,0,0,0,0,0,0,0,0,0},
                    {6,12,12,0,0,0,0,0,0,0,0,0},{12,6,12,0,0,0,0,0,0,0,0,0},{6,12,3,9,0,0,0,0,0,0,0,0},{3,9,3,12,0,0,0,0,0,0,0,0},
                    {12,6,6,12,0,0,0,0,0,0,0,0},{9,3,9,6,0,0,0,0,0,0,0,0},{3,9,3,6,0,0,0,0,0,0,0,0},{3,9,6,3,0,0,0,0,0,0,0,0}},
            //einfache Signs
            {{6,9,12,3,0,0,0,0,0,0,0,0},{3,6,9,12,0,0,0,0,0,0,0,0},{6,3,12,6,9,0,0,0,0,0,0,0},{12,3,6,12,3,0,0,0,0,0,0,0},
                    {6,9,12,3,12,3,0,0,0,0,0,0},{12,3,6,9,12,6,0,0,0,0,0,0},{6,3,12,9,3,6,9,0,0,0,0,0},{3,12,9,6,3,3,12,0,0,0,0,0},
                    {12,9,6,9,6,3,12,9,0,0,0,0},{9,12,3,12,9,6,6,6,0,0,0,0},{3,6,9,12,3,3,6,9,0,0,0,0},{3,12,9,3,6,3,3,12,0,0,0,0}},//Zweifarbige Signs
            {{6,3,6,9,12,0,0,0,0,0,0,0},{9,6,3,12,12,9,0,0,0,0,0,0},{9,12,3,6,3,12,12,0,0,0,0,0},{3,9,6,12,9,3,6,12,3,0,0,0},
                    {6,3,6,9,3,12,3,12,9,12,3,0},{3,9,6,12,9,3,6,12,3,9,6,3},{6,12,3,9,6,12,9,12,9,12,12,3},{3,12,9,6,6,3,12,6,9,6,3,9},
                    {3,12,9,6,9,12,9,12,12,3,6,9},{3,6,6,9,3,12,6,3,12,9,12,6},{12,9,6,6,3,3,6,9,9,3,9,6},{3,6,9,12,6,9,12,3,3,6,3,12}}};

    /**
     * Index into the scheme's groups; group 2 makes GetSignDef emit the direction codes instead of
     * group sign names.
     */
    private int groupAkt = 2;
    private int[] gaps = null;
    private int[] gapsline = null;
    private int[] signSizes = null;
    /**
     * Signs per row per chart, derived in Init from the last nonzero code of each row.
     */
    private byte[][] numsigna =null;
    /**
     * ypos is the first chart row shown; numx and numline are the columns and rows shown;
     * chart_width is the widest row over all three charts, in pixels.
     */
    private int xpos, ypos, numx,numline, chart_width;
    /**
     * Set by command K27 and cleared at the end of GetImage, so only the next image uses unseeded
     * random signs.
     */
    private boolean nochmal_zufall=false;
    private boolean bNeustart = true;
    /**
     * The distance for which gaps, gapsline and chart_width were last computed.
     */
    private int initializedForDist = 0;
    SpecC(Context context)   {
		myActivity = (MainActivity) context;
	}

    @Override
    public void Init(Context aact) {
		myActivity = (MainActivity) aact;
        if (numsigna==null)
            numsigna = new byte[3][12];

        int i,sig;
        if(lastID==20105) {
            visus = visusN;
            defaultDir = defaultDirN;
        }
        else {
            visus = visusI;
            defaultDir = defaultDirI;
        }
        // A restart resets chart, mask and the visible window state, reloads the group from the
        // "C.start" preference, and recounts numsigna for the table set just chosen.
        if (bNeustart) {
            chartAkt = 0;
            groupAkt = myActivity.Pref.getInt("C.start", 2);
            maskAkt = (byte) 0; //Feld
            for(int c=0;c<3;c++){
                for (int k = 0; k < 12; k++) {
                    // Scanning down from index 11, the first nonzero code at i gives i+1 signs,
                    // e.g. {3,9,6,3,0,…} stops at i=3 and stores 4; index 0 is not checked.
                    for (i = 11; i > 0; i--) {//Felder zählen Bäume sind immer 12
                        if (defaultDir[c][k][i]!=0) {
                            numsigna[c][k] = (byte) (i + 1);
                            break;
                        }
                    }
                }
            }
        }
        if (signSizes==null)
            signSizes = new int[12];
        // Recomputed on every call because CalcD turns a visus value into pixels, so the sizes
        // follow the current display settings.
        for (i = 0; i < 12; i++)
            signSizes[i]=myActivity.CalcD(visus[i]);

        // Gaps are recomputed only when the distance changed or on restart; each chart has its own
        // spacing inside a row.
        if (initializedForDist!= myActivity.theDistance || bNeustart) {
            if (gaps==null) gaps = new int[3];
            gaps[0]=(int)(myActivity.CalcD(33)/5);
            gaps[1]=(int)(myActivity.CalcD(58)/5);
            gaps[2]=(int)(myActivity.CalcD(384)/5);
            if (gapsline==null) gapsline = new int[11];
            //Faktoren der Zeilenabstände, beim umgekehrten Test von hinten belegt
            double[] lineFactors = {23.0, 24.0, 25.0, 25.5, 26.0, 27.0, 28.5, 30.0, 30.5, 31.0, 32.0};
            if (lastID==20105) {
                for (i = 0; i < 11; i++)
                    gapsline[i] = (int) ((double) myActivity.theDistance * lineFactors[i] / 5000 / myActivity.thePitch);
            }
            else {
                for (i = 0; i < 11; i++)
                    gapsline[10 - i] = (int) ((double) myActivity.theDistance * lineFactors[i] / 5000 / myActivity.thePitch);
            }

            // Row width is n sizes plus n-1 gaps, e.g. 4 signs of 50 px with gap 10 give 230.
            chart_width = 0;
            for (int c=0;c<3;c++) {
                for (i = 0; i < 12; i++) {
                    sig = numsigna[c][i] * signSizes[i] + (numsigna[c][i] - 1) * gaps[c];
                    if (sig > chart_width)
                        chart_width = sig;
                }
            }

            initializedForDist= myActivity.theDistance;
        }
	}

    /**
     * For group 2 without random mode, the row's code and visus are returned; otherwise a group
     * sign name plus the visus/1000 is returned. A negative column or line, or an empty position,
     * gives sign 0 with "0.000".
     */
    private String GetSignDef(int chart, int col, int line) {//für eigene pt
        if (col<0 || line<0)
            return myActivity.theScheme.GetGroups()[groupAkt].sign[0].name+"0.000";
        if (groupAkt != 2 || nochmal_zufall) { // Landolt-C's
            if (defaultDir[chart][line][col] == 0)
                return myActivity.theScheme.GetGroups()[groupAkt].sign[0].name + "0.000";

            int numsigns=myActivity.theScheme.GetGroups()[groupAkt].numSigns;
            // The fixed seed replays the same sequence on every call, so a given chart, row and
            // column always gets the same sign. Only changes of value are counted, so with this
            // seed consecutive positions never repeat a sign. Index 0 runs no step and yields sign
            // 0.
            Random rand = new Random(4711);
            if (nochmal_zufall) rand = new Random();
            int lastr=-1; int r=0;
            //nur Zeichenwechsel zählen
            for (int i=0;i<chart*144+line*12+col;) {
                r=rand.nextInt(numsigns);
                if (r!=lastr) i++;
                lastr=r;
            }

            return myActivity.theScheme.GetGroups()[groupAkt].sign[r].name + String.format(Locale.US, "%5.3f", (double) visus[line] / 1000.0);
        }
        else {
            // e.g. code 3 with visus 500 yields "c030.500".
            int definition=defaultDir[chart][line][col];
            double f = definition==0 ? 0.0 : (double) visus[line] / 1000.0;
            return String.format(Locale.US, "c%02d%4.3f", definition, f);
        }
    }

    /**
     * interpret a command and set a new will-be state when necessary for next image
     *
     * @param cmd the command like "G1" or "K23"
     * @return true if command has been executed else false
     */
    @Override
	public boolean InterpreteCommand(String cmd)    {
    	// A command is one letter plus an argument; argChar is the first character after the
    	// letter.
    	if (cmd.length()<2) return false;
    	String str=cmd.substring(1);
        char argChar=str.charAt(0);
        switch (cmd.charAt(0)) {
            case 'G':
                double dum;
                if (myActivity.strg == MainActivity.STRG_SERIAL)
                    dum = myActivity.serialVersion;
                else
                    dum = myActivity.xControlVersion;
                // Group selection by G is refused from control version 1.25 on; G1..G6 map to
                // groups 0..5.
                if (dum>=1.25) return false;
                int akt = Integer.valueOf(str);
                if (akt >= 1 && akt <= 6) {
                    groupAkt = akt-1;
                    return true;
                }
                return false;

            case 'K':
                // A non-numeric argument makes Integer.valueOf throw NumberFormatException.
                int keys=Integer.valueOf(str);
                switch(keys) {
                    case 21:
                        maskAkt=0;
                        return true;
                    case 23:
                        // K23 and K31 move the window by the number of rows currently shown,
                        // clamped to rows 0..11.
                        if ((ypos-=numline) < 0) ypos=0;
                        return true;
                    case 25:
                        maskAkt=2;
                        return true;
                    case 26:
                        // K26 and K28 cycle through charts 0..2 with wraparound.
                        if (--chartAkt<0) chartAkt=2;
                        return true;
                    case 27:
                        nochmal_zufall=true;
                        return true;
                    case 28:
                        if (++chartAkt>2) chartAkt=0;
                        return true;
                    case 29:
                        maskAkt=1;
                        return true;
                    case 31:
                        if ((ypos+=numline)>11) ypos=11;
                        return true;
                    default: return false;
                }

            case 'S':
                // Only accepted when the command carries one of this test's two IDs; the ID is
                // read from offset 9 and the 1-based group from offset 15.
                if (cmd.contains(String.format(Locale.US, "s%05dG", 20105))||cmd.contains(String.format(Locale.US, "s%05dG", 20205))) {
                    if (cmd.length()<17) return false;
                    int newid=myActivity.atoi(cmd.substring(9));//erst hier ID-Änderung chk wg gruppe
                    int group=myActivity.atoi(cmd.substring(15))-1;
                    // The group is stored before Init runs so that a restart reloads this group
                    // from the preference.
                    SharedPreferences.Editor ed = myActivity.Pref.edit();
                    ed.putInt("C.start", group);
                    ed.apply();
                    if (newid != lastID) {
                        lastID = newid;
                        // bNeustart is cleared again so the following GetImage with the same ID
                        // does not reset chart and mask a second time.
                        bNeustart = true;
                        Init(myActivity);
                        bNeustart = false;
                    }
                    groupAkt=group;
                    return true;
                } else return false;

            case 'M':
                // Mask argument 4 selects mode 3, and any unknown argument selects the full chart.
                if (argChar=='1') maskAkt=1;
                else if (argChar=='2') maskAkt=2;
                else if (argChar=='4') maskAkt=3;
                else maskAkt=0;
                return true;

            default: return false;
        }
	}

    @Override
    public boolean CanStart(int akt)    {
		return false;
	}

    /**
     * Adds rows below ypos while the total height of sizes plus gaps stays under maxDegree. If the
     * bottom row is reached with room left, it adds rows above and moves ypos up. For example,
     * sizes 100, gaps 20 and limit 300 from ypos 0 give 2 rows, since a third would reach 340.
     */
    private int calcMaxLines(int maxDegree){
        //welche anzahl von Zeilen maximal passen?
        int height=signSizes[ypos], maxLines=1;
        int nexty=ypos;
        while (nexty<11 && height<maxDegree) {
            height+=gapsline[nexty]+signSizes[nexty+1];
            if (height<maxDegree) maxLines++;
            nexty++;
        }
        if(ypos>0 && nexty==11) {
            nexty=ypos-1;
            while (nexty>=0 && height<maxDegree) {
                height+=gapsline[nexty]+signSizes[nexty];
                if (height<maxDegree) {
                    ypos=nexty;
                    maxLines++;
                }
                nexty--;
            }
        }
        return (maxLines);
    }

    @Override
    public boolean GetImage(Image im, int akt) {
        // A new ID restarts the state; Init runs on every image so that distance changes are
        // picked up.
        if (lastID != akt)
            bNeustart = true;
        lastID = akt;
        Init(myActivity);
        int[][] xpoi = new int[12][12];
        int[] ypoi = new int[12];
        int posy;
        // The image is cleared to white and every slot is reset to the empty sign, so
        // GetSerialDesc never reports stale names.
        im.Fill(0xffffffff);
        //alle Bezeichnungen mit "Nichts" belegen
        for( int j=0;j<12;j++)
            for( int i=0;i<12;i++)
                shownSigns[i][j]=myActivity.theScheme.GetGroups()[groupAkt].sign[0].name+"0.000";

        switch (maskAkt) {
            // Full chart: as many rows as fit in 90% of the height, clamped to the chart, with
            // numx set to the longest visible row.
            default://volles Feld
                xpos=0;// Usprungspos 0
                numline=calcMaxLines(im.GetHeight()*90/100);
                if(ypos+numline>12)        ypos=12-numline;
                if(ypos<0)ypos=0;
                numx=numsigna[chartAkt][ypos];
                for(int i=ypos;i<(ypos+numline);i++) {
                    if (numsigna[chartAkt][i] > numx) numx = numsigna[chartAkt][i];
                }
                break;
            case 1://nur mittleres sign
                numx=1; numline=1;
                break;
            // Only row ypos is shown, with its full sign count.
            case 2://Markierte Zeile
                xpos=0;
                numx=numsigna[chartAkt][ypos];
                numline=1;
                break;
            // Mode 3 shows one column down the rows that fit.
            case 3://Alle mittleren Signs
                numx=1;
                numline=calcMaxLines(im.GetHeight()*90/100);
                if(ypos+numline>12)        ypos=12-numline;
                if(ypos<0)ypos=0;
                break;
        }
        int xs_akt=0;
        int ys_pix = 0;
        // Rows start at the left edge of a chart_width block centred in the image, clamped to 0
        // when the image is narrower.
        int xs_start = (im.GetWidth() - chart_width) / 2;
        if (xs_start < 0)
            xs_start = 0;
        for (int i = 0; i < numline; i++) {
            posy=i+ypos;
            int theY = myActivity.CalcD(visus[posy]);//in pixel
            // Total block height adds a gap only between rows, not after the last one.
            ys_pix += theY;
            if (i < (numline-1))
                ys_pix += gapsline[posy];
            int theX = signSizes[posy];
            xs_akt = gaps[chartAkt];
            for (int j = 0; j < numx; j++) {
                // Centre of column j is the start plus half a sign plus j steps of size plus gap,
                // e.g. start 100, size 40, gap 8 gives 120, 168, and so on.
                xpoi[j][i] = theX / 2 + xs_start + (xs_akt + theX) * j;
            }
            if (maskAkt == 1 || maskAkt == 3)//Markiertes Sign in der Mitte des Bildschirms
                for (int j = 0; j < numx; j++)
                    xpoi[j][i] = im.GetWidth() / 2;
        }

        //einzelne Zeile zentrieren
        if ( numline==1) {
            // A single row is shifted so its first and last centres sit symmetrically, e.g. width
            // 1000 with centres 120 and 168 gives 476 and 524.
            int width=xpoi[numx-1][0]-xpoi[0][0];
            int rightdiff=(im.GetWidth()-width)/2 ;
            int leftdiff=rightdiff-xpoi[0][0];
            for(int i=0;i<numx;i++)
                xpoi[i][0]=xpoi[i][0]+leftdiff;
        }

        // The first centre lies half a sign below the top of the vertically centred block; each
        // next centre adds half of both sizes plus the gap between them.
        ypoi[0] = (im.GetHeight() - ys_pix) / 2 + signSizes[ypos] / 2;
        for (int i = 1; i < numline; i++)
            ypoi[i] = ypoi[i-1] + signSizes[ypos+i-1] / 2 + gapsline[i+ypos-1] + signSizes[i+ypos] / 2;


        for(int j=0;j<numline;j++) {
            for (int i = 0; i < numx; i++){
                // Empty codes, positions beyond the row's sign count and non-positive x positions
                // are skipped; the chart row is j+ypos, while shownSigns uses the window line j.
                if (defaultDir[chartAkt][j+ypos][i]!=0 && xpoi[i][j]>0 && numsigna[chartAkt][j+ypos]>(xpos+i)) {
                    shownSigns[i][j]=GetSignDef(chartAkt,i,j+ypos);
                    im.DrawSign(xpoi[i][j], ypoi[j], shownSigns[i][j], signSizes[ypos+j]);
                }
            }
        }

        // One-shot random mode and the restart flag end here, after the image is fully drawn.
        nochmal_zufall=false;
        bNeustart = false;
        return true;
	}

    @Override
    public boolean Start(Image im, int akt) {
        return false;
    }

    @Override
    public boolean GetStereoImages(Image im1, Image im2, int akt){
        return false;
    }

    @Override
    public boolean show (int akt)   {
    	if (!GetImage(myActivity.theWorkImage, akt)) return false;
        // The image is built before this check, so shownSigns is updated even when mirror
        // separation rejects the display with error 2.
        if (myActivity.theSep==MainActivity.SEP_MIRRORS) {
			myActivity.sendError2Strg(2);
			return false;
		}
    	myActivity.theWorkImage.Show();
		return true;
	}

    @Override
    public boolean touched(int x, int y) {
        return false;
    }

    @Override
    public boolean Stop(int akt)    {
        bNeustart = true; lastID = 0;
        return true;
	}

    @Override
    public int[] GetIDs ()  {
        int[] res = {20105, 20205};
        // Device class 3 gets no IDs, so neither test is offered there.
        if (myActivity.theDevClass==3) return new int[0];
		return res;
	}

    @Override
    public String GetName(int akt)  {
        if (akt==20205) return "C-Test ↓";
		else return "C-Test ↑";
	}

    @Override
    public String GetSerialDesc()  {
    	String res="";

        // Header with escape, mask, ID and name, then numx and numline as one character each (10
        // becomes 'A'), the mask, the marked position, every shown sign row by row, and a tag per
        // chart.
        res+=String.format(Locale.US,"%cS0011%d00s%05d%s",(char)27, maskAkt, lastID, GetName(lastID)) + "@S00";
        res+=String.format(Locale.US,"%c%c",numx>9?numx+'A'-10:numx+'0',numline>9?numline+'A'-10:numline+'0');
        res+= String.format(Locale.US,"%d",maskAkt);
        // The marked position is the centre column and line, or 0,0 in full chart mode.
        res+= String.format(Locale.US,"%d%d",maskAkt==0?0:numx/2, maskAkt==0?0:numline/2);
        for (int j=0;j<numline;j++)
            for(int i=0;i<numx;i++)
            res+= shownSigns[i][j]==null?myActivity.theScheme.GetGroups()[groupAkt].sign[0].name+"0.000":shownSigns[i][j];
        res += chartAkt==0?"@W30'":chartAkt==1?"@W17.2'":"@W2.6'";
    	return res + "\r\n";
	}
}
