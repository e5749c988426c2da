package org.ldautomation.ksenia.section.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.swing.event.ChangeListener;
import org.openide.util.ChangeSupport;
import org.openide.util.Exceptions;

/**
 * A section of the panel's data: its code word, then its subsections in the order added.
 */
public class GeneralSection {

    /**
     * The code is the first word of every frame this section writes.
     */
    private final short code;
    private final List<SubSection> subSections = new ArrayList<SubSection>();
    private final ChangeSupport changes = new ChangeSupport(this);

    public GeneralSection(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }

    /**
     * The order of adding is the order on the wire, and the method returns this so calls can
     * chain.
     */
    public GeneralSection addSubSection(SubSection sub) {
        subSections.add(sub);
        return this;
    }

    /**
     * This returns the first subsection with that name, or null when none matches.
     */
    public SubSection getSubSection(String name) {
        for (SubSection sub : subSections) {
            if (sub.getName().equals(name)) {
                return sub;
            }
        }
        return null;
    }

    /**
     * This is the live list rather than a copy, so any change to it changes what is written and
     * read.
     */
    public List<SubSection> getSubSections() {
        return subSections;
    }

    public void writeDataToBuffer(OutputStream out) {
        try {
            WordSubSection.writeWord(out, code);
            for (SubSection sub : subSections) {
                sub.writeSubDataToBuffer(out);
            }
        } catch (IOException ex) {
            // An IOException is printed, not thrown, so callers keep whatever bytes were written
            // before it.
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Reads what writeDataToBuffer writes. The code word is passed over, not compared, so a section
     * can take another one's data, as initSezione does.
     */
    public void readDataFromBuffer(InputStream in) {
        try {
            WordSubSection.readWord(in);
            for (SubSection sub : subSections) {
                sub.readSubDataFromBuffer(in);
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        // The change fires even when the read stopped partway, so listeners refresh with the
        // values read so far.
        changes.fireChange();
    }

    /** Listeners learn that readDataFromBuffer has replaced the values. */
    public void addChangeListener(ChangeListener listener) {
        changes.addChangeListener(listener);
    }
}
