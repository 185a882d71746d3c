/*
 * Runs the app under Robolectric as an interactive console. main runs the single test through
 * JUnit; the test points HTTP at a local DownloadServer serving target/downloads, starts a Host,
 * and then sends each line from standard input over the simulated Bluetooth link. After each line
 * it prints the reply and any toast, and saves the screen as a numbered PNG.
 */
package com.garretro.miniphor;

import android.graphics.Bitmap;

import com.garretro.stubs.DownloadServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/** Starts the app in Robolectric: typed lines go to it over a Bluetooth remote; replies, screens and toasts are printed. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		// The exit status is 0 only when the test passed, so a calling script sees the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// the app's download URLs reach the download stand-in, which serves target/downloads
		File downloads = new File("target/downloads");
		downloads.mkdirs();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(new DownloadServer(downloads).start()));
		Host host = new Host().start(0);
		toasts();
		// If the app ends itself during start, nothing is connected and input is never read.
		if (host.app.isFinishing()) {
			System.out.println("The app finished.");
			return;
		}
		host.connect();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		int n = 0;
		for (String line; (line = in.readLine()) != null; ) {
			System.out.print(host.send(line).replace("\r", ""));
			toasts();
			// Screens are numbered from 1 per run, overwriting files left by earlier runs.
			File png = new File("target/screen" + (++n) + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				host.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + png.getAbsolutePath());
		}
	}

	static void toasts() {
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		// The reset makes each call print only the latest toast shown since the previous call.
		ShadowToast.reset();
	}
}
