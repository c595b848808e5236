package com.adobe.coldfusion.connector.util.ui;

import java.awt.Cursor;

import javax.swing.JFrame;

/**
 * A frame that shows the wait cursor while it is busy.
 */
public class BusyJFrame extends JFrame {
  public BusyJFrame(String title) {
    super(title);
  }

  public void setBusy(boolean busy) {
    // Only this frame's cursor changes; like other Swing calls, make it on the event thread.
    setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
  }
}
