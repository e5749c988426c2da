package org.ldautomation.ksenia.section.general;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One named field of a GeneralSection. Its data is written and read as bytes; getText and setText
 * show and edit its value.
 */
public abstract class SubSection {

    /**
     * The name is the property name in SectionNode and the key for getSubSection; it stays null
     * until setName runs.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract void writeSubDataToBuffer(OutputStream out) throws IOException;

    public abstract void readSubDataFromBuffer(InputStream in) throws IOException;

    public abstract String getText();

    /**
     * setText has to accept what getText returns, since the property sheet passes edited text back
     * through it.
     */
    public abstract void setText(String text);

    /** Reads exactly len bytes, so a short stream is an error rather than a partial value. */
    static byte[] readFully(InputStream in, int len) throws IOException {
        // readNBytes blocks until len bytes arrive or the stream ends.
        byte[] data = in.readNBytes(len);
        if (data.length < len) {
            throw new EOFException("Expected " + len + " bytes, got " + data.length);
        }
        return data;
    }
}
