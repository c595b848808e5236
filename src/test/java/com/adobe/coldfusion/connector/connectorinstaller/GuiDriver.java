package com.adobe.coldfusion.connector.connectorinstaller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Starts the installer with no arguments, as users start the GUI, in a JVM that loads it from the
 * laid-out wsconfig.jar, then acts on its windows as a user would. Each argument is one step:
 * click:TEXT, set:FIELD=VALUE (types into a text field of the dialog in front and presses Enter),
 * choose:FIELD=ITEM, check:FIELD, enabled:FIELD, select:ROW, answer:BUTTON (prints the message of the question
 * or message box in front, then presses the button), rows, buttons, busy, closed (waits for the
 * dialogs to close), shot:FILE.
 */
public class GuiDriver {
    public static void main(String[] steps) throws Exception {
        try {
            run(steps);
        } finally {
            // Exits in any case, since the Swing event thread would otherwise keep the JVM
            // running.
            System.exit(0);
        }
    }

    private static void run(String[] steps) throws Exception {
        ConnectorInstaller.main(new String[0]);
        for (String step : steps) {
            // "choose:box=Apache" splits into name choose, key box and value Apache; "rows" gives
            // an empty arg, key and value.
            String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
            String arg = step.substring(name.length()).replaceFirst("^:", "");
            String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
            // A value may itself hold '=', since only the first one splits.
            String value = arg.substring(key.length()).replaceFirst("^=", "");
            switch (name) {
            case "click":
                AbstractButton b = waitFor(() -> find(front(), AbstractButton.class, arg));
                waitFor(() -> b.isEnabled() ? b : null);
                // Later, so that a modal dialog the click opens does not block this thread; the
                // sleep gives it time to appear.
                SwingUtilities.invokeLater(b::doClick);
                Thread.sleep(500);
                break;
            case "set":
                JTextField f = (JTextField) field(key);
                // The text is set on the event thread before the action fires.
                SwingUtilities.invokeAndWait(() -> f.setText(value));
                // later, so that a message the field's action shows can be answered next
                SwingUtilities.invokeLater(f::postActionEvent);
                break;
            case "choose":
                SwingUtilities.invokeAndWait(() -> ((JComboBox) field(key)).setSelectedItem(value));
                break;
            case "check":
                SwingUtilities.invokeAndWait(((AbstractButton) field(key))::doClick);
                break;
            case "enabled":
                System.out.println(key + " enabled: " + ((Component) field(key)).isEnabled());
                break;
            case "select":
                SwingUtilities.invokeAndWait(() -> list().setSelectedIndex(Integer.parseInt(arg)));
                break;
            case "answer":
                // Waits for a dialog in front, then takes its first JOptionPane.
                JOptionPane pane = waitFor(() -> front() instanceof JDialog ? find(front(), JOptionPane.class, null) : null);
                System.out.println("message: " + pane.getMessage());
                SwingUtilities.invokeLater(find(pane, AbstractButton.class, arg)::doClick);
                // Done once the pane is hidden.
                waitFor(() -> pane.isShowing() ? null : pane);
                break;
            case "rows":
                JList list = list();
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    System.out.println("row: " + list.getModel().getElementAt(i));
                }
                break;
            case "buttons":
                System.out.println("upgrade enabled: " + find(frame(), AbstractButton.class, "Upgrade").isEnabled()
                        + ", remove enabled: " + find(frame(), AbstractButton.class, "Remove").isEnabled());
                break;
            case "busy":
                // Polls until the main frame shows the wait cursor.
                waitFor(() -> frame().getCursor().getType() == Cursor.WAIT_CURSOR ? frame() : null);
                System.out.println("busy");
                break;
            case "closed":
                // Closed means no dialog is left in front of the main frame.
                waitFor(() -> front() == frame() ? frame() : null);
                break;
            case "shot":
                // The pause lets pending painting finish before the whole screen is captured.
                Thread.sleep(500);
                Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
                ImageIO.write(new Robot().createScreenCapture(screen), "png", new File(arg));
                break;
            default:
                throw new IllegalArgumentException(step);
            }
        }
    }

    private static JFrame frame() {
        for (Window w : Window.getWindows()) {
            // The first showing frame, or null when none is showing.
            if (w instanceof JFrame && w.isShowing()) {
                return (JFrame) w;
            }
        }
        return null;
    }

    /** The window in front: the last shown window that is still showing. */
    private static Window front() {
        Window front = null;
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                front = w;
            }
        }
        return front;
    }

    private static JList list() {
        return find(frame(), JList.class, null);
    }

    /** A field of the dialog or frame in front, by its name in the source. */
    private static Object field(String name) {
        try {
            Window w = waitFor(() -> front() instanceof JDialog || front() instanceof JFrame ? front() : null);
            // Walks up the superclasses so that fields declared in a base class are found too;
            // setAccessible reaches private ones.
            for (Class c = w.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(w);
                } catch (NoSuchFieldException e) {
                }
            }
            throw new IllegalArgumentException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first component of the type, with the text when one is given. */
    private static <T> T find(Component c, Class<T> type, String text) {
        if (c == null) {
            return null;
        }
        // A text may be given only for button types, since it is read through AbstractButton.
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
            return type.cast(c);
        }
        // Depth-first, so the first match in component order wins.
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T waitFor(Callable<T> what) throws Exception {
        // 600 tries 100 ms apart, about 60 seconds before timing out.
        for (int i = 0; i < 600; i++) {
            T found = what.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("timed out");
    }
}
