/*
 * Starts a panel program on the default port once, captures ProtocolHelper's log as formatted
 * text, and runs each test together with its setup on the event thread. Setup takes the window
 * singleton, selects its two section nodes, switches to UDP on the default port and clears the
 * log, so each test's log checks see only its own messages. Tests drive the window's private
 * buttons and fields by reflection and check panel round trips, file dumps, search, command and
 * firmware sending.
 */
package org.example.autoupdater.ui;

import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.ldautomation.ksenia.communication.ProtocolHelper;
import org.ldautomation.ksenia.firmware.upgrade.FirmwareUpgrade;
import org.ldautomation.ksenia.section.general.GeneralSection;
import org.ldautomation.ksenia.section.general.StringSubSection;
import org.ldautomation.ksenia.section.general.SubSection;
import org.ldautomation.ksenia.section.general.WordSubSection;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.XMLFileSystem;
import org.openide.nodes.Node;
import static org.junit.Assert.*;

public class AutoUpdaterUITopComponentTest {

    /**
     * Shared by all tests and filled by the handler added in startPanel; cleared in setup and
     * before checks that need a fresh start.
     */
    private static final List<String> log = new ArrayList<String>();
    private static final Logger protocolLog = Logger.getLogger(ProtocolHelper.class.getName());
    private AutoUpdaterUITopComponent tc;
    private Node[] sections;

    @BeforeClass
    public static void startPanel() throws Exception {
        // Read on each search, so the broadcast goes to the loopback address where the started
        // panel listens.
        System.setProperty("autoupdater.broadcast", "127.0.0.1");
        final String[] args = {String.valueOf(ProtocolHelper.DEFAULT_PORT), "target/firmware.bin"};
        Thread panel = new Thread() {
            public void run() {
                try {
                    // Loads the panel class by name and runs its main with the port and the
                    // firmware output path; failures are only printed, so a missing class shows up
                    // later as failing tests.
                    Class.forName("PanelStandIn").getMethod("main", String[].class).invoke(null, (Object) args);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        panel.setDaemon(true);
        panel.start();
        // Gives the panel time to bind its socket before the tests send to it.
        Thread.sleep(300);
        protocolLog.addHandler(new Handler() {
            public void publish(LogRecord r) {
                // MessageFormat fills the {0} placeholders, so entries read like "1 panel(s)
                // found" and compare as plain text.
                log.add(new java.text.MessageFormat(r.getMessage()).format(r.getParameters()));
            }
            public void flush() {
            }
            public void close() {
            }
        });
    }

    /** The window and its outline views are used on the event thread, as in the application. */
    @Rule
    public TestRule onEventThread = (base, description) -> new Statement() {
        public void evaluate() throws Throwable {
            // A one-element array lets the lambda hand back a failure thrown on the event thread;
            // invokeAndWait blocks until the test ends, and the rule wraps the @Before method too.
            Throwable[] failure = {null};
            java.awt.EventQueue.invokeAndWait(() -> {
                try {
                    base.evaluate();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            if (failure[0] != null) {
                throw failure[0];
            }
        }
    };

    @Before
    public void select() throws Exception {
        tc = AutoUpdaterUITopComponent.getDefault();
        sections = tc.getExplorerManager().getRootContext().getChildren().getNodes();
        tc.getExplorerManager().setSelectedNodes(sections);
        ((AbstractButton) field(tc, "cbUDP")).setSelected(true);
        ((JTextField) field(tc, "tfPort")).setText(String.valueOf(ProtocolHelper.DEFAULT_PORT));
        log.clear();
    }

    /**
     * Looks only at fields declared by the object's own class, not inherited ones.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private SubSection sub(int node, int index) {
        return sections[node].getLookup().lookup(GeneralSection.class).getSubSections().get(index);
    }

    private void click(String button) throws Exception {
        ((AbstractButton) field(tc, button)).doClick();
    }

    @Test
    public void windowIsRegisteredAndNamedFromBundle() throws Exception {
        assertEquals("AutoUpdaterUI Window", tc.getName());
        assertEquals("This is a AutoUpdaterUI window", tc.getToolTipText());
        // The debug panel is hidden unless the autoupdater.debug property is true when a window is
        // built; the property is cleared again so later windows stay normal.
        assertFalse(((JPanel) field(tc, "jPanel2")).isVisible());
        assertEquals(2, sections.length);
        System.setProperty("autoupdater.debug", "true");
        assertTrue(((JPanel) field(new AutoUpdaterUITopComponent(), "jPanel2")).isVisible());
        System.clearProperty("autoupdater.debug");

        XMLFileSystem layer = new XMLFileSystem(AutoUpdaterUITopComponent.class.getResource("layer.xml"));
        assertNotNull(layer.findResource("Windows2/Components/AutoUpdaterUITopComponent.settings"));
        assertNotNull(layer.findResource("Windows2/Modes/editor/AutoUpdaterUITopComponent.wstcref"));
        FileObject action = layer.findResource("Actions/Window/org-example-autoupdater-ui-AutoUpdaterUIAction.instance");
        assertSame(tc, action.getAttribute("component"));
    }

    @Test
    public void stateIsWrittenAndReadBackIntoTheSingleton() throws Exception {
        Properties p = new Properties();
        tc.writeProperties(p);
        assertEquals("1.0", p.getProperty("version"));
        // readProperties hands back the singleton, not the new instance it was called on.
        assertSame(tc, new AutoUpdaterUITopComponent().readProperties(p));
        String generated = new String(getClass().getResourceAsStream("/META-INF/generated-layer.xml").readAllBytes());
        assertTrue(generated.contains("-//org.example.autoupdater.ui//AutoUpdaterUI//EN"));
    }

    @Test
    public void initSezioneWritesTheSectionAndReadsItBack() throws Exception {
        tc.initSezione();
        byte[] data = Files.readAllBytes(new File("C:\\ProvaJavaFile.bin").toPath());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Expected file: code word 0x0700, word 1, the 32-byte text, word 2, then four further
        // bytes.
        expected.write(new byte[]{7, 0, 0, 1});
        expected.write("Etichetta di prova           001".getBytes("ISO-8859-1"));
        expected.write(new byte[]{0, 2, 74, 0x55, 74, 0x55});
        assertArrayEquals(expected.toByteArray(), data);

        SubSection[] read = {new WordSubSection((short) 5), new StringSubSection(32), new WordSubSection((short) 7)};
        // The reading section has code 0x0600 yet still takes the data, and the trailing four
        // bytes are left unread.
        new GeneralSection((short) 0x0600).addSubSection(read[0]).addSubSection(read[1]).addSubSection(read[2])
                .readDataFromBuffer(new ByteArrayInputStream(data));
        assertEquals("1", read[0].getText());
        assertEquals("Etichetta di prova           001", read[1].getText());
        assertEquals("2", read[2].getText());
    }

    @Test
    public void shortTextIsPaddedAndReadsBack() {
        GeneralSection section = new GeneralSection((short) 2).addSubSection(new StringSubSection(8, "ab"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        section.writeDataToBuffer(out);
        // Two bytes of code word plus the text padded to 8.
        assertEquals(10, out.size());
        StringSubSection back = new StringSubSection(8);
        new GeneralSection((short) 3).addSubSection(back).readDataFromBuffer(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("ab      ", back.getText());
    }

    @Test
    public void writeThenReadRestoresTheWrittenValues() throws Exception {
        sub(0, 0).setText("0123456789");
        sub(1, 1).setText("5");
        AbstractButton write = (AbstractButton) field(tc, "btnWrite");
        // btnWrite gets a raw mouse-click event here, not doClick.
        write.dispatchEvent(new MouseEvent(write, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        sub(0, 0).setText("changed");
        sub(1, 1).setText("9");
        click("btnRead");
        // The read replaces the local changes with what the panel stored; the 10-character text
        // comes back padded to 16.
        assertEquals("0123456789      ", sub(0, 0).getText());
        assertEquals("5", sub(1, 1).getText());
        // The node's property shows the new value after the read.
        assertEquals("5", sections[1].getPropertySets()[0].getProperties()[1].getValue());

        sub(1, 1).setText("9");
        log.clear();
        ((AbstractButton) field(tc, "cbRepeat")).setSelected(true);
        click("btnRead");
        ((AbstractButton) field(tc, "cbRepeat")).setSelected(false);
        assertEquals("5", sub(1, 1).getText());
        // With cbRepeat selected the first log entry is the hex answer: 52 is READ, 0800 the code,
        // then the bytes of "0123".
        assertTrue(log.toString(), log.get(0).startsWith("Answer: 52080030313233"));
    }

    @Test
    public void readOfASectionThePanelDoesNotHold() throws Exception {
        GeneralSection unknown = new GeneralSection((short) 0x0999).addSubSection(new WordSubSection((short) 4));
        tc.getExplorerManager().getRootContext().getChildren().add(new Node[]{new SectionNode(unknown)});
        Node[] all = tc.getExplorerManager().getRootContext().getChildren().getNodes();
        // Only the added node with code 0x0999 is selected, so the single log line is about it.
        tc.getExplorerManager().setSelectedNodes(new Node[]{all[2]});
        click("btnRead");
        // Removed again so later tests still find two nodes.
        tc.getExplorerManager().getRootContext().getChildren().remove(new Node[]{all[2]});
        assertEquals("4", unknown.getSubSections().get(0).getText());
        // toHexString drops leading zeros, hence 0x999 in the message; the value 4 is untouched
        // because the answer did not start with READ.
        assertEquals("[The panel holds no section 0x999]", log.toString());
    }

    @Test
    public void unreachablePanelEndsInALoggedTimeout() throws Exception {
        ((JTextField) field(tc, "tfPort")).setText("9");
        click("btnRead");
        // Nothing answers on port 9, so each of the two sections logs one timeout warning.
        assertEquals(2, log.size());
        assertTrue(log.get(0).startsWith("Timeout"));
    }

    @Test
    public void fileDebugListsTheNodesAndDumpsBothFiles() throws Exception {
        click("btnFileDebug");
        assertEquals(2, ((JTextArea) field(tc, "jTextArea1")).getText().split("\n").length);
        byte[] write = Files.readAllBytes(new File("C:\\ProvaProtocolloWrite.bin").toPath());
        // The first frame is W, code word, a 16-byte text and a 2-byte word; the second is W, code
        // word and 33 bytes of subsections.
        assertEquals(1 + 2 + 16 + 2 + 1 + 2 + 32 + 1, write.length);
        // Each read frame is R plus its code, here 0x0800 and 0x0801.
        assertArrayEquals(new byte[]{ProtocolHelper.READ, 8, 0, ProtocolHelper.READ, 8, 1}, Files.readAllBytes(new File("C:\\ProvaProtocolloRead.bin").toPath()));
    }

    @Test
    public void commandIsAnsweredAndSerialIsRefused() throws Exception {
        click("jButton1");
        // 41 is ACK, followed by a zero byte.
        assertTrue(log.toString(), log.get(0).startsWith("Command answer: 4100"));
        ((AbstractButton) field(tc, "cbUDP")).setSelected(false);
        // With cbUDP cleared the click must throw UnsupportedOperationException, which doClick
        // passes up from the handler.
        try {
            click("jButton1");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void ethernetSearchFindsThePanel() throws Exception {
        click("jButton2");
        assertEquals("Panel found at /127.0.0.1", log.get(0));
        assertEquals("1 panel(s) found", log.get(1));
    }

    @Test
    public void firmwareIsSentInChunksAndAMissingFileIsReported() throws Exception {
        FirmwareUpgrade form = new FirmwareUpgrade();
        // A fixed seed gives the same 30000 bytes on each run: 30 chunks, the last of 304 bytes.
        byte[] image = new byte[30000];
        new java.util.Random(1).nextBytes(image);
        File file = new File("target/image.bin");
        Files.write(file.toPath(), image);
        ((JTextField) field(form, "tfFile")).setText(file.getPath());
        ((AbstractButton) field(form, "btnUpgrade")).doClick();
        assertEquals("30,000 bytes sent", ((JLabel) field(form, "lblResult")).getText());
        // The file given to the panel at startup must hold exactly the image.
        assertArrayEquals(image, Files.readAllBytes(new File("target/firmware.bin").toPath()));

        ((JTextField) field(form, "tfFile")).setText("target/missing.bin");
        log.clear();
        ((AbstractButton) field(form, "btnUpgrade")).doClick();
        assertEquals("No such file: target/missing.bin", ((JLabel) field(form, "lblResult")).getText());
        // A missing file stops before ProtocolHelper is reached, so nothing is logged.
        assertTrue(log.isEmpty());
    }
}
