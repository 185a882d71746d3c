/*
 * A background thread that shows a long toast of the text plus the current percentage, and
 * re-creates it every 100 ms while val is between 0 and 99. Another thread updates val through the
 * volatile field. ende, or any value of 100 or more, ends the loop and cancels the toast.
 * setToastText must be called before start, or run returns at once.
 */
package com.garretro.miniphor;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

class ProgressToast extends Thread {
	Context context = null;
	String toastText = "";
	volatile int val = 0;

    ProgressToast() {
    }

    void setToastText(Context c, String s) {
        context = c;
        toastText = s;
    }

    void setPercent(int i) {
        val = i;
    }

    void ende() {
        val = -1;
    }

    @Override
    public void run() {
        Toast toast;
        String show;

        if (context==null) return;
        if (toastText.isEmpty()) return;

        // The toast is created on this worker thread, which needs its own looper for that.
        Looper.prepare();

        toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
        toast.show();
        while ((val >= 0) && (val < 100))
        {
            toast.cancel();
            // Produces, for example, "Copy (42 %)"; the %% prints a literal percent sign.
            show = String.format(Locale.US, "%s (%d %%)", toastText, val);
            toast = Toast.makeText(context, show, Toast.LENGTH_LONG);
            toast.show();
            try {
                sleep(100);
            } catch (InterruptedException e) {
            }
        }
        toast.cancel();
    }
}
