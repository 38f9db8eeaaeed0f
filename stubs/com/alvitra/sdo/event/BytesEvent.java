/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo.event;

import java.util.Arrays;

import com.alvitra.sdo.IAbstractDataEvent;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;

/** An event carrying bytes. */
public class BytesEvent extends IAbstractDataEvent {
    private byte[] bytes;

    public BytesEvent() {
    }

    public byte[] getBytes() throws SecurityViolationException { return bytes; }
    public void setBytes(byte[] bytes) throws SecurityViolationException, SDOException { this.bytes = bytes; }

    /** Appends len bytes of data from off. */
    public void writeBytes(byte[] data, int off, int len) throws SecurityViolationException, SDOException {
        int start = bytes == null ? 0 : bytes.length;
        byte[] joined = bytes == null ? new byte[len] : Arrays.copyOf(bytes, start + len);
        System.arraycopy(data, off, joined, start, len);
        bytes = joined;
    }

    protected Object getDataForAcknowledgement() throws SecurityViolationException, SDOException {
        return bytes;
    }

    protected Object getAcknowledgementData() throws SecurityViolationException, SDOException {
        return null;
    }
}
