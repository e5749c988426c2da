/*
 * Wraps one section as a leaf node whose lookup holds that section, named by its code in hex, with
 * one editable string property per subsection. The node listens to the section, so when a read
 * replaces the values it rebuilds its sheet and the property view shows them.
 */
package org.example.autoupdater.ui;

import java.lang.reflect.InvocationTargetException;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import org.ldautomation.ksenia.section.general.GeneralSection;
import org.ldautomation.ksenia.section.general.SubSection;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.lookup.Lookups;

/**
 * A node of the panel tree that carries one section in its lookup and shows its subsections as
 * editable properties, refreshed when the section is read.
 */
class SectionNode extends AbstractNode implements ChangeListener {

    SectionNode(GeneralSection section) {
        super(Children.LEAF, Lookups.singleton(section));
        // Four hex digits with leading zeros: code 0x0800 gives "0x0800", code 9 gives "0x0009".
        setName(String.format("0x%04X", section.getCode()));
        section.addChangeListener(this);
    }

    @Override
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        for (final SubSection sub : getLookup().lookup(GeneralSection.class).getSubSections()) {
            // Each property reads and writes the subsection's live text; setText on a word or byte
            // subsection throws NumberFormatException for text that is not a number.
            sheet.get(Sheet.PROPERTIES).put(new PropertySupport.ReadWrite<String>(sub.getName(), String.class, sub.getName(), null) {
                public String getValue() {
                    return sub.getText();
                }

                public void setValue(String value) throws IllegalArgumentException {
                    sub.setText(value);
                }
            });
        }
        return sheet;
    }

    public void stateChanged(ChangeEvent e) {
        setSheet(createSheet());
    }
}
