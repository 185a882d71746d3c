/*
 * Draws a static letter-chart test for one or both eyes and hands it to the activity's screen
 * helper. show decodes the ID's last three digits (532 right eye, 632 left eye, 732 both), clears
 * both work images and calls getTestZeichen. getTestZeichen lays out rows of letters plus
 * concentric rings and records the test field size, so it must run before the background is
 * configured, because setTestfeld reads that size. The letter arrays it fills are shared with
 * GetSerialDesc, which reports them together with lastID. bRandomize is set by the K27 command or
 * by random mode 2, and it makes the next drawing shuffle the letters once.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.util.Locale;
import java.util.Random;

class SpecStatisch implements Spec_Base {
    MainActivity myActivity = null;
    /**
     * Twelve groups of three IDs. Within a group the endings 532, 632 and 732 select right eye,
     * left eye and both eyes in show, and GetIDs may drop the first group.
     */
    int[] myIDs = new int[] {
                                24532,24632,24732,
                                25532,25632,25732,
                                26532,26632,26732,
                                27532,27632,27732,
                                28532,28632,28732,
                                29532,29632,29732,
                                30532,30632,30732,
                                31532,31632,31732,
                                32532,32632,32732,
                                33532,33632,33732,
                                34532,34632,34732,
                                35532,35632,35732
    };
    /**
     * Only changes the digit after the S in GetSerialDesc ('2' when true, '0' otherwise); Init
     * resets it to false.
     */
    boolean bChangeRL = false;
    /**
     * One-shot request that the next getTestZeichen call drawing letters consumes and clears.
     */
    boolean bRandomize = false;

    /**
     * Filled only for the both-eyes layout, where symbols is then null; GetSerialDesc picks its
     * format by which arrays are non-null.
     */
    char [][] symbolsLeft;
    char [][] symbolsRight;

    /**
     * Filled only for single-eye layouts. Row 2 holds an O placeholder that is drawn as rings and
     * left out of the serial text.
     */
    char [][] symbols;

    /**
     * ID of the last show call. Stop with a foreign ID sets it to 0, which forces the background
     * to be set again on the next show.
     */
    int lastID = 0;

    int valueI, valueJ, valueK, testfeldHeight, testfeldWidth;

    SpecStatisch(Context con) {
        myActivity = (MainActivity)con;
    }

    @Override
    public void Init(Context con) {
        bChangeRL = false;
        if (con != null) myActivity = (MainActivity)con;
    }

    /**
     * Overwrites every entry of pattern with a random scheme letter, retrying each pick until it
     * differs from all earlier entries, so a row has no duplicates. The scheme must offer at least
     * as many distinct letters as the row is long, or the retry loop cannot finish.
     */
    private void shakeChar(char[] pattern){
        Random rnd = new Random();
        char[] finalLetters = myActivity.theScheme.GetLetters();
        int buchstabenAnzahl = finalLetters.length;
        int symbols = pattern.length;
        for (int i = 0; i < symbols; i++) {
            char newLetter;
            boolean bInUse;
            do {
                newLetter = finalLetters[rnd.nextInt(buchstabenAnzahl)];
                bInUse = false;
                for (int j = 0; j < i; j++) {
                    if (pattern[j]==newLetter) bInUse = true;
                }
            } while (bInUse );
            pattern[i] = newLetter;
        }
    }

    @Override
    public boolean InterpreteCommand(String Command) {
        // F commands are accepted when the second character is X, Y, Z or O and at least one more
        // character follows. For example, FX1 returns true and FA1 returns false; neither changes
        // any state.
        if (Command.startsWith("F") && Command.length()>=3) {
            char c = Command.charAt(1);
            return (c == 'X' || c == 'Y' || c == 'Z' || c == 'O');
        } else if (Command.startsWith("K27") ) {
            // K27 is rejected while random mode is 0; otherwise it requests one reshuffle at the
            // next drawing.
            if (myActivity.theRandomMode == 0) return false;
            bRandomize = true;
            return true;

        } else return false;
    }

    /**
     * Draws the test signs into the given images and sets testfeldHeight and testfeldWidth,
     * returning false without drawing when neither eye is selected. The layout is centred on half
     * the left image's height and half the right image's width.
     */
    private boolean getTestZeichen(boolean bRechts, boolean bLinks, Image bildRechts, Image bildLinks){
        int symbolSize;
        int symbolHeight[] = new int[5];
        int symbolWidth[] = new int[5];
        int symbolYkoord[] = new int[5];

        int linksY = bildLinks.GetHeight();
        linksY /= 2;

        // The field height is 16 times CalcD(500). It serves both as the 70% row-fitting limit
        // and, via show, as the setTestfeld height.
        testfeldHeight = 8*2 * myActivity.CalcD(500);
        int rechtsX = bildRechts.GetWidth();
        rechtsX /=2;

        if (bRechts && bLinks) { // polarisierte Testzeichen
            // Twice the height, so the left-eye and right-eye letter blocks each get half the
            // field.
            testfeldWidth = testfeldHeight * 18/9;
            symbolsLeft = new  char[][]{
                    {'E', 'R', 'K', 'H', 'D'},
                    {'E', 'K', 'R', 'D', 'H'},
                    {'H', 'D', 'E', 'K', 'R'},
                    {'D', 'E', 'R', 'K', 'H'},
                    {'H', 'D', 'E', 'K', 'R'}};

            symbolsRight = new  char[][]{
                    {'R', 'E', 'K', 'H', 'D'},
                    {'H', 'K', 'R', 'D', 'E'},
                    {'R', 'D', 'K', 'E', 'H'},
                    {'K', 'E', 'H', 'D', 'R'},
                    {'H', 'R', 'E', 'K', 'D'}};
            symbols = null;

            // Shuffling happens before layout, so the arrays later serialized match what is drawn.
            if (bRandomize) {
                for (int i=0; i< symbolsRight.length; i++)
                    shakeChar(symbolsRight[i]);
                for (int i=0; i< symbolsLeft.length; i++)
                    shakeChar(symbolsLeft[i]);
                bRandomize=false;
            }

            int[] symbolHeightNormalized = new int[]{400, 500, 630, 800, 1000};

            for (int i=0; i < symbolHeightNormalized.length; i++) {
                symbolHeight[i] = myActivity.CalcD(symbolHeightNormalized[i]);
                // Signs are spaced at half this width, i.e. 1.625 times the sign height.
                symbolWidth[i] = symbolHeight[i] * 325/100;
            }
            symbolYkoord[2] = linksY;
            // Rows stack outward from row 2 at the centre. Each gap is half of one row's height
            // plus 1.5 times the next row's height, so the larger lower rows get more room.
            symbolYkoord[1] = symbolYkoord[2] - (symbolHeight[2]/2) - (3*symbolHeight[1]/2);
            symbolYkoord[0] = symbolYkoord[1] - (symbolHeight[1]/2) - (3*symbolHeight[0]/2);
            symbolYkoord[3] = symbolYkoord[2] + (symbolHeight[2]/2) + (3*symbolHeight[3]/2);
            symbolYkoord[4] = symbolYkoord[3] + (symbolHeight[3]/2) + (3*symbolHeight[4]/2);

            int freiStart = 0;
            while (symbolYkoord[4] - symbolYkoord[freiStart] > (testfeldHeight * 70)/100) freiStart++;
            int yTopVertFrei = symbolYkoord[freiStart];  // Index auf eigentlich leere Zeile
            int yBottomVertFrei = symbolYkoord[4];      // Index auf eigentlich letzte Zeile
            int yVertFrei = linksY - yTopVertFrei;
            int yVertBelegt = yBottomVertFrei - linksY;
            // Shifting every row by half the difference of the two spans puts the midpoint of the
            // first kept and the last row centre on linksY. For example, top 100, centre 300 and
            // bottom 600 give (200-300)/2 = -50, moving them to 50 and 550, whose midpoint is 300.
            int yOffset = (yVertFrei - yVertBelegt)/2;
            for (int i=0; i<symbolYkoord.length; i++) symbolYkoord[i] += yOffset;

            // The right-eye block is centred a quarter field width right of the middle, and the
            // left-eye block a quarter width left of it.
            int rechtsZentriert = rechtsX + (testfeldWidth/4);
            int linksZentriert = rechtsX - (testfeldWidth/4);


            for (int i = freiStart; i < 5; i++) {
                   // Breite bestimmen
                   int breite = 5;
                   while ((symbolWidth[i] * breite) / 2 > ((testfeldWidth * 12) / 32)) breite--;

                   // Before this, the count drops from 5 until count times half the sign width
                   // fits in 12/32 of the field width, and only the first breite letters of the
                   // row are drawn. An even count adds a quarter-width shift to stay centred: with
                   // 4 letters, offsets -2..1 half-widths plus half a step give -1.5, -0.5, 0.5
                   // and 1.5.
                   if ((breite % 2) == 0) {
                       // wenn noch ein Luecke eingefuegt werden soll
                       for (int j = 0; j < breite; j++) {
                           int newX = j - (breite / 2);

                           bildRechts.DrawSign(rechtsZentriert + (newX * symbolWidth[i] / 2) + (symbolWidth[i] / 4), symbolYkoord[i], String.format(Locale.US, "%c", symbolsRight[i][j]), symbolHeight[i]);
                           bildLinks.DrawSign(linksZentriert + (newX * symbolWidth[i] / 2) + (symbolWidth[i] / 4), symbolYkoord[i], String.format(Locale.US, "%c", symbolsLeft[i][j]), symbolHeight[i]);
                       }
                   } else {
                       for (int j = 0; j < breite; j++) {
                           int newX = j - (breite / 2);

                           bildRechts.DrawSign(rechtsZentriert + (newX * symbolWidth[i] / 2), symbolYkoord[i], String.format(Locale.US, "%c", symbolsRight[i][j]), symbolHeight[i]);
                           bildLinks.DrawSign(linksZentriert + (newX * symbolWidth[i] / 2), symbolYkoord[i], String.format(Locale.US, "%c", symbolsLeft[i][j]), symbolHeight[i]);
                       }
                   }
            }

            symbolSize = myActivity.CalcD(200);

            // Places the ring centre so its top edge meets the top of row 0. The right image gets
            // it vertYoffset above the centre, and the left image gets the mirror position below.
            int vertYoffset = linksY - (symbolYkoord[0] - (symbolHeight[0]/2) + (symbolSize/2) );
            // Three concentric rings share one fixed centre, each about 7/16 the size of the
            // previous, with a ring width of a fifth of its size. Integer division truncates, so a
            // size of 200 becomes 87 and then 38.
            for (int i=0; i<3; i++ ) {
                int outerD = symbolSize/2;
                int innerD = outerD - (symbolSize/5);
                bildRechts.Circle(rechtsX, linksY - vertYoffset, innerD, outerD, 0xFF000000);
                bildLinks.Circle(rechtsX, linksY + vertYoffset, innerD, outerD, 0xFF000000);
                symbolSize = symbolSize * 7/16;
            }

        } else if (bRechts || bLinks){ // R oder  L
           // In the single-eye case the selected image is drawn through bildRechts, so the other
           // work image stays cleared.
           bildRechts = bRechts ? bildRechts : bildLinks;
           testfeldWidth = testfeldHeight * 12/10;
           symbolsLeft = symbolsRight = null;
           symbols = new char[][]{
                   {'E', 'K', 'R', 'D', 'H'},
                   {'H', 'D', 'E', 'K', 'R'},
                   {'O', 'O', 'O', 'O', 'O'},
                   {'D', 'E', 'R', 'K', 'H'},
                   {'H', 'D', 'E', 'K', 'R'}
           };


           if (bRandomize) {
               for (int i=0; i< symbols.length; i++)
                   shakeChar(symbols[i]);
               bRandomize=false;
           }


           // Row 2 takes the small 200 size, which here sizes the rings rather than letters.
           int[] symbolHeightNormalized = new int[]{500, 630, 200,800, 1000};

           for (int i=0; i < symbolHeightNormalized.length; i++) {
               symbolHeight[i] = myActivity.CalcD(symbolHeightNormalized[i]);
               symbolWidth[i] = symbolHeight[i] * 325/100;
           }
           symbolHeight[2] = myActivity.CalcD(symbolHeightNormalized[2]);

           symbolYkoord[2] = linksY;
           symbolYkoord[1] = symbolYkoord[2] - (symbolHeight[2]/2) - (3*symbolHeight[1]/2);
           symbolYkoord[0] = symbolYkoord[1] - (symbolHeight[1]/2) - (3*symbolHeight[0]/2);
           symbolYkoord[3] = symbolYkoord[2] + (symbolHeight[2]/2) + (3*symbolHeight[3]/2);
           symbolYkoord[4] = symbolYkoord[3] + (symbolHeight[3]/2) + (3*symbolHeight[4]/2);

           int freiStart = 0;
           while (symbolYkoord[4] - symbolYkoord[freiStart] > (testfeldHeight * 70)/100) freiStart++;

           int yTopVertFrei = symbolYkoord[freiStart];  // Index auf eigentlich leere Zeile
           int yBottomVertFrei = symbolYkoord[4];      // Index auf eigentlich letzte Zeile
           int yVertFrei = linksY - yTopVertFrei;
           int yVertBelegt = yBottomVertFrei - linksY;
           int yOffset = (yVertFrei - yVertBelegt)/2;

           for (int i=0; i<symbolYkoord.length; i++) symbolYkoord[i] += yOffset;

            for (int i = freiStart; i < 5; i++) {
               // Letter rows draw all five letters centred on rechtsX, at offsets of -2 to 2
               // half-widths; row 2 gets the rings instead.
               if (i != 2) {
                    for (int j = 0; j < 5; j++)
                        bildRechts.DrawSign(rechtsX + ((j - 2) * symbolWidth[i] / 2), symbolYkoord[i], String.format(Locale.US, "%c", symbols[i][j]), symbolHeight[i]);
                } else {
                    symbolSize = myActivity.CalcD(symbolHeightNormalized[i]);
                    for (int j=0; j<3; j++ ) {
                        int outerD = symbolSize/2;
                        int innerD = outerD - (symbolSize/5);
                        bildRechts.Circle(rechtsX, symbolYkoord[2], innerD, outerD, 0xFF000000);
                        symbolSize = symbolSize * 7/16;
                    }
                }
           }

       } else return false;

       return true;
    }

    @Override
    public boolean show(int theID) {

        // Both images are cleared on every call, so a single-eye test leaves the other eye blank.
        myActivity.theWorkImageRight.fillTransparent();
        myActivity.theWorkImageLeft.fillTransparent();

        int subID = theID % 1000;
        boolean bRechts = false, bLinks = false;
        if (subID == 532 || subID == 732) bRechts = true;
        if (subID == 632 || subID == 732) bLinks = true;
        // Random mode 2 reshuffles on every show, while K27 asks for a single reshuffle.
        if (myActivity.theRandomMode==2) bRandomize = true;

        // Must run before setTestfeld below, which reads the field size computed here; the return
        // value is ignored.
        getTestZeichen(bRechts, bLinks, myActivity.theWorkImageRight, myActivity.theWorkImageLeft);

        // Background, parallax and test field are set only when the ID changes, so redrawing the
        // same test keeps them.
        if (lastID != theID) { // nur beim ersten mal

            String BGBasis = Spec_Factory.getBaseFilename(theID, 0);

            if (BGBasis != null && !BGBasis.isEmpty()) {
                int parallaxe = myActivity.theSpecs.getParallaxeFromTestID(theID);
                myActivity.screenHelper.set4O(false);
                myActivity.screenHelper.setParallaxe(parallaxe);
                myActivity.screenHelper.setBackgroundBasefile(BGBasis);
                myActivity.screenHelper.setTestfeld(myActivity.screenHelper.getBackgroundHeaderinfo().testfeld, 0, 0, testfeldWidth, testfeldHeight);
            }
        }
        lastID = theID;

        myActivity.screenHelper.setContrast(100000);
        myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft, myActivity.theWorkImageRight);

        myActivity.screenHelper.show();

        return true;
    }

    @Override
    public boolean Stop(int theID) {
        // IDs of this class keep lastID, so returning to the same test skips the background setup;
        // any other ID clears it.
        for (int i=0; i<myIDs.length; i++)
            if (myIDs[i] == theID) return true;
        lastID = 0;
        return true;
    }

    @Override
    public String GetSerialDesc() {
        String Result = "";
        // The header holds the escape character, S, the bChangeRL digit, fixed text, lastID as
        // five digits, the name and the screen helper's description. For example, lastID 24532
        // yields ...s24532Static followed by the helper text.
        Result = String.format(Locale.US,"%cS%c011000s%05d%s%s", 27,(bChangeRL ? '2' : '0'), lastID,  GetName(lastID), myActivity.screenHelper.GetSerialDesc());

        Result += "@";
        // For a single eye, rows 0, 1, 3 and 4 are written separated by spaces, followed by their
        // relative heights. For both eyes, each row is five left then five right letters plus a
        // space, followed by five heights. All five letters are written even where fewer were
        // drawn. Before any drawing neither branch runs, and only @ and the line end follow.
        if (symbols != null) {
            for (int i=0; i<5; i++) {
                if (i != 2) {
                    for (int j=0; j<5; j++) Result += symbols[i][j];
                    if (i != 4) Result += " ";
                }

            }
            Result += "@0.500 0.630 0.800 1.000";
        } else if (symbolsRight != null && symbolsLeft != null) {
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) Result += symbolsLeft[i][j];
                for (int j = 0; j < 5; j++) Result += symbolsRight[i][j];
                Result += " ";
            }
            Result += "@0.400 0.500 0.630 0.800 1.000";
        }

        Result += "\r\n";

        return Result;
    }

    @Override
    public boolean GetStereoImages(Image bildRechts, Image bildLinks, int theID){
        return false;
    }

    @Override
    public boolean GetImage(Image eigenesBild, int theID){
        return true;
    }

    @Override
    public String GetName(int theID){
        return "Static";
    }

    @Override
    public boolean CanStart(int theID){
        return false;
    }

    @Override
    public boolean Start(Image destImage, int theSpec){return false;}

    @Override
    public boolean touched(int xpos, int ypos) {return false;}

    @Override
    public int[] GetIDs(){
        // Device class 3 gets no tests from this class.
        if (myActivity.theDevClass == 3) return new int[0];

        // Without a user background, the group 24532, 24632 and 24732 is removed, leaving 33 of
        // the 36 IDs.
        if ( myActivity.isUserBGAvailable(0) <= 0 ) {
            int[] pResult = new int[myIDs.length - 3];
            int j = 0;
            for (int i = 0; i < myIDs.length; i++) {
                if (myIDs[i] != 24532 && myIDs[i] != 24632 && myIDs[i] != 24732) {
                    pResult[j] = myIDs[i];
                    j++;
                }
            }
            return pResult;
        }
        return myIDs;
    };
}
