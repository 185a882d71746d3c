/*
 * Shows full-screen pictures (photos, backgrounds, a language-dependent anatomy image and a few
 * fixed info pages) and answers key commands. InterpreteCommand either dims or toggles the
 * Binophor LED, or picks the neighbouring photo and leaves its ID in nextID. The next show call
 * uses and clears nextID. GetIDs builds the list of selectable IDs once, from fixed IDs plus photo
 * files found in the cache, and keeps it in myIDs until Init clears it. lastID records what is on
 * screen, for key stepping and for the serial description.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.io.File;
import java.util.Locale;

class SpecPicture implements Spec_Base
{
	/**
	 * Picks the '2' or '0' character written into the serial description; nothing here changes it.
	 */
	boolean bChangeRL=false;
    /**
     * ID currently shown, or 0 after Stop; the key stepping and GetSerialDesc both read it.
     */
    int lastID=0;
    /**
     * Photo ID chosen by an up/down key, used by the next show call in place of its argument.
     */
    int nextID=0;
    /**
     * Parallax left by the last shown picture, restored when the screen helper reports 0.
     */
    int lastParallaxe=1;
    int ledBright=0;      //actual brightness set by user
    /**
     * Cached list of selectable IDs; null means GetIDs must rebuild it.
     */
    int[] myIDs;

    SpecPicture(Context c)
    {
        myActivity = (MainActivity) c;
    }

    MainActivity myActivity;

    @Override public void Init(Context c){
        myIDs = null;
    }
    @Override public boolean InterpreteCommand(String cmd){
    char c;
		// F-commands with a second character X, Y, Z or O are accepted without doing anything; any
		// other F-command returns false.
		if (cmd.startsWith("F") && cmd.length() >= 3) {
	    	c = cmd.charAt(1);
	    	if (c == 'X' || c == 'Y' || c == 'Z' || c == 'O') return true;
	    	//bei anderem ID-Char dannach sicher Basic-Mess-Command -> False!
            else return false;
		}
    	int keycode=0;
	    // "K26" gives keycode 26; commands not starting with K leave it 0, so nothing below
	    // matches.
	    if (cmd.startsWith("K")) keycode = myActivity.atoi(cmd.substring(1));

	    if (myActivity.theDevType == MainActivity.DEV_BINOPHOR) { //BINOPHOR LED ON/OFF-Handling
	        if (keycode != 0) {
            // Looks up the Binophor spec by its test ID; an index of 0 or below means the device
            // does not offer it.
            int i = myActivity.theSpecs.GetFIfromID(40500);
            if (i <= 0) return false;  //Spec not supported
            SpecBinophor theBinophor = (SpecBinophor) myActivity.theSpecs.test[i];

		    switch (keycode){
		        case 26: //Brightness DOWN -> geht in 16 Stufen nach unten
                case 28: //Brightness UP -> geht in 16 Stufen nach oben
                    // Sixteen brightness steps; the LED's current value is matched to its step
                    // index.
                    int newBright[]= {8,10,12,16,20,25,32,40,50,64,80,100,128,160,200,255};
                    int[] index = {-1};
                    for (int j=0; j<16; j++) if (newBright[j] == theBinophor.ledBright[0]) index[0] = j;
                    // A brightness not in the table starts from step 8, which is 50.
                    if (index[0] == -1) index[0] = 8;
                    if (keycode == 26 && index[0] > 0) index[0]--;
                    else if (keycode==28 && index[0] < 15) index[0]++;
                    else {
                        // At the end of the scale (step 0 on DOWN, step 15 on UP), an LED that is
                        // already on stays unchanged and the key is refused. An LED that is off is
                        // set to the end value and switched on.
                        if (theBinophor.ledOn[0]==1) {ledBright = theBinophor.ledBright[0]; return false; }
                    }
                    theBinophor.setLedBright(newBright[index[0]],newBright[index[0]]);
                    theBinophor.led(true,true);
		            ledBright = newBright[index[0]];
                    return true;
		        case 27: //ON - OFF
                    if (theBinophor.ledOn[0]==1) {
                        theBinophor.led(false,false);
                        ledBright = 0;
                    }
		            else {
                        theBinophor.led(true,true);
                        ledBright = theBinophor.ledBright[0];
                    }
		            return true;
                default:
		            break;
            }
	        }

        } else { //switch to previous/next available photo
            // Only steps through photos when the picture on screen is itself a photo.
            if ((keycode == 26 || keycode == 28) && getFotoindex(lastID) > 0) {
                int[] i = {-1};
                for (int j=0; j<fotoTestID.length; j++) if (fotoTestID[j] == lastID) i[0]=j;
                if (i[0] < 0) return false; //not found in List
                int step;
                // Steps of 2 keep the same variant, since the list alternates RAW and stereo IDs.
                // For example, UP from 22132 (index 1) tries 22432 (index 3).
                if (keycode==26) step = -2; else step = 2; //DOWN/UP
                boolean valid = false;
                while (!valid) {
                    i[0] += step;
                    // Wraps around the list, so DOWN from index 0 goes to index 8.
                    if (i[0] < 0) i[0] += fotoTestID.length;
                    if (i[0] >= fotoTestID.length) i[0] -= fotoTestID.length;
                    // Skips photos not in myIDs, i.e. photos without a cached file.
                    if (myActivity.isIntInArray(myIDs, fotoTestID[i[0]])) valid = true;
                }
                // If the search comes back to the current photo, no other photo is available and
                // the key is refused.
                if (fotoTestID[i[0]] != lastID) {
                    nextID = fotoTestID[i[0]];
                    return true;
                }
            }
	    }
        return false;
    }

	@Override public boolean GetImage(Image test, int nummer){return false;}
	@Override public boolean GetStereoImages(Image l, Image r, int nummer){return false;}
	@Override public boolean Start(Image test, int SubTestID){return false;}

	@Override public boolean show(int SubTestID){
        // Builds myIDs if Init has cleared it, so that key stepping has a list.
        if (myIDs == null) Init(myActivity);

	    // A photo picked by a key overrides the requested ID; clearing nextID keeps it from being
	    // used again on a later call.
	    if (nextID != 0) SubTestID = nextID;
	    nextID = 0;    //must be switched off before leaving

        //these images are not available with separation mode 8
        if (myActivity.theSep == MainActivity.SEP_MIRRORS && myActivity.isIntInArray(new int[] {50100,50000,50000,22300,50200}, SubTestID)) {
            myActivity.sendError2Strg(2);
            return false;
        }

		// The anatomy picture is a bundled drawable chosen by system language, German or else
		// English. It bypasses the screen helper completely.
		if (SubTestID == 22300) {
			if (java.util.Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {   //de
                myActivity.theWorkImage.LoadFromResource(R.drawable.eye_de, true);
			} else {  //Default EN
                myActivity.theWorkImage.LoadFromResource(R.drawable.eye_en, true);
			}
            myActivity.theWorkImage.Show();
        	lastID = SubTestID;
        	return true;
        }

        // A parallax of 0 is replaced by the one saved at the end of the previous show.
        if (myActivity.screenHelper.getParallaxe()==0) myActivity.screenHelper.setParallaxe(lastParallaxe);

        //Check if really new image to load
        if (SubTestID != lastID){
            String baseFN = Spec_Factory.getBaseFilename(SubTestID, getFotoindex(SubTestID));
            // IDs with a base filename are loaded from files; all others use a background resource
            // ID from the spec table.
            if (baseFN != null && !baseFN.isEmpty()) {
                myActivity.screenHelper.set4O(myActivity.theSpecs.get4OFromTestID(SubTestID));
                myActivity.screenHelper.setParallaxe(myActivity.theSpecs.getParallaxeFromTestID(SubTestID));
                myActivity.screenHelper.setBackgroundBasefile(baseFN);   //give basic Filename without ext
            } else {
                myActivity.screenHelper.setBackground(myActivity.theSpecs.getBackgroundIDFromTestID(SubTestID));
                myActivity.screenHelper.setParallaxe(myActivity.theSpecs.getParallaxeFromTestID(SubTestID));
                boolean is4O = myActivity.theSpecs.get4OFromTestID(SubTestID);
                myActivity.screenHelper.set4O(is4O);
            }
        }
        // Clears contrast, test field, test character and description so that only the picture is
        // drawn.
        myActivity.screenHelper.setContrast(100000);
        myActivity.screenHelper.setTestfeld(ScreenHelper.TF_NONE,0,0,0,0);
        myActivity.screenHelper.setTestzeichen(null);
        myActivity.screenHelper.setDesc(null);

		myActivity.screenHelper.show();
		lastID = SubTestID;
		// Saved for the parallax restore at the next show.
		lastParallaxe=myActivity.screenHelper.getParallaxe();
		return true;
	}
	@Override public boolean touched(int x, int y){return false;}
	@Override public boolean Stop(int SubTestID){
		// Resets lastID so that the next show reloads the background even for the same ID.
		lastID = 0;
		return true;
	}
	@Override public boolean CanStart(int SubTestID){return false;}

	@Override public String GetSerialDesc(){
	    // ESC, 'S', '0' or '2', "011000s", the 5-digit lastID, its name, then the screen helper's
	    // text; e.g. lastID 22100 gives "...s22100Photo...".
	    String retStr = String.format(Locale.US, "%cS%c011000s%05d%s%s", 27,(bChangeRL)?'2':'0',lastID,GetName(lastID),myActivity.screenHelper.GetSerialDesc());
        // On a Binophor, "@W" and the brightness are appended; the brightness is 0 when the LED is
        // off.
        if (myActivity.theDevType == MainActivity.DEV_BINOPHOR) retStr += String.format(Locale.US, "@W%d", ledBright);
        return retStr+"\r\n";
	}
	@Override public String GetName(int ID)    {
		if (ID==22000) return "Logo";
		if (ID==22100) return "Photo";
		if (ID==22300) return "Anatomy";
		if (ID==50100) return "Map";
		if (ID==50000) return "Note";
		if (ID==50200) return "Med";
		// IDs other than the fixed ones take their name from the spec table's background name.
		return myActivity.theSpecs.getHintergrundBildNameFromTestID(ID);
	}

	 /**
	  * Pairs of RAW and stereo IDs, one pair per photo; the list order is what the index helpers
	  * and key stepping rely on.
	  */
	 final private static int[] fotoTestID = new int[] {22100,22132,22400,22432,22500,22532,22600,22632,22700,22732}; //RAW,Stereo

    /**
     * Gives the 1-based photo number of a pair; e.g. 22432 at index 3 gives 2. Returns 0 for IDs
     * that are not photos.
     */
    private int getFotoindex(int TestID) {
        for(int i=0; i<fotoTestID.length; i++)
            if (fotoTestID[i] == TestID) return (i/2)+1;
        return 0;
    }
    /**
     * Even (RAW) positions give parallax 1 and odd (stereo) positions give 3; unknown IDs give 1.
     */
    private int getFotoParallaxe(int TestID) {
	    for(int i=0; i<fotoTestID.length; i++)
            if (fotoTestID[i] == TestID) {
                if (i % 2 == 0) return 1;
                else return 3;
            }
        return 1;   //Default Parallaxe
    }


	@Override public int[] GetIDs(){
	    int[] result;
	    // Returns the cached list; Init forces a rebuild by nulling it.
	    if (myIDs != null) return myIDs;

	    int[] spec = {25000,25132,26000,26132,27000,27132,28000,28132,29000,29132,30000,30132,31000,31132,32000,32132,33000,33132,34000,34132,34100,34932,34131,34931,35000,35132,22000,22300};
        result = spec;
        myIDs = result;

        // Durch Specliste gehen und alle anfügen deren Bild auch da ist
        for (int i = 0; i < fotoTestID.length; i++) {
            int ID = fotoTestID[i];
            // The cache path is built as base filename, then the extension for this parallax and
            // separation, then ".pg3".
            String filenameBasic = myActivity.getCacheDir() + "/";
            filenameBasic += Spec_Factory.getBaseFilename(ID, getFotoindex(ID));
            filenameBasic += myActivity.screenHelper.getFilenameExtension(getFotoParallaxe(ID), false, myActivity.theSep);
            filenameBasic += ".pg3";

            File f = new File(filenameBasic);
            if (f.exists()) myIDs = myActivity.addIntToArray(myIDs, ID, false);
        }
        // Both user-background IDs are added only when the activity reports a user background in
        // slot 0.
        if (myActivity.isUserBGAvailable(0) > 0) {
            myIDs = myActivity.addIntToArray(myIDs, 24000, false);
            myIDs = myActivity.addIntToArray(myIDs, 24132, false);
        }

        if (myActivity.theDevClass == 2) {
            myIDs = myActivity.addIntToArray(myIDs, 50100, false);  //MapFIX ID
            myIDs = myActivity.addIntToArray(myIDs, 50000, false);  //NoteFIX ID
            myIDs = myActivity.addIntToArray(myIDs, 50200, false);  //MedFIX ID
        }
	    return myIDs;
    }

}
