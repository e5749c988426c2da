/*
 * Lays out a form for a file path, an address and a port; the button reads the whole file and
 * hands it to the shared ProtocolHelper, which sends it chunk by chunk, then the result label
 * shows the byte count, a no-answer message or the error text. The button handler runs on the
 * event thread and returns only after the last chunk is answered or one is not. Configuring the
 * helper here resets its node lookup to empty for every other user.
 */
package org.ldautomation.ksenia.firmware.upgrade;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.ldautomation.ksenia.communication.ProtocolHelper;
import org.openide.awt.Mnemonics;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

/**
 * Form that sends a firmware file to the panel at the given IP and port, and shows the outcome.
 */
public class FirmwareUpgrade extends JPanel {

    /**
     * Built by initComponents, which the constructor runs first; the button handler relies on all
     * of them being set.
     */
    private JButton btnUpgrade;
    private JLabel lblFile;
    private JLabel lblIP;
    private JLabel lblPort;
    private JLabel lblResult;
    private JTextField tfFile;
    private JTextField tfIP;
    private JTextField tfPort;

    public FirmwareUpgrade() {
        initComponents();
    }

    /**
     * Generated by the form editor: texts come from the bundle, tfIP and tfPort start with bundle
     * defaults and tfFile starts empty.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        lblFile = new JLabel();
        tfFile = new JTextField();
        lblIP = new JLabel();
        tfIP = new JTextField();
        lblPort = new JLabel();
        tfPort = new JTextField();
        btnUpgrade = new JButton();
        lblResult = new JLabel();

        Mnemonics.setLocalizedText(lblFile, NbBundle.getMessage(FirmwareUpgrade.class, "FirmwareUpgrade.lblFile.text")); // NOI18N
        Mnemonics.setLocalizedText(lblIP, NbBundle.getMessage(FirmwareUpgrade.class, "FirmwareUpgrade.lblIP.text")); // NOI18N
        tfIP.setText(NbBundle.getMessage(FirmwareUpgrade.class, "FirmwareUpgrade.tfIP.text")); // NOI18N
        Mnemonics.setLocalizedText(lblPort, NbBundle.getMessage(FirmwareUpgrade.class, "FirmwareUpgrade.lblPort.text")); // NOI18N
        tfPort.setText(NbBundle.getMessage(FirmwareUpgrade.class, "FirmwareUpgrade.tfPort.text")); // NOI18N
        Mnemonics.setLocalizedText(btnUpgrade, NbBundle.getMessage(FirmwareUpgrade.class, "FirmwareUpgrade.btnUpgrade.text")); // NOI18N
        btnUpgrade.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUpgradeActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Labels form one column and the fields, button and result label another; fields prefer
        // 300 pixels and stretch with the panel width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblFile)
                    .addComponent(lblIP)
                    .addComponent(lblPort))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(tfFile, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .addComponent(tfIP, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .addComponent(tfPort, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .addComponent(btnUpgrade)
                    .addComponent(lblResult, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
                .addContainerGap())
        );
        // One baseline-aligned row per label and field, then the button and the result label, with
        // the slack gathered at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFile)
                    .addComponent(tfFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblIP)
                    .addComponent(tfIP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblPort)
                    .addComponent(tfPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnUpgrade)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblResult)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Reads the whole file and sends it to the panel; a missing file sends nothing. The outcome
     * goes to the result label.
     */
    private void btnUpgradeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUpgradeActionPerformed
        File file = new File(tfFile.getText());
        // isFile is false for a directory as well as a missing path, so both get the message and
        // no frame is sent.
        if (!file.isFile()) {
            lblResult.setText(NbBundle.getMessage(FirmwareUpgrade.class, "FirmwareUpgrade.noFile", file.getPath()));
            return;
        }
        try {
            // The image is held whole in memory; an unreadable file throws IOException, which is
            // shown in the label.
            byte[] image = Files.readAllBytes(file.toPath());
            // An unknown host raises UnknownHostException, an IOException, so it reaches the same
            // catch; an empty field resolves to the loopback address.
            InetAddress add = InetAddress.getByName(tfIP.getText());
            // Text that is not an int goes to the catch; a number outside 0 to 65535 parses but
            // makes every exchange return null, so firmwareToUDP gives -1 and the no-answer text
            // shows.
            int port = Integer.parseInt(tfPort.getText());
            int sent = ProtocolHelper.getDefault(Lookup.EMPTY, false, add, port).firmwareToUDP(image);
            // Example: a 30000-byte file sent in full shows the sent message with 30000; -1 means
            // some chunk got no answer.
            lblResult.setText(sent < 0
                    ? NbBundle.getMessage(FirmwareUpgrade.class, "FirmwareUpgrade.noAnswer")
                    : NbBundle.getMessage(FirmwareUpgrade.class, "FirmwareUpgrade.sent", sent));
        } catch (IOException | NumberFormatException ex) {
            // toString shows the exception class and its message, such as a NumberFormatException
            // for port "abc".
            lblResult.setText(ex.toString());
        }
    }//GEN-LAST:event_btnUpgradeActionPerformed
}
