package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Random;

class SpecRandomDot implements Spec_Base {
    SpecRandomDot(Context context) {
        myActivity = (MainActivity) context;
    }

    public void Init(Context context) {
        bChangeRL = false;
        bCalcForShow = false;
        if (context != null) {
            myActivity = (MainActivity) context;
        }
    }

    public boolean CanStart(final int ID) { return false; }
    public boolean Start(Image theWorkImage, final int ID) { return false; }
    public boolean Stop(final int ID) { return true; }
    public boolean GetImage(Image theWorkImage, final int ID) { return false;}
    public boolean touched(int row, int col) { return false; }

    public int[] GetIDs() {
        return new int[]{14037, 14237};
    }

    public String GetName(final int ID) {
        switch (ID) {
            case 14037:
                return "Random Dot (Hand)";
            case 14237:
                return "Random Dot (Step)";
        }
        return "Random Dot";
    }
    MainActivity myActivity;
    boolean bChangeRL = false;
    boolean bCalcForShow;
    int lastID = 0;

    public boolean InterpreteCommand(String subCmd) {
        if (subCmd.startsWith("K27")) {
            bChangeRL = !bChangeRL;
            return true;
        }
        return false;
    }


    byte [] lineBuffer = null;

    private void GetLine(int imgSize) {
        // The buffer is reused between rows and only reallocated when missing or too short. Only
        // the first imgSize entries are cleared and used.
        if (lineBuffer == null) lineBuffer = new byte[imgSize];
        if (lineBuffer.length<imgSize) lineBuffer = new byte[imgSize];

        final int pixel = imgSize / 2;


        // null fuellen
        for (int i=0; i<imgSize; i++) lineBuffer[i] = 0x00;

        Random random = new Random();
        int dotPos = 0;
        for(int i=0; i<pixel; i++) {
            // Random walk over the buffer. The inner loop skips set positions, so exactly
            // imgSize/2 distinct positions end up black. It always finds a free slot because fewer
            // than imgSize are set.
            dotPos = (dotPos + random.nextInt(imgSize)) % imgSize;
            // bereits gesetzte Punkte ueberspringen
            while (lineBuffer[dotPos]==(byte)0xff) {
                dotPos = (dotPos + random.nextInt(imgSize)) % imgSize;
            }
            lineBuffer[dotPos]=(byte)0xff;
        }
    }

    public boolean GetStereoImages(Image leftImage, Image rightImage, int ID) {
        // Switching to another ID resets the K27 swap.
        if (lastID != ID) bChangeRL = false;
        lastID = ID;
        final int imgSizeWidth = leftImage.GetWidth();
        final int imgSizeHeight = leftImage.GetHeight();

        //#### Parameter fuer Zittermuster festlegen

        // Dichte wird durch die myActivity.skalierung bestimmt, also auf eine
        // feste Groesse Skalieren
        int density = myActivity.CalcD(myActivity.theDistance, 800);
        density /= 5;
        // density is used as a divisor and a modulus, so it must not be zero.
        if (density==0) density=1; // muss zumindest 1 sein
        // Zeilenabstand muss gerade sein
        int lineStep = density;
        // An odd density is rounded up, for example 3 becomes 4.
        if (lineStep%2==1) lineStep++;

        //#### Zone in Bogensekunden. Daraus wird spaeter der Oeffnungswinkel berechnet
        final int zoneSize = 360;



        //#### Map fuer alle Farbwerte vorbereiten
        final int[] colValues = new int[256];
        final double myDist = (float) (myActivity.theDistance);
        final double zoneAngle = (float) (zoneSize);
        // Zone size is 360 arcseconds, which is 0.1 degree, converted to a length at theDistance.
        // For example, a distance of 400 gives 400 * tan(0.1°) ≈ 0.70, which is then divided by
        // thePitch to get pixels.
        final double zoneSizeCm = myDist * Math.tan(zoneAngle / 3600.0 * 3.14159 / 180.0);
        final float zoneSizePixel = (float) (zoneSizeCm / myActivity.thePitch);
        int pixel;
        for (int i=0; i<256; i++) {
            // Maps gray levels linearly onto disparities from -zoneSizePixel/2 up to just under
            // +zoneSizePixel/2. With zoneSizePixel 20, gray 0 gives -10, 128 gives 0 and 255 gives
            // 9, because the int cast truncates toward zero.
            colValues[i] = (int)(-zoneSizePixel/2.0f + ((float)i * (float)(zoneSizePixel/256.0)));
        }
        // Used as a margin in the dot buffer so that leftCol and rightCol stay at or above zero
        // for the most negative disparities.
        final int offset = Math.abs(colValues[255]);


        //#### Testmuster (Farbwerte statt Parallax) erzeugen

        final Image imgTestField;
        if (ID == 14037) {
            // von Hand erzeugtes Bild
            imgTestField = new Image(myActivity, (ImageView) myActivity.findViewById(R.id.LayerTestZeichen), 1, 1);
            imgTestField.LoadFromResource(R.drawable.rd_hand, false);
        } else {
            imgTestField = new Image(myActivity, (ImageView) myActivity.findViewById(R.id.LayerTestZeichen), 1000, 1000);
            imgTestField.Fill(Color.rgb(255, 255, 255));

            final int[] colVal = new int[5];
            colVal[0] = 0xef;
            colVal[1] = 0xdf;
            colVal[2] = 0xbf;
            colVal[3] = 0x7f;
            colVal[4] = 0x00;

            // auf sinnvolle Staffelung achten
            while ((colValues[colVal[0]] == colValues[255]) && (colVal[0] > 0))
                colVal[0]--;
            while ((colValues[colVal[1]] >= colValues[colVal[0]]) && (colVal[1] > 0))
                colVal[1]--;

            // diese Indexe beziehen sich auf die Positionen in colValues
            for (int i = 0; i < 5; i++) {
                // The five bars are centred on rows 230, 365, 500, 635 and 770.
                imgTestField.Line(300, 500 + 135 * (i - 2), 950, 500 + 135 * (i - 2), 81,
                        Color.rgb(colVal[i], colVal[i], colVal[i]));
            }
            imgTestField.Circle(100, 500, 0, 88, Color.rgb(colVal[4], colVal[4], colVal[4]));
        }


        //#### Jetzt aus imgTestField ein typisches Zielbild berechnen

        // fuer Mkh und Standard muss die Infrage kommende Flaeche auf der Netzhaut
        // ermittelt werden, damit das Muster immer darueber passt

        final int boxSize;   // Box, in dem auf der Netzhaut Reize ankommen
        final int offX;
        final int offY;

        // With mkhSize 0 the whole image is processed. Otherwise only a centred box of boxSize is
        // processed.
        if(myActivity.mkhSize==0) {
            offX = offY = 0;
            boxSize = imgTestField.GetWidth();
        } else {
            boxSize = (int) (myActivity.CalcFaktor55()*(double)myActivity.mkhSize);
            offX = leftImage.GetWidth() / 2 - (boxSize / 2);
            offY = leftImage.GetHeight() / 2 - (boxSize / 2);
        }

        // Skalierung des Testfeldes ergibt sich in Millimeter gesehen wie folgt:
        final float newScale = (float) (boxSize * 0.9f / (float)imgTestField.GetWidth());

        final Image imgTestFieldScaled = new Image(myActivity, (ImageView) myActivity.findViewById(R.id.LayerTestZeichen), imgSizeWidth, imgSizeHeight);
        // Flaeche mit der Hintergrundfarbe des Testfeldes ausfuellen
        imgTestFieldScaled.Fill(imgTestField.GetPixel(1,1));
        // Bild einfuegen
        imgTestFieldScaled.InsertScaled(imgTestField.GetBitmap(), newScale, imgSizeWidth / 2, imgSizeHeight / 2);
        imgTestField.recycle();


        //#### Zieldaten vorbereiten und Startwerte definieren
        int leftCol;
        int rightCol;
        int targetCol;
        final int[] targetLine = new int[imgSizeWidth];
        final int[] targetLeftLine = new int[imgSizeWidth];
        final int[] targetRightLine = new int[imgSizeWidth];

        leftImage.fillTransparent();
        rightImage.fillTransparent();

        int startX=0;
        int startY=0;
        int endX=imgSizeWidth - 1;
        int endY=imgSizeHeight - 1;

        // diese Startwerte noch besser belegen, wenn nur ein Ausschnitt zu bearbeiten ist
        if (myActivity.mkhSize!=0) {
            startX = offX;
            endX = imgSizeWidth / 2 + (boxSize / 2);
            startY = offY;
            endY = imgSizeHeight / 2 + (boxSize / 2);
        }


        //#### Alle Zeilen durchlaufen
        for (int y = startY; y < endY; y++) {
            // ueberspringe Zeile, wenn notwendig (die vorherige Zeile wird wiederholt)
            if (y % lineStep != 0) {
                leftImage.SetLine(y, targetLeftLine);
                rightImage.SetLine(y, targetRightLine);
                continue;
            }


            //#### Zufallzeile generieren
            GetLine(imgSizeWidth / density + (2 * offset + offset));

            final int[] tmpCols = imgTestFieldScaled.GetLine(y);
            //#### 1) Mach die kopie der gewuenschten Zeile im Testbild
            // kann evtl. nicht komplett die Zeile sein, sondern auch nur Abschnitte davon
            for (int x = startX; x < endX; x++) {
                // Only the red channel is used as the gray value.
                targetLine[x] = Color.red(tmpCols[x]);
            }

            //#### 1a) R/L aendern
            if (bChangeRL)
                for (int x = startX; x < endX; x++)
                    targetLine[x] = 255 - targetLine[x];


            //#### 2) Fuelle die Randbereiche auf
            for(int x=startX; x<endX-1; x++) {
                // Occlusion fill. Where the pixel to the right has a smaller disparity, its gray
                // value is copied leftward over the difference in disparity. The loop at 237 does
                // the mirror image.
                if(colValues[targetLine[x+1]]<colValues[targetLine[x]]) {
                    pixel=colValues[targetLine[x]]-colValues[targetLine[x+1]];
                    for(int loop2=x; loop2>x-pixel;loop2--)
                        targetLine[loop2]=targetLine[x+1];
                }
            }
            for(int x=endX; x>startX; x--) {
                if(colValues[targetLine[x-1]]<colValues[targetLine[x]]) {
                    pixel=colValues[targetLine[x]]-colValues[targetLine[x-1]];
                    for(int loop2=x; loop2<x+pixel;loop2++)
                        targetLine[loop2]=targetLine[x-1];
                }
            }



            //#### 3) Punkte setzen
            int add=offset;
            for(int x=startX; x<endX; x++)
            {
                // The dot index advances once every density columns, so one buffer entry spans
                // density pixels. It starts at offset.
                if((x%density)==0) add++;

                targetCol=targetLine[x];

                // The left and right pixels read dots colValues apart, centred on add. This shift
                // is the horizontal parallax for this gray level.
                leftCol=add-colValues[targetCol]/2;
                rightCol=leftCol+colValues[targetCol];

                targetRightLine[x]= (lineBuffer[leftCol] == 0 ? Color.TRANSPARENT : Color.BLACK);
                targetLeftLine[x]= (lineBuffer[rightCol] == 0 ? Color.TRANSPARENT : Color.BLACK);
            }


            leftImage.SetLine(y, targetLeftLine);
            rightImage.SetLine(y, targetRightLine);

        }
        imgTestFieldScaled.recycle();

        return true; // alles OK
    }



    public boolean show(final int ID) {
        // Vorbereitungen fuer den Screen
        myActivity.screenHelper.setDefaults();

        myActivity.screenHelper.setBackgroundMKH(-1);

        //#### Jetzt Testbild erzeugen
        bCalcForShow = true;
        boolean bErr = !GetStereoImages(myActivity.theWorkImageLeft, myActivity.theWorkImageRight, ID);


        if (!bErr) {
            // Testzeichen aktualisieren und anzeigen
            myActivity.screenHelper.setTestzeichen(myActivity.theWorkImageLeft,myActivity.theWorkImageRight);

            //#### Anzeigen
            bErr = myActivity.screenHelper.show() != 0;
        }

        bCalcForShow = false;

        return !bErr;
    }


    public String GetSerialDesc()
    {
        // Fields are ESC, '2' if swapped or '0' otherwise, the ID zero-padded to 5 digits, the
        // name, and CRLF.
        return String.format(Locale.US, "%cS%c011000s%05d%s\r\n",
                /*0*/(char)27,
                /*1*/bChangeRL?'2':'0',
                /*2*/lastID,
                GetName(lastID));
    }
}
