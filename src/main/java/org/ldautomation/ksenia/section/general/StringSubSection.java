/*
 * Keeps the text exactly length characters long, so the bytes written always match the count read;
 * ISO-8859-1 gives one byte per character.
 */
package org.ldautomation.ksenia.section.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A text field of a fixed number of bytes, padded with spaces.
 */
public class StringSubSection extends SubSection {

    private final int length;
    private String text;

    public StringSubSection(int length, String text) {
        this.length = length;
        setText(text);
    }

    public StringSubSection(int length) {
        this(length, "");
    }

    public void writeSubDataToBuffer(OutputStream out) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void readSubDataFromBuffer(InputStream in) throws IOException {
        // Throws EOFException when fewer than length bytes remain.
        text = new String(readFully(in, length), StandardCharsets.ISO_8859_1);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        // Pads on the right, then cuts: with length 8, "ab" becomes "ab" plus six spaces and
        // "0123456789" becomes "01234567".
        String padded = String.format("%-" + length + "s", text);
        this.text = padded.substring(0, length);
    }
}
