/*
 * Keeps one byte as an int from 0 to 255, written and read as a single byte and edited as decimal
 * text.
 */
package org.ldautomation.ksenia.section.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One byte holding eight bit flags.
 */
public class Bit8SubSection extends SubSection {

    private int value;

    public Bit8SubSection(int value) {
        this.value = value & 0xFF;
    }

    public void writeSubDataToBuffer(OutputStream out) throws IOException {
        out.write(value);
    }

    public void readSubDataFromBuffer(InputStream in) throws IOException {
        value = readFully(in, 1)[0] & 0xFF;
    }

    public String getText() {
        return Integer.toString(value);
    }

    public void setText(String text) {
        // Masking wraps the input: "256" becomes 0 and "-1" becomes 255; non-numeric text throws
        // NumberFormatException.
        value = Integer.parseInt(text.trim()) & 0xFF;
    }
}
