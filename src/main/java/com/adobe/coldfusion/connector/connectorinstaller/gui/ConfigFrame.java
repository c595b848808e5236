/*
 * Builds and runs the Swing main window that lists installed web server connector configurations
 * and lets the user add, upgrade or remove them. At startup, entries are read from a
 * PropertyFileEditor, sorted, and passed through addConfig. addConfig fills two parallel
 * collections: listModel holds the display text and configList holds the WebServerInfo for the
 * same row index. Add opens AddConfigDialog, while Upgrade and Remove run on their own threads
 * over the selected indices. Remove deletes each handled row from both collections. The static run
 * method sets the look and feel, builds the frame, centres it and shows it.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.CIUtil;
import com.adobe.coldfusion.connector.connectorinstaller.ConnectorInstallerException;
import com.adobe.coldfusion.connector.connectorinstaller.PropertyFileEditor;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInstaller;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerState;
import com.adobe.coldfusion.connector.connectorinstaller.Win32Handler;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.ui.BusyJFrame;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The main frame for the Connector Installer GUI application
 *
 **/


public class ConfigFrame extends BusyJFrame {

    // GUI strings in ResBundle
    private static final String WINDOW_TITLE = RB.getString(ConfigFrame.class, "Frame.WindowTitle");
    private static final String CONFIG_PANEL_TITLE = RB.getString(ConfigFrame.class, "Frame.ConfigPanelTitle");
    private static final String ADD_BUTTON = RB.getString(ConfigFrame.class, "Frame.AddButton");
    private static final String REMOVE_BUTTON = RB.getString(ConfigFrame.class, "Frame.RemoveButton");
    private static final String UPGRADE_BUTTON = RB.getString(ConfigFrame.class, "Frame.UpgradeButton");
    private static final String CANCEL_BUTTON = RB.getString(ConfigFrame.class, "Frame.ExitButton");

    // GUI components and associated static data
    private JButton addButton = new JButton(ADD_BUTTON);
    private JButton removeButton = new JButton(REMOVE_BUTTON);
    private JButton upgradeButton = new JButton(UPGRADE_BUTTON);
    private JButton cancelButton = new JButton(CANCEL_BUTTON);
    private DefaultListModel listModel = new DefaultListModel();
    private JList list = new JList(listModel);
    private DefaultListSelectionModel listSelectionModel = new DefaultListSelectionModel();

    /**
     * Row i of listModel and element i of configList describe the same configuration. The upgrade
     * and remove threads look up WebServerInfo by list index, so every insert and removal must
     * touch both collections.
     */
    private ArrayList configList = new ArrayList(5); // List of webserver configurations currently installed, kept in sync with JList

    /**
     * Constructor for app's main frame.
     */
    public ConfigFrame() throws Exception {
        super(WINDOW_TITLE);

        // Closing the window ends the whole JVM, the same as the exit button.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Prevent multiple instances of the interface when IIS is supported.
        WebServerInfo wsi = new WebServerInfo();
        // When IIS is a supported web server, the frame is only built if a Win32Handler can be
        // created. If creating it throws, the user sees a warning and the constructor throws, so
        // run never shows the frame.
        if (wsi.isSupportedWebServer("IIS")) {
            try {
                Win32Handler w32h = new Win32Handler();
            } catch (Exception e) {
                CIGuiUtil.showWarningMessage(this, RB.getString(this, "CIGui.AnotherInstanceRunning"));
                throw new ConnectorInstallerException(RB.getString(this, "CIGui.AnotherInstanceRunning"));
            }
        }
        Container c = getContentPane();
        c.setLayout(new BorderLayout(5, 0));
        GridBagLayout gb = new GridBagLayout();
        c.setLayout(gb);
        GridBagConstraints gc = new GridBagConstraints();
        // Internal padding and horizontal fill apply to both panels. The 10-pixel top and bottom
        // insets separate the list panel from the buttons panel and are reset to zero at 104.
        gc.ipady = 10;
        gc.ipadx = 10;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.insets = new Insets(10, 0, 10, 0);

        // Building the config panel reads the property file and fills the list, so the entries
        // already exist before listeners are registered and the window is packed.
        JPanel jp1 = getConfigPanel();
        gc.gridy = 1;
        gc.anchor = GridBagConstraints.EAST;
        gb.setConstraints(jp1, gc);
        c.add(jp1);

        JPanel jp2 = getButtonsPanel();
        gc.gridy = 2;
        gc.insets = new Insets(0, 0, 0, 0);
        gb.setConstraints(jp2, gc);
        c.add(jp2);

        addUIListeners();
        // Pressing Enter activates the exit button, which calls System.exit.
        getRootPane().setDefaultButton(cancelButton);
        pack();
    }

    /**
     * Panel containing the ConfigFrame buttons
     */
    private JPanel getButtonsPanel() {
        // Create buttons panel
        JPanel p = new JPanel();
        p.add(addButton);
        p.add(upgradeButton);
        p.add(removeButton);
        p.add(cancelButton);

        return (p);
    }

    /**
     * Panel containing the web server configuration list
     */
    private JPanel getConfigPanel() {
        // Create configuration panel
        JPanel p = new JPanel();

        CIGuiUtil.SetTitledBorder(p, CONFIG_PANEL_TITLE);
        p.setLayout(new BorderLayout());
        // getConfigList fills listModel and returns the same list field, configured with its
        // selection model and border.
        list = getConfigList();
        p.add(new JScrollPane(list), BorderLayout.CENTER);

        // With three stored configurations the list shows 3 rows, and with eight it shows 5 and
        // scrolls. With none, the visible row count is 0.
        int v = Math.min(list.getModel().getSize(), 5);   // Set number of visible rows to current list size, up to 5
        list.setVisibleRowCount(v);

        return (p);
    }

    /**
     * Add an entry to the GUI's list of installed configurations.
     * <p>
     * A variation on addConfig with extra control over highlighing the new entry.
     */
    void addConfig(WebServerInfo wsi, String connector, String str, boolean selectAdded) throws ConnectorInstallerException {

        // Entries are appended, so the new row is the model's last index. Remove and Upgrade are
        // enabled by hand because a row is now selected.
        addConfig(wsi, connector, str);
        if (selectAdded) {
            list.setSelectedIndex(listModel.getSize() - 1);
            removeButton.setEnabled(true);
            upgradeButton.setEnabled(true);
        }
        int v = Math.min(list.getModel().getSize(), 5);   // Set number of visible rows to current list size, up to 5
        list.setVisibleRowCount(v);
    }

    /**
     * Add an entry to the GUI's list of installed configurations.
     */
    void addConfig(WebServerInfo wsi, String connector, String str) throws ConnectorInstallerException {

        // The display text takes the form "[ connector:str ] <display name> : <dir>". For
        // connector "a" and str "b" this gives "[ a:b ] ...". Null parts become empty strings,
        // giving "[ : ] ...". Apache entries also get the virtual host in parentheses.
        String instance = wsi.formatWebServerDir();
        String strAdd = "";
        if (connector == null) {
            connector = "";
        }
        if (str == null) {
            str = "";
        }
        strAdd = "[ " + connector + ":" + str + " ] " + wsi.getWebServerDisplay() + " : " + instance;
        if (wsi.getWebServer().equals("Apache")) {
            strAdd += " (" + wsi.getApacheVirtualHost() + ")";
        }

        // Keep items unique in the list
        if (listModel.contains(strAdd)) {
            return;
        }

        listModel.addElement(strAdd);
        configList.add(wsi);

        // The window is re-packed so its size follows the new content.
        pack();
    }

    /**
     * List with connector properties from property file..
     */
    private JList getConfigList() {
        // The list starts with nothing selected, so both actions that need a selection begin
        // disabled.
        removeButton.setEnabled(false);
        upgradeButton.setEnabled(false);
        try {
            PropertyFileEditor pfe = new PropertyFileEditor();
            ArrayList x = new ArrayList();
            Object o[];
            // Each entry is an Object[] holding a WebServerInfo, a connector string and a further
            // string, in the same order that addConfig takes them at 231. Reading stops when
            // nextFullEntry returns null.
            while ((o = pfe.nextFullEntry()) != null) {
                x.add(o);
            }
            if (x.size() != 0) {
                // Entries are ordered case-insensitively by "webserver dir". Within the same web
                // server type, an entry whose dir equals the IIS all-sites tag sorts first. Any
                // exception inside the comparison makes the two entries compare as equal.
                Collections.sort(x, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        try {
                            Object[] s1 = (Object[]) o1;
                            Object[] s2 = (Object[]) o2;
                            WebServerInfo w1 = (WebServerInfo) s1[0];
                            WebServerInfo w2 = (WebServerInfo) s2[0];
                            String k1 = w1.getWebServer() + " " + w1.formatWebServerDir();
                            String k2 = w2.getWebServer() + " " + w2.formatWebServerDir();
                            if (w1.getWebServer().equals(w2.getWebServer())) {
                                if (w1.formatWebServerDir().equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"))) {
                                    return -1;
                                }
                                if (w2.formatWebServerDir().equals(RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag"))) {
                                    return 1;
                                }
                            }
                            return k1.toLowerCase().compareTo(k2.toLowerCase());
                        } catch (Exception e) {
                        }
                        return 0;
                        // treat as equal
                    }
                });
                for (int i = 0; i < x.size(); i++) {
                    Object[] e = (Object[]) x.get(i);
                    addConfig((WebServerInfo) e[0], (String) e[1], (String) e[2]);
                }
            }
        } catch (Exception e) {
        }

        // Multiple interval selection lets the user upgrade or remove several configurations in
        // one action.
        listSelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setSelectionModel(listSelectionModel);
        list.setBorder(new javax.swing.border.EtchedBorder());

        return (list);
    }

    /**
     * Registers callback listeners for UI components
     */
    private void addUIListeners() {
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The selection is cleared, and the frame's busy state is set before the add
                // dialog opens.
                listSelectionModel.clearSelection();
                setBusy(true);
                AddConfigDialog config = new AddConfigDialog(ConfigFrame.this);
                config.setLocationRelativeTo(ConfigFrame.this);
                config.setVisible(true);
            }
        });

        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The user's yes or no answer is passed to the remove thread as its backup flag,
                // and from there to removeConnector.
                boolean response = CIGuiUtil.showConfirmationMessage(ConfigFrame.this, RB.getString(ConfigFrame.this, "Remove.ConfirmBackup"));
                new RemoveSelectedConfigThread(response).start();
            }
        });

        upgradeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Upgrading runs on a separate thread. The selection is read when the thread
                // starts running.
                new UpgradeSelectedConfigThread().start();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The exit button ends the process with status 1.
                System.exit(1);
            }
        });

        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Events fired while the selection is still changing, such as during a mouse drag,
                // are ignored. The buttons are updated only once the selection settles.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                // Reflect empty selection in GUI
                ConfigFrame.this.removeButton.setEnabled(!ConfigFrame.this.list.isSelectionEmpty());
                ConfigFrame.this.upgradeButton.setEnabled(!ConfigFrame.this.list.isSelectionEmpty());
            }
        });

    }

    /**
     * Main routine for the Connector Installer GUI.
     */
    public static void run() throws Exception {
        PrintStream oldErr = null;
        PrintStream tempSysErr = null;
        File tempFile = null;

        // A '/' separator is taken to mean Unix. There, stderr goes to a temp file while the look
        // and feel is set and the frame is built, then it is restored and the file deleted at 315.
        if (File.separatorChar == '/') { // on Unix, redirect syserr temporarily while constructing GUI
            oldErr = System.err;
            tempFile = File.createTempFile("syserr", "log");
            tempSysErr = new PrintStream(new FileOutputStream(tempFile));
            System.setErr(tempSysErr);
        }

        try {
            // If the system look and feel or the UI properties can't be applied, the exception is
            // ignored and the frame is built with whatever look and feel is in effect.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            CIGuiUtil.setUIProperties();
        } catch (Exception ex) {
        }

        ConfigFrame mainFrame = new ConfigFrame();

        // On Unix, restore stderr and remove temp file
        if (File.separatorChar == '/') {
            System.setErr(oldErr);
            tempSysErr.close();
            tempFile.delete();
        }

        CIGuiUtil.centerWindow(mainFrame);
        mainFrame.setVisible(true);
    }

    /**
     * ConfigFrame's Upgrade Web Server thread class.
     */

    private class UpgradeSelectedConfigThread extends Thread {

        public void run() {
            // Indices are read from the current selection. Each index maps to the WebServerInfo at
            // the same position in configList.
            int[] selected = list.getSelectedIndices();
            if (selected.length == 0) { // sanity check and GUI tidyness
                CIGuiUtil.showWarningMessage(ConfigFrame.this, RB.getString(ConfigFrame.this, "CIGui.SelectionEmpty"));
                return;
            }
            setBusy(true);
            WebServerInstaller installer = null;
            WebServerState state = null;
            // Selected configurations are upgraded in ascending order. The web server's current
            // running state decides the flag passed to upgradeConnector. A failure clears busy,
            // shows a warning and moves on to the next selection.
            for (int i = 0; i <= selected.length - 1; i++) {
                WebServerInfo wsi = (WebServerInfo) configList.get(selected[i]);
                try {
                    installer = WebServerInstaller.createObject(wsi);
                    state = installer.getStateWS();
                    installer.upgradeConnector(state.isStarted());
                } catch (Exception e) {
                    setBusy(false);
                    CIGuiUtil.showWarningMessage(ConfigFrame.this, e);
                }
            }
            setBusy(false);
            // For a single upgrade, state is the last one read. A known, non-stopped state shows
            // the running-server message only when isStarted is true. A null, unknown or stopped
            // state shows the plain one-server message.
            if (selected.length == 1) { //upgrading one web server.
                if (state != null && !state.isUnknown() && !state.isStopped()) {
                    if (state.isStarted()) {
                        CIGuiUtil.showMessage(ConfigFrame.this, RB.getString(this, "Upgrade.OneRunningWebServer"));
                    }
                } else {
                    CIGuiUtil.showMessage(ConfigFrame.this, RB.getString(this, "Upgrade.OneWebServer"));
                }
            } else if (selected.length > 1) { //multi selection.
                CIGuiUtil.showMessage(ConfigFrame.this, RB.getString(this, "Upgrade.MultiWebServers"));
            }
            // The selection is cleared after the upgrade. The selection listener then disables
            // Remove and Upgrade.
            list.clearSelection();
            pack();
        }
    }

    /**
     * ConfigFrame's Remove Web Server thread class.
     */
    private class RemoveSelectedConfigThread extends Thread {

        /**
         * When true, removeConnector is asked to keep a backup. The no-argument constructor
         * defaults this to true.
         */
        final boolean backup;

        RemoveSelectedConfigThread(boolean backup) {
            this.backup = backup;
        }

        RemoveSelectedConfigThread() {
            this.backup = true;
        }

        public void run() {
            int[] selected = list.getSelectedIndices();
            if (selected.length == 0) { // sanity check and GUI tidyness
                CIGuiUtil.showWarningMessage(ConfigFrame.this, RB.getString(ConfigFrame.this, "CIGui.SelectionEmpty"));
                return;
            }
            setBusy(true);
            WebServerInstaller installer = null;
            WebServerState state = null;
            // Indices are handled from highest to lowest so each removal leaves the lower indices
            // still pointing at the right rows. For a selection of {1, 3}, row 3 is removed first,
            // then row 1. In ascending order, index 3 would name what was row 4.
            for (int i = selected.length - 1; i >= 0; i--) {
                WebServerInfo wsi = (WebServerInfo) configList.get(selected[i]);
                String cfPath;
                // The cf_scripts path starts three levels above the jar directory, then adds the
                // instance name, wwwroot and cf_scripts. For a jar dir of /a/b/c/d this gives
                // /a/<instance>/wwwroot/cf_scripts.
                cfPath = (new File(CIUtil.getJarDir())).getParentFile().getParentFile().getParent() + File.separator + wsi.getInstancename() + File.separator
                        + "wwwroot" + File.separator + "cf_scripts";
                wsi.setCfscriptsPath(cfPath);
                try {
                    installer = WebServerInstaller.createObject(wsi);
                    state = installer.getStateWS();
                    installer.removeConnector(state.isStarted(), backup);
                    // The row is removed from both collections only after removeConnector returns.
                    // A failed removal leaves the entry listed, with both collections still
                    // aligned.
                    listModel.remove(selected[i]);
                    configList.remove(selected[i]);
                } catch (Exception e) {
                    setBusy(false); // stop progress indicator immediately
                    CIGuiUtil.showWarningMessage(ConfigFrame.this, e);
                }
            }
            int v = Math.min(list.getModel().getSize(), 5);   // Set number of visible rows to current list size, up to 5
            list.setVisibleRowCount(v);
            setBusy(false);
            // The final message follows the same rules as the upgrade thread. For one removal it
            // depends on the state last read, and for several it is a single summary message.
            if (selected.length == 1) { //removing one web server.
                if (state != null && !state.isUnknown() && !state.isStopped()) {
                    if (state.isStarted()) {
                        CIGuiUtil.showMessage(ConfigFrame.this, RB.getString(this, "Remove.OneRunningWebServer"));
                    }
                } else {
                    CIGuiUtil.showMessage(ConfigFrame.this, RB.getString(this, "Remove.OneWebServer"));
                }
            } else if (selected.length > 1) { //multi selection.
                CIGuiUtil.showMessage(ConfigFrame.this, RB.getString(this, "Remove.MultiWebServers"));
            }
            // The buttons are disabled directly because the removed rows can no longer be
            // selected.
            removeButton.setEnabled(false);
            upgradeButton.setEnabled(false);
            pack();
        }
    }
}
