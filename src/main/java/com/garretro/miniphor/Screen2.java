/*
 * Drives a second 320x240 display attached through an FTDI USB serial device. Drawing primitives
 * and colours go out as carriage-return-terminated text commands, and bitmaps go out as a
 * run-length-encoded byte stream. Coordinates are converted between the main image and this panel
 * using stored offsets and a pitch ratio. Up to five drawing commands are kept so that erase can
 * replay them in white. ConnectAndRun opens the device and starts DoRun, which polls for '#'
 * distance frames and turns them into a dimmer alpha for the activity and into Bluetooth
 * near-value messages; send reconnects on demand and shares the object's monitor with the thread's
 * device close.
 */
package com.garretro.miniphor;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.ftdi.j2xx.FT_Device;

import java.util.Locale;

/**
 * Object which controls all the communication with the MPH3-Display.
 */

public class Screen2 {
    MainActivity myActivity;
    int setTolerance;

    // Error types
    public static final int ERROR_SCREEN_NOT_INITIALIZED=1;

    // FT channel konfigurations
    int bufferSize=1024;        // size of the receive buffers

    /**
     * Last reading forwarded over Bluetooth by the reader thread; the size of the change from it
     * decides how soon the next value may be sent.
     */
    int lastSendBtValue =0;
    /**
     * Rate-limit thresholds for Bluetooth sends, 200, 400, 800 and 1000 ms: the bigger the change
     * in reading, the shorter the wait before it may be sent again.
     */
    int MIN_DEATH_TIME =200; // ms
    int FAST_DEATH_TIME = 2* MIN_DEATH_TIME; // ms
    int SLOW_DEATH_TIME = 4* MIN_DEATH_TIME; // ms
    int MAX_DEATH_TIME =1000; //ms
    /**
     * Four most recent readings written by the reader thread, newest at index 0.
     */
    int lastValue[] = new int[4];


    public static final int CONFLICT_RETURN = 0;
    public static final int CONFLICT_CUT = 1;
    public final static int CONFLICT_RESERVED = 0x11; // don't use
    public final static int CONFLICT_HANDLING_RESERVED = 0x11; // don't use
    public final static int CONFLICT_SCALE = 0x10;
    // character handling
    private int numEraseCommands=0;
    /**
     * At most five commands are remembered; once the count reaches this limit, erase clears the
     * whole panel instead of replaying them.
     */
    private int maxEraseCommands=5;
    private boolean bInvers;
    private int colorBG, colorFG;
    /**
     * Each entry is a drawing command without its colour suffix, so replaying it draws in the
     * current foreground colour.
     */
    private String eraseCommand[] =new String[maxEraseCommands];
    // device handling
    private FT_Device ftDev=null;
    private String received = "";
    private DoRun ScreenThread = null;
    /**
     * Set true by DoRun.run when it starts and cleared either by disConnect or by the thread when
     * the device closes; it doubles as the connection state.
     */
    private volatile boolean bReadThreadGoing = false;

    // Screen properties
    ////////////////////
    private int pxWidth, pxHeight; // screen Size in pixels
    private double mmHeight, mmWidth;
    private double pitch; // Pixel pitch of this screen
    private double pitchQuot; // Relation between this screen pixel pitch and pitch of main screen

    // Lookup variables
    ///////////////////
    private int x_offset, y_offset; // x_offset / y_offset bilden den Verschiebungsvektor zwischen DisplayNullpunkt und Konturnullpunkt
    /**
     * Packed grey colour built from a preference level, default 140, with red, green and blue all
     * equal.
     */
    private int mainWhite;

    public final static int PORTRAIT=0;
    /**
     * Flag bits tested by drawPict: LANDSCAPE is 0x100 and LANDSCAPE_TURNED is 0x1100. Masking
     * with LANDSCAPE_TURNED and comparing to LANDSCAPE means only values with bit 0x100 set and
     * bit 0x1000 clear rotate the bitmap.
     */
    public final static int PORTRAIT_TURNED=1<<12;
    public final static int LANDSCAPE_TURNED= (1<<8) | ( 1<<12 );
    public final static int LANDSCAPE= (1<<8);// defines what direction

    // Distance Sensor handling
    int tolerance=1; // tolerance half bandwidth in mm
    int slope=1; // slope in mm/dimstep
    /**
     * Distance reference captured once in the constructor; the reader thread compares each reading
     * with this field.
     */
    int setValue; // Value evaluated with tolerance and slope

    private byte[] readData; //buffer for holding incoming data
    private char[] readDataToText; //buffer for holding incoming data

    // constructor
    Screen2(MainActivity parent){
        myActivity = parent;

        // Either licence result yields a 320x240 panel 45 mm wide, so mmHeight is 45*240/320 =
        // 33.75 mm and pitch is 33.75/240 = 0.140625 mm per pixel.
        if (myActivity.theLicenses.disp2License() == 1) {
            pxWidth = 320; pxHeight = 240;
            mmWidth = 45; mmHeight = 45.0*((double)pxHeight/(double)pxWidth);
            }
            else {
                pxWidth = 320; pxHeight = 240;
                mmWidth = 45; mmHeight = 45.0*((double)pxHeight/(double)pxWidth);
                }
        pitch = mmHeight / (double)pxHeight;
        // This ratio must exist before the offset default below, which uses it.
        pitchQuot=myActivity.thePitch/pitch;

        // Display specific calibration data
        // shift Display to the Right bottom corner to work different objectives
        x_offset=myActivity.Pref.getInt("Disp2.xOffset",(int)((double)myActivity.theWorkImage.GetWidth()*0.9 - (double)pxHeight/2*pitchQuot ));
        y_offset=myActivity.Pref.getInt("Disp2.yOffset",myActivity.theWorkImage.GetHeight()/2);

        mainWhite=myActivity.Pref.getInt("Disp2.MainWhite",140);
        mainWhite= Color.rgb(mainWhite,mainWhite,mainWhite);

        // Direct Handling of old productionsnummer sortation 149998 | 149999
        if (myActivity.theLicenses.GetBlockSNr().equals("149998"))
        {
            // Two block serial numbers get fixed offset corrections and a grey of 150 that
            // replaces the preference value, and that grey is also copied into myActivity.mkhGrey.
            y_offset+=5;
            x_offset+=1;

            mainWhite=Color.rgb(150,150,150);
            myActivity.mkhGrey=mainWhite;
        }
        if (myActivity.theLicenses.GetBlockSNr().equals("149999"))
        {
            x_offset = x_offset-5;
            y_offset= y_offset+9;
            mainWhite=Color.rgb(150,150,150);
            myActivity.mkhGrey=mainWhite;
        }

        // Distance tolerance and slope come from preferences with default 1 and feed the dimmer
        // formula in DoRun.run.
        tolerance = myActivity.Pref.getInt("DisTolerance", 1);
        slope = myActivity.Pref.getInt("DisSlope", 1);
        setValue = myActivity.theDistance;

        // Both buffers hold bufferSize entries, and the reader caps each read at bufferSize, so
        // they cannot overflow.
        readData = new byte[bufferSize]; //buffer for holding incoming data
        readDataToText = new char[bufferSize]; //buffer for holding incoming data
        }

    public boolean isConnected()
    {
        return bReadThreadGoing;
    }

    /**
     * Only acts while the reader thread runs. It clears the flag and then spins with 1 ms sleeps
     * until the thread ends; the thread sees the flag within one 50 ms poll and then closes the
     * device itself. Interrupts during the wait are ignored.
     */
    public void disConnect()
    {
        Log.i("Screen2","DisConnect start");
        if(bReadThreadGoing)
        {
            bReadThreadGoing=false;
            if (null!=ScreenThread) {
                while (ScreenThread.isAlive()) // Wait for the thread to end
                {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        }

        Log.i("Screen2","DisConnected");
    }

    /**
     * Maps a panel coordinate onto the main image's x axis; the panel is turned against the main
     * image, so pxHeight/2 is the centre here. With pitchQuot 2 and x_offset 500, getMainX(0) =
     * 500 + (0-120)/2 = 440. getScr2Y is the inverse.
     */
    public int getMainX(int x)
    {
        return (int)((double)x_offset + (double)(x-pxHeight/2)/pitchQuot);
    }

    public double getMainX(double x)
    {
        return (double)x_offset + (x-(double)(pxHeight/2))/pitchQuot;
    }

    /**
     * Maps a panel coordinate onto the main image's y axis with the direction reversed: pxWidth -
     * y - pxWidth/2 equals 160 - y. The inverse is getScr2X.
     */
    public int getMainY(int y)
    {

        return (int)((double)y_offset + (double)(pxWidth-y-pxWidth/2)/pitchQuot); }

    public double getMainY(double y)
    {
        return (double)y_offset + ((double)pxWidth-y-(double)(pxWidth/2))/pitchQuot; }

    /**
     * Inverse of getMainY. With pitchQuot 2 and y_offset 300, main y 300 maps to 160, the panel
     * centre, and main y 310 maps to 140.
     */
    public int getScr2X(int x)
    {

        return (int)((double)(pxWidth/2) - pitchQuot*(double)(x-y_offset)); }

    public double getScr2X(double x)
    {
        return (double)(pxWidth/2) - pitchQuot*(x-(double)y_offset); }

    /**
     * Inverse of getMainX. Continuing that example, main x 440 returns 2*(440-500)+120 = 0.
     */
    public int getScr2Y(int y)
    {
        return (int)(pitchQuot*(double)(y-x_offset) + (double)(pxHeight/2));
    }

    public double getScr2Y(double y)
    {
        return pitchQuot*(y-(double)x_offset) + (double)(pxHeight/2);
    }

    /**
     * Shifts by half the main screen's pixel height without any pitch scaling, so these mapped
     * variants assume one-to-one pixels on the main side.
     */
    public int getMainMappedX(int x)
    {
        return  x_offset + (x-MainActivity.theScreenSizePX.y/2);
    }

    public double getMainMappedX(double x)
    {
        return  x_offset + x - (double)(MainActivity.theScreenSizePX.y/2);
    }

    public int getMainMappedY(int y)
    {

        return  y_offset - (y-MainActivity.theScreenSizePX.y/2);

    }

    public double getMainMappedY(double y)
    {

        return  y_offset - y + (double)(MainActivity.theScreenSizePX.y/2);

    }

    /**
     * Scales the offset from the main screen's centre by pitchQuot around the panel centre; adding
     * 0.5 before truncating rounds non-negative results to the nearest pixel.
     */
    public int getScr2MappedX(int x)
    {
        return  (int)((double)(pxWidth/2)+ (double)(x-MainActivity.theScreenSizePX.x/2)*pitchQuot + 0.5);

    }

    public double getScr2MappedX(double x)
    {
        return (double)(pxWidth/2)+ ((x-(double)(MainActivity.theScreenSizePX.x/2)))*pitchQuot;
    }


    public int getScr2MappedY(int y)
    {

        return  (int)((double)(pxHeight/2)+ (double)(y-MainActivity.theScreenSizePX.y/2)*pitchQuot + 0.5);

    }

    public double getScr2MappedY(double y)
    {

        return (double)(pxHeight/2)+ ((y-(double)(MainActivity.theScreenSizePX.y/2)))*pitchQuot ;

    }

    /**
     * Clamps into 0..pxWidth-1: -5 becomes 0 and 320 becomes 319. The Y versions clamp into
     * 0..pxHeight-1 the same way.
     */
    public int scr2RangeCheckX(int x)
    {
        if(x<0) x=0; else
            if(x>=pxWidth) x=pxWidth-1;
        return x;
    }

    public double scr2RangeCheckX(double x)
    {
        if(x<0) x=0; else
            if(x>=pxWidth) x=pxWidth-1;

        return x;
    }

    public int scr2RangeCheckY(int y)
    {
        if(y<0) y=0; else
            if(y>=pxHeight) y=pxHeight-1;

        return y;
    }

    public double scr2RangeCheckY(double y)
    {
        if(y<0) y=0; else
            if(y>=pxHeight) y=pxHeight-1;

        return y;
    }



    public int getMainWhite()
    { return mainWhite; }

    public int getWidthPx() {return pxWidth; }
    public int getHeightPx() {return pxHeight; }
    public double getPitch() { return pitch; }
    /**
     * Unlike the cached pitchQuot, this recomputes the ratio from the activity's current pitch on
     * each call.
     */
    public double getPitchQ() { return  myActivity.thePitch/pitch; }

    /* Command abstraction. This layer should speculate as little as possible about the meaning of the data */
    void showChanges(boolean bOn) {
        // erase wraps its redraw between DsO0 and DsO1.
        if (bOn) send("DsO1\r");
            else send ("DsO0\r");
    }

    // Change the Foregroundcolor on display
    void setFGCol(int col)
    {
        // colorFG must match what the panel holds, because the drawing methods leave out the
        // colour suffix whenever the requested colour equals colorFG.
        send(String.format(Locale.US,"DsC%d,%d,%d\r",Color.red(col),Color.green(col),Color.blue(col)));
        colorFG=col;
    }

    // Change the Backgroundcolor on display
    void setBGCol(int col)
    {
        colorBG=col;
        send(String.format(Locale.US,"DsB%d,%d,%d\r",Color.red(colorBG),Color.green(colorBG),Color.blue(colorBG)));
    }

    // Set display inverted (color) mode
    void invert(boolean mode)
    {
        // Drawing methods and clear call invert(false) first whenever this flag is set.
        bInvers=mode;
        send(String.format(Locale.US,"DsI%d\r",mode?1:0));
    }

    // Util function: Fills a box around the full main screen with given color
    int drawMainTestField(Image sourceImage, int c) {


        // Paints the main image black, then draws a rectangle in colour c between the main-image
        // positions of the panel's first and last pixels, marking the area the panel covers.
        sourceImage.Fill(Color.BLACK);

        sourceImage.Rect(getMainX(0),getMainY(0), getMainX(pxHeight-1),getMainY(pxWidth-1),c);


        return 0;
    }

    /**
     * Picks the shortest command for the shape. A vertical thin line gives DdV with x, the smaller
     * y and length; line(10,5,10,2,1,c) sends "DdV10,2,4". Thick vertical or horizontal lines
     * become a DdR rectangle centred on the line, and any other line becomes DdL with thickness
     * times ten.
     */
    public void line(int x1, int y1, int x2, int y2,  int thick, int col) {
        if (bInvers) invert(false);

        String s;
        if(x1 ==x2) {
            if(thick==1) s=String.format(Locale.US,"DdV%d,%d,%d",x1,y1<y2?y1: y2,Math.abs(y2-y1)+1);
            else s=String.format(Locale.US,"DdR%d,%d,%d,%d",x1 - thick/2,y1<y2?y1: y2, thick, Math.abs(y2-y1)+1);
        }
        else {
            if (y1 == y2) {
                if (thick == 1) s = String.format(Locale.US, "DdH%d,%d,%d", x1 < x2 ? x1 : x2, y1, Math.abs(x2 - x1) + 1);
                else s = String.format(Locale.US, "DdR%d,%d,%d,%d", x1 < x2 ? x1 : x2, y1 - thick / 2, Math.abs(x2 - x1) + 1, thick);
            }
            else s = String.format(Locale.US, "DdL%d,%d,%d,%d,%d", x1,y1, x2,y2, thick*10);
        }

        // The erase copy is stored before the colour is appended, so a later erase redraws the
        // same geometry in the foreground colour set at that time.
        AddEraseCommand(s + "\r");
        if (col != colorFG) s += String.format(Locale.US, ",%d,%d,%d", Color.red(col),Color.green(col),Color.blue(col));
        send (s+"\r");


    }

    public void rect(int x1, int y1, int x2, int y2, int col) {
        if (bInvers) invert(false);

        if(x1==x2)return;if(y1==y2)return;
        // Colour -1 is white, and a white rectangle is only drawn when something is recorded that
        // it could cover. White rectangles are not recorded themselves.
        if ((col == -1) && (numEraseCommands == 0)) return; // Don't remove non available stuff

        String s = String.format(Locale.US, "DdR%d,%d,%d,%d", x1<x2?x1:x2, y1<y2?y1:y2, Math.abs(x2-x1)+1, Math.abs(y2-y1)+1);
        if(col!=-1) AddEraseCommand(s + "\r");
        if(col!=colorFG)  s += String.format(Locale.US, ",%d,%d,%d", Color.red(col),Color.green(col),Color.blue(col));
        send (s+"\r");
    }

    public void circle(int x, int y, double radiusY, double radiusX, int col){
        if (bInvers) invert(false);

        // Radii are sent in tenths and rounded, so 2.34 becomes 23; the X radius goes first even
        // though the parameter order is Y then X.
        String s = String.format(Locale.US, "DdC%d,%d,%d,%d", x,y,(int)(radiusX*10 + 0.5),(int)(radiusY*10 + 0.5));
        AddEraseCommand(s + "\r");
        if(col!=colorFG)  s += String.format(Locale.US,",%d,%d,%d",Color.red(col),Color.green(col),Color.blue(col));
        send (s+"\r");
    }



    public void triangle(int x1, int y1, int x2, int y2, int x3, int y3, int col){
        if (bInvers) invert(false);
        // The two conditions together require x3 within 1 of the midpoint of x1 and x2 and y3
        // different from y2. Such a triangle is sent as a zeiger: (0,10),(10,10),(5,20) becomes
        // zeiger(5,10,11,270,11,0,col), and an apex above the base uses orientation 90.
        boolean branch= Math.abs((x1+x2)/2-x3) <=1 && y3>y2;
        branch=branch || Math.abs((x1+x2)/2-x3) <=1 && y3<y2;
        if (branch) {
                if (y3>y2) zeiger(x3, y1, y3-y2+1, 270, x2-x1+1, 0, col);
                else zeiger(x3, y1, y2-y3+1, 90, x2-x1+1, 0, col);
        }
        else {
            String s = String.format(Locale.US, "DdT%d,%d,%d,%d,%d,%d", x1, y1, x2, y2, x3, y3);
            AddEraseCommand(s + "\r");
            if (col != colorFG)
                s += String.format(Locale.US, ",%d,%d,%d", Color.red(col), Color.green(col), Color.blue(col));
            send(s + "\r");
        }
    }

    public void zeiger(int x1, int y1, int zeigerL, int orientation, int facewidth, int angle,int col){
        if (bInvers) invert(false);

        // Face width and angle are sent in tenths.
        String s = String.format(Locale.US, "DdZ%d,%d,%d,%d,%d,%d", x1,y1,zeigerL,orientation,facewidth*10,angle*10);
        AddEraseCommand(s + "\r");
        if(col!=colorFG)  s += String.format(Locale.US, ",%d,%d,%d",Color.red(col),Color.green(col),Color.blue(col));
        send (s+"\r");
    }

    /**
     * Commands past the fifth are dropped, but the count stays at the maximum, and erase takes
     * that as the signal to clear everything.
     */
    private void AddEraseCommand(String eraseCom)
    {
        if(numEraseCommands<maxEraseCommands)
        {
            eraseCommand[numEraseCommands]=eraseCom;
            numEraseCommands++;
        }
    }

    /**
     * Handles three cases. With a full list the panel is cleared to white. With an empty list it
     * only re-enables updates. Otherwise it sets foreground and background to white, replays each
     * stored command (they have no colour suffix, so they draw white), restores a black foreground
     * and empties the list. The background stays white afterwards.
     */
    public void erase() {
        showChanges(false);

        if (bInvers) invert(false);

        if (numEraseCommands==maxEraseCommands) clear(-1); else
            if(numEraseCommands==0) { showChanges(true); return; } else {
                setFGCol(Color.WHITE);
                setBGCol(Color.WHITE);

                for (int i = 0; i < numEraseCommands; i++) send(eraseCommand[i]);

                setFGCol(Color.BLACK);
                numEraseCommands = 0;
            }
        showChanges(true);
    }

    public void clear(int col) {
        if (bInvers) invert(false);
        // Color.red/green/blue of -1 are each 255, so clear(-1) fills white. Afterwards nothing
        // drawn earlier remains, so the erase list can be emptied.
        send(String.format(Locale.US, "DdB%d,%d,%d\r", Color.red(col), Color.green(col), Color.blue(col)));

        numEraseCommands=0; // You may erase all commands because there can't be anything old

    }

    public void on() {
        invert(false);
    }

    /**
     * Returns early when the panel is already inverted and nothing is recorded. Otherwise it
     * clears to white and then switches inverted mode on.
     */
    public void off() {

        // no need to remove legacy from the screen
        if(numEraseCommands==0)if(bInvers) return;

        // If there where commands, clear it first
        clear(-1);
        // Now you can change to inverted mode
        invert(true);
    }

    public int drawPixel(int x, int y, int col) {
        String s = String.format(Locale.US, "DdP%d,%d", x, y);
        AddEraseCommand(s + "\r");
        if (col != colorFG) s += String.format(Locale.US, ",%d,%d,%d", Color.red(col), Color.green(col), Color.blue(col));
        send(s + "\r");
        return 0;
    }


    /**
     * Compares every pixel in row y with the first pixel; an image one pixel wide always counts as
     * one-coloured.
     */
    private boolean isImageLineOneColored(Image sourceImage, int y) // return true if the whole line has only one colour
    {
        int px1 = sourceImage.GetPixel(0, y);
        for (int x = 1; x < sourceImage.GetWidth(); x++) {
            if (px1 != sourceImage.GetPixel(x, y)) return false;
        }
        return true;
    }

    /**
     * Keeps the top 5 bits of red in bits 15-11, the top 6 bits of green in bits 10-5 and the top
     * 5 bits of blue in bits 4-0. Pure red gives 0xF800 and white gives 0xFFFF.
     */
    private int Color565(int c)
    {
        return ((Color.red(c)       & 0b11111000) <<8) |
               ((Color.green(c)     & 0b11111100 ) <<3)|
               ((Color.blue(c)      & 0b11111000) >>3);
    }

    /**
     * Writes the decimal ASCII digits of |n| starting at index and returns the next free index.
     * For 245 the divisor grows to 1000 and drops back to 100, giving '2','4','5' and index+3. For
     * 0 the first loop never runs, so the single digit '0' is written.
     */
    int insertUIntIntoByteArray(byte c[], int n, int index)
    {

        if (n<0) n = -n; // avoid -

        int devisor = 10;


        while ((n/devisor)>0)
        {
            devisor = devisor*10;
        }

        devisor = devisor / 10;

        while (devisor>=1)
        {
            c[index] = (byte) ((n / devisor % 10) + 0x30);
            devisor = devisor/10;
            index++;
        }


        return index;
    }
    Bitmap rotateBmp(Bitmap bmp, int angle)
    {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Matrix mx = new Matrix();
        mx.postRotate(angle);
        // Passing true asks createBitmap to filter while it applies the rotation matrix.
        return Bitmap.createBitmap(bmp, 0, 0, w, h, mx, true);
    }

    public int drawPict(Bitmap myImage)
    { return drawPict(myImage, 0,0); }

    public int drawPict(Bitmap myImage, int x, int y)
    { return drawPict(myImage, x, y, 257); }

    public int drawPict(Bitmap myImage, int x, int y, int rotation)
    {
        int i,ix,iy;
        Bitmap toSend;

        // In landscape the bitmap is turned 270 degrees and its position is swapped into panel
        // axes. A 100-pixel-wide image at x=10, y=20 is placed at ix=20 and iy=320-100-10=210.
        if ((rotation & LANDSCAPE_TURNED)==LANDSCAPE) {
            toSend=rotateBmp(myImage,270);
            ix=y;
            iy=320 -  myImage.getWidth() - x;
        }
        else {
            toSend = myImage;
            ix=x;
            iy=y;
        }

        int w=toSend.getWidth();
        // After any rotation the bitmap must fit within 240 columns and 320 rows; otherwise
        // nothing is sent and -1 is returned.
        if (w>pxHeight) return -1; else
        {
            int h = toSend.getHeight();
            if (h>pxWidth) return -1;

            // Worst case is one 3-byte run per pixel, plus room for the ASCII header and the end
            // marker.
            byte [] c=new byte[w*h*3+100];
            i=0;
            c[i++]=(byte)'D';c[i++]=(byte)'s';c[i++]=(byte)'S';c[i++]=(byte)'c';

            i=insertUIntIntoByteArray(c,ix,i);
            c[i++]=',';
            i=insertUIntIntoByteArray(c,iy,i);
            c[i++]=',';
            i=insertUIntIntoByteArray(c,w,i);
            c[i++]=',';
            i=insertUIntIntoByteArray(c,h,i);
            c[i++]=',';

            // The header ends with a fixed field and a newline; binary run data follows.
            c[i++]='1';c[i++]='2';c[i++]='0';c[i++]='\n';

            // run length encoding per line: count, high byte and low byte of the RGB565 colour
            for (int yy=0;yy<h;yy++)
            {
                int xx=0;
                while (xx<w)
                {
                    // Runs compare full ARGB pixels, so neighbours that differ only below RGB565
                    // precision still start a new run. A run never exceeds w, which is at most
                    // 240, so it fits in one unsigned byte.
                    int ctest=toSend.getPixel(xx,yy);
                    int c565 = Color565(ctest);

                    int nr=1;
                    while ((xx+nr<w) && (ctest==toSend.getPixel(xx+nr,yy))) nr++;

                    c[i++]=(byte)(nr);
                    // The high and low bytes of the 565 value. Shifting values above 127 down by
                    // 256 only moves them into Java's signed byte range; the bits sent stay the
                    // same.
                    int cc = c565/256;

                    cc=cc>127?cc-256: cc;
                    c[i++]=(byte)cc;
                    cc = c565%256;
                    cc=cc>127?cc-256: cc;
                    c[i++]=(byte)cc;
                    xx+=nr;
                }
            }

            // end marker
            c[i++]=(byte)-1;
            c[i++]=(byte)-1;
            c[i++]=(byte)-1;
            c[i++]=0x0A;//10


            // Sends the buffer in slices of up to 10000 bytes. With i = 25000, chunk is 2 and the
            // slices are 10000, 10000 and 5000 bytes.
            int chunk = i/10000;




            // send in chunks of 10k bytes
            for(int ci=0;ci<=chunk;ci++)
            {
                int a;

                byte[] mychunk= new byte[10000];
                for(a=0; (a<10000) && (i>(ci*10000+a)) ;a++)
                {
                    mychunk[a]=c[ci*10000+a];

                }


                send(mychunk,a);
            }

        }
        return 0;
    }

    /**
     * Each row that is one colour is merged with the following rows of the same single colour (up
     * to row 239) into a single rect or line spanning x 0..320. Other rows are split into
     * horizontal same-colour runs, each sent as a one-pixel line. Every call records an erase
     * command, so a busy image quickly fills the five-entry list and makes erase clear the whole
     * panel.
     */
    public int drawImage(Image sourceImage) {
        int py=0;
        while (py<sourceImage.GetHeight()) { //
            boolean bOneColored = isImageLineOneColored(sourceImage, py);
            if (bOneColored) {
                int col = sourceImage.GetPixel(0, py);
                int py2 = py + 1;

                // merge following lines of the same single colour into one rect command
                while ( (py2 < 240 ) &&
                        (isImageLineOneColored(sourceImage, py2)) &&
                        (col == sourceImage.GetPixel(0, py2))) py2++;
                py2--;
                if (py2 == py) line(0,py,320,py,1,col);
                else rect(0,py,320, py2, col);
                py = py2+1;
            } else {
                int px=0;
                while (px<sourceImage.GetWidth()) { //
                    int col  = sourceImage.GetPixel(px, py);
                    int px2 = px+1;

                    while ( (px2<sourceImage.GetWidth()) &&
                            (col==sourceImage.GetPixel(px2, py) )
                           ) px2++;
                    line(px,py,px2-1,py,1,col);
                    px=px2;
                } //while
                py++;

            } //else
        } //while

        return 0;
    }

    /**
     * Uses the default charset's bytes with the string's character count, which match for the
     * ASCII commands built here.
     */
    int send(String text)
    { return send(text.getBytes(),text.length()); }

    int send(byte[] dataToSend)
    { return send(dataToSend,-1); }

    /**
     * Synchronized on this object, the same monitor DoRun uses when it closes and nulls ftDev, so
     * a write never sees the device vanish halfway. With no device it tries to connect first and
     * returns ERROR_SCREEN_NOT_INITIALIZED (1) if that fails, otherwise 0. A length of -1 writes
     * the whole array.
     */
    synchronized int send(byte[] dataToSend, int length)
    {
        if(ftDev==null) {
            // Try to recover
            ConnectAndRun();
            if (ftDev == null) return ERROR_SCREEN_NOT_INITIALIZED;
            }
        if (ftDev!=null) {
            if (length==-1) ftDev.write(dataToSend);
               else ftDev.write(dataToSend,length);
            Log.i("SCREEN","send: "+dataToSend.toString());

        }

        return 0;
    }

    public void ConnectAndRun()
    {

        // isConnected only turns true once DoRun.run has started.
        if (isConnected()) return;

        // Tries one device description and then another; if neither is found, ftDev stays null and
        // no thread starts.
        ftDev = new FTDI(myActivity).getFTDevByName("FT232R USB UART");
        if (ftDev==null) ftDev=new FTDI(myActivity).getFTDevByName("MPH3D");
        if (ftDev==null) return;

        ftDev.resetDevice(); //reset to default settings
        ftDev.setBaudRate(76800);
        // With the D2XX constants this is 8 data bits, 1 stop bit and no parity; 1<<10 selects
        // XON/XOFF flow control using 0x11 and 0x13.
        ftDev.setDataCharacteristics((byte)8, (byte)0, (byte)0);
        ftDev.setFlowControl((short)(1<<10)/*iXoff*/,(byte)0x11 /*Xon*/,(byte)0x13 /*XOff*/);

        // Poll for received data every 50 ms

        ScreenThread = new DoRun();
        ScreenThread.start();

    }

    public void print(String pos) {
        Message msg1 = new Message();
        msg1.what = MainActivity.MSG_DEBUG;
        Bundle bundle1 = new Bundle();
        bundle1.putString("debug", pos);
        msg1.setData(bundle1);
    }

    // inner class which handles the receiving
    class DoRun extends Thread
    {
        int lastDimmer=0;
        long nextCheck=0;
        final char KEINE_ANZEIGE=29;
        final char MAX_NAHBEREICH=91;
        /**
         * Last near value sent over Bluetooth; a new value is only transmitted when it differs.
         */
        char lastNearValue='\n';

        public void run() {
            int pos;
            bReadThreadGoing = true;
            while (true == bReadThreadGoing) {
                try {
                    Thread.sleep(50);
                } // milliseconds: polling interval
                catch (InterruptedException e) {
                }

                // A closed device ends the loop, and the cleanup after it runs.
                if (!ftDev.isOpen()) {
                    bReadThreadGoing = false;
                    break;
                }


                int iavailable = ftDev.getQueueStatus();

                if (iavailable > 0) {
                    // At most bufferSize bytes are read per poll; the rest stays queued for the
                    // next pass.
                    if (iavailable > bufferSize)
                        iavailable = bufferSize;

                    ftDev.read(readData, iavailable);
                    for (int c = 0; c < iavailable; c++) {
                        readDataToText[c] = (char) readData[c];
                    }
                    for (pos = 0; pos < iavailable; pos++) {
                        // Newline, NUL, ';' and carriage return all end a frame; any other byte is
                        // appended to received. The text of a ';'-terminated frame is passed to
                        // interpreteReceived first.
                        if ((readDataToText[pos] == '\n') || (readDataToText[pos] == 0) || (readDataToText[pos] == ';') || (readDataToText[pos] == '\r')) {

                            if(readDataToText[pos] ==';') interpreteReceived(received);

                            if (null!=received) {
                                // Only frames of exactly five characters starting with '#' count
                                // as readings. "#1234" parses to 1234 and becomes i = 123. A parse
                                // failure leaves -1 and the frame is dropped.
                                if ((received.length() > 1) && (received.charAt(0) == '#') && (received.length() == 5)) {
                                    received = new String(received.substring(1));
                                    int i=-1;
                                    try {
                                       i = Integer.valueOf(received);
                                    }catch(NumberFormatException e){}
                                    if(i==-1) { received = ""; continue; }
                                    i=i/10;

                                    ftDev.purge((byte) 0);

                                    // Builds the dimmer from the distance outside the tolerance
                                    // band, squared and capped at 0.9. With setValue 500,
                                    // tolerance 1 and slope 1, i = 530 gives dist 20, 20/2/20 =
                                    // 0.5, squared 0.25, dimmer 63. i = 560 gives 1.25, squared
                                    // 1.5625, capped at 0.9, dimmer 229.
                                    int dist = i - setValue;
                                    if (dist < 0) dist = -dist;
                                    dist = dist - tolerance*10;
                                    if(dist<0)dist = 0;
                                    double dim = (double) dist / (double) (slope + 1) / (double) 20;
                                    dim = dim * dim;
                                    if(dim>0.9) dim=0.9;
                                    int newDimmer=(int)(255.0 * dim);
                                    // The UI is notified only when the value differs from both the
                                    // thread's last value and the activity's current one, and only
                                    // while the thread should still run.
                                    if ((lastDimmer != newDimmer) && (myActivity.global_dimmer_alpha!=newDimmer) && (bReadThreadGoing))
                                        {
                                            myActivity.global_dimmer_alpha = newDimmer;
                                            myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_UPDATE_DIMMER).sendToTarget();
                                            }

                                    // nextCheck holds the time of the last send. change is in
                                    // units of ten readings: going from 450 to 480 gives 3, which
                                    // may be sent once more than 400 ms have passed. After 1000 ms
                                    // any value is sent.
                                    long elapsed=System.currentTimeMillis()-nextCheck;
                                    int change=Math.abs((lastSendBtValue - i) / 10);

                                    boolean bSend=false;
                                    if(elapsed>MAX_DEATH_TIME) bSend=true; else
                                        if((elapsed>SLOW_DEATH_TIME) && (change >= 10)) bSend=true ;else
                                        if((elapsed>FAST_DEATH_TIME) && (change >= 3 )) bSend=true ;else
                                        if((elapsed>MIN_DEATH_TIME) && (change >= 1 )) bSend=true ;


                                    if (bSend && myActivity.bt.connectionOK()) {
                                        // Below 300 the value is 29+3 = 32, above 900 it is 91+3 =
                                        // 94, otherwise i/10 + 3, so i = 456 gives 48. It is sent
                                        // as a single character after '#'.
                                        char nearValue=(char)(((i<300)? KEINE_ANZEIGE: ((i>900)? MAX_NAHBEREICH: i/10)) + 3);
                                        if(lastNearValue!=nearValue) myActivity.bt.Send(String.format("#%c\r\n",nearValue));
                                        // Timing and the last value are updated even when the
                                        // character is unchanged and nothing is transmitted.
                                        nextCheck = System.currentTimeMillis();
                                        lastNearValue=nearValue;
                                        lastSendBtValue = i;
                                    }

                                    final int ENDCHECKA=4;

                                    // Shifts the history one slot toward the end, so the oldest of
                                    // the four readings drops out.
                                    for(int i1=ENDCHECKA-1;i1>0;i1--) lastValue[i1] = lastValue[i1-1];
                                    lastValue[0] = i;

                                    lastDimmer=newDimmer;
                                    }
                            }

                            // Every terminator starts a fresh frame, whether or not the finished
                            // one was a reading.
                            received = "";

                        } else received = received + String.format("%c", readDataToText[pos]);
                    }

                }
            }
            // After the loop ends, a closing message goes over Bluetooth, the device is closed
            // under the shared lock so no send is writing, and the dimmer is reset to 0 and posted
            // to the UI.
            if((myActivity!=null) && (myActivity.bt!=null)) myActivity.bt.Send(String.format("#o\r\n"));
            synchronized (Screen2.this) {
                ftDev.close();
                ftDev=null;
            }
            if(myActivity!=null) {
                myActivity.global_dimmer_alpha=0;
                if (myActivity.mMsgHandler != null)
                    myActivity.mMsgHandler.obtainMessage(MainActivity.MSG_UPDATE_DIMMER).sendToTarget();
                }
        }
        // end of run()


        int interpreteReceived(String in)
        {
            // Called for each ';'-terminated frame; it currently returns 0 without using its
            // input.
            return 0;
        }

    }

    // end of DoRun insert class

}
