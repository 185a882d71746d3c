/*
 * Scans a source directory on a background thread, sorts its files into categories (app packages,
 * logo, licensed test pg3 images, backgrounds, stereo and single photos, slides, licenses, films)
 * and installs each into the activity's picture, file and cache directories. run waits for a quiet
 * Bluetooth link, analysePath fills pathContent, and runUpdate calls one update method per
 * category. analysePath claims files in a fixed order from one shared name list and blanks each
 * claimed entry, so later, broader tests skip it. Each updateX either posts a handler message when
 * bAsk is set or calls its updateXSilent counterpart, which copies, converts to pg3, refreshes
 * caches and may delete sources.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The Context passed in must be a MainActivity, because the constructor casts it; all directories,
 * licenses, the Bluetooth link and the message handler are reached through that activity.
 */
public class UpdateFromPath extends Thread {

	private MainActivity myActivity;
	/**
	 * Source directory; once set to a non-empty value it ends with '/', so every later srcPath +
	 * name forms a full path.
	 */
	private String srcPath;
	/**
	 * Completion flag read through isFertig; run clears it at start and sets it again only after
	 * runUpdate returns.
	 */
	private boolean fertig;
	/**
	 * When true, each updateX only posts a message to the activity's handler and does not install
	 * anything itself.
	 */
	private boolean bAsk;
	/**
	 * When true, sources are deleted after they are installed, and app packages that match the
	 * running version are deleted during analysis.
	 */
	private boolean bDeleteSrc;
    /**
     * When true and the Bluetooth connection reports OK, scaled copies of logos, photos and slides
     * are also sent to the tablet.
     */
    private boolean bSendToTablet;

    /**
     * fertig is set to true first, so a null or empty path leaves the thread reporting done, with
     * bAsk and bDeleteSrc keeping their default false.
     */
    public UpdateFromPath (Context context, String path, boolean ask, boolean delete, boolean send) {
		myActivity=(MainActivity)context;
		bSendToTablet = send;
        fertig=true;
        srcPath=path;
        if (path==null) return;
        if (path.length()==0) return;
        // Adds the trailing separator so names from File.list can be appended directly.
        if (srcPath.charAt(srcPath.length()-1)!='/') srcPath=srcPath+"/";
        bAsk = ask;
        bDeleteSrc=delete;
        fertig=false;
    }

    /**
     * Sucht marker in s, wenn marker zum Schluss steht oder vor . oder _
     * @param s der zu durchsuchenden String
     * @param marker: der zu suchende String
     * @return die Position des Markers oder -1 wenn keiner
     */
    private int getMarkpos(String s, String marker) {
        // Only the first occurrence of marker is examined, and a match at index 0 is rejected.
        // Example: getMarkpos("bg_2.jpg", "_2") finds index 2, the next char is '.', so it returns
        // 2; getMarkpos("foto_21.jpg", "_2") sees '1' after the marker and returns -1.
        int tmp=s.indexOf(marker);
        if (tmp>0) {
            // A marker that ends the string counts as a match without needing a following '.' or
            // '_'.
            if (tmp+marker.length()==s.length()) return tmp;
            char nextChar=s.charAt(tmp+marker.length());
            if (nextChar=='_'||nextChar=='.')
                return tmp;
        }
        return -1;
    }

    /**
     * Strips each of the marks "_4o", "_1", "_2", "_3" at most once, in that order, using
     * getMarkpos. Example: "bgl_2_4o" loses "_4o" (index 5, at the end) to give "bgl_2", then
     * loses "_2" (index 3, at the end) to give "bgl".
     */
    private String removeMarks(String s) {
        String [] marks = new String[]{"_4o", "_1", "_2", "_3"};
        for (int i=0;i<4;i++){
            int tmp=getMarkpos(s, marks[i]);
            if (tmp>0)
                s=s.substring(0, tmp)+s.substring(tmp+marks[i].length());
        }
        return s;
    }


	/**
	 * Result of analysePath: one array of full paths per category, with a count that matches the
	 * array length. The stereo and background arrays are parallel L/R pairs: L equals R for a
	 * single side-by-side file, and for backgrounds an empty R marks a single, non-stereo image.
	 */
	class PathContent {
		public String[] logoFilename;
		public String[] fotoFilename;
		public String[] stereofotoFilenameR;
		public String[] stereofotoFilenameL;
		public String[] backgroundFilenameR;
		public String[] backgroundFilenameL;
		public String[] slideFilename;
        public String[] testPG3Filename;
		public String[] updateFileName;
		public String[] licFilename;
		public String[] filmFilename;
		public int numLogos;
		public int numFotos;
		public int numStereoFotos;
		public int numBackgrounds;
		public int numSlides;
        public int numTestPG3;
		public int numApkUpdates;
		public int numLics;
		public int numFilms;
		
		/**
		 * Every array starts null and every count zero; filmFilename stays null when analysePath
		 * finds no film spec.
		 */
		PathContent () {
			logoFilename=null;
            fotoFilename=null;
            stereofotoFilenameR=null;
            stereofotoFilenameL=null;
            backgroundFilenameR=null;
            backgroundFilenameL=null;
            slideFilename=null;
            testPG3Filename=null;
            updateFileName=null;
            licFilename=null;
            filmFilename=null;
            numLogos=0;
			numFotos=0;
			numStereoFotos=0;
			numBackgrounds=0;
			numSlides=0;
			numApkUpdates=0;
			numLics=0;
			numFilms=0;
            numTestPG3=0;
		}
	}
	
	/**
	 * Stays null until analysePath has listed the directory successfully; every update method
	 * returns false while it is null.
	 */
	public PathContent pathContent=null;
	
	/**
	 * Returns false only when the directory cannot be listed (even after one retry) or is empty.
	 * On success each category in pathContent has been filled, and each file belongs to at most
	 * one category because claimed names are overwritten with "".
	 */
	public boolean analysePath() {
		if (srcPath.endsWith("/")==false) srcPath=srcPath+"/";
		File srcDir=new File(srcPath);
		String [] flist=srcDir.list();
		int [] selfiles;
		
		// File.list returns null when the path is not a readable directory, so the listing is
		// retried once after 500 ms.
		if (flist==null) {
			// nach kurzer Pause noch einmal versuchen
			try {
				sleep(500);
			} catch (InterruptedException e) {
			}
			flist=srcDir.list();
			if (flist==null)
				return false;
		}
        if (flist.length==0)
            return false;

        // Verzeichnisse ausblenden
        for (int i=0;i<flist.length;i++) {
            File tmpFile=new File(srcPath+flist[i]);
            if (tmpFile.isDirectory())
                flist[i]="";
        }

        // selfiles is a scratch list of indices reused by each category pass; each pass first
        // collects indices, then copies the names and blanks them.
        selfiles=new int[flist.length];
        pathContent=new PathContent();

        // erstmal nur nach Apk Updates suchen
        pathContent.numApkUpdates=0;
        // First candidate: a file whose name equals, ignoring case, the package name the activity
        // derives from the device type.
        String testName=myActivity.getApknameFromDevtype().toLowerCase();
        for (int i=0;i<flist.length;i++)
        if (flist[i].equalsIgnoreCase(testName)) {
            selfiles[pathContent.numApkUpdates]=i;
            pathContent.numApkUpdates++;
        }

        // Second candidate: version-named packages. Every char except the last four must be a
        // digit or '.', and the whole name must be 7 to 10 chars; the last four chars themselves
        // are not checked.
        for (int fileIdx=0;fileIdx<flist.length;fileIdx++) {
            boolean is_digits=true;
            for (int i=0;i<flist[fileIdx].length()-4;i++) {
                char tmpchar=flist[fileIdx].charAt(i);
                if ((tmpchar<'0'||tmpchar>'9')) {
                    if (tmpchar!='.')
                        is_digits=false;
                }
            } // for
            if (flist[fileIdx].length()>10||flist[fileIdx].length()<7)
                is_digits=false;
            if (is_digits==true) {
                int ver_main=myActivity.getMyVersionMain();
                int ver_sub=myActivity.getMyVersionSub();

                // Example: "3.12.apk" gives tst_main from atoi of the whole name and tst_sub from
                // atoi of "12.apk", the text after the first dot.
                int tst_main=myActivity.atoi(flist[fileIdx]);

                int h_pos=flist[fileIdx].indexOf('.')+1;
                // h_pos > 0 requires a dot, and h_pos < length-4 requires at least one char
                // between that dot and the final four.
                if (h_pos>0 && h_pos<flist[fileIdx].length()-4) {
                    int tst_sub=myActivity.atoi(flist[fileIdx].substring(h_pos));

                    // Any version that differs from the running one, older or newer, is taken as
                    // an update; an equal version is only deleted, and only when bDeleteSrc is
                    // set.
                    if (ver_main!=tst_main || ver_sub!=tst_sub) {
                        selfiles[pathContent.numApkUpdates] = fileIdx;
                        pathContent.numApkUpdates++;
                    } else {
                        if (bDeleteSrc)
                            new File(srcPath+"/"+flist[fileIdx]).delete();
                    }
                }
            }
        }
        pathContent.updateFileName=new String[pathContent.numApkUpdates];
        for (int i=0;i<pathContent.numApkUpdates;i++){
            pathContent.updateFileName[i]=srcPath +flist[selfiles[i]];
            flist[selfiles[i]]="";
        }

        for (int fileIdx=0;fileIdx<flist.length;fileIdx++) {
            String sText=flist[fileIdx].toLowerCase();
            // Logos are names starting with "logo." or "logo_1." that end in .jpg, .png or .gif,
            // compared in lower case.
            if ((sText.startsWith("logo.")||sText.startsWith("logo_1."))
                    && (sText.endsWith(".jpg")||sText.endsWith(".png")||
                        sText.endsWith(".gif"))) {
                selfiles[pathContent.numLogos]=fileIdx;
                pathContent.numLogos++;
            }
        }
        pathContent.logoFilename=new String[pathContent.numLogos];
        for (int i=0;i<pathContent.numLogos;i++){
            pathContent.logoFilename[i]=srcPath +flist[selfiles[i]];
            flist[selfiles[i]]="";
        }

        // Test pg3 files are claimed before backgrounds and slides: the number parsed by atoi from
        // the name must be test-licensed, otherwise the file stays available for the later passes.
        for (int aallg=0;aallg<flist.length;aallg++) {
            if (flist[aallg].length()<=0) continue;
            String sText=flist[aallg].toLowerCase();
            if (sText.endsWith(".pg3")) {
                int tbs=myActivity.atoi(sText);
                if (myActivity.theLicenses.IsTestLicensed(tbs)>0) {
                    selfiles[pathContent.numTestPG3]=aallg;
                    pathContent.numTestPG3++;
                }
            }
        }

        pathContent.testPG3Filename=new String[pathContent.numTestPG3];
        for (int i=0;i<pathContent.numTestPG3;i++){
            pathContent.testPG3Filename[i]=srcPath +flist[selfiles[i]];
            flist[selfiles[i]]="";
        }

        // jetzt die Hintergruende suchen
        int [] selsignle=new int[flist.length];
        int cntsinglebgs=0;
		// wir merken erstmal hintergruende ohne l und r
		for (int fileIdx=0;fileIdx<flist.length;fileIdx++) {
            if (flist[fileIdx].length()<=0) continue;
            String sText=flist[fileIdx].toLowerCase();
            // Dateien ohne Endung ignorieren
            if (sText.indexOf('.')<0) continue;
            // The base is the name up to the first dot, then cut at the first '_' if it is past
            // index 0. Example: "bg3_2.jpg" gives "bg3_2", then "bg3".
            String bs=sText.substring(0, sText.indexOf('.'));
			if (bs.indexOf('_')>0) bs=bs.substring(0, bs.indexOf('_'));
            if (bs.startsWith("bg")) { // alter Stil mit bg1.JPG ... bgl.JPG
				// Accepts "bg" or "bg" plus one digit; "bgl" does not qualify here because left
				// and right files are handled by the pair search below.
				if (bs.length()==2 || (bs.length()==3 && sText.charAt(2)>='0' && sText.charAt(2)<='9')) {
                    // Side-by-side files are excluded here because the closed-image pass below
                    // already records them as pairs.
                    if (!Image.isSideBySide(srcPath +flist[fileIdx])) {
						selsignle[cntsinglebgs]=fileIdx;
                        cntsinglebgs++;
					}
				}
			} else {
				// Checks the base names of the eleven tables 25000 to 35000 in steps of 1000; a
				// matching .pg3 must also pass checkPG3file and must not be side-by-side.
				for (int tbs=25000;tbs<=35000;tbs+=1000) {
					bs=Spec_Factory.getBaseFilename(tbs, 0);
					if (bs.indexOf('_')>0) bs=bs.substring(0, bs.indexOf('_'));
					if (sText.startsWith(bs) && sText.endsWith(".pg3")) {
						// dann ist es vermutlich eins
						// jetzt noch auf Bild-fehler überprüfen
						if (Image.checkPG3file(srcPath +flist[fileIdx])) {
							//nur wenn es kein zweispaltiges ist
							if (!Image.isSideBySide(srcPath +flist[fileIdx])) {
								selsignle[cntsinglebgs]=fileIdx;
                                cntsinglebgs++;
							}
						}
					};
				}
			}
		}

        // als erstes wird die Datei mit l und r gesucht
        int [] selle=new int[flist.length];
        int [] selre=new int[flist.length];
        int selanz=0;
		// zuerst mit l und r
		for (int fileIdx=0;fileIdx<flist.length;fileIdx++) {
			String sText=flist[fileIdx].toLowerCase();
			// For each "…r.ext" image the partner name swaps "r." for "l.". Example: "foto2r.jpg"
			// (length 10) gives stem "foto2" and posi "foto2l.jpg"; a partner must start with the
			// stem, end with posi and have the same length.
			if (sText.endsWith("r.jpg")||sText.endsWith("r.png")
					||sText.endsWith("r.gif")) {
				// Length above 5 ensures a stem exists before "r.ext".
				if (sText.length()>5) {
					String posi=sText.substring(0, sText.length()-5)+
							"l."+sText.substring(sText.length()-3);
					for (int partnerIdx=0;partnerIdx<flist.length;partnerIdx++) {
						if (flist[partnerIdx].toLowerCase().startsWith(sText.substring(0, sText.length()-5)) &&
								flist[partnerIdx].toLowerCase().endsWith(posi) &&
								flist[partnerIdx].length()==flist[fileIdx].length()) {
							// dann mache weiter!
							selre[selanz]=fileIdx;
							selle[selanz]=partnerIdx;
							selanz++;
						}
					}
				}
			}
		}
		// jetzt die geschlossenen Bilder zählen
		for (int fileIdx=0;fileIdx<flist.length;fileIdx++) {
			String sText=flist[fileIdx].toLowerCase();
			if (sText.endsWith(".jpg")||sText.endsWith(".png")||sText.endsWith(".gif")||
					sText.endsWith(".pg3")) {
				if (sText.endsWith(".pg3"))
					if (Image.checkPG3file(srcPath +flist[fileIdx])==false) continue;
                if (Image.isSideBySide(srcPath +flist[fileIdx])) {
					// dann ist es ein geschlossenes Bild
					selre[selanz]=fileIdx;
					selle[selanz]=fileIdx;
					selanz++;
                }
			}
		}
		// Jetzt werden alle Hintergünde gesucht, sie werden mit l geführt
		for (int pairIdx=0;pairIdx<selanz;pairIdx++) {
			String sText=flist[selle[pairIdx]].toLowerCase();
			String sOhneMarks = removeMarks(sText);
			String bs=sOhneMarks.substring(0, sOhneMarks.indexOf('.'));
			// sText.charAt(2) is the same as the third char of bs, since both start with "bg".
			if (bs.startsWith("bg")) { // neuer Stil mit bg1.JPG ... bgl.JPG
				if (bs.length()==2) {
					selfiles[pathContent.numBackgrounds]=pairIdx;
					pathContent.numBackgrounds++;
				} else {
					if (bs.length()==3 && sText.charAt(2)>='0' && sText.charAt(2)<='9') {
						selfiles[pathContent.numBackgrounds]=pairIdx;
						pathContent.numBackgrounds++;
					} else {
						if (bs.length()==3 && sText.charAt(2)=='l') {
							selfiles[pathContent.numBackgrounds]=pairIdx;
							pathContent.numBackgrounds++;
						}
					}
				}
			} else {
				// Names that do not start with "bg" count only if the base equals a table base
				// name exactly and the file is a .pg3.
				boolean bB=false;
				for (int tbs=25000;tbs<=35000;tbs+=1000) {
					if (bs.equals(Spec_Factory.getBaseFilename(tbs, 0))) {
						if (sText.endsWith(".pg3")) {
							bB=true;
							break;
						}
					}
				}
				if (bB) {
					selfiles[pathContent.numBackgrounds]=pairIdx;
					pathContent.numBackgrounds++;
				}
			}
		}

		// Jetzt werden alle Hintergünde eingetragen, die einzelnen hinten an
		pathContent.backgroundFilenameL=new String[pathContent.numBackgrounds+cntsinglebgs];
		pathContent.backgroundFilenameR=new String[pathContent.numBackgrounds+cntsinglebgs];
		for (int i=0;i<pathContent.numBackgrounds;i++){
            pathContent.backgroundFilenameL[i]=srcPath +flist[selle[selfiles[i]]];
            pathContent.backgroundFilenameR[i]=srcPath +flist[selre[selfiles[i]]];
            flist[selle[selfiles[i]]]="";
            flist[selre[selfiles[i]]]="";
		}
        // singel bgs einfügen
        for (int i=0;i<cntsinglebgs;i++) {
            pathContent.backgroundFilenameL[pathContent.numBackgrounds+i]=srcPath +flist[selsignle[i]];
            // An empty right name is how updateBackgroundsSilent tells a single background from a
            // pair.
            pathContent.backgroundFilenameR[pathContent.numBackgrounds+i]="";
            flist[selsignle[i]]="";
        }
        pathContent.numBackgrounds+=cntsinglebgs;

		// Jetzt werden alle Stereobilder gesucht
		for (int pairIdx=0;pairIdx<selanz;pairIdx++) {
			String sText=flist[selle[pairIdx]].toLowerCase();
			// Length of at least 8 keeps charAt(5) in range. Accepted: "foto" followed by '.' or
			// '_', or by a digit and then '.', '_', 'l' or 'r'. Example: "foto2l.jpg" has '2' then
			// 'l' and qualifies.
			if (sText.startsWith("foto")&&sText.length()>=8) {
				char tmpPos4=sText.charAt(4);
				char tmpPos5=sText.charAt(5);
				if (tmpPos4=='.' || tmpPos4=='_' ||
					(tmpPos4>='0'&&tmpPos4<='9' &&
					(tmpPos5=='.' || tmpPos5=='_' || tmpPos5=='l' || tmpPos5=='r'))) {
					// dann ist es vermutlich eins
					selfiles[pathContent.numStereoFotos]=pairIdx;
					pathContent.numStereoFotos++;
				}
			}
		}
		pathContent.stereofotoFilenameL=new String[pathContent.numStereoFotos];
		pathContent.stereofotoFilenameR=new String[pathContent.numStereoFotos];
		for (int i=0;i<pathContent.numStereoFotos;i++){
            pathContent.stereofotoFilenameL[i]=srcPath +flist[selle[selfiles[i]]];
			pathContent.stereofotoFilenameR[i]=srcPath +flist[selre[selfiles[i]]];
			flist[selle[selfiles[i]]]="";
			flist[selre[selfiles[i]]]="";
		}

        // und das noch rausfiltern
        for (int i=0;i<selanz;i++)
            flist[selle[i]]=flist[selre[i]]="";
		
		// Jetzt werden alle Einzelbilder gesucht
		for (int fileIdx=0;fileIdx<flist.length;fileIdx++) {
			String sText=flist[fileIdx].toLowerCase();
			if (sText.startsWith("foto")) {
				if (sText.endsWith(".jpg")||sText.endsWith(".png")||sText.endsWith(".gif")) {
					selfiles[pathContent.numFotos]=fileIdx;
					pathContent.numFotos++;
				};
			};
		}
		pathContent.fotoFilename=new String[pathContent.numFotos];
		for (int i=0;i<pathContent.numFotos;i++){
			pathContent.fotoFilename[i]=srcPath +flist[selfiles[i]];
			flist[selfiles[i]]="";
		}

        // jetzt noch die restlichen Bilder für die Slideshow
        for (int fileIdx=0;fileIdx<flist.length;fileIdx++) {
            String sText=flist[fileIdx].toLowerCase();
            if (sText.endsWith(".jpg")||sText.endsWith(".png")||sText.endsWith(".gif")||
                        sText.endsWith(".pg3")) {
                if (sText.endsWith(".pg3"))
                    if (Image.checkPG3file(srcPath +flist[fileIdx])==false) continue;
                selfiles[pathContent.numSlides]=fileIdx;
                pathContent.numSlides++;
            }
        }
		//Slideshow Bilder eintragen
		pathContent.slideFilename=new String[pathContent.numSlides];
		for (int i=0;i<pathContent.numSlides;i++){
			pathContent.slideFilename[i]=srcPath +flist[selfiles[i]];
			flist[selfiles[i]]="";
		}
		// Exchange sort into ascending order, ignoring case; all paths share srcPath, so file
		// names decide. Comparison is char by char, so "slide10.jpg" sorts before "slide2.jpg".
		for (int i=0;i<pathContent.numSlides;i++) {
			for (int kl=pathContent.numSlides-1;kl>i;kl--) {
				if (pathContent.slideFilename[i].compareToIgnoreCase(
						pathContent.slideFilename[kl])>0) {
					String tm=pathContent.slideFilename[i];
					pathContent.slideFilename[i]=pathContent.slideFilename[kl];
					pathContent.slideFilename[kl]=tm;
				}
			}
		}

        // jetzt die Lizenzen speichern
        // dabei aber erstmal nur die lizenzdateien filtern
        for (int aallg=0;aallg<flist.length;aallg++) {
            String sText=flist[aallg].toLowerCase();
            if (sText.endsWith(".cfg")) {
                boolean gute_lizenz=false;
                if (sText.endsWith("xphor.cfg"))
                    gute_lizenz=true;
                // auch Lizenzdateien zur Block-Seriennummer zulassen
                if (myActivity.theLicenses!=null)
                    if (myActivity.theLicenses.IsLoded())
                        if (sText.endsWith(myActivity.theLicenses.GetBlockSNr()+".cfg"))
                            gute_lizenz=true;
                if (sText.endsWith((myActivity.bt.getMacAddressWOD()+".cfg").toLowerCase()))
                    gute_lizenz=true;
                if (gute_lizenz) {
                    // dann die lizenz noch laden und checken
                    License mLicense=new License();
                    mLicense.myActivity=myActivity;
                    if (mLicense.checkFile(srcPath +flist[aallg], myActivity.theLicenses, true) != 0)
                        gute_lizenz=false;
                }
                if(gute_lizenz) {
                    selfiles[pathContent.numLics]=aallg;
                    pathContent.numLics++;
                }
            }
        } // for all filen im Updatepath
        //Lizenzdateien eintragen
        pathContent.licFilename=new String[pathContent.numLics];
        for (int i=0;i<pathContent.numLics;i++){
            pathContent.licFilename[i]= srcPath +flist[selfiles[i]];
            flist[selfiles[i]]="";
        }

        // Film files are looked for only when the specs provide a film spec; otherwise
        // filmFilename stays null and numFilms stays 0.
        SpecFilm theFilmSpec=myActivity.theSpecs.getSpecFilm();
        if (theFilmSpec!=null) {
            // zuletzt die Filmdateien (*.pf1)
            // dabei aber erstmal nur die  filtern
            for (int aallg=0;aallg<flist.length;aallg++) {
                String sText=flist[aallg].toLowerCase();
                if (sText.endsWith(".pf1")) {
                    // The number atoi parses from the name must be test-licensed, and the file
                    // must pass checkPF1File.
                    int pn=myActivity.atoi(flist[aallg]);
                    if (myActivity.theLicenses.IsTestLicensed(pn)>0)
                        if (theFilmSpec.checkPF1File(srcPath+flist[aallg]) == true) {
                            selfiles[pathContent.numFilms] = aallg;
                            pathContent.numFilms++;
                        }
                }
            } // for all filen im Updatepath
            // und pf1-Dateien sichern
            pathContent.filmFilename=new String[pathContent.numFilms];
            for (int i=0;i<pathContent.numFilms;i++){
                pathContent.filmFilename[i]= srcPath +flist[selfiles[i]];
                flist[selfiles[i]]="";
            }
        }

		// und fertig mit dem Module
		return true;
	}
		
	/**
	 * Acts only when exactly one license file was found; a return of 0 from UpdateFromFile is
	 * treated as success, and only then is the source deleted.
	 */
	public boolean updateLicenseSilent() {
		if (pathContent==null) return false;
		if (pathContent.numLics!=1) return false;
		if (myActivity.theLicenses.UpdateFromFile(pathContent.licFilename[0])==0) {
			if (bDeleteSrc)
			new File(pathContent.licFilename[0]).delete();
			return true;
		} else {		
			return false;
		}
	}

	public boolean updateLicense() {
		if (pathContent==null) return false;
		if (pathContent.numLics!=1) return false;
		// With bAsk the message with code 61 is posted and true is returned without loading the
		// license here.
		if (bAsk) {
			Message.obtain(myActivity.mMsgHandler, 61).sendToTarget();
			return true;
		} else {
			return updateLicenseSilent();
		}
	}

	
	/**
	 * Removes every file whose lower-case name starts with "logo" from the block picture
	 * directory, then copies the new logo under the base name of table 22000 with its original
	 * extension. A copy failure shows the IOException message in a toast on the UI thread and
	 * returns false.
	 */
	public boolean updateLogoSilent() {
		if (pathContent==null) return false;
		if (pathContent.numLogos!=1) return false;
		String name=Spec_Factory.getBaseFilename(22000, 0);
		String tmpEndung=pathContent.logoFilename[0].substring(
				pathContent.logoFilename[0].lastIndexOf('.')+1);
		File srcDir=new File(myActivity.strBlockPicturePath);
		String [] flist=srcDir.list();
		for (int i=0;i<flist.length;i++) {
			if (flist[i].toLowerCase().startsWith("logo")) {
                new File(myActivity.strBlockPicturePath +"/" +flist[i]).delete();
			}
		}
		String destFile=String.format(Locale.GERMAN, 
				"%s/%s.%s", myActivity.strBlockPicturePath, name, tmpEndung);
		try {
			MainActivity.copyFile(pathContent.logoFilename[0], destFile);
		} catch (IOException e) {
			myActivity.runOnUiThread(() -> Toast.makeText(myActivity, e.getMessage(), Toast.LENGTH_LONG).show());
			return false;
		}
		
		// auch auf das Pad senden, falls gewünscht
        if (bSendToTablet && myActivity.bt.connectionOK()) {
            Image mImage = new Image(myActivity, null, Bluetooth.transferImagewidth, Bluetooth.transferImageheight);
            mImage.Load(destFile);
            String mFName = myActivity.bt.getTransferFilename(Bluetooth.FID_Logo, (byte)0);
            mImage.Save(mFName);
            myActivity.bt.sendFile(Bluetooth.FID_Logo, (byte)0, mFName);
            mImage.recycle();
        }
		
		// und die pg3 nachziehen
		destFile=myActivity.strFileDir+ "/" +name+myActivity.screenHelper.getFilenameExtension(
				1, false, 0)+".pg3";
		if (tmpEndung.equalsIgnoreCase("pg3")) {
			// dann nur kopieren
			try {
				MainActivity.copyFile(pathContent.logoFilename[0], destFile);
			} catch (IOException e) {
			}
		} else {
			Image.jpg2pg3(pathContent.logoFilename[0], destFile);
		}
		// und dann ins Cache laden
		myActivity.screenHelper.calcImage2Cache(
	    		name, 1, false, myActivity.theSep, myActivity.theDistance, true);
	    // Specs are reloaded and only then is the source deleted, since every earlier step reads
	    // from it.
	    myActivity.theSpecs.Init(myActivity);
	    if (bDeleteSrc)
		new File(pathContent.logoFilename[0]).delete();
		return true;
	}

	public boolean updateLogo() {
		if (pathContent==null) return false;
		if (pathContent.numLogos!=1) return false;
		// A logo needs test license 22000 even in ask mode; arg1 carries the file count to the
		// handler.
		if (myActivity.theLicenses.IsTestLicensed(22000)==0) {
			return false;
		}
		if (bAsk) {
			Message tmpMess=Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_UPDATE_LOGO);
			tmpMess.arg1 = pathContent.numLogos;
			tmpMess.sendToTarget();
			return true;
		} else {
			return updateLogoSilent();
		}
	}

	/**
	 * Installs every stereo photo; for each one the slot, old files, copies, tablet transfer, pg3
	 * and cache entry are handled in turn. An L equal to R means one side-by-side file rather than
	 * a left/right pair.
	 */
	public boolean updateStereofotoSilent() {
		if (pathContent==null) return false;
		if (pathContent.numStereoFotos==0) return false;
		for(int i=0;i<pathContent.numStereoFotos;i++) {
			//check ob es mit oder ohne l und r auskommt
			boolean mit_lr=true;
			if (pathContent.stereofotoFilenameL[i].equals(pathContent.stereofotoFilenameR[i]))
				mit_lr=false;
			String tmpEndung=pathContent.stereofotoFilenameL[i].substring(
					pathContent.stereofotoFilenameL[i].lastIndexOf('.')+1).toLowerCase();
			// vorsucht, dabei das multispec filtern, wenns ohne lr drangeht
			// wir suchen nur _2 und _3
			int destStilNr=(int)pathContent.stereofotoFilenameL[i].charAt(
					pathContent.stereofotoFilenameL[i].lastIndexOf('/')+5);
			if (destStilNr>='2'&&destStilNr<='5')
				destStilNr-='0';
			else
				destStilNr=1;
			String name=Spec_Factory.getBaseFilename(22132, destStilNr);
			File srcDir=new File(myActivity.strBlockPicturePath);
			String [] flist=srcDir.list();
			// Existing files for this slot that contain "_3" (or "_2" when the new file carries
			// the _2 mark) are deleted; otherwise a file marked only "_2" is deleted if it is
			// side-by-side.
			String removeStr="_3";
			if (getMarkpos(pathContent.stereofotoFilenameL[i], "_2")>0) removeStr="_2";
			for (int k=0;k<flist.length;k++) {
				if (flist[k].toLowerCase().startsWith(name)) {
					// gehts mit oder ohne l R
					if (flist[k].contains(removeStr)) {
                        new File(myActivity.strBlockPicturePath +"/" +flist[k]).delete();
					} else {
						if (getMarkpos(flist[k], "_1")<0 && getMarkpos(flist[k], "_2")>0 &&
							getMarkpos(flist[k], "_3")<0	)
							if (Image.isSideBySide(myActivity.strBlockPicturePath +"/" +flist[k])) {
								new File(myActivity.strBlockPicturePath +"/" +flist[k]).delete();
							}
                    }
				}
			}
			// und nun die jpg nachziehen
			String destFile="";
			// Single-pass loop: break on success skips the return false; an IOException shows a
			// toast and falls through to return false, so the remaining photos are not processed.
			for (;;) {
				try {
					destFile=myActivity.strBlockPicturePath +"/" +name;
					// Pairs are stored as <name>l.ext and <name>r.ext; a side-by-side file keeps a
					// single <name>.ext.
					if (mit_lr)
						destFile=destFile+"l";
					destFile=destFile+"."+tmpEndung;
					MainActivity.copyFile(pathContent.stereofotoFilenameL[i], destFile);
					if (mit_lr) {
						destFile=myActivity.strBlockPicturePath +"/" +name+"r."+tmpEndung;
						MainActivity.copyFile(pathContent.stereofotoFilenameR[i], destFile);
					}
					break;
				} catch (IOException e) {
					myActivity.runOnUiThread(() -> Toast.makeText(myActivity, e.getMessage(), Toast.LENGTH_LONG).show());
				}
				return false;
			}
			
			// auch auf das Pad senden, falls gewünscht
			if (bSendToTablet && myActivity.bt.connectionOK()) {
				Image mImage = new Image(myActivity, null, Bluetooth.transferImagewidth, Bluetooth.transferImageheight);
				// A side-by-side file is split through loadSBS; for a pair only the left image is
				// loaded and sent.
				if (mit_lr==false) {
					Image.loadSBS(pathContent.stereofotoFilenameL[i], mImage, null);
				} else {
					mImage.Load(pathContent.stereofotoFilenameL[i]);
				}
			    String mFName = myActivity.bt.getTransferFilename(Bluetooth.FID_Foto3D, (byte)destStilNr);
			    mImage.Save(mFName);
			    myActivity.bt.sendFile(Bluetooth.FID_Foto3D, (byte)destStilNr, mFName);
			    mImage.recycle();
			}
			
			// und die pg3 nachziehen
			String pg3File=myActivity.strFileDir+ "/" +name+myActivity.screenHelper.
				getFilenameExtension(3, false, 0)+".pg3";
			// In the side-by-side case destFile still holds the single copied file, which is the
			// source for the pg3; pairs are combined into a side-by-side pg3 with the right file
			// passed first.
			if (mit_lr==false) {
				if (tmpEndung.equals("pg3")) {
					try {
						MainActivity.copyFile(destFile, pg3File);
					} catch (IOException e) {
					}
				} else {
					Image.jpg2pg3(destFile, pg3File);
				}
			} else {
				if (tmpEndung.equals("pg3")) {
					Image.loadPg3Einzel2Pg3SBS(myActivity,
							pathContent.stereofotoFilenameR[i], pathContent.stereofotoFilenameL[i], pg3File, true);
				}
				Image.loadJpgEinzel2PG3SBS(myActivity, pathContent.stereofotoFilenameR[i], 
						pathContent.stereofotoFilenameL[i], pg3File, true);
			}
			
			// dann noch die pg3 ins Cache, damit die angezeigt wird
			String cfile = myActivity.getCacheDir()+"/"+name+myActivity.screenHelper.
					getFilenameExtension(3, false, myActivity.theSep)+".pg3";
			Image theImage=new Image(myActivity, null,
					MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
			theImage.loadSBS(pg3File);
			theImage.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
			theImage.Save(cfile);		
			theImage.recycle();
			long tmpModiTime=new File(pg3File).lastModified();
			new File(cfile).setLastModified(tmpModiTime);
			// The right file is deleted only when it is a separate file from the left.
			if (bDeleteSrc) {
				new File(pathContent.stereofotoFilenameL[i]).delete();
			if (mit_lr==true)
				new File(pathContent.stereofotoFilenameR[i]).delete();
			}
		}
		// Specs are reloaded once, after all photos are installed.
		myActivity.theSpecs.Init(myActivity);
		return true;
	}


	public boolean updateStereofotos() {
		if (pathContent==null) return false;
		if (pathContent.numStereoFotos==0) return false;
		// Stereo photos need test license 22132; arg1 carries the number of photos.
		if (myActivity.theLicenses.IsTestLicensed(22132)==0) {
			return false;
		}
		if (bAsk) {
			Message tmpMess=Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_UPDATE_STEREOFOTO);
			tmpMess.arg1 = pathContent.numStereoFotos;
			tmpMess.sendToTarget();
			return true;
		} else {
			return updateStereofotoSilent();
		}
	}

	/**
	 * Installs every single photo into the slot taken from its name, replacing earlier files for
	 * that slot. Stops with false on the first copy failure.
	 */
	public boolean updateFotoSilent() {
		if (pathContent==null) return false;
		if (pathContent.numFotos==0) return false;
		for(int i=0;i<pathContent.numFotos;i++) {
			String tmpEndung=pathContent.fotoFilename[i].substring(
					pathContent.fotoFilename[i].lastIndexOf('.')+1).toLowerCase();
			// Position aus dem Dateinamen bestimmen
			int destStilNr=(int)pathContent.fotoFilename[i].charAt(
					pathContent.fotoFilename[i].length()-5);
			if (destStilNr>='2'&&destStilNr<='5')
				destStilNr-='0';
			else
				destStilNr=1;
			String name=Spec_Factory.getBaseFilename(22100, destStilNr);
			File srcDir=new File(myActivity.strBlockPicturePath);
			String [] flist=srcDir.list();
			for (int k=0;k<flist.length;k++) {
				if (flist[k].toLowerCase().startsWith(name)) {
					// Files for this slot that contain "_3" or "_2" are kept; all others starting
					// with the name are deleted.
					if (flist[k].contains("_3") || flist[k].contains("_2")) {
						// dann behalten
					} else {
                        new File(myActivity.strBlockPicturePath + "/" + flist[k]).delete();
                    }
				}
			}
			// und nun die jpg nachziehen
			String destFile="";
			// Same single-pass loop as for stereo photos: break on success, otherwise toast and
			// return false.
			for (;;) {
				try {
					destFile=myActivity.strBlockPicturePath +"/" +name+"."+tmpEndung;
					MainActivity.copyFile(pathContent.fotoFilename[i], destFile);
					break;
				} catch (IOException e) {
					myActivity.runOnUiThread(() -> Toast.makeText(myActivity, e.getMessage(), Toast.LENGTH_LONG).show());
				}
				return false;
			}
			
			//auch auf das Pad senden, falls gewünscht
			if (bSendToTablet && myActivity.bt.connectionOK()) {
				Image mImage = new Image(myActivity, null, Bluetooth.transferImagewidth, Bluetooth.transferImageheight);
				mImage.Load(pathContent.fotoFilename[i]);
				String mFName = myActivity.bt.getTransferFilename(Bluetooth.FID_Foto, (byte)destStilNr);
				mImage.Save(mFName);
				myActivity.bt.sendFile(Bluetooth.FID_Foto, (byte)destStilNr, mFName);
				mImage.recycle();
			}
			
			// und die pg3 nachziehen
			destFile=myActivity.strFileDir+ "/" +name+myActivity.screenHelper.
				getFilenameExtension(1, false, 0)+".pg3";
			
			if (tmpEndung.equals("pg3")) {
				try {
					MainActivity.copyFile(pathContent.fotoFilename[i], destFile);
				} catch (IOException e) {
				}
			} else {
				Image.jpg2pg3(pathContent.fotoFilename[i], destFile);
			}
			
			// dann noch die pg3 ins Cache, damit die angezeigt wird
			String cfile = myActivity.getCacheDir()+"/"+name+myActivity.screenHelper.
					getFilenameExtension(1, false, 
							myActivity.theSep)+".pg3";
			Image theImage=new Image(myActivity, null,  
					MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
			theImage.Load(destFile);
			theImage.Adjust(myActivity.fotoBright, myActivity.fotoContrast, myActivity.fotoGamma);
			theImage.Save(cfile);		
			theImage.recycle();
			long tmpModiTime=new File(destFile).lastModified();
			new File(cfile).setLastModified(tmpModiTime);			
			if (bDeleteSrc)
				new File(pathContent.fotoFilename[i]).delete();
		}
		myActivity.theSpecs.Init(myActivity);
		return true;
	}

	
	public boolean updateFotos() {
		if (pathContent==null) return false;
		if (pathContent.numFotos==0) return false;
		if (myActivity.theLicenses.IsTestLicensed(22100)==0) {
			return false;
		}
		if (bAsk) {
			Message tmpMess=Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_UPDATE_FOTO);
			tmpMess.arg1 = pathContent.numFotos;
			tmpMess.sendToTarget();
			return true;
		} else {
			return updateFotoSilent();
		}
	}
	
	
	/**
	 * Copies each test pg3 under its own name into the block picture directory and deletes every
	 * cache file whose name starts with the same base name. The first copy failure returns false
	 * before any source is deleted; sources are deleted only after all copies and the specs
	 * reload.
	 */
	public boolean updateTestPG3Silent() {
		if (pathContent==null) return false;
		if (pathContent.numTestPG3==0) return false;
		for(int i=0;i<pathContent.numTestPG3;i++) {
            String tmpFilename=pathContent.testPG3Filename[i].substring(
					pathContent.testPG3Filename[i].lastIndexOf("/")+1);
            String fn = String.format(Locale.GERMAN, "%s/%s", myActivity.strBlockPicturePath, tmpFilename);
            try {
                MainActivity.copyFile(pathContent.testPG3Filename[i], fn);
            } catch (IOException e) {
                myActivity.runOnUiThread(() -> Toast.makeText(myActivity, e.getMessage(), Toast.LENGTH_LONG).show());
                return false;
            }
            // jetzt wird der Cache-Eintrag gelöscht
            String basename=tmpFilename.substring(0, tmpFilename.lastIndexOf('.'));
            String [] fl=new File(myActivity.getCacheDir().getAbsolutePath()).list();
            for (int k=0;k<fl.length;k++) {
                if (fl[k].startsWith(basename)) {
                    new File(myActivity.getCacheDir().getAbsolutePath()+"/"+fl[k]).delete();
                }
            }
        } // next i
        myActivity.theSpecs.Init(myActivity);
        if (bDeleteSrc)
            for (int i=0;i<pathContent.numTestPG3;i++)
                new File(pathContent.testPG3Filename[i]).delete();
        return true;
    }

    public boolean updateTestPG3() {
        if (pathContent==null) return false;
        // No license check is needed here because analysePath only accepted test-licensed pg3
        // files.
        if (pathContent.numTestPG3==0) return false;
        if (bAsk) {
            Message theMsg=Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_UPDATE_TESTPG3);
            theMsg.arg1 = pathContent.numTestPG3;
            theMsg.sendToTarget();
            return true;
        } else {
            return updateTestPG3Silent();
        }
    }


    /**
     * Installs each background. mit_lr is false for a side-by-side file (L equals R); mit_r is
     * false for a single image, whose R is empty.
     */
    public boolean updateBackgroundsSilent() {
		if (pathContent==null) return false;
		if (pathContent.numBackgrounds==0) return false;
		for(int i=0;i<pathContent.numBackgrounds;i++) {
			//checken ob es mit oder ohne l und r auskommt
			boolean mit_lr=true;
			if (pathContent.backgroundFilenameL[i].equals(pathContent.backgroundFilenameR[i]))
				mit_lr=false;
			boolean mit_r=!pathContent.backgroundFilenameR[i].isEmpty();
			String tmpEndung=pathContent.backgroundFilenameL[i].
					substring(pathContent.backgroundFilenameL[i].
							lastIndexOf('.')+1).toLowerCase();
			// tmpName is the lower-case file name without its extension, for example "bg3_2" from
			// "BG3_2.jpg".
			String tmpName=pathContent.backgroundFilenameL[i].substring(
					pathContent.backgroundFilenameL[i].lastIndexOf('/')+1);
			tmpName=tmpName.substring(0, tmpName.lastIndexOf('.')).toLowerCase();
			// multispec berechnen
			boolean mit_4o=false;
			int tmpStep=1;
			// The step comes from the marks, with later tests winning (_3 over _2 over _1); _4o is
			// a separate flag. The marks are then stripped with removeMarks.
			if (getMarkpos(tmpName, "_1")>0) tmpStep=1;
			if (getMarkpos(tmpName, "_2")>0) tmpStep=2;
			if (getMarkpos(tmpName, "_3")>0) tmpStep=3;
			if (getMarkpos(tmpName, "_4o")>0) mit_4o=true;
			tmpName = removeMarks(tmpName);
			// The third char selects the slot. Example: "bg3_2" becomes "bg3" with step 2, so slot
			// 3 of table 24000; "bg" has no third char and is treated like '.', slot 1. Other
			// names get slot 0 and are matched against the base names of tables 25000 to 35000.
			char tmpPos2;
			if (tmpName.length()>2)
				tmpPos2=tmpName.charAt(2);
			else
				tmpPos2='.';
			int nr;
			int tableNr=24000;
			if (tmpPos2=='.'||tmpPos2=='l'||tmpPos2=='r'||tmpPos2=='1')
				nr=1;
			else
				if (tmpPos2>='2'&&tmpPos2<='9')
					nr=tmpPos2-'0';
				else {
					nr=0;
					for (int tbs=25000;tbs<=35000;tbs+=1000) {
						if (tmpName.startsWith(Spec_Factory.getBaseFilename(tbs, 0))) {
							tableNr=tbs;
							break;
						}
					}
				}
			// Neither a bg slot nor a table prefix: the file is skipped without any copy.
			if (nr==0&&tableNr==24000)
				continue; //dann hat das nix mit nem Hintergrund zu tun, eh.
			// A pair or side-by-side file without a step mark is stored as step 3.
			if (mit_r && tmpStep==1)
				tmpStep=3;
			String name=Spec_Factory.getBaseFilename(tableNr, nr);
			String destFile="";
			for (;;) {
				try {
					destFile=myActivity.strBlockPicturePath +"/" +name+
						myActivity.screenHelper.getFilenameExtension(tmpStep, mit_4o, 0)+
						"."+tmpEndung;
					// Step 0 or 1 copies the left file as it is; higher steps combine a real pair
					// into one side-by-side image, right first, stamped with the right file's
					// time. A null result is only logged; a side-by-side file is copied.
					if (tmpStep==0||tmpStep==1) {
						// dann einfach kopieren
						MainActivity.copyFile(pathContent.backgroundFilenameL[i], destFile);
					} else {
						if (mit_lr==true) {
                            Image tmpGoodImage=Image.loadJpgEinzel2SBS(myActivity, pathContent.backgroundFilenameR[i], 
                                    pathContent.backgroundFilenameL[i], true);
                            if (tmpGoodImage==null) {
                                Log.i("updateBackground", "img=null");
                            } else {
                                tmpGoodImage.Save(destFile);
                                long tmpModiTime = new File(pathContent.backgroundFilenameR[i]).lastModified();
                                new File(destFile).setLastModified(tmpModiTime);
                                tmpGoodImage.recycle();
                            }
                        } else
                            MainActivity.copyFile(pathContent.backgroundFilenameL[i], destFile);
                    }
					break;
				} catch (IOException e) {
					myActivity.runOnUiThread(() -> Toast.makeText(myActivity, e.getMessage(), Toast.LENGTH_LONG).show());
				}
				return false;
			}

			if (bSendToTablet)
				myActivity.bt.connectionOK();
			
			// und die pg3 nachziehen
			destFile=myActivity.strFileDir+ "/" +name+myActivity.screenHelper.
				getFilenameExtension(tmpStep, mit_4o, 0)+".pg3";
			// For a side-by-side file R equals L, so converting R converts the same file.
			if (mit_lr==false) {
				if (tmpEndung.equals("pg3")) {
					try {
						MainActivity.copyFile(pathContent.backgroundFilenameL[i], destFile);
					} catch (IOException e) {
					}
				} else {
					Image.jpg2pg3(pathContent.backgroundFilenameR[i], destFile);
				}
			} else {
                // wenn keine rechte bilddatei vorhanden ist, wird nur die linke verwendet
                if (pathContent.backgroundFilenameR[i].isEmpty()) {
                    if (tmpEndung.equals("pg3")) {
                        try {
                            MainActivity.copyFile(pathContent.backgroundFilenameL[i], destFile);
                        } catch (IOException e) {
                        }
                    } else {
                        Image.jpg2pg3(pathContent.backgroundFilenameL[i], destFile);
                    }
                } else {
                    if (tmpEndung.equals("pg3")) {
                        Image.loadPg3Einzel2Pg3SBS(myActivity, pathContent.backgroundFilenameR[i],
                                pathContent.backgroundFilenameL[i], destFile, false);
                    }
                    Image.loadJpgEinzel2PG3SBS(myActivity, pathContent.backgroundFilenameR[i],
                            pathContent.backgroundFilenameL[i], destFile, false);
                }
            }
			// auch in den Speicher
			myActivity.screenHelper.calcImage2Cache(
					destFile, name, tmpStep, mit_4o, myActivity.theSep, myActivity.theDistance);
			if (bDeleteSrc) {
				new File(pathContent.backgroundFilenameL[i]).delete();
				if (mit_lr==true)
					new File(pathContent.backgroundFilenameR[i]).delete();
			}
		}
		myActivity.theSpecs.Init(myActivity);
		return true;
	}

	
	/**
	 * Backgrounds need test license 24132; arg1 carries the number of backgrounds, singles
	 * included.
	 */
	public boolean updateBackgrounds() {
		if (pathContent==null) return false;
		if (pathContent.numBackgrounds==0) return false;
		if (myActivity.theLicenses.IsTestLicensed(24132)==0) {
			return false;
		}
		if (bAsk) {
			Message tmpMess=Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_UPDATE_BACKGROUND);
			tmpMess.arg1 = pathContent.numBackgrounds;
			tmpMess.sendToTarget();
			return true;
		} else {
			return updateBackgroundsSilent();
		}
	}

	/**
	 * Needs a slideshow spec. The existing slideshow is removed first, then slides are imported in
	 * sorted order numbered from 1. The tablet index is the 0-based i cast to a byte, which keeps
	 * only its low 8 bits.
	 */
	public boolean updateSlideSilent() {
		if (pathContent==null) return false;
		if (pathContent.numSlides==0) return false;
		SpecSlideshow theSlide = myActivity.theSpecs.getSpecSlideshow();
		if (theSlide==null)
			return false;
		myActivity.removeSlideshow();
		for(int i=0;i<pathContent.numSlides;i++) {
			theSlide.importSlide(pathContent.slideFilename[i], i+1);
            
			//auch auf das Pad senden, falls gewünscht
			if (bSendToTablet && myActivity.bt.connectionOK()) {
				Image mImage = new Image(myActivity, null, Bluetooth.transferImagewidth, Bluetooth.transferImageheight);
				mImage.Load(pathContent.slideFilename[i]);
				String mFName = myActivity.bt.getTransferFilename(Bluetooth.FID_Slide, (byte)i);
				mImage.Save(mFName);
				myActivity.bt.sendFile(Bluetooth.FID_Slide, (byte)i, mFName);
				mImage.recycle();
			}
			if (bDeleteSrc)
				new File(pathContent.slideFilename[i]).delete();
        }
		myActivity.theSpecs.Init(myActivity);
		return true;		
	}
	
	public boolean updateSlide() {
		if (pathContent==null) return false;
		if (pathContent.numSlides==0) return false;
		if (myActivity.theLicenses.IsTestLicensed(22200)==0) {
			return false;
		}
		if (bAsk) {
			Message tmpMess=Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_UPDATE_SLIDE);
			tmpMess.arg1 = pathContent.numSlides;
			tmpMess.sendToTarget();
			return true;
		} else {
			return updateSlideSilent();
		}
	}

	/**
	 * Acts only when exactly one package was found: starts the system installer with an
	 * ACTION_VIEW intent carrying the file Uri and the package-archive MIME type, then finishes
	 * the activity.
	 */
	public boolean updateApkSilent() {
		if (pathContent==null) return false;
		if (pathContent.numApkUpdates!=1) return false;
		Intent promptInstall=new Intent(Intent.ACTION_VIEW)
							.setDataAndType(Uri.fromFile(
									new File(pathContent.updateFileName[0])), 
									"application/vnd.android.package-archive");
		myActivity.startActivity(promptInstall);
		myActivity.finish();
		return true;
	}

	public boolean updateApk() {
		if (pathContent==null) return false;
		if (pathContent.numApkUpdates!=1) return false;
		// In ask mode the message carries no arguments.
		if (bAsk) {
			Message tmpMess=Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_UPDATE_APK);
			tmpMess.sendToTarget();
			return true;
		} else {
			return updateApkSilent();
		}
	}

	/**
	 * numFilms is non-zero only when analysePath found a film spec. Each file's number from atoi
	 * picks its target path; after copying, splitPF1 divides it into a movie file and an info file
	 * for that number. The first copy failure returns false.
	 */
	public boolean updateFilmSilent() {
		if (pathContent==null) return false;
		if (pathContent.numFilms==0) return false;
        SpecFilm theFilmSpec=myActivity.theSpecs.getSpecFilm();
        for(int i=0;i<pathContent.numFilms;i++) {
            String tmpFilename=pathContent.filmFilename[i].substring(pathContent.filmFilename[i].lastIndexOf('/')+1);
            // jetzt auf den Spec ID coden
            int tmpCode=myActivity.atoi(tmpFilename);
            String ppFilename=theFilmSpec.getPpFilename(tmpCode);
            try {
                MainActivity.copyFile(pathContent.filmFilename[i], ppFilename);
            } catch (IOException e) {
                myActivity.runOnUiThread(() -> Toast.makeText(myActivity, e.getMessage(), Toast.LENGTH_LONG).show());
                return false;
            }
            if (bSendToTablet)
                myActivity.bt.connectionOK();
            theFilmSpec.splitPF1(ppFilename, theFilmSpec.getFdMovieFilename(tmpCode, theFilmSpec.getFilmEndung(ppFilename)), theFilmSpec.getFdInfFilename(tmpCode));
            if (bDeleteSrc)
                new File(pathContent.filmFilename[i]).delete();
        }
		return true;
	}

	/**
	 * No license check here because analysePath already required each film number to be
	 * test-licensed.
	 */
	public boolean updateFilme() {
		if (pathContent==null) return false;
		if (pathContent.numFilms==0) return false;
		if (bAsk) {
			Message tmpMess=Message.obtain(myActivity.mMsgHandler, MainActivity.MSG_UPDATE_FILM);
			tmpMess.arg1 = pathContent.numFilms;
			tmpMess.sendToTarget();
			return true;
		} else {
			return updateFilmSilent();
		}
	}

	/**
	 * Startet das Upgrade, bei bAsk wird vorher nachgefragt
	 * @return Ok oder Fehler
	 */
	public boolean runUpdate() {
		// Categories run in a fixed order, license first, before the license-gated categories are
		// tested. mok starts true and, apart from the film step, only changes when it is still
		// true, so a single false result turns it false for good.
		if (pathContent==null) return false;
		boolean mok=true;
		boolean rok=mok;
		if (pathContent.numLics==1) {
			rok=updateLicense();
			if(mok) mok=rok;
		}
		// A category that is licensed but has no files folds in the previous rok again, which
		// leaves mok unchanged.
		if (myActivity.theLicenses.IsTestLicensed(22000)>0) {
			if(pathContent.numLogos==1) {
				rok=updateLogo();
			}
			if(mok) mok=rok;
		}
		if (myActivity.theLicenses.IsTestLicensed(22132)>0) {
			if(pathContent.numStereoFotos>0) {
				rok=updateStereofotos();
			}
			if(mok) mok=rok;
		}
		if (myActivity.theLicenses.IsTestLicensed(22100)>0) {
			if(pathContent.numFotos>0) {
				rok=updateFotos();
			}
			if(mok) mok=rok;
		}
		if (myActivity.theLicenses.IsTestLicensed(24132)>0) {
			if(pathContent.numBackgrounds>0) {
				rok=updateBackgrounds();
			}
			if(mok) mok=rok;
		}
		if (myActivity.theLicenses.IsTestLicensed(22200)>0) {
			if(pathContent.numSlides>0) {
				rok=updateSlide();
			}
			if(mok) mok=rok;
		}
		if(pathContent.numApkUpdates==1) {
			rok=updateApk();
			if(mok) mok=rok;
		}
		
		if(pathContent.numFilms>0) {
			mok=updateFilme();
		}

        if(pathContent.numTestPG3>0) {
            rok=updateTestPG3();
            if(mok) mok=rok;
        }
		
		return mok;
	}	
	
	/**
	 * True before run starts when the constructor got no path, and after runUpdate has finished.
	 */
	public boolean isFertig() {
		return fertig;
	}
	
	/**
	 * Polls every 250 ms while getLastTranferAgo is below 10000 and then waits another 250 ms
	 * before analysing; interruptions are ignored. If analysis fails, run returns without
	 * updating.
	 */
	@Override
	public void run() {
		fertig=false;
		setName("UpdateFromPath");
		if (myActivity.bt!=null)
			while (myActivity.bt.getLastTranferAgo()<10000) {
				try {
					sleep(250);
				} catch (InterruptedException e) {
				}
				Log.i ("UpdateFromPath", "Waiting..");
			}
		try {
			sleep(250);
		} catch (InterruptedException e) {
		}
		if (!analysePath())
			return;
		runUpdate();
		fertig=true;
	}	
}
