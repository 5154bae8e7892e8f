// Stand-in for the installer host's standard message dialog (com.zerog.awt, not served): a modal AWT dialog
// with the message and one button.
package com.zerog.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;

public class ZGStandardDialog extends Dialog {

    private final Button button = new Button("OK");
    private int lastButtonPressed = -1;

    public ZGStandardDialog(Frame owner, String message, String detail) {
        super(owner);
        add(new Label(message), BorderLayout.CENTER);
        add(button, BorderLayout.SOUTH);
        button.addActionListener(e -> {
            lastButtonPressed = 1;
            setVisible(false);
        });
        pack();
    }

    public void setDefaultButtonLabel(String label) {
        button.setLabel(label);
        pack();
    }

    public int getLastButtonPressed() {
        return lastButtonPressed;
    }
}
