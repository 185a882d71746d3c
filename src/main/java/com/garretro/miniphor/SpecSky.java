/*
 * Offers one picture set, ID 15537, which can be checked against a remote server for a newer PG3
 * picture and then downloaded in the background. checkInternetUpdate blocks while it reads each
 * remote header and compares its version with the local file. It stores the IDs that need updating
 * in updateIDs and their total size in gesamtzuladen. internetUpdate's worker thread reads both
 * fields, so it depends on a prior check. Init builds a screen-ready copy in the app cache, and
 * GetIDs reports only the IDs that were prepared.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

class SpecSky implements Spec_Base {

	MainActivity	myActivity 			= null;
	/**
	 * myIDs lists the handled IDs; Init fills the same positions of myOKIDs with the ID when it is
	 * ready or -1 when it is not.
	 */
	int[] 			myIDs 				= {15537};
	int[] 			myOKIDs 			= null;
	int 			lastID;
	int[]			updateIDs;
	int				gesamtzuladen;
	boolean			filesChecked;


	SpecSky(Context a) {
		myActivity = (MainActivity)a;
		filesChecked = false;
	}

	private String getFn(int ID, int kind, boolean KanalStart, int sep) {
		return(String.format(Locale.US, "%d_%s", ID, myActivity.screenHelper.getFilenameExtension(kind, KanalStart, sep)));
	}

	private String getURL(int ID, int kind, boolean KanalStart) {
		// The remote path contains the screen size in pixels, so each resolution fetches its own
		// file; the separator argument is fixed at 9 here and in getPpFilename, while cache names
		// use theSep.
		return(String.format(Locale.US, "http://downloads.vendor.example/Sehzeichen/Pict/%dx%d/%s.pg3", MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y, getFn(ID, kind, KanalStart, 9)));
	}

	private String getPpFilename(int ID, int kind, boolean KanalStart) {
		return (myActivity.strBlockPicturePath + "/" + getFn(ID, kind, KanalStart, 9) + ".pg3");
	}

	// 0  : kein Lizenziertes Update verfügbar
	// >0 : Anzahl Downloads verfügbar
	public int checkInternetUpdate() {
		int Gesamtanzahl;
		int myBuffer[];

		// gesamtzuladen is rebuilt on every check and later serves as the denominator of the
		// overall download percentage.
		gesamtzuladen = 0;
		myBuffer = new int[myIDs.length];
		Gesamtanzahl = 0;
		for (int i = 0; i < myIDs.length; i++) {
			if (myActivity.theLicenses.IsTestLicensed(myIDs[i]) > 0) {
				String strName;
				strName = getURL(myIDs[i], 3, false);

				InternetDownload dnl = new InternetDownload(strName, 1024);
				dnl.start();
				boolean IsInterrupted = false;
				// Polls in 10 ms steps, so the caller is blocked until the download ends; an
				// interrupt only sets the flag, waiting continues, and that ID's result is then
				// ignored.
				while (dnl.IsRunning()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ex) {
						IsInterrupted = true;
					}
				}

				if (!IsInterrupted) {
					int RetCode;
					byte ret[];
					ret = dnl.GetBuffer();
					if (ret != null) {
						HeaderInfo hi = new HeaderInfo();
						RetCode = Image.loadPG3Header(ret, hi);
						if (RetCode > 0) {
							int sVersion = hi.version;

							String pp = getPpFilename(myIDs[i], 3, false);
							int a = Image.getPg3Version(pp);
							// An ID is queued only when the local version is lower than the remote
							// one, e.g. local 2 against remote 3; equal versions are skipped.
							if (a < sVersion) {
								gesamtzuladen += dnl.getFilesize();
								myBuffer[Gesamtanzahl] = myIDs[i];
								Gesamtanzahl++;
							}
						}
					}
				}
			}
		}
		// With no updates found, updateIDs keeps whatever value it had before.
		if (Gesamtanzahl > 0) {
			updateIDs = new int[Gesamtanzahl];
			for (int i=0; i<Gesamtanzahl; i++) {
				updateIDs[i] = myBuffer[i];
			}
		}

		return(Gesamtanzahl);
	}

	private int calc2Cache(String Source, String Dest) {
		// The source is scaled to the screen size, read as a side-by-side picture when detected,
		// and written out as PG3; the result is 0 on every path.
		Image myImg = new Image(myActivity, null, MainActivity.theScreenSizePX.x, MainActivity.theScreenSizePX.y);
		if (Image.isSideBySide(Source)){
			myImg.loadSBS(Source);
		} else {
			myImg.Load(Source);
		}
		myImg.saveAsPG3(Dest);
		myImg.recycle();
		return(0);
	}
	public int internetUpdate() {
		InternetUpdateThread iuThread;

		iuThread = new InternetUpdateThread();
		iuThread.start();

		return(0);
	}

	class InternetUpdateThread extends Thread {
		@Override
		public void run() {

			// Without queued IDs from checkInternetUpdate there is nothing to download.
			if (updateIDs == null) {
				return;
			}
			if (updateIDs.length == 0) {
				return;
			}
			int ProgressCount = 0;
			String 	url;
			String  pgx;
			String  ppFilename;

			setName("SpecSkia-Download");
			for (int idx = 0; idx < updateIDs.length; idx++) {

				url = getURL(updateIDs[idx], 3, false);
				pgx = getPpFilename(updateIDs[idx], 3, false);

				// The download goes to a name ending in "$" and replaces the existing picture only
				// after the download loop has ended.
				ppFilename = pgx + "$";
				InternetDownload dnl = new InternetDownload(url, ppFilename);
				dnl.start();
				while (dnl.IsRunning()) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
					}

					long Flesize = dnl.getFilesize();
					long Fread = dnl.getRead();

					// The message holds overall percent, item number, item count and percent of
					// the current file; e.g. gesamtzuladen 2000, ProgressCount 0, Fread 500,
					// Flesize 1000 gives "25 1 1 50".
					String s = String.format(Locale.US, "%d %d %d %d", (100L * (ProgressCount + Fread)) / gesamtzuladen, idx + 1, updateIDs.length, (100L * Fread) / Flesize);

					myActivity.bt.sendToTellUser(16, s);
				}
				ProgressCount += dnl.getFilesize();
				String newfilename = pgx;
				File f = new File(newfilename);
				if (f.exists())
					f.delete();
				File downloadFile = new File(ppFilename);
				downloadFile.renameTo(f);

				// Unlike the downloaded file, the cache name uses the activity's separator, so the
				// display reads a freshly converted copy.
				String cpFilename = myActivity.getCacheDir() + "/" + getFn(updateIDs[idx], 3, false, myActivity.theSep) + ".pg3";

				calc2Cache(newfilename, cpFilename);
			}
		}
	}


	@Override
	public void Init(Context a) {

		String sourceName, destName;
		File myFile;

		// Only device class 1 gets this picture; other classes get an empty list, so GetIDs
		// returns no IDs.
		if (myActivity.theDevClass != 1) {
			myOKIDs = new int[0];
		} else {
			myOKIDs = new int[myIDs.length];
			for (int theID = 0; theID < myIDs.length; theID ++) {
				myOKIDs[theID] = -1;

				sourceName = myActivity.strBlockPicturePath + "/" + getFn(myIDs[theID], 1, false, myActivity.theSep) + ".pg3";
				destName = myActivity.getCacheDir() + "/" + getFn(myIDs[theID], 1, false, myActivity.theSep) + ".pg3";
				myFile = new File(destName);
				// An existing cache copy counts as ready; otherwise the copy is built from the
				// block picture directory if the source is there.
				if (myFile.exists()) {
					myOKIDs[theID] = myIDs[theID];
				} else {
					File myFileSrc = new File(sourceName);
					if ((myFileSrc.exists()) && (calc2Cache(sourceName, destName) == 0)) {
						myOKIDs[theID] = myIDs[theID];
					}
				}
				myFile = new File(sourceName);
				// When the source is missing but a cache copy was already present, the cache copy
				// is copied back to the source path.
				if (!myFile.exists() && myOKIDs[theID] == myIDs[theID]) {
					try {
						MainActivity.copyFile(destName, sourceName);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

	@Override
	public int[] GetIDs() {
		// Init runs on first use, so GetIDs works even if Init was never called.
		if (myOKIDs == null) {
			Init(myActivity);
		}
		int ii = 0;
		for (int i = 0; i < myOKIDs.length; i++) {
			// Only positive entries are kept, which drops the -1 markers; myOKIDs {-1} yields an
			// empty array.
			if (myOKIDs[i] > 0) {
				ii ++;
			}
		}
		int[] myIDreturn = new int[ii];
		ii = 0;
		for (int i = 0; i < myOKIDs.length; i++) {
			if (myOKIDs[i] > 0) {
				myIDreturn[ii] = myOKIDs[i];
				ii++;
			}
		}
		return(myIDreturn);
	}

	@Override
	public boolean touched(int x, int y) {
		return(false);
	}

	@Override
	public boolean show(int ID) {
		String a = String.format(Locale.US, "%d", ID);
		myActivity.screenHelper.setBackgroundBasefile(a);
		myActivity.screenHelper.show();
		return(true);
	}

	@Override
	public String GetSerialDesc() {
		String ret;
		String t = GetName(lastID);
		// Example: lastID 15537 produces ESC, then "S0011000s15537Skiaskopie Animation" and CRLF;
		// the ID is zero-padded to five digits.
		ret = String.format(Locale.US, "%cS0011000s%05d%s\r\n", 27, lastID, t);
		return (ret);
	}

	@Override
	public String GetName(int ID) {
		String tmp = "";
		tmp = String.format(Locale.US, "Skiaskopie Animation");
		return (tmp);
	}

	@Override
	public boolean CanStart(int ID) {
		return (false);
	}

	@Override
	public boolean GetImage(Image theWorkImage, int ID) {
		return false;
	}

	@Override
	public boolean GetStereoImages(Image Left, Image Right, int ID) {
		return false;
	}

	@Override
	public boolean InterpreteCommand(String Command) {
		return(false);
	}

	@Override
	public boolean Start(Image theWorkImage, int ID) {
		return(false);
	}

	@Override
	public boolean Stop(int ID) {
		return(false);
	}
}
