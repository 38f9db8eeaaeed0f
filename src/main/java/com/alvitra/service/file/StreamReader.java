/*
 * Thread that copies characters from an input stream into a StringBuffer, a Writer, or both;
 * either may be null. It stops at end of stream or once stopStreamReader is called, then notifies
 * one thread waiting on the buffer's monitor.
 */
package com.alvitra.service.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class StreamReader extends Thread {

    private InputStream is;
    private StringBuffer outputBuf;
    private Writer writer;
    private volatile boolean stop = false;
    private boolean debug = false;

    public StreamReader(InputStream inputStream, StringBuffer outputBuf, Writer writer, boolean debug) {
        this.is = inputStream;
        this.outputBuf = outputBuf;
        this.writer = writer;
        this.debug = debug;
    }

    public void stopStreamReader() {
        stop = true;
    }

    @Override
    public void run() {

        try {
            InputStreamReader isr = new InputStreamReader(this.is);
            int c = -1;
            // The stop flag is checked only after each read returns, so a read blocked on the
            // stream delays stopping until input arrives or the stream ends.
            while ((c = isr.read()) != -1 && !stop) {
                if (outputBuf != null) {
                    outputBuf.append((char) c);
                }
                if (writer != null) {
                    writer.write((char) c);
                }
            }
            if (debug) {
                System.out.println("Done reading output..");
            }
            if (outputBuf != null) {
                synchronized (outputBuf) {
                    outputBuf.notify();
                }
            }
        } catch (IOException ioe) {
            System.out.println("Stream Consumer IOExcetion: " + ioe.getMessage());
        }
    }
}
