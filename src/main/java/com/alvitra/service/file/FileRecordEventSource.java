/*
 * Reads a file once and hands each record to a FileReaderEventListener, with the shape of each
 * record set by how the file was opened. Callers open with openFile, optionally set a delimiter or
 * buffer size, call invoke, then closeFile. invoke returns the record count and stores the elapsed
 * milliseconds for getElapsedTime. Text files yield one String per line. Binary files yield byte
 * arrays, split by a one-character delimiter, cut into fixed-size blocks, or read as the whole
 * file.
 */
package com.alvitra.service.file;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileRecordEventSource {

    private FileReaderEventListener listener;
    private RandomAccessFile aFile;
    private String aFileBuffer = "ZZZ";
    private byte[] aBinaryBuffer;
    private String aRecordDelimiter = "";
    private int aBufferSize = 0;
    private boolean isBinary = false;
    private long recordCount = 0;
    private long startTime, endTime, elapsedTime;

    public void setFileRecordEventListener(FileReaderEventListener listener) {
        this.listener = listener;
    }

    public FileReaderEventListener getFileRecordEventListener() {
        return this.listener;
    }

    public boolean isBinary() {
        return this.isBinary;
    }

    /**
     * The delimiter is kept only when the file is already open as binary, so openFile must be
     * called first; only its first character is used.
     */
    public void setRecordDelimiter(String delimiter) {
        if (this.isBinary) {
            this.aRecordDelimiter = delimiter;
        }
    }

    public void setBufferSize(int buffSz) {
        this.aBufferSize = buffSz;
    }

    public int getBufferSize() {
        return aBufferSize;
    }

    public long getElapsedTime() {
        return this.elapsedTime;
    }

    public long getRecordCount() {
        return this.recordCount;
    }

    /**
     * Returns -2 when no file is open; 0 comes back both for an empty file and when length throws.
     */
    public long getFileSize() {

        if (aFile == null) {
            return -2;
        }
        try {
            return aFile.length();
        } catch (IOException ex) {
            System.out.println("getFileSize() Exception: " + ex.getMessage());
        }
        return 0;
    }

    public void openFile(String fileURL, boolean isBinaryFile) throws IOException {
        aFile = new RandomAccessFile(fileURL, "r");
        isBinary = isBinaryFile;
    }

    /**
     * Returns -2 with no file open. An IOException ends reading and returns the count reached so
     * far, with the elapsed time still recorded.
     */
    public long invoke() {
        int byteRead = 0;

        if (aFile == null) {
            return -2;
        } // no file opened

        recordCount = 0;

        startTime = System.currentTimeMillis();
        endTime = 0;
        elapsedTime = 0;

        // Any non-null value lets the text loop start; readLine sets it to null at end of file.
        aFileBuffer = "ZZZ";

        try {
            if (!isBinary) { // read text file line by line
                while (aFileBuffer != null) {
                    aFileBuffer = aFile.readLine();
                    if (aFileBuffer != null) {
                        recordCount++;
                        if (listener != null) {
                            listener.onData(aFileBuffer, recordCount);
                        }
                    }
                }
            } else if (!aRecordDelimiter.equals("")) { // binary with delimiter
                byteRead = 0;
                System.out.println("delimited buffer read..");
                BufferedReader in = new BufferedReader(new FileReader(aFile.getFD()));
                ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();

                // The loop keeps going after end of input while bytes are buffered, so a last
                // record without a trailing delimiter is still sent. With ';', "a;b" gives "a" and
                // "b", while "a;" gives only "a".
                while ((byteRead = in.read()) != -1 || byteBuf.size() > 0) {
                    if (byteRead != -1 && byteRead != aRecordDelimiter.charAt(0)) {
                        byteBuf.write(byteRead);
                    } else {
                        recordCount++;
                        if (listener != null) {
                            listener.onData(byteBuf.toByteArray(), recordCount);
                        }
                        byteBuf.reset();
                    }
                }
            } else if (getBufferSize() != 0) { //  buffered read
                int bytesRead = 0;
                System.out.println("buffered read..");
                // Each record is a copy of just the bytes read, so the last, short block carries
                // nothing of the block before.
                aBinaryBuffer = new byte[getBufferSize()];
                // With a buffer size of 4 and a 10-byte file, the records are 4, 4 and 2 bytes
                // long, and invoke returns 3.
                while (bytesRead != -1) {
                    bytesRead = aFile.read(aBinaryBuffer);
                    if (bytesRead != -1) {
                        recordCount++;
                        if (listener != null) {
                            listener.onData(Arrays.copyOf(aBinaryBuffer, bytesRead), recordCount);
                        }
                    }
                }
            } else { // read entire binary file
                // The whole file becomes one record, so its length must fit in an int-sized array.
                aBinaryBuffer = new byte[(int) aFile.length()];
                aFile.readFully(aBinaryBuffer);
                recordCount++;
                if (listener != null) {
                    listener.onData(aBinaryBuffer, recordCount);
                }
            }
        } catch (IOException ioe) {
            System.out.println("I/O Exception: " + ioe.getMessage());
        }

        endTime = System.currentTimeMillis();
        elapsedTime = endTime - startTime;

        return recordCount;
    }

    public void closeFile() throws IOException {
        if (aFile == null) {
            return;
        }
        // Clearing the field makes later invoke and getFileSize calls return -2.
        aFile.close();
        aFile = null;
    }
}
