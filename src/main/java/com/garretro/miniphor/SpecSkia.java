/*
 * Offers licensed animation IDs whose frames exist as .pg3 files and cached GIFs, and plays the
 * matching GIF on show. checkInternetUpdate compares each licensed ID's server header version with
 * the local file and records the IDs that are newer on the server. internetUpdate then downloads
 * those on a background thread, reports progress through myActivity.bt, and converts each file to
 * a GIF. Init decides for each ID whether a GIF is ready, converting from .pg3 or restoring the
 * .pg3 from the GIF. Start, Stop and the other test methods do nothing here.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.io.File;
import java.util.Locale;

class SpecSkia implements Spec_Base {
	
	MainActivity myActivity;
	/**
	 * Animation IDs; myOKIDs mirrors them by index, holding the ID when its GIF is ready and -1
	 * otherwise.
	 */
	int []myIDs={14400, 14500, 14600};
	int []myOKIDs=null;
	boolean filesChecked;
	
	SpecSkia(Context c){
		myActivity=(MainActivity)c;
		filesChecked=false;
	}
	
	
	/**
	 * Total bytes of all pending updates, set by checkInternetUpdate and used as the divisor for
	 * overall progress.
	 */
	int gesamtzuladen;
	private String getURL(int nID){
		return String.format(Locale.US, "http://downloads.example/Sehzeichen/Ani/%dx%d/%d.pg3", MainActivity.theScreenSizePX.x,MainActivity.theScreenSizePX.y,nID);			
	}
	private String getPpFilename(int nID){
		return myActivity.strBlockPicturePath+"/"+getFn(nID)+".pg3";
	}
	/**
	 * Blocks the caller while it polls each download every 10 ms; an interrupt skips that ID. An
	 * ID is queued when the server header's version is higher than the local file's, and updateIDs
	 * is replaced only when count > 0.
	 */
	public int checkInternetUpdate(){
		gesamtzuladen=0;
		int myUpdateIDs[]=new int[myIDs.length];
		int count=0;
		
		for (int i=0; i<myIDs.length; i++) {
			if(myActivity.theLicenses.IsTestLicensed(myIDs[i])>0){
				String url=getURL(myIDs[i]);
	
				InternetDownload loader=new InternetDownload(url, 1024);
				loader.start();
				boolean err=false;
				while (loader.IsRunning()){
					try {Thread.sleep(10);} catch (InterruptedException e) {err=true;} //sleep 10 ms
				}
				if (!err){
					byte bb[]=loader.GetBuffer();
					if (bb!=null){
						HeaderInfo info=new HeaderInfo();
						if (Image.loadPG3Header(bb, info)>0){
							int headerVersion=info.version;
							String myPg3File=getPpFilename(myIDs[i]);
							if (Image.getPg3Version(myPg3File)<headerVersion){
								myUpdateIDs[count]=myIDs[i];
								gesamtzuladen+=loader.getFilesize();
								count++;
							}
						}
					}
				}
			}
		}
		
		if (count>0){
			updateIDs=new int[count];
			for (int i=0; i<count; i++)
				updateIDs[i]=myUpdateIDs[i];
		}
		return count;
	}
	
	int[] updateIDs;
	
	/**
	 * Returns at once; it relies on checkInternetUpdate having filled updateIDs and gesamtzuladen.
	 */
	public int internetUpdate(){
		InternetUpdateThread iut=new InternetUpdateThread();
		iut.start();
		
		return 0;
	}
	
	class InternetUpdateThread extends Thread{
		public void run(){
			
			if (updateIDs==null) return ;
			if (updateIDs.length==0) return ;
			setName("SpecSkia-Download");
			long nSum=0;
			for (int i=0; i<updateIDs.length; i++) {
				String url=getURL(updateIDs[i]);
				String ppFile=getPpFilename(updateIDs[i]);
				
				// Downloads to a file with $ appended, so the existing file stays intact until the
				// transfer has finished.
				InternetDownload loader=new InternetDownload(url, ppFile+"$");
				loader.start();
				while (loader.IsRunning()){
					try {Thread.sleep(250);} catch (InterruptedException e) {} //sleep 250 ms
					
					long nMax=loader.getFilesize();
					long nPosi=loader.getRead();
					// Fields are overall percent, 1-based file number, file count and file
					// percent; with a total of 2000, 1000 bytes in earlier files and 500 of 1000
					// read, it gives 75 2 2 50.
					String info=String.format(Locale.US, "%d %d %d %d", (100*(nSum+nPosi))/gesamtzuladen, i+1,updateIDs.length,100*nPosi/nMax);
					myActivity.bt.sendToTellUser(Bluetooth.TELL_UPDATE_PROGRESS_ANIM, info);
				}
				nSum+=loader.getFilesize();

				File ff=new File(ppFile);
				File tmp=new File(ppFile+"$");
				// The temp file replaces the old one only if it is non-empty and matches the
				// reported size; the result is then converted to the cached GIF.
				if (tmp.exists() && tmp.length()>0 && tmp.length()==loader.getFilesize()){
					if (ff.exists()) ff.delete();
					tmp.renameTo(ff);
					String strGifFile=myActivity.getCacheDir()+"/"+getFn(updateIDs[i])+".gif";
					Image.pg3ToGif(ppFile, strGifFile);
				}
			}
	
		}
	}
	
	private String getFn(int nID){
		return String.format(Locale.US, "%d",nID);
	}
	@Override
	public void Init(Context c) {
		// Only device class 1 gets these tests; the empty array also stops GetIDs from calling
		// Init again.
		if (myActivity.theDevClass != 1){
			myOKIDs=new int[0];
		}else{
			myOKIDs=new int[myIDs.length];
			for (int i=0; i<myIDs.length; i++){
				myOKIDs[i]=-1;
				String strGifFile=myActivity.getCacheDir()+"/"+getFn(myIDs[i])+".gif";
				if (new File(strGifFile).exists()) myOKIDs[i]=myIDs[i];
				else{
					if (Image.pg3ToGif(myActivity.strBlockPicturePath+"/"+getFn(myIDs[i])+".pg3", strGifFile))
						myOKIDs[i]=myIDs[i];
					else{
						myOKIDs[i]=-1;
					}
				}
			}
			
			// Restores any missing .pg3 from its cached GIF.
			for (int i=0; i<myOKIDs.length; i++){
				boolean myFileExists=true;
				String source=myActivity.strBlockPicturePath+"/"+getFn(myIDs[i])+".pg3";
				String strGifFile=myActivity.getCacheDir()+"/"+getFn(myIDs[i])+".gif";
				if (!new File(source).exists()) myFileExists=false;
				if (!myFileExists){
					Image.gifToPg3(strGifFile, source);
				}
			}
		}
	}

	@Override
	public int[] GetIDs() {
		if (myOKIDs==null) Init(myActivity);
		if (myOKIDs.length==0) return myOKIDs;
		
		// Counts the ready IDs, then copies them in order, so {14400, -1, 14600} yields {14400,
		// 14600}.
		int drin=0, j=0;
		for (int i=0; i<myIDs.length; i++) if (myOKIDs[i]>0) drin++;
		int result[]=new int[drin];
		for (int i=0; i<myIDs.length; i++) if (myOKIDs[i]>0) result[j++]=myOKIDs[i];
		return result;
	}

	@Override
	public String GetName(int nID) {
		return String.format(Locale.US, "Skiaskopie Animation");
	}

	@Override
	public boolean CanStart(int nID) {
		return false;
	}

	@Override
	public boolean Start(Image img, int nID) {
		return false;
	}

	@Override
	public boolean Stop(int nID) {
		return false;
	}

	@Override
	public boolean GetImage(Image img, int id) {

		return false;
	}

	@Override
	public boolean GetStereoImages(Image left, Image right, int id) {

		return false;
	}

	@Override
	public boolean InterpreteCommand(String incommingMsg) {

		return false;
	}

	@Override
	public boolean touched(int x, int y) {

		return false;
	}

	@Override
	public boolean show(int nID) {
		// Remembers the ID for GetSerialDesc; success means startAnimGif returned zero.
		lastID=nID;
		return myActivity.screenHelper.startAnimGif(getFn(nID)+".gif")==0;
	}
	int lastID;

	@Override
	public String GetSerialDesc() {
		String s="";	
		// Example after show(14500): ESC, S0011000s14500Skiaskopie Animation, CR, LF.
		s=String.format(Locale.US, "%cS0011000s%05d%s\r\n", 27, lastID, GetName(lastID));
		return s;
	}
}
