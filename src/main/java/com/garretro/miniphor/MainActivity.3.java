package com.garretro.miniphor;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Locale;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class MainActivity extends Activity
{
  public Spec_Factory theSpecs;
  MainActivity theMainActivity;
  public Scheme theScheme;
  Bluetooth bt;
  public boolean bScreenOff;

  int[] cv;

  int theDevType;
  int theVisusDesc, theDistance;

  int bibalBackground;
  int bibalGreen;
  int bibalRed;
  int colorGreen;
  int colorRed;
  int filterGreen;
  int filterRed;

  public String GetVisusString(int theVisus)
  {
    String rslt;
    float fVisus = (float) (theVisus / 1000.0);


    switch (theVisusDesc)
    {
      case 2: // 6/x
        float fValue = (float) (6.0 / fVisus);
        if ((fVisus < 0.1))
          rslt = String.format(Locale.US, "%1.1f", fValue);
        else
        {
          rslt = String.format(Locale.US, "%1.1f", fValue);
          char c = rslt.charAt(rslt.length() -1);
          if (c == '0')
            rslt = rslt.substring(0, rslt.length() -2);
          else if (c == '2')
            rslt = rslt.substring(0, rslt.length() -2);
          else if ((theVisus < 100) && (c == '8'))
            rslt = String.format(Locale.US, "%0.0f", fValue);
        }

        break;

      case 3:
        fValue = (float) (20.0 / fVisus);
        rslt = String.format(Locale.US, "%1.1f", fValue);
        if (rslt.charAt(rslt.length() -1) == '0')
          rslt = rslt.substring(0, rslt.length() -2);
        break;

      case 4: // LogMAR
        fValue = (float) Math.log10(1.0 / fVisus);
        rslt = String.format(Locale.US, "%3.1f", fValue);
        break;

      default:
        rslt = String.format(Locale.US, "%5.3f", (float) theVisus / 1000.0);
        while (rslt.charAt(rslt.length()-1) == '0')
        {
          if (rslt.charAt(rslt.length() - 2) == '.')
            break;

          rslt=rslt.substring(0, rslt.length()-1);
        }
        break;
    }

    return rslt;
  }

  public int getContrastColorValue(int theContrast)
  {
    if (theContrast == 100000)
    {
      return Color.argb(0, 255, 255, 255);
    }

    // Die Farbe auswählen,
    // die am nächsten ist.
    int DiffValue = 100000;
    int k = 0;

    if ((theDevType == 6) || (theDevType == 3) || (cv == null))
    {
      k = 255 - (int) ((double) theContrast * 255.0 / 100000);
    }
    else
      for (int i = 0; i < 256; i++)
      {
        int h = Math.abs(cv[i] - theContrast);
        if (h < DiffValue)
        {
          DiffValue = h;
          k = i;
        }
      }

    return Color.argb(k, 175, 175, 175);
  }

  public void RefreshScreen()
  {
    if (theSpecs == null)
    {
      Log.i("Refresh", "nicht m\ufffdglich");
      return;
    }

    if (theSpecs.IsActive() == true)
      theSpecs.ShowLastTest();
    else
      theScheme.show();

    StartSST();
  }

  public String getSerialDesc()
  {
    if (bScreenOff)
      return "O0\r\n";
    if (theSpecs.IsActive() == true)
      return theSpecs.GetSerialDesc();

    return theScheme.GetSerialDesc();
  }

  public int GetDist()
  {
    return theDistance;
  }

  public Resources getMainResources()
  {
    return getResources();
  }

  Image theWorkImage;


  void HSVfromRGB(int clr, int[] hsv)
  {
    float[] hsv_f = new float[3];

    Color.RGBToHSV(Color.red(clr), Color.green(clr), Color.blue(clr), hsv_f);
    hsv[0] = (int) hsv_f[0];
    hsv[1] = (int) (hsv_f[1] * 255);
    hsv[2] = (int) (hsv_f[2] * 255);
  }

  int RGBfromHSV(int h, int s, int v)
  {
    float[] hsv = new float[3];
    hsv[0] = h; // 0-360
    hsv[1] = (float) (s / 255.0);
    hsv[2] = (float) (v / 255.0);

    return Color.HSVToColor(hsv);
  }

  Image imgVerlaufR = null;
  Image imgVerlaufG = null;

  public void ShowColors(int theTestIdx,
                         int hv1, int sv1, int vv1,
                         int hv2, int sv2, int vv2,
                         int pIbs)
  {
    Log.i("ShowColors", String.format("%d,%d,%d,  %d,%d,%d", hv1, sv1, vv1, hv2, sv2, vv2));

    int colFadenKreuz = Color.rgb(255, 255, 0);

    theWorkImage.Fill(Color.WHITE);

    if (imgVerlaufR == null)
    {
      imgVerlaufR = new Image(theMainActivity, null, 360, 255);
      int[] clrLine = imgVerlaufR.GetLine(0);
      for (int y = 0; y < 255; y++)
      {
        for (int x = 0; x < 360; x++)
          clrLine[x] = RGBfromHSV((x + 180) % 360, 255, 255 - y);
        imgVerlaufR.SetLine(y, clrLine);
      }
    }
    Bitmap bmVerlaufR = imgVerlaufR.GetBitmap();

    if (imgVerlaufG == null)
    {
      imgVerlaufG = new Image(theMainActivity, null, 360, 255);
      int[] clrLine = imgVerlaufG.GetLine(0);
      for (int y = 0; y < 255; y++)
      {
        for (int x = 0; x < 360; x++)
          clrLine[x] = RGBfromHSV((x + 300) % 360, 255, 255 - y);
        imgVerlaufG.SetLine(y, clrLine);
      }
    }
    Bitmap bmVerlaufG = imgVerlaufG.GetBitmap();

    float fWorkImageWidth = theWorkImage.GetWidth() * 0.3f / bmVerlaufG.getWidth();
    int FarbOffs = theWorkImage.GetWidth() * 4 / 20;
    int VerlOffsH_Verl = theWorkImage.GetHeight() * 5 / 20;
    int VerlOffsH_Grün = theWorkImage.GetHeight() * 15 / 20;

    theWorkImage.InsertScaled(bmVerlaufR, fWorkImageWidth, FarbOffs, VerlOffsH_Verl);
    theWorkImage.InsertScaled(bmVerlaufG, fWorkImageWidth, FarbOffs, VerlOffsH_Grün);


    // red clr
    int hweg = (hv1 - 180 + 360) % 360;
    theWorkImage.Line((int) (FarbOffs + (hweg - 180) * fWorkImageWidth),
            VerlOffsH_Verl - (int) (127 * fWorkImageWidth),
            (int) (FarbOffs + (hweg - 180) * fWorkImageWidth),
            VerlOffsH_Verl + (int) (127 * fWorkImageWidth),
            1, colFadenKreuz);
    theWorkImage.Line((int) (FarbOffs - (180 * fWorkImageWidth)),
            VerlOffsH_Verl - (int) (((127 - (255 - vv1)) * fWorkImageWidth)),
            (int) (FarbOffs + (180 * fWorkImageWidth)),
            VerlOffsH_Verl - (int) (((127 - (255 - vv1)) * fWorkImageWidth)),
            1, colFadenKreuz);

    // green clr
    hweg = (hv2 - 60 - 240 + 360) % 360;
    theWorkImage.Line((int) (FarbOffs + (hweg - 180) * fWorkImageWidth),
            VerlOffsH_Grün - (int) (127 * fWorkImageWidth),
            (int) (FarbOffs + (hweg - 180) * fWorkImageWidth),
            VerlOffsH_Grün + (int) (127 * fWorkImageWidth),
            1, colFadenKreuz);
    theWorkImage.Line((int) (FarbOffs - (180 * fWorkImageWidth)),
            VerlOffsH_Grün - (int) (((127 - (255 - vv2)) * fWorkImageWidth)),
            (int) (FarbOffs + (180 * fWorkImageWidth)),
            VerlOffsH_Grün - (int) (((127 - (255 - vv2)) * fWorkImageWidth)),
            1, colFadenKreuz);


    //
    // Kontrollfeld
    //
    int clr1 = RGBfromHSV((hv1 + 0) % 360, 255, vv1);
    int clr2 = RGBfromHSV((hv2 + 0) % 360, 255, vv2);

    int left = (int) (theWorkImage.GetWidth() * 0.675) - theWorkImage.GetWidth() / 4;
    int right = left + theWorkImage.GetWidth() / 2;
    int top = (int) (theWorkImage.GetHeight() * 5.0 / 20.0) - (int) ((float) imgVerlaufR.GetHeight() * fWorkImageWidth) / 2;
    int bottom = theWorkImage.GetHeight() / 2 - theWorkImage.GetHeight() / 4 - theWorkImage.GetHeight() / 20;
    theWorkImage.Rect(left, top, right, bottom, clr1);

    top = (int) (theWorkImage.GetHeight() * 15.0 / 20.0) + (int) ((float) imgVerlaufR.GetHeight() * fWorkImageWidth) / 2;
    bottom = theWorkImage.GetHeight() / 2 + theWorkImage.GetHeight() / 4 + theWorkImage.GetHeight() / 20;
    theWorkImage.Rect(left, top, right, bottom, clr2);


    int tempRed, tempGreen, tempBlackInDark = 0;

    Spec_Base mySpec = null;

    int theMode;

    if (theTestIdx == 1)
    {
      tempRed = filterRed;
      tempGreen = filterGreen;
      filterRed = clr1;
      filterGreen = clr2;
      mySpec = new SpecSchober(theMainActivity);
      theMode = 6085;
    }
    else if (theTestIdx == 2)
    {
      tempRed = bibalRed;
      tempGreen = bibalGreen;
      tempBlackInDark = bibalBackground;
      bibalRed = clr1;
      bibalGreen = clr2;
      bibalBackground = pIbs;
      mySpec = new SpecBiBal(theMainActivity);
      theMode = 3037;
    }
    else
    {
      tempRed = colorRed;
      tempGreen = colorGreen;
      colorRed = clr1;
      colorGreen = clr2;
      mySpec = new SpecRG(theMainActivity);
      theMode = 1004;
    }

    mySpec.Init(theMainActivity);

    Image ndlView = new Image(theMainActivity,
            null,
            theWorkImage.GetWidth() / 2,
            theWorkImage.GetHeight() / 2);

    mySpec.GetImage(ndlView, theMode);
    theWorkImage.Insert(ndlView.GetBitmap(),
            (int) (theWorkImage.GetWidth() * 0.675),
            theWorkImage.GetHeight() / 2);
    theWorkImage.Show();

    ndlView.recycle();

    if (theTestIdx == 1)
    {
      filterRed = tempRed;
      filterGreen = tempGreen;
    }
    else if (theTestIdx == 2)
    {
      bibalRed = tempRed;
      bibalGreen = tempGreen;
      bibalBackground = tempBlackInDark;
    }
    else
    {
      colorRed = tempRed;
      colorGreen = tempGreen;
    }
  }

  public static boolean copySmbFile(String uSource, String uTarget, NtlmPasswordAuthentication auth)
  {
    // Prüfen ob source Netzwerk ?
    boolean srcTmp = uSource.toLowerCase().startsWith("smb:") ? true : false;

    // Prüfen ob target Netzwerk ?
    boolean dstTmp = uTarget.toLowerCase().startsWith("smb:") ? true : false;

    // Prüfen ob keiner im Netzwerk liegt
    if ((! srcTmp) && (! dstTmp))
    {
      try
      {
        return copyFile(uSource, uTarget);
      }
      catch (IOException e)
      {
        return false;
      }
    }

    class CopyThread extends Thread
    {
      boolean rslt;

      public void run()
      {
        rslt = true;
        SmbFile sFile = null;
        SmbFile tFile = null;
        InputStream in = null;
        OutputStream out = null;

        try
        {
          long dtLastModified = 0;

          // Source festlegen
          if (srcTmp)
          {
            sFile = new SmbFile(uSource, auth);
            in = new SmbFileInputStream(sFile);
            dtLastModified = sFile.lastModified();
          }
          else
          {
            File sFileTmp = new File(uSource);
            in = new FileInputStream(sFileTmp);
            dtLastModified = sFileTmp.lastModified();
          }

          // Target festlegen
          if (dstTmp)
          {
            tFile = new SmbFile(uTarget, auth);
            out = new SmbFileOutputStream(tFile);
          }
          else
          {
            File tFileTmp = new File(uTarget);
            out = new FileOutputStream(tFileTmp);
          }

          // Blockweise kopieren
          byte[] buffer = new byte[(int) (1024*1024)];
          int len;
          do
          {
            if (srcTmp) len = in.read(buffer);
            else len = in.read(buffer);

            if (len > 0)
            {
              if (dstTmp) out.write(buffer, 0, len);
              else out.write(buffer, 0, len);
            }
          }
          while (len > 0);

          if (dtLastModified != 0)
          {
            if (dstTmp)
            {
              tFile.setLastModified(dtLastModified);
            }
            else
            {
              File tFileTmp = new File(uTarget);
              tFileTmp.setLastModified(dtLastModified);
            }
          }
        }
        catch (Exception ex)
        {
          rslt = false;
        }
        finally
        {
          if (out != null)
          {
            try
            {
              out.close();
            }
            catch (IOException ioex1)
            {
              rslt = false;
            }
          }
          if (in != null)
          {
            try
            {
              in.close();
            }
            catch (IOException ioex2)
            {
              rslt = false;
            }
          }
        }
      }
    }

    CopyThread executor = new CopyThread();
    executor.start();
    while (executor.isAlive())
    {
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
      }
    }

    return executor.rslt;
  }

  public static boolean copyFile(String sSourceName, String sDestinationName) throws IOException
  {
    boolean bSuccess = true;

    FileInputStream is = null;

    FileOutputStream os = null;

    FileChannel source = null;
    FileChannel destination = null;

    File srcFile = new File(sSourceName);
    long dtLastModified = srcFile.lastModified();
    File dstFile = new File(sDestinationName);

    try
    {
      is = new FileInputStream(srcFile);

      source = is.getChannel();

      os = new FileOutputStream(dstFile);

      destination = os.getChannel();
      destination.transferFrom(source, 0, source.size());
    }
    finally
    {
      if (source != null)
        source.close();
      if (is != null)
        is.close();
      if (destination != null)
        destination.close();
      if (os != null)
        os.close();
    }

    if (dstFile.exists())
    {
      bSuccess &= dstFile.setLastModified(dtLastModified);
    }
    return bSuccess;
  }

  public boolean IsInternetConnected()
  {
    ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo netInfo=cm.getActiveNetworkInfo();

    return (netInfo != null) && netInfo.isConnectedOrConnecting();
  }

  public boolean InternetUpdate()
  {

    int percDone;
    String srcFileName = null;

    srcFileName = GetInternetUpdateFilename();
    String downloadPath = getDownloadPath();
    (new File(downloadPath)).mkdirs();
    String dstFileName = downloadPath + "/" + getApknameFromDevtype();


    InternetDownload idlSPI = new InternetDownload(srcFileName, dstFileName);
    idlSPI.start();

    int lastPercDone = 0;
    while (idlSPI.IsRunning())
    {
      percDone = (int) (idlSPI.GetProgress() * 100);

      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
      }
      if (percDone != lastPercDone)
      {
        String cmd = String.format(Locale.US, "CU2%03d\r\n", percDone);
        bt.Send(cmd);
      }
      lastPercDone = percDone;
    }

    if (lastPercDone != 100)
      bt.Send("CU2100\r\n");

    if (idlSPI.GetResult() == 0)
    {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(Uri.fromFile(new File(dstFileName)), "application/vnd.android.package-archive");
      startActivity(i);
      finish();
      return true;
    }

    return false;
  }

}
