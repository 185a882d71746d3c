/*
 * Runs an adaptive test in two variants: acuity, where the optotype size changes, and contrast,
 * where the size stays fixed and the contrast changes. Each try shows a Landolt ring or an E in a
 * random orientation and scores the key answer. The next stimulus value is then chosen by a
 * staircase that is blended with a maximum-likelihood threshold estimate. Init loads the settings
 * for both variants, and Start picks a variant by id, sets its value range, resets the history and
 * draws the first stimulus. InterpreteCommand records each answer and stores the next value for
 * show to draw. aktType, tryNum, valShown and tryOK are shared by every step, and GetSerialDesc
 * formats them into a protocol line.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.graphics.Color;

import java.util.Locale;
import java.util.Random;

class SpecBach implements Spec_Base {

    /**
     * F_Contrast and F_Acuity index every two-element settings array, and aktType holds whichever
     * of them is active.
     */
    private final int F_Contrast = 0;        //Index in die Konfig-Arrays
    private final int F_Acuity = 1;            //Index in die Konfig-Arrays
    /**
     * Landolt gaps are stored as clock positions, and InterpreteCommand maps keys to the same
     * numbers, so a hit is a plain equality test against showDir.
     */
    private final int[] landDir = {12, 3, 6, 9, 2, 4, 8, 10};
    /**
     * E orientations are stored as letter codes, and show casts the chosen one back to char for
     * DrawE.
     */
    private final int[] eDir = { (int) 'N', (int) 'W', (int) 'E',(int) 'S'};
    MainActivity myActivity;
    int aktType;            //F_contrast, F_Acuity
    long lastPressTime;
    boolean bFertig; //aktuelle Aufgabe fertig
    boolean bTimeout;
    /**
     * maxTry sizes valShown and tryOK, which hold one entry per try.
     */
    private final int maxTry = 18;
    /**
     * Index 0 of each array is the contrast variant and index 1 is the acuity variant; Init
     * overwrites these defaults from the preferences.
     */
    private boolean[] bLandolt = new boolean[] {true, true};
    private float[] slope = new float[] {10, 10};
    private int[] tryCount = new int[] {maxTry, maxTry};
    private int[] freeTrial = new int[] {0, 0};
    private int[] numDir = new int[] {8, 8};
    private int[] timeOut = new int[] {0, 0};
    private boolean[] bBeepOnKey = new boolean[] {false, false};
    private boolean[] bBeepOnError = new boolean[] {false, false};
    private boolean[] bDINISOCorrect = new boolean[] {true, true};
    private boolean bWeber = true;
    private int contrastOnAcuity;
    private int sizeOnContrast;
    private boolean bDemo = false;
    int showDir;
    int tryNum;
    /**
     * These two fields carry the previous unscaled stimulus value and its relative step from one
     * calcNextVal call to the next.
     */
    double lastRsltOF;
    double lastStepSize;
    int lastID = 0;
    /**
     * Only the entries below tryNum of valShown and tryOK form the answer history that the
     * likelihood reads.
     */
    int[] valShown = new int[maxTry];
    boolean[] tryOK = new boolean[maxTry]; //ob die Antwort richtig war
    boolean anyWrong; //irgendeine Antwort nicht richtig
    boolean anyTrue; //irgendeine Antwort richtig
    /**
     * Start sets both bounds, and every estimate and every next value is clamped into them.
     */
    int smallestVal, biggestVal; //kleinste/groesste sinnvolle Beobachterantwort
    /**
     * The guess rate is the lower asymptote of the hit rate, set to 1/numDir by Start.
     */
    private double guessrate;

    SpecBach(Context context) {
        myActivity  = (MainActivity) context;
}

    /**
     * Per-variant keys are read with a prefix of BContrast_ or BAcuity_, followed by three
     * settings shared by both variants.
     */
    public void Init(Context context) {
        myActivity  = (MainActivity) context;
        for(int i = 0; i <= 1; i++) { //i: F_Contrast, F_Acuity
            String areaName;
            if(i==F_Contrast) {
                areaName = "BContrast_";
            } else {
                areaName = "BAcuity_";
            }
            bLandolt[i] =   myActivity.Pref.getBoolean(areaName + "Landolt", true);
            slope[i] =   myActivity.Pref.getFloat(areaName + "Slope", 10);
            tryCount[i] =   myActivity.Pref.getInt(areaName + "TryCount", maxTry);
            freeTrial[i] =   myActivity.Pref.getInt(areaName + "FreeTrial", 0);
            numDir[i] =   myActivity.Pref.getInt(areaName + "numDir", 8);
            timeOut[i] =   myActivity.Pref.getInt(areaName + "TimeOut", 0);
            bBeepOnKey[i] =   myActivity.Pref.getBoolean(areaName + "BeepOnKey", false);
            bBeepOnError[i] =   myActivity.Pref.getBoolean(areaName + "BeepOnError", false);
            bDINISOCorrect[i] =   myActivity.Pref.getBoolean(areaName + "DinIsoCorrect", true);
        }
        bWeber =   myActivity.Pref.getBoolean("B_ContrastWeber", true);
        sizeOnContrast =   myActivity.Pref.getInt("B_SizeOnContrast", 80);
        contrastOnAcuity =   myActivity.Pref.getInt("B_ContrastOnAvuity", 100000);
    };

    /**
     * freeTrial of 0 disables free trials and avoids a modulo by zero; otherwise try 0 always
     * counts, since 0 % n is 0, so freeTrial 3 marks tries 0, 3 and 6.
     */
    boolean isFreeTrial (int tryNum) {
        if(freeTrial[aktType] == 0) {
            return false;
        }
        return ((tryNum % freeTrial[aktType]) == 0);
    }

    /**
     * Converts the angle of a fixed large size at the given distance into an inverse value scaled
     * by 1000, so a larger distance gives a larger result.
     */
    int calcMinVisus(int dist) {
        double grad = dist * 10.0;
        double maxsize = Math.atan(528.0 / grad) * (360.0 * 60.0);
        return ((int) (Math.PI / maxsize * 1000));
    }

    /**
     * Uses the same formula with a much smaller size, which makes the angle smaller and the result
     * larger than calcMinVisus for the same distance.
     */
    int calcMaxVisus(int dist) {
        double grad = dist * 10.0;
        double minsize = Math.atan(1.32 / grad) * (360.0 * 60.0);
        return ((int) (Math.PI / minsize * 1000));
    }

    //Trefferwahrscheinlichkeit: Raterate plus hyperbolischer Anteil, Sti: Stimulus
    double calcHitRate(double currentGuess, double Sti) {
        // mult compares the stimulus with the guess on a log scale. When they are equal, mult is 1
        // and the hit rate is halfway between the guess rate and 1: with 8 directions, 0.125 +
        // 0.875/2 = 0.5625. Larger stimuli push the rate toward 1, and a larger slope makes the
        // curve steeper.
        double ddiv = Math.log(currentGuess);
        double mult = Math.log(Sti) / ddiv;
        double result0 = guessrate;
        return (result0 + (1 - result0)/(1 + (Math.pow (mult,  (-slope[aktType])))));
    }

    //Gewichtete Signifikanz (Likelihood) von Ratewort Schaetzung
    double calcLikelihood(double rateWort){
        // Candidates below the range get zero likelihood. All others get the product of the hit
        // rate for each right answer and the miss rate for each wrong one.
        if (rateWort < smallestVal) {
            return 0.0;
        }
        double likelihood = 1.0;
        int i = 0;
        while (i < tryNum) {
            double current = calcHitRate(rateWort, valShown[i]);
            if(tryOK[i]) {
                likelihood *= current;
            } else {
                likelihood *= 1 - current;
            }
            i++;
        }
        return likelihood;
    }

    //Berechnung des Versuchsergebnisses
    int calcResult(){
        double rateWort, bestRateWort, stepSiz;
        double bestLikelihood;
        double aktLikelihood;
        // The first try uses the fixed start value. With no hits yet the last value is doubled,
        // and with only hits before the final try it is halved. Otherwise the estimate climbs in
        // likelihood from the last shown value.
        if(tryNum == 0){
            if(aktType == F_Contrast){
                bestRateWort = 50000;
            } else {
                bestRateWort = (int)myActivity.dCalcD(100);
            }
        } else if(!anyTrue){
            // For example, a last value of 2000 with no hits gives 4000, which is then clamped to
            // biggestVal.
            bestRateWort = valShown[tryNum - 1] * 2;
        } else if (anyWrong || tryNum >= tryCount[aktType]){
            bestRateWort = valShown[tryNum - 1];
            bestLikelihood = calcLikelihood(bestRateWort);
            // The step is 1% of the start value. It points downward after a right answer and
            // upward after a wrong one, so a start of 1000 after a hit tries 990, 980 and so on.
            stepSiz = bestRateWort / 100;
            if(tryOK[tryNum - 1]){
                stepSiz *= -1;
            }
            rateWort = bestRateWort;
            // The climb stops at the first step that lowers the likelihood. A candidate just past
            // either end can still be accepted once, and the clamps below pull it back into range.
            while ((rateWort >= smallestVal) && (rateWort <= biggestVal)) {
                rateWort += stepSiz;
                aktLikelihood = calcLikelihood(rateWort);
                if(aktLikelihood < bestLikelihood) {
                    break;
                }
                bestRateWort = rateWort;
                bestLikelihood = aktLikelihood;
            }
        } else { //alle bisher richtig
            // This is an int division, so 1001 gives 500.
            bestRateWort = valShown[tryNum - 1] / 2;
        }
        if(bestRateWort > biggestVal){
            bestRateWort = biggestVal;
        }
        if(bestRateWort < smallestVal){
            bestRateWort = smallestVal;
        }
        return ((int) bestRateWort);

    }

    /**
     * The last run of equal answers sets the step. The step doubles at run lengths 3, 7, 11 and so
     * on, halves when the answer has just changed, and is capped at 0.75. A hit shrinks the value
     * by the step, and a miss grows it by twice the step.
     */
    int calcNextVal(){
        double aktOF;
        double rslt;
        double abstand;
        int num = 0;
        int i = tryNum - 1;
        double aktGrad;
        aktGrad = lastStepSize;
        // Worked example for contrast: the start is 50000 with step 0.5. A hit then gives 25000
        // from the staircase and 50000/2 from calcResult, so the blend is 25000 and the step stays
        // 0.5.
        if(tryNum==0){
            aktOF = 0.5;
            if(aktType == F_Contrast){
                rslt = 50000;
            }else{
                rslt = (int)myActivity.dCalcD(100);
            }
        } else {
            while ((i >= 0) && (tryOK[i] == tryOK[tryNum - 1])){
                num += 1;
                i -= 1;
            }
            if ((num + 1) % 4 == 0) {
                aktGrad *= 2;
            }
            if((num == 1) && (tryNum > 1)){
                aktGrad /= 2;
            }
            if(aktGrad > 0.75){
                aktGrad = 0.75;
            }
            if(tryOK[tryNum - 1]){
                rslt = (1 - aktGrad) * lastRsltOF;
            } else {
                rslt = (1 + (2 * aktGrad)) * lastRsltOF;
            }
            abstand = calcResult();
            // The blend counts the staircase twice and the estimate once. It is taken only if it
            // still moves the value down after a hit or up after a miss; otherwise the pure
            // staircase value is kept.
            double mittel = (abstand + (2 * rslt)) / 3;
            if(tryOK[tryNum - 1]){
                if(mittel < lastRsltOF){
                    rslt = (int)mittel;
                } else {
                    rslt = (int)rslt;
                }
                // The actual step taken is stored in the same units as aktGrad. A miss divides by
                // 2*lastRsltOF because misses move by twice the step.
                aktOF = (lastRsltOF - rslt) / lastRsltOF;
            }else{
                if(mittel > lastRsltOF){
                    rslt = (int)mittel;
                } else {
                    rslt = (int)rslt;
                }
                aktOF = (rslt - lastRsltOF) / (2 * lastRsltOF);
            }
        }
        // The value is stored before the free-trial scaling, so the staircase continues from the
        // unscaled value.
        lastRsltOF = (int) rslt;
        lastStepSize = aktOF;
        // A free trial shows three times the value, still clamped to the range.
        if (isFreeTrial(tryNum)) {
            rslt = rslt * 3;
        }

        if(rslt > biggestVal){
            rslt = biggestVal;
        }
        if(rslt < smallestVal){
            rslt = smallestVal;
        }
        return ((int)rslt);

    }

    /**
     * Unknown ids return false before any state changes. For acuity, biggestVal comes from the
     * minimum setting and smallestVal from the maximum setting.
     */
    @Override
    public boolean Start(Image tmp, int aktID) {
        if (aktID == 5905) {
            aktType = F_Acuity;
        } else if (aktID == 5805) {
            aktType = F_Contrast;
        } else {
            return false;
        }
        lastID = aktID;

        int i;
        boolean B_Landolt = bLandolt[aktType];

        bFertig = false;
        bTimeout = false;
        if(aktType == F_Contrast){
            smallestVal = 100;
            biggestVal = 100000;
        }else{
            biggestVal = (int)myActivity.dCalcD(myActivity.milliVisusMin);
            smallestVal = (int)myActivity.dCalcD(myActivity.milliVisusMax);
        }
        i = 0;
        // Four directions give a guess rate of 0.25.
        guessrate = (double) 1 / numDir[aktType];
        while(i < tryOK.length){
            tryOK[i] = false;
            i += 1;
        }
        anyWrong = false;
        anyTrue = false;
        tryNum = 0;
        // tryNum is zeroed first, so calcNextVal takes its first-try branch.
        valShown[0] = calcNextVal();


        show(lastID); //erstes bild

        return true;
    }
    @Override
    public boolean Stop(int Key) {
        lastID = 0;
        return true;
    }


    @Override
    public boolean show(int Key) {
        if(Key == lastID) {
            // After the last try nothing is drawn, but true is still returned.
            if (tryNum == tryCount[aktType]) { //Protection ending

            } else {
                myActivity.screenHelper.setDefaults();
                myActivity.screenHelper.setBackgroundUnichrome(Color.WHITE);

                int[] dirArray = bLandolt[aktType] ? landDir : eDir; //verwendeter Array
                // At most the first numDir entries are drawn, so with 4 the Landolt gap is one of 12,
                // 3, 6, 9.
                showDir = dirArray[new Random().nextInt(Math.min(numDir[aktType], dirArray.length))];

                // Acuity varies the optotype size and keeps the contrast fixed at
                // contrastOnAcuity; contrast keeps the size from sizeOnContrast and varies the
                // contrast below.
                int size;
                if(aktType == F_Acuity){
                    size  = valShown[tryNum];
                } else {
                    size  = (int)myActivity.dCalcD(sizeOnContrast);
                }


                // The work image is cleared so the previous optotype does not stay under the new
                // one.
                myActivity.theWorkImage.fillTransparent();

                int centerX = (myActivity.theWorkImage.GetWidth() / 2);
                int centerY = (myActivity.theWorkImage.GetHeight() / 2);
                if (bLandolt[aktType]) {
                    myActivity.theWorkImage.DrawLandolt(centerX, centerY, showDir, size);
                } else {
                    myActivity.theWorkImage.DrawE(centerX, centerY, (char) showDir, size);
                }
                myActivity.screenHelper.setTestzeichen(myActivity.theWorkImage);
                if(aktType == F_Contrast){
                    myActivity.screenHelper.setContrast(valShown[tryNum]);
                } else {
                    myActivity.screenHelper.setContrast(contrastOnAcuity);
                }
                myActivity.screenHelper.show(); //updates and draws
            }
        } else {
            return false;
        }
        return true;
    }


    @Override
    public boolean touched(int x, int y) {
        return false;
    }


    @Override
    public boolean InterpreteCommand(String aktCommand) {
        // showDir_ stays -1 for a key that is not valid in the current mode. Diagonal keys count
        // only for Landolt rings with 8 directions, and 64 is always rejected. bDemo is false as
        // declared, so the second key set applies.
        int showDir_=-1;
        if(aktCommand.startsWith("K")) {
            int keyA, keyB, keyC, keyD;
            if(bDemo) {
                keyA=19;
                keyB=20;
                keyC=21;
                keyD=22;
            } else {
                keyA=61;
                keyB=65;
                keyC=63;
                keyD=67;
            }

            int pressed = myActivity.atoi(aktCommand.substring(1));
            if(pressed==62){
                showDir_=(bLandolt[aktType]&&(numDir[aktType]==8)) ? 10 : -1;
            } else if(pressed==keyA){
                showDir_= bLandolt[aktType] ? 12 : (int) 'N';
            } else if(pressed==60){
                showDir_=(bLandolt[aktType]&&(numDir[aktType]==8)) ? 2 : -1;
            } else if(pressed==keyB){
                showDir_= bLandolt[aktType] ? 9 : (int) 'W';
            } else if(pressed==64){
                showDir_=-1;
            } else if(pressed==keyC){
                showDir_= bLandolt[aktType] ? 3 :  (int) 'E';
            } else if(pressed==68){
                showDir_=(bLandolt[aktType]&&(numDir[aktType]==8)) ? 8 : -1;
            } else if(pressed==keyD){
                showDir_= bLandolt[aktType] ? 6 :  (int) 'S';
            } else if(pressed==66){
                showDir_=(bLandolt[aktType]&&(numDir[aktType]==8)) ? 4 : -1;
            } else {
                return false;
            }
            if(showDir_ == -1) {
                return false;
            }
        } else {
            return false;
        }

        // Once all tries are used, keys are still accepted but change nothing.
        if (tryNum == tryCount[aktType]) { //abgelaufen

        } else {
            lastPressTime = System.currentTimeMillis();
            if(showDir_ == showDir){
                tryOK[tryNum] = true;
                if(bBeepOnKey[aktType]){
                    myActivity.dongle.shortBeep();
                }
                anyTrue = true;
            } else {
                if(bBeepOnError[aktType]){
                    myActivity.dongle.errorBeep();
                }else if(bBeepOnKey[aktType]){
                    myActivity.dongle.shortBeep();
                }
                tryOK[tryNum] = false;
                anyWrong = true;
            }
            // tryNum is advanced first so the new answer is part of the history. The next value
            // goes into valShown[tryNum] for show, except after the last try, where only bFertig
            // is set.
            tryNum += 1;
            if(tryNum == tryCount[aktType]) {
                bFertig = true;
            }
            if (!bFertig) {
                valShown[tryNum] = calcNextVal();
            }
        }
        return true;
    }


    @Override
    public boolean CanStart(int key) {
        return true;
    }


    @Override
    public boolean GetImage(Image tmp, int Key) {
        return false;
    }

    @Override
    public int[] GetIDs() {
        int[] all =  new int[] {5905, 5805};
        // The first pass counts the licensed ids so the result array has exact length; the second
        // pass fills it in the same order.
        int cnt = 0;
        for (int tstid: all) {
            if(myActivity.theLicenses.IsTestLicensed(tstid) > 0) {
                cnt++;
            }
        }
        int[] list = new int[cnt];
        cnt = 0;
        for (int tstid: all) {
            if(myActivity.theLicenses.IsTestLicensed(tstid) > 0) {
                list[cnt++] = tstid;
            }
        }
        return list;
    }

    @Override
    public String GetSerialDesc() {
        // After the final try, tryNum equals tryCount and has no stored value, so the last shown
        // index is used.
        int measure = (tryNum == tryCount[aktType])? tryNum -1 : tryNum;
        // The line starts with an escape character, followed by the test id padded to five digits
        // and its name.
        String protTmp = String.format(Locale.US, "%cS0011%d00s%05d%s", 0x1b, 0,
                lastID, GetName(lastID));

        protTmp += "@S00" + "11";

        protTmp += "000";
        // A Landolt ring is written as a two-digit clock position and an E as its letter.
        protTmp += (bLandolt[aktType])? String.format(Locale.US, "c%02d",showDir) : String.format("e%c", (char) showDir );
        // Acuity reports the visus of the shown size, and contrast reports the fixed size setting;
        // both are divided by 1000, so 80 prints as 0.080.
        double  dtemp = (aktType == F_Acuity)? (double)myActivity.calcVisusFromPixel(valShown[measure]) :
                        (double) sizeOnContrast ;
        dtemp /= 1000.0;
        protTmp += String.format(Locale.US, "%5.3f", dtemp);

        //Ergebnis
        protTmp += "@W";

        if(aktType == F_Acuity) {
            protTmp += String.format("%s", myActivity.GetVisusString(myActivity.calcVisusFromPixel(calcResult())));
        } else {
            // A contrast estimate of 50000 prints as 50.00%.
            dtemp = (double) calcResult();
            dtemp /= 1000.0;
            protTmp += String.format(Locale.US, "%3.2f%%", dtemp);
        }

        // While the test is running, the next try's position is appended, for example " (4 / 18)"
        // after three answers.
        if(tryNum < tryCount[aktType]) {
            protTmp += String.format(Locale.US, " (%d / %d)", tryNum + 1, tryCount[aktType]);
        }
        return protTmp+"\r\n";
    }

    @Override
    public String GetName(int aktID) {
        if (aktID == 5905) {
            return "Acuity B";
        }
        return "Contrast B";
    }


    @Override
    public boolean GetStereoImages(Image tmpL, Image tmpR, int Key) {
        return false;
    }

}
