/*
 * Keeps a signed 16-bit value written as two bytes, high first; the static helpers also write and
 * read the code word of each section.
 */
package org.ldautomation.ksenia.section.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A 16-bit word, written high byte first like every word of the protocol.
 */
public class WordSubSection extends SubSection {

    private short value;

    public WordSubSection(short value) {
        this.value = value;
    }

    static void writeWord(OutputStream out, short word) throws IOException {
        // write keeps the low 8 bits of its int: 0x0600 gives 06 00, and -1 gives FF FF.
        out.write(word >> 8);
        out.write(word);
    }

    static short readWord(InputStream in) throws IOException {
        byte[] b = readFully(in, 2);
        // Masking stops sign extension: bytes FF 80 give 0xFF80, which the cast turns into -128.
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    public void writeSubDataToBuffer(OutputStream out) throws IOException {
        writeWord(out, value);
    }

    public void readSubDataFromBuffer(InputStream in) throws IOException {
        value = readWord(in);
    }

    public String getText() {
        return Short.toString(value);
    }

    public void setText(String text) {
        value = Short.parseShort(text.trim());
    }
}
