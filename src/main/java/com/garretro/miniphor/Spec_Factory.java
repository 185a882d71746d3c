/*
 * Keeps the registry of test objects, each owning a set of numeric test IDs, and routes controller
 * commands to them. InterpreteCommand turns a select command or an IR key command into a test ID.
 * GetFIfromID resolves that ID to an index into test, but only when the ID is licensed. The
 * running test gets the command first; otherwise it is stopped and the new one is started.
 * activeTest, lastID and lastIRKey hold the shared state. Helpers derive file names, background
 * indices, parallax and the 4O flag from ID ranges, and SharedPreferences hold key rotation
 * positions and ID remappings.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

public class Spec_Factory {
    /**
     * Set by the constructor and replaced by Init only for a non-null context. Nearly every method
     * reads preferences, licenses, device settings or screens through it.
     */
    public MainActivity myActivity;
    /**
     * Built once in the constructor. activeTest and GetFIfromID are indices into this array. Order
     * matters: lookups return the first test that owns an ID or carries a name.
     */
    Spec_Base[] test;
    /**
     * Flat copy of every ID from every test, filled by the constructor in array order.
     */
    int[] testID;
    /**
     * ID last started or accepted by the active test; -1 until the first success. SetInactive
     * leaves it unchanged, but GetActivetestID hides it once no test is active.
     */
    int lastID = -1;
    /**
     * Overwritten on every InterpreteCommand call with the parsed or default ID, even when no test
     * ends up starting.
     */
    int lastCalledID = -1;
    /**
     * Index into test of the running test, or -1 when none runs; ShowLastTest and touched use it
     * as their guard.
     */
    int activeTest = -1;
    /**
     * Last IR key code in 34..47 handled by InterpreteCommand. The same key arriving again makes
     * getTestidFromKey advance to the next test; SetInactive resets it.
     */
    int lastIRKey = -1;
    static ctestIDs testIDs;
    /**
     * Builds the SharedPreferences key for a remapping. Locale.US keeps the digits ASCII on any
     * device locale.
     */
    private String getMapPrefKey(String prefix, int nID) {
        if (prefix==null) {
            // Example: prefix null, nID 2436 gives "MapTest.2436"; prefix "P" gives
            // "P.MapTest.2436".
            return String.format(Locale.US, "MapTest.%d", nID);
        } else {
            return String.format(Locale.US, "%s.MapTest.%d", prefix, nID);
        }
    }
    /**
     * Returns the stored replacement for nID, or nID itself when no mapping was ever saved under
     * this prefix.
     */
    public int getMappedID(String prefix, int nID) {
        String key = getMapPrefKey(prefix, nID);
        return myActivity.Pref.getInt(key, nID);
    }
    /**
     * Each row of reg starts with the ID being mapped, followed by its alternatives. A call moves
     * the stored choice one step along that row and wraps around. It returns nID unchanged,
     * writing nothing, when reg is null or no row starts with nID.
     */
    public int changeMapping(String prefix, int nID, int[][] reg) {
        if (reg==null) return nID;
        String key = getMapPrefKey(prefix, nID);
        for (int i=0; i<reg.length; i++) {
            if (reg[i][0] == nID) {
                // Local variable shadowing the lastID field; the field is not touched here. If
                // nothing is stored yet, the default nID matches column 0.
                int lastID = myActivity.Pref.getInt(key, nID);
                int newID = 0;
                // Without a break the last column equal to the stored value wins. Example row
                // {100,200,300}: stored 200 matches j=1, so newID=2 and the result is 300. A
                // stored value found nowhere leaves newID 0, which selects the row head.
                for (int j=0; j<reg[i].length; j++) {
                    if (reg[i][j]==lastID) {
                        newID = j+1;
                    }
                }
                // Wraps past the end. Example: stored 300 gives newID 3, which equals the row
                // length, so the result is 100 again.
                if (newID>=reg[i].length) newID = 0;
                nID = reg[i][newID];
                SharedPreferences.Editor editor = myActivity.Pref.edit();
                editor.putInt(key, nID);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
                // getName returns an empty string for unlicensed or unknown IDs, so either side of
                // the arrow can be blank.
                Toast.makeText(myActivity, getName(reg[i][0])+" -> "+getName(nID), Toast.LENGTH_SHORT).show();
                // Only the first row whose head equals nID is used.
                break;
            }
        }
        return nID;
    }
    /**
     * Maps an ID range to an image base name; an unmatched ID yields an empty string. Only the
     * "bg", "foto" and "slide" names use num: below 2 gives the plain name, otherwise the number
     * is appended (num 3 gives "foto3"). Order matters for 4006, which is tested alongside
     * 35000..35832 and mapped to "desk".
     */
    public static String getBaseFilename(int nID, int num) {
        String fn = "";
        // Each background family spans one thousand-block from the start up to start+832; the
        // 34000 block alone extends to 34932.
        if ((nID >= 25000) && (nID <= 25832)) fn = "easter_islands";
        else if ((nID >= 26000) && (nID <= 26832)) fn = "mountain";
        else if ((nID >= 27000) && (nID <= 27832)) fn = "girl_rock";
        else if ((nID >= 28000) && (nID <= 28832)) fn = "caribbean_beach";
        else if ((nID >= 29000) && (nID <= 29832)) fn = "summer";
        else if ((nID >= 30000) && (nID <= 30832)) fn = "cuba";
        else if ((nID >= 31000) && (nID <= 31832)) fn = "hotel";
        else if ((nID >= 32000) && (nID <= 32832)) fn = "meer";
        else if ((nID >= 33000) && (nID <= 33832)) fn = "saulen";
        else if ((nID >= 34000) && (nID <= 34932)) fn = "lake_green";
        else if ((nID >= 24000) && (nID <= 24832)) {
            if (num<2) fn = "bg";
            else fn = String.format(Locale.US, "bg%d", num);
        }
        else if (((nID >= 35000) && (nID <= 35832)) || (nID==4006)) fn = "desk";
        else {
            // Plain 22100 and 22132 share the "foto" name with the whole 22400..22732 range.
            if ((nID == 22100) || (nID == 22132) || ((nID >= 22400) && (nID <= 22732)) ) {
                if (num<2) fn = "foto";
                else fn = String.format(Locale.US, "foto%d", num);
            }
            else if (nID == 22000) {
                fn = "logo";
            }
            else if (nID == 22200) {
                if (num<2) fn = "slide";
                else fn = String.format(Locale.US, "slide%d", num);
            }
            else if (nID == 22300) {
                // Depends on the device language at call time. Example: a German locale gives
                // "eye(de)".
                String lang = Locale.getDefault().getLanguage();
                fn = "eye("+lang+")";
            }
            else if (nID == 50000) {
                fn = "note";
            }
            else if (nID == 50100) {
                fn = "map";
            }
            else if (nID == 50200) {
                fn = "med";
            }
        }
        return fn;
    }

    /**
     * Always asks for the unnumbered base name, then appends "_4o" if is4O, "_" plus num, "_M"
     * when sep is 8, and ".png". Example: (26132, 2, true, 8) gives "mountain_4o_2_M.png". An
     * unmatched ID gives "_2.png" with no base.
     */
    public String getFilename(int nID, int num, boolean is4O, int sep, int dist) {
        String s;
        s = getBaseFilename(nID, 0);
        if (is4O) {
            s = s + "_4o";
        }
        s = s + String.format(Locale.US,"_%d", num);
        if (sep==8) s = s + "_M";
        s = s + ".png";

        return s;
    }

    /**
     * True only for 24232..34931 excluding exact thousands. Examples: 25132 true, 25000 false, and
     * 24132 false because it is below the lower bound.
     */
    public boolean isCombiNum(int nBGoptID) {
        if (nBGoptID < 24232) return false;
        if (nBGoptID > 34931) return false;
        if ((nBGoptID % 1000) == 0) return false;
        return true;
    }

    // Berechnet Hintergrundbild-ID aus TestID
    public int getBackgroundIDFromTestID(int nID) {
        // IDs matching no branch keep the single-colour background.
        int BGimageID = ScreenHelper.BG_UNICHROME;
        // The checks for 22000, 22100 and the 24000 block come first, so the generic 22000..35832
        // formula below never sees them.
        if (nID == 22000) BGimageID = ScreenHelper.BG_LOGO;
        else if (nID == 22100) BGimageID = ScreenHelper.BG_FOTO;
        else if ((nID >= 24000) && (nID <= 24832)) {
            // The user background is used only when isUserBGAvailable(0) returns a positive count;
            // otherwise the photo background stands in.
            if (myActivity.isUserBGAvailable(0) > 0) BGimageID = ScreenHelper.BG_USERBG;
            else BGimageID = ScreenHelper.BG_FOTO;
        }
        else if ((nID == 2436) || ((nID >= 5037) && (nID <= 5337)) || ((nID >= 8037) && (nID <= 8737)) || ((nID >= 11037) && (nID <= 14237))) {
            // Fixed list of IDs that get the BG_MKH background instead of a picture.
            BGimageID = ScreenHelper.BG_MKH;
        }
        else if ((nID >= 22000) && (nID <= 35832)) {
            // One background index per thousand-block, 16 apart from 112 upward. Example: 27132
            // gives 27-25=2, so 2*16+112=144.
            int typnum = (nID / 1000) - 25;
            BGimageID = typnum * 16 + 112;
        }
        return BGimageID;
    }

    // Liefert die Parallaxe zur TestID
    public int getParallaxeFromTestID(int nID) {
        // Special IDs return early. Otherwise the last decimal digit chooses the value, and 2 or 3
        // may then be replaced by the app setting.
        int nParallaxe = 1;
        if ((nID == 22000)||(nID == 22100)||(nID == 22200)||(nID == 24000)) {
            return 1;
        }
        // Every ID in 24132..24832 returns 3 directly, without the app override.
        if ((nID >= 24132) && (nID <= 24832)) {
            return 3;
        }
        if (nID==4006) return 3;            // Sonderfall
        // Last digit 0, 1 or 2 gives 1, 2 or 3; any other digit returns 0 at once. Examples: 27000
        // gives 1, 34131 gives 2, 27132 gives 3, and 2436 ends in 6 and gives 0.
        switch (nID % 10) {
            case 0: nParallaxe = 1;
                break;
            case 1:  nParallaxe = 2;
                break;
            case 2:  nParallaxe = 3;
                break;
            default:
                return 0;
        }
        // Read only when the digit rule produced 1, 2 or 3; a value of 1 is never overridden.
        int appParallaxe = myActivity.screenHelper.getParallaxe();
        // Stereo-Parallaxe 2 oder 3 durch die der App ersetzen
        if ((nParallaxe==2) || (nParallaxe == 3)) {
            if ((appParallaxe==2)||(appParallaxe==3)) {
                nParallaxe = appParallaxe;
            }
        }

        return nParallaxe;
    }

    public boolean get4OFromTestID(int nID) {
        // Exceptions inside the otherwise 4O range.
        int[] IDs4O = {34000, 34131, 34132};
        boolean is4O = false;
        if (myActivity.isIntInArray(IDs4O, nID) ==false) {
            // Example: 25132 gives true, 34131 false via the exception list, 22100 false as out of
            // range.
            if ((nID>=24000) && (nID<=34932)) {
                is4O = true;
            }
        }
        return is4O;
    }

    // liefert Namen des jeweiligen Hintergrundbildes
    public String getHintergrundBildNameFromTestID(int nID) {
        // Any index not listed, such as the single-colour, user or MKH background, keeps the label
        // "Image".
        int nBGIndex = getBackgroundIDFromTestID(nID);
        String s = "Image";
        switch (nBGIndex) {
            case ScreenHelper.BG_LOGO: s = "Logo";
                break;
            case ScreenHelper.BG_FOTO: s = "Photo";
                break;
            case ScreenHelper.BG_EASTER: s = "Easter Islands";
                break;
            case ScreenHelper.BG_MOUNTAIN: s = "Mountain";
                break;
            case ScreenHelper.BG_GIRL: s = "Girl";
                break;
            case ScreenHelper.BG_CARIBBEAN: s = "Caribbean";
                break;
            case ScreenHelper.BG_SUMMER: s = "Summer";
                break;
            case ScreenHelper.BG_CUBA: s = "Cuba";
                break;
            case ScreenHelper.BG_HOTEL: s = "Hotel";
                break;
            case ScreenHelper.BG_MEER: s = "Sea";
                break;
            case ScreenHelper.BG_SAULEN: s = "Columns";
                break;
            case ScreenHelper.BG_LAKE: s = "Lake";
                break;
        }
        return s;
    }

    public int GetActiveTestIndex(){ return  activeTest;}
    /**
     * Every test's Init is called even when context is null, in which case the current myActivity
     * is kept.
     */
    void Init(Context context){
        if (context!=null)myActivity = (MainActivity)context;
        for (int i = 0; i < test.length; i++)
            test[i].Init(context);
    }

    /**
     * Returns lastID only while a test runs; after SetInactive it reports -1 although lastID still
     * holds the old value.
     */
    public int GetActivetestID(){
        if (activeTest == -1) return -1;
        return lastID;
    }

    /**
     * Checks the unnumbered, non-4O file for the ID under strFileDir. It returns File.lastModified
     * in milliseconds, or 0 when the file does not exist.
     */
    private long getImageLastModified(int nBGOptID) {
        String strFn = myActivity.strFileDir+"/"+getFilename(nBGOptID, 0, false, myActivity.theSep, myActivity.theDistance);
        File file = new File(strFn);
        if (file.exists() == false) {
            return 0;
        }
        return file.lastModified();
    }

    /**
     * Lists a fixed set of image IDs, each if licensed, with its file time as "%6d:%d;". The width
     * 6 pads five-digit IDs with a space; a licensed ID whose file is missing gives " 25000:0;".
     * An empty string means none of the IDs is licensed.
     */
    public String getImageInfoList() {
        String strInfo = "";
        // Fixed capacity; the checks below add at most 24 entries.
        int m[] = new int[200];
        int anz = 0;
        // Here any non-zero license value counts, while the list builders below require a positive
        // one.
        if (myActivity.theLicenses.IsTestLicensed(22000)!=0) {
            m[anz++] = 22000;
        }
        if (myActivity.theLicenses.IsTestLicensed(22100)!=0) {
            m[anz++] = 22100;
        }
        if (myActivity.theLicenses.IsTestLicensed(22200)!=0) {
            m[anz++] = 22200;
        }
        if (myActivity.theLicenses.IsTestLicensed(22300)!=0) {
            m[anz++] = 22300;
        }
        if (myActivity.theLicenses.IsTestLicensed(22132)!=0) {
            m[anz++] = 22132;
        }
        if (myActivity.theLicenses.IsTestLicensed(22400)!=0) {
            m[anz++] = 22400;
        }
        if (myActivity.theLicenses.IsTestLicensed(22432)!=0) {
            m[anz++] = 22432;
        }
        if (myActivity.theLicenses.IsTestLicensed(22500)!=0) {
            m[anz++] = 22500;
        }
        if (myActivity.theLicenses.IsTestLicensed(22532)!=0) {
            m[anz++] = 22532;
        }
        if (myActivity.theLicenses.IsTestLicensed(22600)!=0) {
            m[anz++] = 22600;
        }
        if (myActivity.theLicenses.IsTestLicensed(22632)!=0) {
            m[anz++] = 22632;
        }
        if (myActivity.theLicenses.IsTestLicensed(22700)!=0) {
            m[anz++] = 22700;
        }
        if (myActivity.theLicenses.IsTestLicensed(22732)!=0) {
            m[anz++] = 22732;
        }
        if (myActivity.theLicenses.IsTestLicensed(25000)!=0) {
            m[anz++] = 25000;
        }
        if (myActivity.theLicenses.IsTestLicensed(26000)!=0) {
            m[anz++] = 26000;
        }
        if (myActivity.theLicenses.IsTestLicensed(27000)!=0) {
            m[anz++] = 27000;
        }
        if (myActivity.theLicenses.IsTestLicensed(28000)!=0) {
            m[anz++] = 28000;
        }
        if (myActivity.theLicenses.IsTestLicensed(29000)!=0) {
            m[anz++] = 29000;
        }
        if (myActivity.theLicenses.IsTestLicensed(30000)!=0) {
            m[anz++] = 30000;
        }
        if (myActivity.theLicenses.IsTestLicensed(31000)!=0) {
            m[anz++] = 31000;
        }
        if (myActivity.theLicenses.IsTestLicensed(32132)!=0) {
            m[anz++] = 32132;
        }
        if (myActivity.theLicenses.IsTestLicensed(33000)!=0) {
            m[anz++] = 33000;
        }
        if (myActivity.theLicenses.IsTestLicensed(34000)!=0) {
            m[anz++] = 34000;
        }
        if (myActivity.theLicenses.IsTestLicensed(35000)!=0) {
            m[anz++] = 35000;
        }
        // Entries keep the order of the checks above, not numeric order.
        for (int a=0; a<anz; a++) {
            long lastMod = getImageLastModified(m[a]);
            strInfo += String.format(Locale.US, "%6d:%d;", m[a], lastMod);
        }
        return strInfo;
    }
    void SendList(){        // sendet die Testliste per send2Strg
        // The message starts with "?s", then has one code letter plus a five-digit zero-padded ID
        // per entry, and ends with CRLF.
        String s="?s";
        // For this device type, only IDs above 1000 with a positive license are sent, each
        // prefixed "a", e.g. "a02436".
        if (myActivity.theDevType==MainActivity.DEV_POLASKOP) {
            for (int i = 0; i < test.length; i++) {
                int id[] = test[i].GetIDs();
                for (int j = 0; j < id.length; j++) {
                if (id[j]>1000)
                    if (myActivity.theLicenses.IsTestLicensed(id[j])>0)
                        s += String.format(Locale.US,"a%05d", id[j]);
                }
            }
        } else {
            // Cleared once 22100 appears among the tests' IDs, so it is never sent twice.
            boolean addFotoZusatz = true;
            for (int i = 0; i < test.length; i++) {
                int id[] = test[i].GetIDs();
                for (int j = 0; j < id.length; j++) {
                    if (id[j]>1000) {
                        // Foto-Test in der Liste: kein Zusatz noetig
                        if (id[j]==22100) addFotoZusatz = false;
                        // Every ID above 1000 is sent, licensed or not. The code letter is the
                        // character 99 minus the license value: 0 gives 'c', 1 gives 'b'.
                        s = s + String.format(Locale.US,"%c%05d", 99-myActivity.theLicenses.IsTestLicensed(id[j]), id[j]);
                    }
                }
            }
            // Foto-Test ggf. zusaetzlich anhaengen
            if (addFotoZusatz) {
                // Appended with the fixed character 99 ('c') whatever the positive license value.
                if (myActivity.theLicenses.IsTestLicensed(22100)>0)
                    s = s + String.format(Locale.US,"%c%05d", 99, 22100);
            }
        }
        s += "\r\n";
        myActivity.send2Strg(s);
    }
    /**
     * Counts every non-zero, positively licensed ID across all tests. An ID reported by two tests
     * counts twice, since the test array holds SpecFliesstext twice. getIdList and getNameList
     * size their arrays from this count, so the three filters must stay identical.
     */
    int getNumTests(){
        int anz = 0;
        for (int i = 0; i < test.length; i++) {
            int id[] = test[i].GetIDs();
            for (int j = 0; j < id.length; j++)
                if (id[j] != 0)
                    if (myActivity.theLicenses.IsTestLicensed(id[j]) > 0) anz++;
        }

        return anz;
    }
    /**
     * Same walk order as getNameList, so index k of both arrays describes the same test.
     */
    int[] getIdList(){
        int[] m = new int[getNumTests()];
        int anz = 0;
        for (int i = 0; i < test.length; i++) {
            int id[] = test[i].GetIDs();
            for (int j = 0; j < id.length; j++)
                if (id[j] != 0)
                    if (myActivity.theLicenses.IsTestLicensed(id[j]) > 0) m[anz++] = id[j];
        }
        return m;
    }
    /**
     * Each name comes from the owning test's GetName for that ID.
     */
    String[] getNameList(){
        String[] s = new String[getNumTests()];
        int anz = 0;
        for (int i = 0; i < test.length; i++) {
            int id[] = test[i].GetIDs();
            for (int j = 0; j < id.length; j++)
                if (id[j] != 0)
                    if (myActivity.theLicenses.IsTestLicensed(id[j]) > 0) s[anz++] = test[i].GetName(id[j]);
        }
        return s;
    }
    /**
     * Empty string when the ID is unlicensed or owned by no test.
     */
    String getName(int nID){
        int i = GetFIfromID(nID);
        if (i < 0) return "";
        return test[i].GetName(nID);
    }

    public String GetSerialDesc(){
        // Without an active test the empty string is returned and nothing is appended.
        if (activeTest < 0) return "";
        String r = myActivity.aktiveUntersuchung + test[activeTest].GetSerialDesc();
        // The suffix rewrite runs only for controller version 1.28 or newer and only when the text
        // has no "^" and no "@W", which keeps an already rewritten string from being rewritten.
        // The last two characters are cut off. Then "^D0^O0", an optional "^A" flag and CRLF are
        // appended. Example: "X12\r\n" becomes "X12^D0^O0^A0\r\n" on a mirror Miniphor.
        if ((myActivity.xControlVersion >= 1.28f) && (r.contains("^") == false) &&
                (r.contains("@W") == false) &&
                (r.isEmpty() == false)) {
            // letzte zwei Zeichen ersetzen, Zusaetze anhaengen
            r = r.substring(0, r.length() - 2) + "^D0^O0";
            if ((myActivity.theDevType==MainActivity.DEV_MINIPHOR)&&(myActivity.theSepLicensed==MainActivity.SEP_MIRRORS)) {
                // "^A1" needs both an existing mirror sensor object and the static
                // MirrorSensor.isCovered returning true; every other case on this device gives
                // "^A0".
                if (myActivity.mirrorSensor != null) {
                    if (MirrorSensor.isCovered()) r += "^A1";
                    else r += "^A0";
                } else {
                    r += "^A0";
                }
            }
            r += "\r\n";
        }
        return r;
    }
    public boolean IsActive(){
        return (activeTest != -1);
    }

    /**
     * Stops the running test with -1 as the next ID and clears the active index and key memory. It
     * then stops sound and turns off the second screen if present. lastID is left as it was.
     */
    void SetInactive(){
        if (activeTest != -1)
            test[activeTest].Stop(-1);
        activeTest = -1;
        lastIRKey = -1;
        myActivity.SoundStop();
        if (myActivity.screen2!= null) myActivity.screen2.off();
    }

    int GetFIfromID(int nID){
        // The license is checked first, so an unlicensed ID never resolves, even if a test owns
        // it.
        if (myActivity.theLicenses.IsTestLicensed(nID) == 0) return -1;
        // Tests are searched in array order and the first owner wins; this matters for the
        // duplicated SpecFliesstext entry.
        for (int i = 0; i < test.length; i++) {                               // Ueber alle Tests
            int id[] = test[i].GetIDs();                                    // Passt die ID?
            for (int j = 0; j < id.length; j++)
                if (id[j] == nID) return i;
        }
        return -1;
    }

    /**
     * @return Instanz der Klasse SpecFilm, sonst null
     */
    public SpecFilm getSpecFilm() {
        // Found by the name GetName(0) reports, not by class; the first match in array order is
        // cast and returned.
        for (int i = 0; i < test.length; i++)
            if (test[i].GetName(0).equals("Film")) {
               return ((SpecFilm) test[i]);
            }
        return null;
    }

    /**
     * @return Instanz der Klasse SpecSkia, sonst null
     */
    public SpecSkia getSpecSkia() {
        for (int i = 0; i < test.length; i++) {
            // Prefix match, so any test whose name starts with "Skia" is taken.
            if (test[i].GetName(0).startsWith("Skia")) {
                return ((SpecSkia) test[i]);
            }
        }
        return null;
    }

    /**
     * @return Instanz der Klasse SpecBinophor, sonst null
     */
    public SpecBinophor getSpecBinophor() {
        for (int i = 0; i < test.length; i++)
            if (test[i].GetName(0).equals("Binophor")) {
                return ((SpecBinophor) test[i]);
            }
        return null;
    }

    /**
     * @return Instanz der Klasse SpecSlideshow, sonst null
     */
    public SpecSlideshow getSpecSlideshow() {
        for (int i = 0; i < test.length; i++)
            if (test[i].GetName(0).equalsIgnoreCase("Slide")) {
                return ((SpecSlideshow) test[i]);
            }
        return null;
    }

    public boolean ShowLastTest(){
        // Redraws the active test with lastID; false when no test runs.
        if (activeTest > -1)
            return test[activeTest].show(lastID);
        else return false;
    }

    boolean touched(int x, int y){
        if (activeTest  == -1) return false;
        // Touch events go only to the active test; without one they are reported as unhandled.
        return test[activeTest].touched(x, y);
    }

    boolean LoadLogo(){
        // The owner of 22000 is found with the usual license check. The running test is stopped
        // with 22000 as the next ID, and the image goes into theWorkImage. activeTest and lastID
        // are not changed.
        int f = GetFIfromID(22000);
        if (f>=0){
            if (activeTest > -1)
                test[activeTest].Stop(22000);
            return test[f].GetImage(myActivity.theWorkImage, 22000);
        }
        return false;
    }

    boolean Load3DBackground(Image left, Image right, int nBGOptID){
        // 27132 only locates the owning test and must itself be licensed; the requested background
        // is chosen by nBGOptID.
        int f = GetFIfromID(27132);
        if (f>=0){
            return test[f].GetStereoImages(left, right, nBGOptID);
        }
        return false;
    }

    boolean LoadFoto(){
        // Same pattern as LoadLogo, keyed on 22100.
        int f = GetFIfromID(22100);
        if (f>=0){
            if (activeTest > -1)
                test[activeTest].Stop(22100);
            return test[f].GetImage(myActivity.theWorkImage, 22100);
        }
        return false;
    }

    // -1: es ist kein Programm auf Taste gelegt oder kein Test lizenziert
    int getTestidFromKey(int key, boolean useIT) {

        // 47 ist Echt-Fall Button
        // 34 bis 47
        int bt[][];
        // Row index is key minus 33, so keys 34..47 use rows 1..14 and row 0 is never reached. A
        // row {-1} means the key has no test. Each other row is the list a repeated press cycles
        // through.
        int btRev2[][] = {{-1}, {1004}, {2036, 2236, 2436, 2837, 2937}, {3037, 3237, 3437}, {-1}, {4204, 4304, 4404, 4004, 4104 }, {5037, 5237}, {6085}, {-1}, {7004, 7104}, {8037, 8437}, {9084}, {-1}, {10004}, {5037, 11037, 11237, 8037, 12037, 12237, 12437, 12637, 13037, 14037, 14237, 2436}};
        // Used when theSep is 0; its rows lack 2036, 2236 and 2436.
        int btSingle[][] = {{-1}, {1004}, {2837, 2937}, {3037, 3237, 3437}, {-1}, {4204, 4304, 4404, 4004, 4104}, {5037, 5237}, {6085}, {-1}, {7004, 7104}, {8037, 8437}, {9084}, {-1}, {10004}, {5037, 11037, 11237, 8037, 12037, 12237, 12437, 12637, 13037, 14037, 14237}};
        bt = myActivity.theSep==0 ? btSingle : btRev2;

        boolean isDoubleReqID = (key==47);      // 47 ist Echt-Fall Button
        int nextIndex = 0;
        // After this shift the key is used both as row index and in the preference name. Example:
        // 47 gives row 14 and "IR.Spec14.Lastused".
        key -= 33;
        if ((bt[key].length == 1) && (bt[key][0] == -1)) return -1;

        boolean bUseIT1 = useIT;
        int lastUsed = myActivity.Pref.getInt(String.format(Locale.US,"IR.Spec%02d.Lastused",key), 0);
        // A first press of key 47 always starts from the row's first entry rather than the stored
        // position.
        if (isDoubleReqID && (!useIT)) lastUsed=0;
        int prevUsed = lastUsed;
        // A stored position beyond the row is reset; prevUsed keeps the old value, so the reset
        // position is written back below.
        if (lastUsed >= bt[key].length) lastUsed = 0; // Zur Sicherheit

        int i=0;
        // nextIndex holds a test ID, assigned only when the license check runs. While bUseIT1 is
        // true, the || skips that check and forces one advance, so a repeated press moves on.
        // Example row {5037,5237}, position 0, repeat press: position becomes 1, and 5237 is
        // returned if licensed.
        while (bUseIT1||(myActivity.theLicenses.IsTestLicensed((nextIndex = bt[key][lastUsed])) == 0)) {
            // Gives up with -1 once every entry has been tried without finding a licensed ID.
            if (i > bt[key].length) return -1;
            i += 1;
            lastUsed += 1;
            // Wraps to the row start.
            if (lastUsed >= bt[key].length) {
                lastUsed = 0;
                bUseIT1 = false;
            }
            else
                bUseIT1 = false;
        }
        // Preferences are written only when the position actually moved, which avoids a write on
        // each press that returns the same test.
        if (lastUsed!=prevUsed) {
            // Wert hat sich geaendert, speichern
            SharedPreferences.Editor editor = myActivity.Pref.edit();
            int valueToStore = lastUsed;
            editor.putInt(String.format(Locale.US,"IR.Spec%02d.Lastused",key), valueToStore);
            editor.apply();
        }
        return (nextIndex);
    }

    // Start eines Tests und Weiterleitung von Befehlen an den aktiven Test
    boolean InterpreteCommand(String str){
        // Bytes use the platform default charset; only ASCII command letters and digits are
        // compared.
        byte[] b   = str.getBytes();
        if (b[0] == 0x1b){      // Fuehrendes Escape entfernen
            str = str.substring(1);
            b = str.getBytes();
        }
        // Keeps the previous ID unless the command names a new one, so forwarded commands keep
        // lastID.
        int nNextDUID = lastID;     // Standard

        // A select command is at least 14 bytes with 'S' at 0 and 's' at 8. Bytes 9..13 hold five
        // decimal digits. Example: "S0011000s02436" gives 2436.
        if (   (b.length > 13)
            && (b[0]  == 'S')
            && (b[8]  == 's')
                )
        {
            int Z1 = b[9]  - '0';
            int Z2 = b[10] - '0';
            int Z3 = b[11] - '0';
            int Z4 = b[12] - '0';
            int Z5 = b[13] - '0';
            nNextDUID = Z1*10000 + Z2*1000 + Z3*100 + Z4*10 + Z5;
        }
        lastCalledID = nNextDUID;
        boolean bDoniSatz = false;
        // A three-byte "K" command carries a two-digit IR key, e.g. "K47" gives 47; other keys
        // fall through unchanged.
        if ((b[0]=='K') && (b.length==3)) {
            int irKey = (b[1]-48)*10 + (b[2]-48);
            if ((irKey>=34) && (irKey<=47)) {
                // The same key twice in a row advances to the next test of that key's list.
                boolean useIt = (irKey == lastIRKey);
                int fd = getTestidFromKey(irKey, useIt);
                lastIRKey = irKey;
                // -1 (no licensed test on the key) leaves the command as it was, so it is
                // forwarded to the active test below.
                if (fd>0) {
                    // Pressing the key of the test that is already running returns false at once
                    // and forwards nothing.
                    if ((fd==lastID)&&this.IsActive()) {     // KEIN Test noetig: schon aktiv
                        return false;
                    }
                    nNextDUID = fd;
                    // Rewrites the key command as a select command, so the code below treats both
                    // alike. Example: 5237 gives "S0011000s05237".
                    str = String.format(Locale.US,"S0011000s%05d", nNextDUID);
                    b = str.getBytes();
                }
            }
        }
        boolean bUse = false;
        // The running test gets the first chance to consume the command. If it accepts, lastID
        // takes nNextDUID, which differs from lastID only for a select or mapped key command. The
        // test is redrawn and the scheme deactivated.
        if (activeTest > -1) {                                      // es gibt schon einen aktiven Test?
            if (bUse = test[activeTest].InterpreteCommand(str)) {
                lastID = nNextDUID;                                 // (nun aktuellste gueltige Untersuchungsnummer)
                test[activeTest].show(lastID);
                myActivity.theScheme.SetInactive();
                return true;
            }
        }
        if (!bUse) {
            // Reached only when no test consumed the command; only a select command can start a
            // new test.
            if ((b.length > 13) && (b[0] == 'S') && (b[8] == 's')) { // Auswahl eines neuen Tests
                // Bit 1 of the last decimal digit: digits 2, 3, 6 and 7 set it. Example: 27132
                // true, 27000 false.
                boolean isLice2D = ((nNextDUID % 10) & 0x2) == 0x2;
                int f = GetFIfromID(nNextDUID);
                if (f >= 0) {                                           // Gefunden
                    // Refused with error 1 and a false return before anything is stopped, so the
                    // running test stays untouched.
                    if ((myActivity.theDevClass==2) && (myActivity.theDistance>3000) && (nNextDUID != 1004)) {        // nicht erlaubt, ausser RG
                        myActivity.sendError2Strg(1);
                        return bDoniSatz;
                    }
                    // The old test is stopped before the new one is tried, with the new ID passed
                    // as the next ID.
                    if (activeTest > -1) test[activeTest].Stop(nNextDUID);   // Alten Test abraeumen
                    if (myActivity.screen2 != null) {
                        if (!isLice2D) myActivity.screen2.off();        // bei 3D-Test zweiten Bildschirm anlassen
                    }
                    // A test that cannot start for this ID receives the select command and counts
                    // as started only if show succeeds.
                    if (test[f].CanStart(nNextDUID) == false){
                        test[f].InterpreteCommand(str);
                        if (test[f].show(nNextDUID)) {
                            bDoniSatz = true;
                        }
                    }
                    else {
                        bDoniSatz = test[f].Start(myActivity.theWorkImage, nNextDUID);
                    }
                    // Only on success do activeTest and lastID change, the scheme turn off and the
                    // sound for the ID play.
                    if (bDoniSatz) {
                        activeTest = f;                         // Diesen merken
                        lastID = nNextDUID;
                        myActivity.theScheme.SetInactive();
                        myActivity.SoundPlay(nNextDUID);
                    }
                    // On failure the previous test, already stopped above, is shown or restarted
                    // with the unchanged lastID. activeTest keeps pointing at it.
                    if (bDoniSatz == false)                    // Test nicht gestartet: aktuellen Test wiederherstellen
                        if (activeTest > -1) {
                            if (test[activeTest].CanStart(lastID) == false)
                                test[activeTest].show(lastID);
                            else
                                test[activeTest].Start(myActivity.theWorkImage, lastID);
                        }
                }
            }
        }

        return bDoniSatz;
    }

    // Initialisiert myActivity und alle Testobjekte im Constructor
    public Spec_Factory(Context context){
        myActivity = (MainActivity)context;
        // Order sets lookup priority for GetFIfromID and the getSpec finders. SpecFliesstext
        // appears twice, so IDs it owns resolve to its first instance.
        test = new Spec_Base[]{
                new SpecIshiLand(myActivity)
                ,new SpecAmsler(myActivity)
                ,new SpecAsti(myActivity)
                ,new SpecIVBS(myActivity)
                ,new SpecRG(myActivity)
                ,new SpecISO19498(myActivity)
                ,new SpecCowen(myActivity)
                ,new SpecBalance(myActivity)
                ,new SpecFliesstext(myActivity)
                ,new SpecSchober(myActivity)
                ,new SpecPunkte(myActivity)
                ,new SpecHaken(myActivity)
                ,new SpecWorth(myActivity)
                ,new SpecFix(myActivity)
                ,new SpecGraefe(myActivity)
                ,new SpecBinoStrahl(myActivity)
                ,new SpecSchrageRauschen(myActivity)
                ,new SpecFliesstext(myActivity)
                ,new SpecStrahl(myActivity)
                ,new SpecKreuzmuster(myActivity)
                ,new SpecKreuz(myActivity)
                ,new SpecZeiger(myActivity)
                ,new SpecStereo(myActivity)
                ,new SpecD5(myActivity)
                ,new SpecMallet(myActivity)
                ,new SpecDuane(myActivity)
                ,new SpecBiBal(myActivity)
                ,new SpecSlideshow(myActivity)
                ,new SpecSchrageBlauNowack(myActivity)
                ,new SpecSchrageBlauSchrage(myActivity)
                ,new SpecZFZA(myActivity)
                ,new SpecETDRS(myActivity)
                ,new SpecRandomDot(myActivity)
                ,new SpecStatisch(myActivity)
                ,new SpecPicture(myActivity)
                ,new SpecC(myActivity)
                ,new SpecIshihara(myActivity)
                ,new SpecD10(myActivity)
                ,new SpecBinophor(myActivity)
                ,new SpecBinophorKalib(myActivity)
                ,new SpecAR(myActivity)
                ,new SpecDominanz(myActivity)
                ,new SpecCalibMPH3D(myActivity)

                ,new SpecSchmitz(myActivity)
                ,new SpecFilm(myActivity)
                ,new SpecSkia(myActivity)
                ,new SpecBach(myActivity)
                ,new SpecMatsubara(myActivity)
                ,new SpecKontrastNidek(myActivity)
        };

        // First pass only counts IDs so testID can be allocated at its exact size; the second pass
        // copies them in array order.
        int allTests = 0;
        for (int i = 0; i < test.length; i++) {
            allTests = allTests + test[i].GetIDs().length;
        }
        testID = new int [allTests];
        allTests = 0;
        for (int i = 0; i < test.length; i++) {
            int id[] = test[i].GetIDs();
            // Basis fuer die interne testID-Liste
            for (int j = 0; j < id.length; j++) {
                testID[allTests] = id[j];
                allTests ++;
            }
        }
    }

    /**
     * Constants only, grouped by test family; the outer class's static testIDs field has this
     * type.
     */
    public static final class ctestIDs
    {
        /**
         * The base constant and the minimum share one value.
         */
        public static final int TID_MESO = 40000;
        public static final int TID_MESO_MIN = 40000;
        public static final int TID_MESO_MAX = 43400;

        public static final int TID_MESO_FIX = 41400;
        public static final int TID_MESO_WAIT = 41500;

        public static final int TID_ALLGEMEIN_SATZ1 = 40500;
        public static final int TID_ALLGEMEIN_SATZ2 = 40600;
        public static final int TID_ALLGEMEIN_SATZ3 = 40700;
        public static final int TID_ALLGEMEIN_SATZ4 = 40800;
        public static final int TID_ALLGEMEIN_SATZ5 = 41600;
        public static final int TID_ALLGEMEIN_SATZ6 = 41700;
        public static final int TID_ALLGEMEIN_SATZ7 = 41800;
        public static final int TID_ALLGEMEIN_SATZ8 = 41900;

        public static final int TID_STEREO_KARO4 = 41100;
        public static final int TID_STEREO_FELD5x5 = 41200;
        public static final int TID_STEREO_RANDOMDOT = 41300;

        public static final int TID_MAP = 50100;
        public static final int TID_MED = 50200;
        public static final int TID_NOTE = 50000;

        // Strassenverkehr
        public static final int TID_STRASSE07_SATZ1 = 40100;
        public static final int TID_STRASSE07_SATZ2 = 40200;
        public static final int TID_STRASSE08_SATZ1 = 40300;
        public static final int TID_STRASSE08_SATZ2 = 40400;

        public static final int TID_FREI_Snellen = 42100;
        public static final int TID_FREI_Landolt = 42200;
        public static final int TID_FREI_Child = 42000;
        public static final int TID_FREI_Letter = 42400;
        public static final int TID_FREI_Number = 42300;

        public static final int TID_SINGLE_Snellen = 43100;
        public static final int TID_SINGLE_Landolt = 43200;
        public static final int TID_SINGLE_Child = 43000;
        public static final int TID_SINGLE_Letter = 43400;
        public static final int TID_SINGLE_Number = 43300;

        static final int TID_FT_BIRK5 = 21005;
        static final int TID_FT_Médecine = 21105;
        static final int TID_FT_Nederlanders = 21205;
        static final int TID_FT_ParinaudStMichel = 21405;
        static final int TID_FT_ParinaudGloire = 21305;
        static final int TID_FT_ParinaudRaboliot = 21505;
        static final int TID_FT_Jaeger = 21605;

        public static final int TID_Film_50 = 51000;
        public static final int TID_Film_70 = 51100;
        public static final int TID_Film_100 = 51200;

        public static final int TID_PHORIE_BALL_H = 40900;
        public static final int TID_PHORIE_BALL_V = 41000;
        static final int TID_MPH3D_KALIB = 100;
        static final int TID_MESO_BRIGHTKALIB = 101;
        /**
         * The one ID InterpreteCommand still allows on device class 2 beyond distance 3000.
         */
        static final int TID_RG = 1004;
        static final int TID_ISO19498 = 103;
        static final int TID_ISHILAND = 17800;
        /**
         * Appears in btRev2 only and is listed explicitly for the MKH background.
         */
        static final int TID_Cowen = 2436;
        static final int TID_MalletV = 2937;
        static final int TID_MalletH = 2837;
        static final int TID_BiBalO = 2236;
        static final int TID_BiBal = 2036;
        static final int TID_BiBalN = 2636;
        static final int TID_Schober = 6085;
        static final int TID_SchoberPol = 6287;
        static final int TID_SchoberRL = 6185;
        static final int TID_Kreuz = 5037;
        static final int TID_KreuzW = 5137;
        static final int TID_KreuzMuster = 4004;
        static final int TID_KreuzMusterO = 4104;
        /**
         * Special-cased in getParallaxeFromTestID (returns 3) and getBaseFilename (the "desk"
         * name).
         */
        static final int TID_KreuzmusterDoppel = 4006;
        static final int TID_KreuzO = 5237;
        static final int TID_KreuzOW = 5337;
        static final int TID_Bal = 3037;
        static final int TID_Bal_ = 3237;
        static final int TID_Zyklo = 3437;
        static final int TID_Strahlenkranz = 4204;
        static final int TID_StrahlenkranzO = 4304;
        static final int TID_SnellStrahl = 4404;
        static final int TID_Duane = 4504;
        static final int TID_Asti1 = 4505;
        static final int TID_Asti2 = 4605;
        static final int TID_BinoStrahl = 4737;
        static final int TID_GraefeVert = 3605;
        static final int TID_GraefeHor = 3705;
        static final int TID_IVBS_mono = 3507;
        static final int TID_Stereo = 15237;
        static final int TID_Stereo11 = 12237;
        static final int TID_Stereo20 = 12037;
        static final int TID_StereoN = 15437;
        static final int TID_StereoX = 15037;
        static final int TID_StereoDyn = 12337;
        static final int TID_Sky = 15537;
        static final int TID_D5 = 13037;
        static final int TID_D5R = 13137;
        static final int TID_D10 = 13237;
        static final int TID_D10R = 13337;
        static final int TID_Doppelzeiger = 11237;
        static final int TID_Zeiger = 11037;
        static final int TID_ZeigerWaagerecht = 11137;
        static final int TID_Worth = 9084;
        static final int TID_HakenVO = 8037;
        static final int TID_HakenH = 8637;
        static final int TID_HakenV = 8237;
        static final int TID_HakenHO = 8437;
        static final int TID_HakenHIO = 8537;
        static final int TID_HakenVIO = 8137;
        static final int TID_HakenVI = 8337;
        static final int TID_HakenHI = 8737;
        static final int TID_RGStrich = 9184;
        static final int TID_StereoValenz11 = 12637;
        static final int TID_StereoValenz20 = 12437;
        static final int TID_RandomDotHand = 14037;
        static final int TID_RandomDotStufe = 14237;
        static final int TID_SkiaAni1 = 14400;
        static final int TID_SkiaAni2 = 14500;
        static final int TID_SkiaAni3 = 14600;
        static final int TID_SCH_Fussball = 16033;
        static final int TID_SCH_Leading = 16037;
        static final int TID_SCH_StrichHor = 16137;
        static final int TID_SCH_EchtZahl = 16133;
        static final int TID_SCH_StrichVer = 16237;
        static final int TID_SCH_HakenH = 16837;
        static final int TID_SCH_HakenV = 16937;
        static final int TID_SCH_Spiegelei = 16537;
        static final int TID_SCH_RLKreis = 16737;
        static final int TID_SCH_Kreis = 16437;
        static final int TID_SCH_KreisL = 16337;
        static final int TID_SCH_Stereotiefe = 16637;

        static final int TID_AMSLER1 = 18105;
        static final int TID_AMSLER2 = 18205;
        static final int TID_AMSLER3 = 18305;
        static final int TID_AMSLER4 = 18405;
        static final int TID_AMSLER5 = 18505;
        static final int TID_AMSLER6 = 18605;
        static final int TID_AMSLER7 = 18705;

        /**
         * Bounds match the first Blend and last Maddox constants below.
         */
        static final int TID_AR_MIN = 10105;
        static final int TID_AR_MAX = 10905;

        static final int TID_AR_Blend1 = 10105;
        static final int TID_AR_Blend2 = 10205;
        static final int TID_AR_Blend3 = 10305;
        static final int TID_AR_Blend4 = 10405;

        static final int TID_AR_MaddoxHor1 = 10605;
        static final int TID_AR_MaddoxHor2 = 10705;
        static final int TID_AR_MaddoxVer1 = 10805;
        static final int TID_AR_MaddoxVer2 = 10905;

        static final int TID_AR_RGB1 = 10204;
        static final int TID_AR_RGB2 = 10304;
        static final int TID_AR_RGB3 = 10404;

        static final int TID_Black = 10104;
        static final int TID_Fix = 10004;
        static final int TID_BachContrast = 5805;
        static final int TID_BachAcuity = 5905;

        static final int TID_C = 20105;
        static final int TID_CI = 20205;

        static final int TID_ISHIHARA00 = 17000;
        static final int TID_ISHIHARA01 = 17004;
        static final int TID_ISHIHARA02 = 17005;
        static final int TID_ISHIHARA03 = 17100;
        static final int TID_ISHIHARA04 = 17104;
        static final int TID_ISHIHARA05 = 17105;
        static final int TID_ISHIHARA06 = 17200;
        static final int TID_ISHIHARA07 = 17204;
        static final int TID_ISHIHARA08 = 17205;
        static final int TID_ISHIHARA09 = 17300;
        static final int TID_ISHIHARA10 = 17304;
        static final int TID_ISHIHARA11 = 17305;
        static final int TID_ISHIHARA12 = 17400;
        static final int TID_ISHIHARA13 = 17404;
        static final int TID_ISHIHARA14 = 17405;
        static final int TID_ISHIHARA15 = 17500;
        static final int TID_ISHIHARA16 = 17504;
        static final int TID_ISHIHARA17 = 17505;
        static final int TID_ISHIHARA18 = 17600;
        static final int TID_ISHIHARA19 = 17604;
        static final int TID_ISHIHARA20 = 17605;
        static final int TID_ISHIHARA21 = 17700;
        static final int TID_ISHIHARA22 = 17704;
        static final int TID_ISHIHARA23 = 17705;

        static final int TID_MATSUBARA01 = 17900;
        static final int TID_MATSUBARA02 = 17901;
        static final int TID_MATSUBARA03 = 17902;
        static final int TID_MATSUBARA04 = 17903;
        static final int TID_MATSUBARA05 = 17904;
        static final int TID_MATSUBARA06 = 17905;
        static final int TID_MATSUBARA07 = 17906;
        static final int TID_MATSUBARA08 = 17907;
        static final int TID_MATSUBARA09 = 17908;
        static final int TID_MATSUBARA10 = 17909;

        static final int TID_ETDRS = 20305;
        static final int TID_ETDRS_R = 20405;
        static final int TID_PECHEREAU = 20505;
        /**
         * Used by LoadFoto, SendList and getBackgroundIDFromTestID.
         */
        static final int TID_FOTO = 22100;
        static final int TID_FOTO_3D = 22132;
        static final int TID_FOTO2_2D = 22400;
        static final int TID_FOTO2_3D = 22432;
        static final int TID_FOTO3_2D = 22500;
        static final int TID_FOTO3_3D = 22532;
        static final int TID_FOTO4_2D = 22600;
        static final int TID_FOTO4_3D = 22632;
        static final int TID_FOTO5_2D = 22700;
        static final int TID_FOTO5_3D = 22732;
        /**
         * Used by LoadLogo and mapped to the "logo" file name and the logo background.
         */
        static final int TID_LOGO = 22000;
        static final int TID_SLIDE = 22200;
        static final int TID_Querschnitt = 22300;
        /**
         * 2D family IDs are exact thousands from 25000 to 35000. getBaseFilename maps each
         * thousand-block to a file, and isCombiNum excludes these exact values.
         */
        static final int TID_Easter_2D = 25000;
        static final int TID_See_2D = 26000;
        static final int TID_Girl_2D = 27000;
        static final int TID_Caribbean_2D = 28000;
        static final int TID_Summer_2D = 29000;
        static final int TID_Cuba_2D = 30000;
        static final int TID_Hotel_2D = 31000;
        static final int TID_Meer_2D = 32000;
        static final int TID_Saulen_2D = 33000;
        static final int TID_Welt_2D = 34000;
        /**
         * Falls in the 4O range, which get4OFromTestID excludes only for 34000, 34131 and 34132.
         */
        static final int TID_Welt_2D_4O = 34100;
        static final int TID_Desk_2D = 35000;

        /**
         * 24000 parallax is fixed at 1; 24132..24832 return 3 without the app override.
         */
        static final int TID_UserBackground_2D = 24000;	// Benutzerdefinierter Hintergrund
        static final int TID_UserBackground_3D = 24132;

        /**
         * Variants ending in 30 give parallax 1, those ending in 32 give 3, and those ending in 31
         * give 2 before the app setting may replace the 2 or 3.
         */
        static final int TID_Welt_2D_L = 34630;
        static final int TID_Welt_2D_R = 34530;
        static final int TID_Welt_2D_B = 34730;
        static final int TID_Welt_2D_Gitter = 34330;
        static final int TID_Welt_2D_Weiler = 34230;
        static final int TID_Welt_2D_HK = 34430;
        static final int TID_Welt_2D_ZFZA = 34830;

        static final int TID_UserBackground_3D_L = 24632;
        static final int TID_UserBackground_3D_R = 24532;
        static final int TID_UserBackground_3D_B = 24732;
        static final int TID_UserBackground_3D_Gitter = 24332;
        static final int TID_UserBackground_3D_Weiler = 24232;
        static final int TID_UserBackground_3D_HK = 24432;
        static final int TID_UserBackground_3D_ZFZA = 24832;

        static final int TID_Easter_3D = 25132;
        static final int TID_See_3D = 26132;
        /**
         * Used by Load3DBackground only to find the test that owns stereo backgrounds.
         */
        static final int TID_Girl_3D = 27132;

        static final int TID_Caribbean_3D = 28132;
        static final int TID_Summer_3D = 29132;
        static final int TID_Cuba_3D = 30132;
        static final int TID_Hotel_3D = 31132;
        static final int TID_Meer_3D = 32132;
        static final int TID_Saulen_3D = 33132;
        static final int TID_Welt_3D = 34132;
        static final int TID_Desk_3D = 35132;

        static final int TID_Easter_3D_L = 25632;
        static final int TID_Easter_3D_R = 25532;
        static final int TID_Easter_3D_B = 25732;
        static final int TID_Easter_3D_Gitter = 25332;
        static final int TID_Easter_3D_Weiler = 25232;
        static final int TID_Easter_3D_HK = 25432;
        static final int TID_Easter_3D_ZFZA = 25832;
        static final int TID_See_3D_L = 26632;
        static final int TID_See_3D_R = 26532;
        static final int TID_See_3D_B = 26732;
        static final int TID_See_3D_Gitter = 26332;
        static final int TID_See_3D_Weiler = 26232;
        static final int TID_See_3D_HK = 26432;
        static final int TID_See_3D_ZFZA = 26832;
        static final int TID_Girl_3D_L = 27632;
        static final int TID_Girl_3D_R = 27532;
        static final int TID_Girl_3D_B = 27732;
        static final int TID_Girl_3D_Gitter = 27332;
        static final int TID_Girl_3D_Weiler = 27232;
        static final int TID_Girl_3D_HK = 27432;
        static final int TID_Girl_3D_ZFZA = 27832;
        static final int TID_Caribbean_3D_L = 28632;
        static final int TID_Caribbean_3D_R = 28532;
        static final int TID_Caribbean_3D_B = 28732;
        static final int TID_Caribbean_3D_Gitter = 28332;
        static final int TID_Caribbean_3D_Weiler = 28232;
        static final int TID_Caribbean_3D_HK = 28432;
        static final int TID_Caribbean_3D_ZFZA = 28832;

        static final int TID_Summer_3D_L = 29632;
        static final int TID_Summer_3D_R = 29532;
        static final int TID_Summer_3D_B = 29732;
        static final int TID_Summer_3D_Gitter = 29332;
        static final int TID_Summer_3D_Weiler = 29232;
        static final int TID_Summer_3D_HK = 29432;
        static final int TID_Summer_3D_ZFZA = 29832;

        static final int TID_Cuba_3D_L = 30632;
        static final int TID_Cuba_3D_R = 30532;
        static final int TID_Cuba_3D_B = 30732;
        static final int TID_Cuba_3D_Gitter = 30332;
        static final int TID_Cuba_3D_Weiler = 30232;
        static final int TID_Cuba_3D_HK = 30432;
        static final int TID_Cuba_3D_ZFZA = 30832;

        static final int TID_Hotel_3D_L = 31632;
        static final int TID_Hotel_3D_R = 31532;
        static final int TID_Hotel_3D_B = 31732;
        static final int TID_Hotel_3D_Gitter = 31332;
        static final int TID_Hotel_3D_Weiler = 31232;
        static final int TID_Hotel_3D_HK = 31432;
        static final int TID_Hotel_3D_ZFZA = 31832;

        static final int TID_Meer_3D_L = 32632;
        static final int TID_Meer_3D_R = 32532;
        static final int TID_Meer_3D_B = 32732;
        static final int TID_Meer_3D_Gitter = 32332;
        static final int TID_Meer_3D_Weiler = 32232;
        static final int TID_Meer_3D_HK = 32432;
        static final int TID_Meer_3D_ZFZA = 32832;


        static final int TID_Saulen_3D_L = 33632;
        static final int TID_Saulen_3D_R = 33532;
        static final int TID_Saulen_3D_B = 33732;
        static final int TID_Saulen_3D_Gitter = 33332;
        static final int TID_Saulen_3D_Weiler = 33232;
        static final int TID_Saulen_3D_HK = 33432;
        static final int TID_Saulen_3D_ZFZA = 33832;

        static final int TID_Welt_3D_L = 34632;
        static final int TID_Welt_3D_R = 34532;
        static final int TID_Welt_3D_B = 34732;
        static final int TID_Welt_3D_Gitter = 34332;
        static final int TID_Welt_3D_Weiler = 34232;
        static final int TID_Welt_3D_HK = 34432;
        static final int TID_Welt_3D_ZFZA = 34832;

        static final int TID_Welt_3d = 34131;
        static final int TID_Welt_3d_L = 34631;
        static final int TID_Welt_3d_R = 34531;
        static final int TID_Welt_3d_B = 34731;
        static final int TID_Welt_3d_Gitter = 34331;
        static final int TID_Welt_3d_Weiler = 34231;
        static final int TID_Welt_3d_HK = 34431;
        static final int TID_Welt_3d_ZFZA = 34831;
        /**
         * Upper bound of the 34000 block in getBaseFilename and get4OFromTestID.
         */
        static final int TID_Welt_3D_4O = 34932;
        static final int TID_Welt_3d_4O = 34931;

        static final int TID_Desk_3D_L = 35632;
        static final int TID_Desk_3D_R = 35532;
        static final int TID_Desk_3D_B = 35732;
        static final int TID_Desk_3D_Gitter = 35332;
        static final int TID_Desk_3D_Weiler = 35232;
        static final int TID_Desk_3D_HK = 35432;
        static final int TID_Desk_3D_ZFZA = 35832;

        static final int TID_DominanzWeiler = 23232;
        static final int TID_DominanzGitter = 23332;
        static final int TID_DominanzHK = 23432;

        static final int TID_STANDARDTEST = 900;

        static final int TID_ContrastNidek04 = 5400;
        static final int TID_ContrastNidek05 = 5401;
        static final int TID_ContrastNidek06 = 5404;
        static final int TID_ContrastNidek07 = 5405;
        static final int TID_ContrastNidek08 = 5500;
        static final int TID_ContrastNidek1 = 5501;
        static final int TID_ContrastNidek125 = 5504;
        static final int TID_ContrastNidek16 = 5505;
    }

}
