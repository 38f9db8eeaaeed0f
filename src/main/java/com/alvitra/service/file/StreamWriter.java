/*
 * Appends strings to a file opened in append mode, so earlier content is kept; text is encoded
 * with the platform default charset.
 */
package com.alvitra.service.file;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StreamWriter {

    private FileOutputStream fos = null;

    public StreamWriter(String fileName) throws FileNotFoundException {
        fos = new FileOutputStream(fileName, true);
    }

    public void writeStringToFile(String data) throws IOException {
        fos.write(data.getBytes());
    }

    public void closeWriter() throws IOException {
        fos.close();
    }
}
