/*
 * Fetches a URL with HTTP GET on its own thread, either reading only the response headers, reading
 * the body into memory, or writing the body to a file. The mode is chosen by the constructor, or
 * by loadInfo before the thread is started. Callers start the thread, poll IsRunning until it is
 * false, then read GetResult (0 on success, otherwise -1), GetBuffer, getFilesize or getFiledate.
 * During a file download, GetProgress and getRead report progress.
 */
package com.garretro.miniphor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class InternetDownload extends Thread {
    /**
     * Task values are bit flags: the buffer and file branches test them with &, while the info
     * branch needs an exact match.
     */
    public static final int TASK_NONE = 0x00;
    public static final int TASK_LOADINFO = 0x01;
    public static final int TASK_DOWNLOAD2BUFFER = 0x02;
    public static final int TASK_DOWNLOAD2FILE = 0x04;

    private String dlUrl;
    private String dst;
    private int task;

    private byte[] dlBuffer= null;
    /**
     * A value of 0 or less means the buffer size comes from Content-Length, or from the whole
     * stream when the length is unknown.
     */
    private int maxBytes = -1;

    private int filesize;
    private long filedate;
    private int rslt = -1;
    /**
     * Volatile because other threads poll it; it starts true, so a poll made just after start()
     * does not see the download as already finished.
     */
    private volatile boolean bRunning = true;
    Context context;

    InternetDownload(String url, int max) {
        dlUrl = url;
        filesize = 0;
        dst = null;
        task = TASK_DOWNLOAD2BUFFER;
        maxBytes = max;
    }

    InternetDownload(String url) {
        dlUrl = url;
        filesize = 0;
        dst = null;
        task = TASK_DOWNLOAD2BUFFER;
        maxBytes = -1;
    }

    /**
     * The file constructor leaves maxBytes at -1 and filesize at 0.
     */
    InternetDownload(String url, String file) {
        dlUrl = url;
        dst = file;
        task = TASK_DOWNLOAD2FILE;
    }

    public byte[] GetBuffer() { return dlBuffer; }

    public boolean IsRunning() { return bRunning; }
    public int GetResult() { return rslt; }
    private int erledigt;
    private int gesamt;
    /**
     * Only file downloads set gesamt; before that both values are 0 and the float division gives
     * NaN. With an unknown length (-1), the ratio is negative.
     */
    public float GetProgress() {
        return (float)erledigt / (float)gesamt;
    }
    public int getRead() {return erledigt; }

    ProgressToast progressToast = null;

    String toastText = "";

    /**
     * Must be called before start(); it replaces whatever task the constructor set.
     */
    public void loadInfo() {
        this.task = TASK_LOADINFO;
    }


    public int getFilesize() {
        return filesize;
    }
    public long getFiledate() {
        return filedate;
    }

    @Override
    public void run() {
        setName("InternetDownload");
        bRunning = true;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(dlUrl);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);

            try {
                // connect
                urlConnection.connect();

                // getContentLength is -1 when the server sends no length. getDate is the
                // response's Date header, or 0 when it has none.
                filesize = urlConnection.getContentLength();
                filedate = urlConnection.getDate();

                if (task == TASK_LOADINFO) {
                    // Only one byte is read, just to check that the body can be opened.
                    InputStream dlIn = urlConnection.getInputStream();
                    dlBuffer = new byte[1];
                    dlIn.read(dlBuffer);
                    dlIn.close();
                    rslt = 0;
                }

                if ((task & TASK_DOWNLOAD2BUFFER) != 0) {
                    InputStream dlIn = urlConnection.getInputStream();
                    // A fixed maxBytes buffer takes the body truncated or zero-padded to that
                    // size.
                    if (maxBytes > 0) {
                        dlBuffer = new byte[maxBytes];
                    } else if (filesize >= 0) {
                        dlBuffer = new byte[filesize];
                    } else {
                        // With an unknown length, the whole stream is collected here. The fill
                        // loop below then gets -1 at once and leaves the buffer as it is.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        int cnt;
                        while ((cnt = dlIn.read(chunk)) != -1) {
                            bos.write(chunk, 0, cnt);
                        }
                        dlBuffer = bos.toByteArray();
                    }
                    int off = 0;
                    // read may return fewer bytes than asked for, so the loop continues until the
                    // buffer is full or the stream ends.
                    while (off < dlBuffer.length) {
                        int got = dlIn.read(dlBuffer, off, dlBuffer.length - off);
                        if (got == -1) {
                            break;
                        }
                        off += got;
                    }
                    dlIn.close();
                    rslt = 0;
                }

                if ((task & TASK_DOWNLOAD2FILE) != 0) {
                    File dstFile = new File(dst);

                    if (dstFile.exists()) {
                        dstFile.delete();
                    }

                    InputStream dlIn = urlConnection.getInputStream();
                    FileOutputStream dlOut;

                    dlOut = new FileOutputStream(dstFile, false);
                    try {

                    gesamt = filesize;
                    erledigt = 0;

                    // The chunk size is capped at 1024: a 300-byte file uses a 300-byte buffer,
                    // while a 5000-byte or unknown (-1) length uses 1024.
                    dlBuffer = new byte[(filesize > 1024 || filesize <= 0) ? 1024 : filesize];
                    int rd = 0;
                    while ((rd = dlIn.read(dlBuffer)) != -1) {
                        dlOut.write(dlBuffer, 0, rd);
                        erledigt += rd;
                        try {
                            // A 1 ms pause after each chunk slows the copy.
                            sleep(1);
                        } catch (InterruptedException e) {
                        }
                    }
                    dlIn.close();
                    } finally {
                        dlOut.close();
                    }
                }
            } catch (IOException e) {
                // A failed info request reports size 0. In every mode, rslt stays -1.
                if (task == TASK_LOADINFO) {
                    filesize = 0;
                }
                bRunning = false;
                return;
            }
        } catch (MalformedURLException e) {
            bRunning = false;
            return;
        } catch (ProtocolException e) {
            bRunning = false;
            return;
        } catch (IOException e) {
            bRunning = false;
            return;
        } finally {
            // This runs on every path, including the early returns from the catch blocks.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Outside file mode both counters stay 0, so this sets success. In file mode it succeeds
        // only when the bytes copied equal Content-Length, so an unknown length (-1) leaves rslt
        // at -1.
        if (gesamt == erledigt)
            rslt = 0;
        bRunning = false;
    }
}
