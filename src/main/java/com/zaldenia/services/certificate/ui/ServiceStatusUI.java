/*
 * Shows the certificate table in a scroll pane above a close button, stacked vertically with
 * 5-pixel gaps and a 5-pixel border, and centered on screen at a minimum of 640 by 480. The close
 * button only hides the frame.
 */
package com.zaldenia.services.certificate.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceStatusUI extends JFrame {

    private static final Logger logger = LoggerFactory.getLogger(ServiceStatusUI.class);

    /**
     * Any exception thrown while CertificateTable loads certificates propagates, and no window is
     * created.
     */
    public ServiceStatusUI(final String title) throws Exception {
        super(title);

        this.setMinimumSize(new Dimension(640, 480));

        CertificateTable certificateTable = new CertificateTable();
        JScrollPane scrollPane = new JScrollPane(certificateTable);
        // BoxLayout on the Y axis lines children up by alignmentX, so the scroll pane and button
        // share right alignment and their edges line up.
        scrollPane.setAlignmentX(Component.RIGHT_ALIGNMENT);

        JButton closeButton = new JButton("Cerrar");
        closeButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding keeps the frame and its table in memory. Disposal is left to the owner.
                setVisible(false);
            }
        });

        Container pane = getContentPane();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        pane.add(Box.createRigidArea(new Dimension(0, 5)));
        pane.add(scrollPane);
        pane.add(Box.createRigidArea(new Dimension(0, 5)));
        pane.add(closeButton);

        // Pressing Enter anywhere in the window triggers the close button.
        this.getRootPane().setDefaultButton(closeButton);
        this.getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // The frame is packed before it is positioned so the centering uses the final size. A null
        // reference component centers it on the screen.
        this.pack();
        this.setLocationRelativeTo(null);
    }
}
