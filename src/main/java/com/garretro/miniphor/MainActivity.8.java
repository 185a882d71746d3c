package com.garretro.miniphor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.garretro.optotypelibrary.Optotype;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Locale;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

//	theOptotype              : optotype images from library
//	theMainActivity          : included to reach some MainActivity options from inner classes
//	strFileDir               : path to use for file operations
//	strBlockPicturePath      : path for pictures for BlockNet
//	theDistance              : the distance used to scale optotype images

public class MainActivity extends Activity
{
	SharedPreferences Pref;

	Optotype theOptotype;
	MainActivity theMainActivity;
	String strFileDir;
	String strBlockPicturePath;
	int theDistance;

	public Scheme theScheme;
	double thePitch;
	public Spec_Factory theSpecs;

	public class Miniphor {
		boolean bInTopconRecSeq=false;
		int nidekLastStdI=0;
		int topconRandompage=0;
	}


	private class FillCacheWithOptotypes extends Thread
	{

		public void run()
		{
			Thread.currentThread().setName("FillCacheWithOptotypes");

			if (theScheme==null)
				return;
			// Waits once for two seconds and then gives up, so prescaling is skipped if the scheme
			// is not ready by then.
			if (theScheme.visusByArrow==null)
				try { Thread.sleep(2000); } catch (InterruptedException e) {}
			if (theScheme.visusByArrow==null)
				return;
			if (theOptotype==null)
				try { Thread.sleep(2000); } catch (InterruptedException e) {}
			if (theOptotype==null)
				return;

			final int nVisu = theScheme.visusByArrow.length;
			String [] types = new String[]{"numbers", "letters", "child"};

			for (int i=0; i<nVisu; i++)
			{
				for (String type : types)
				{
					if (theOptotype==null)
						return;
					String[] names = theOptotype.GetNames(type);
					if (names==null)
						return;

					for (String strName : names)
					{
						if (theScheme==null)
							return;
						// Re-read on every name because theScheme may be replaced with a shorter
						// array while this thread runs.
						if (i >= theScheme.visusByArrow.length)
							break;
						theOptotype.SignAlpha(type, strName, theDistance, theScheme.visusByArrow[i], thePitch);
					}
				}
				Log.i("Prescale Optotypes", String.format(Locale.US, "%d / %d OK", i + 1, nVisu));
			}
		}
	}


	private class CheckFilesForThisVersion extends Thread
	{
		boolean check(String oldPath, String newFile)
		{
			File fOld = new File(oldPath);
			if (!fOld.exists())
				return false;

			File fNewDir = new File(newFile.substring(0, newFile.lastIndexOf('/')));
			fNewDir.mkdirs();
			try
			{
				copyFile(oldPath, newFile);
			}
			catch (IOException ex)
			{
				return false;
			}
			// The old file is deleted only after the copy succeeded; a missing source or a failed
			// copy leaves it in place and counts as no update.
			fOld.delete();
			return true;
		}


		public void run()
		{
			Thread.currentThread().setName("CheckFilesForThisVersion");

			// Blocks without limit until theSpecs is set.
			while (theSpecs == null)
				try { sleep(500); } catch (InterruptedException e) {}

			// Missing preferences default to 1.32, so a first run still goes through the pre-1.33
			// migration.
			int nFileMain = Pref.getInt("LastRunVersionMain", 1);
			int nFileSub = Pref.getInt("LastRunVersionSub", 32);
			int nMain = getMyVersionMain();
			int nSub = getMyVersionSub();
			if (nFileMain > nMain)
				return;
			// Nothing to do when the stored version is the same as or newer than this build.
			if (nFileMain == nMain && nFileSub >= nSub)
				return;

			String strTmp = strBlockPicturePath + "/tmp";

			boolean bUpdate = false;
			int nCount;

			if (nFileMain == 1 && nFileSub < 33)
			{
				File fDir = new File(strFileDir);
				String[] all = fDir.list();
				int nSlide = 0;
				int nFoto = 0;

				// Names are matched case-insensitively here, but the sorts below compare the
				// original names, so case affects their order.
				for (int i = 0; i < all.length; i++)
				{
					String str = all[i].toLowerCase();

					if (str.startsWith("logo") && str.endsWith("jpg"))
						bUpdate |= check(strFileDir + "/" + all[i], strTmp + "/logo.jpg");

					if (str.startsWith("slide") && str.endsWith("jpg"))
						nSlide++;
					if (str.startsWith("foto") && str.endsWith("jpg"))
						nFoto++;
				}

				if (nSlide > 0)
				{
					String[] slideNames = new String[nSlide];
					nCount = 0;
					for (int i = 0; i < all.length; i++)
					{
						String str = all[i].toLowerCase();

						if (str.startsWith("slide") && str.endsWith("jpg"))
						{
							slideNames[nCount] = all[i];
							nCount++;
						}
					}

					// sort slide names ascending
					for (int i = 0; i < nSlide - 1; i++)
						for (int j = nSlide - 1; j > i; j--)
						{
							if (slideNames[i].compareTo(slideNames[j]) > 0)
							{
								String s = slideNames[j];
								slideNames[j] = slideNames[i];
								slideNames[i] = s;
							}
						}

					for (int i = 0; i < nSlide; i++)
						bUpdate |= check(strFileDir + "/" + slideNames[i], strTmp + "/" + Spec_Factory.getBaseFilename(22200, i + 1) + ".jpg");
				}

				if (nFoto > 0)
				{
					String[] fotoNames = new String[nFoto];
					nCount = 0;
					for (int i = 0; i < all.length; i++)
					{
						String str = all[i].toLowerCase();

						if (str.startsWith("foto") && str.endsWith("jpg"))
						{
							fotoNames[nCount] = all[i];
							nCount++;
						}
					}

					// sort foto names descending
					for (int i = 0; i < nFoto - 1; i++)
						for (int j = nFoto - 1; j > i; j--)
							if (fotoNames[j].compareTo(fotoNames[i]) > 0)
							{
								String s = fotoNames[j];
								fotoNames[j] = fotoNames[i];
								fotoNames[i] = s;
							}

					for (int i = 0; i < nFoto; i++)
						bUpdate |= check(strFileDir + "/" + fotoNames[i], strTmp + "/" + Spec_Factory.getBaseFilename(22100, i + 1) + ".jpg");
				}
			}

			// The import from the tmp folder starts only if at least one file was moved.
			if (bUpdate)
				new UpdateFromPath(theMainActivity, strTmp, false, true, true).start();
		}

	}


	private byte[] licByteBufferFromBlockNet;
	private String licFilenameFromBlockNet;
	private class CheckBlockNet extends Thread
	{
		boolean bError = false;

		public void run()
		{
			// Cleared first so a missing file or any error leaves the buffer null.
			licByteBufferFromBlockNet = null;
			NtlmPasswordAuthentication auth = getBlockNetAuth();
			licFilenameFromBlockNet = getBlockLicPath() + "/master.cfg";

			try
			{
				SmbFile file = new SmbFile(licFilenameFromBlockNet, auth);
				if (file.exists())
				{
					SmbFileInputStream is = new SmbFileInputStream(file);
					licByteBufferFromBlockNet = new byte[(int) file.length()];
					is.read(licByteBufferFromBlockNet);
					is.close();
				}
			}
			catch (MalformedURLException e)
			{
				bError = true;
			}
			catch (SmbException e)
			{
				bError = true;
			}
			catch (UnknownHostException e)
			{
				bError = true;
			}
			catch (IOException e)
			{
				bError = true;
			}

			if (bError)
				licByteBufferFromBlockNet = null;
		}
	}

}
