/*
 * Shows a modal Swing dialog that lets the user edit one WebServerInfo's advanced connector
 * settings, and writes connection-pool values to a config.properties file. The constructor first
 * builds the panels, choosing rows by the web server name ("IIS", "Apache" or "Nginx"). Only then
 * does it attach listeners, because several listeners are added only for fields that a panel
 * builder created. A field left null marks a control that does not exist for the current server,
 * and the OK handler, setBinPath and the listener setup all test those nulls to decide what to
 * read. OK checks paths, parses numbers into wsInfo, saves the properties and disposes the dialog;
 * Cancel and closing the window only dispose it.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.ConnectorInstallerException;
import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Modal dialog bound to one WebServerInfo. Edits are applied to that object in place, so the
 * caller sees them through its own reference after the dialog is disposed; no result is returned.
 */
public class AdvDialog extends JDialog {

    /**
     * Display strings are resolved once, when the class loads, through RB with a class and a key.
     * A few keys are looked up against AddConfigDialog.class instead of this class.
     */
    private  static final String DIALOG_TITLE =
            RB.getString(AdvDialog.class, "Adv.DialogTitle");

    private  static final String ADVANCED_PANEL_TITLE =
            RB.getString(AdvDialog.class, "Adv.AdvancedPanelTitle");

    private  static final String FILE_DIALOG_TITLE =
            RB.getString(AddConfigDialog.class, "Adv.FileDialogTitle");

    private  static final String FILE_DIALOG_BUTTON =
            RB.getString(AddConfigDialog.class, "Adv.FileDialogButton");

    private  static final String ENABLEBUFFER_LABEL =
            RB.getString(AdvDialog.class, "Adv.enableBufferLabel");
    
    private  static final String SKIP_CUSTOM_ERROR_LABEL =
            RB.getString(AdvDialog.class, "Adv.skipCustomErrorLabel");

    private  static final String VERBOSE_LABEL =
            RB.getString(AdvDialog.class, "Adv.VerboseLabel");
    
    private static final String REUSE_LABEL =
            RB.getString(AdvDialog.class, "Adv.ReUseLabel");
    
    private static final String CONNECTION_TIMEOUT_LABEL =
            RB.getString(AdvDialog.class, "Adv.ConnectionTimeout");
    
    private static final String CONNECTION_POOL_SIZE_LABEL =
            RB.getString(AdvDialog.class, "Adv.ConnectionPoolSize");

    private static final String CONNECTION_PANEL_TITLE =
        RB.getString(AdvDialog.class, "Adv.ConnectionPanelTitle");
    
    private static final String APACHE_PANEL_TITLE =
            RB.getString(AdvDialog.class, "Adv.ApachePanelTitle");

    private static final String NGINX_PANEL_TITLE =
            RB.getString(AdvDialog.class, "Adv.NginxPanelTitle");
    
    private static final String REUSE_CONNECTION_PROMPT =
            RB.getString(AdvDialog.class, "Adv.ReUseConnectionPrompt");
    
    private static final String CONNECTION_TIMEOUT_PROMPT =
            RB.getString(AdvDialog.class, "Adv.ConnectionTimeoutPrompt");

    private static final String CONNECTION_POOL_SIZE_PROMPT =
        RB.getString(AdvDialog.class, "Adv.ConnectionPoolSizePrompt");

    private static final String APACHE_BIN_FILE_LABEL =
            RB.getString(AdvDialog.class, "Adv.ApacheBinFileLabel");
    
    private static final String APACHE_BIN_FILE_PROMPT =
            RB.getString(AdvDialog.class, "Adv.ApacheBinFilePrompt");

    private static final String APACHE_SCRIPT_FILE_LABEL =
            RB.getString(AdvDialog.class, "Adv.ApacheScriptFileLabel");
    private static final String APACHE_SCRIPT_FILE_PROMPT =
            RB.getString(AdvDialog.class, "Adv.ApacheScriptFilePrompt");
    
    /**
     * The Apache and Nginx choose buttons both take their text from this AddConfigDialog key.
     */
    private static final String APACHE_CHOOSE_FILE_BUTTON =
            RB.getString(AddConfigDialog.class, "Add.ChooseDirButton");
    
    private static final String NGINX_BIN_FILE_LABEL =
            RB.getString(AdvDialog.class, "Adv.NginxBinFileLabel");
    
    private static final String NGINX_BIN_FILE_PROMPT =
            RB.getString(AdvDialog.class, "Adv.NginxBinFilePrompt");
    
    private static final String NGINX_CHOOSE_FILE_BUTTON =
            RB.getString(AddConfigDialog.class, "Add.ChooseDirButton");
    
    private  static final String OK_BUTTON =
            RB.getString(AdvDialog.class, "Adv.OkButton");

    private  static final String CANCEL_BUTTON =
            RB.getString(AdvDialog.class, "Adv.CancelButton");

    /**
     * Apache path controls, created only by getApachePropertiesPanel, so they stay null for other
     * servers. The script pair is also null unless the file separator is '/'.
     */
    private JTextField apacheBinPathFld;
    private JButton apacheBinChooseFileButton;
    private JTextField apacheScriptPathFld;
    private JButton apacheScriptChooseFileButton;

    /**
     * Nginx path controls; null unless the server is Nginx.
     */
    private JTextField nginxBinPathFld;
    private JButton nginxBinChooseFileButton;
    
    private JCheckBox verboseCheckBox;
    /**
     * Created only for IIS. The OK handler reads these two only in its IIS branch, which relies on
     * that.
     */
    private JCheckBox enableBufferCheckBox;
    private JCheckBox skipCustomErrorCheckBox;
    
    /**
     * Generic fields used by the layout code. For Apache only connectionTimeoutTextFld is set, and
     * for Nginx only reUseConnectionTextFld. For IIS, getWebsiteLoadPanel points all three at the
     * fields of the load level it is building, so once High, Medium and Low are built they refer
     * to the Low fields.
     */
    private JTextField reUseConnectionTextFld;
    private JTextField connectionTimeoutTextFld;
    private JTextField connectionPoolSizeTextFld;
    /**
     * Per-level IIS fields, each set once by getWebsiteLoadPanel and null for other servers.
     */
    private JTextField highReUseConnectionTextFld;
    private JTextField highConnectionTimeoutTextFld;
    private JTextField highConnectionPoolSizeTextFld;
    private JTextField mediumReUseConnectionTextFld;
    private JTextField mediumConnectionTimeoutTextFld;
    private JTextField mediumConnectionPoolSizeTextFld;
    private JTextField lowReUseConnectionTextFld;
    private JTextField lowConnectionTimeoutTextFld;
    private JTextField lowConnectionPoolSizeTextFld;

    /**
     * Supplied by the caller and shared with it. It is set in the constructor before any listener
     * can run, and each choose button reconfigures it before showing it.
     */
    private JFileChooser chooser;

    /**
     * Created with the instance, so getButtonPanel, addUIListeners and the default-button call all
     * work on the same two buttons.
     */
    private JButton okButton = new JButton(OK_BUTTON);
    private JButton cancelButton = new JButton(CANCEL_BUTTON);
    /**
     * Model that fills the controls and that the OK handler writes back to.
     */
    private WebServerInfo wsInfo;

    /**
     * Builds the content in a two-row GridBagLayout: the advanced panel at row 0 and the OK/Cancel
     * buttons at row 1, both filling their cells with 10 pixels of extra vertical padding. The
     * dialog is modal to the parent, so a caller's setVisible(true) blocks until close() disposes
     * it.
     */
    public AdvDialog(Dialog parent, WebServerInfo webServerInfo, JFileChooser chooser) {

        super(parent, true);
        setTitle(DIALOG_TITLE);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.wsInfo = webServerInfo;
        Container contentPane = getContentPane();
        GridBagLayout gridbag = new GridBagLayout();
        contentPane.setLayout(gridbag);
        GridBagConstraints mainConstraints = new GridBagConstraints();
        mainConstraints.fill = GridBagConstraints.BOTH;
        mainConstraints.ipady = 10;
        mainConstraints.ipadx = 0;
        mainConstraints.gridy = 0;
        // The panels must be built before addUIListeners below, because listeners are attached
        // only to the path fields and buttons these builders create.
        JPanel advancedProperttiesPanel = getAdvancedPropertiesPanel();
        mainConstraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(advancedProperttiesPanel, mainConstraints);
        contentPane.add(advancedProperttiesPanel);
        mainConstraints.fill = GridBagConstraints.BOTH;
        mainConstraints.ipady = 10;
        mainConstraints.ipadx = 0;
        JPanel buttonPanel = getButtonPanel();
        mainConstraints.gridy++;
        mainConstraints.anchor = GridBagConstraints.EAST;
        gridbag.setConstraints(buttonPanel, mainConstraints);
        contentPane.add(buttonPanel);
        // Stored before the listeners are added. The choose-button listeners read this field when
        // clicked, not when added.
        this.chooser = chooser;
        addUIListeners();
        // Makes Enter trigger OK from most controls; the Apache bin field has its own Enter
        // listener.
        getRootPane().setDefaultButton(okButton);
        // Sizes the dialog to the preferred sizes of the panels just added.
        pack();
    }

    /**
     * Stacks the rows of the advanced panel in one column, starting at row 1: the verbose
     * checkbox, then the server-specific controls, then the connection panel. One constraints
     * object is reused, so the 3-column span, weight and left inset set here carry over to every
     * later row. Example for IIS: verbose at row 1, buffer at 2, skip-custom-error at 3,
     * connection panel at 4. For Apache or Nginx the server panel sits at 2 and the connection
     * panel at 3.
     */
    private JPanel getAdvancedPropertiesPanel() {

        JPanel advancedPropertyPanel = new JPanel();
        CIGuiUtil.SetTitledBorder(advancedPropertyPanel, ADVANCED_PANEL_TITLE);
        advancedPropertyPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // The initial state comes from wsInfo, so reopening the dialog on the same object shows
        // the values last applied.
        verboseCheckBox = new JCheckBox(VERBOSE_LABEL, wsInfo.isVerboseEnable());
        verboseCheckBox.setBackground(CIGuiUtil.getJRunColor());
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 3;
        c.weightx = 100;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 20, 0 , 10);
        advancedPropertyPanel.add(verboseCheckBox, c);

        // Server names are compared case-sensitively. A name matching none of the three leaves
        // only the verbose checkbox and an empty titled connection panel.
        if (wsInfo.getWebServer().equals("IIS")) {
            enableBufferCheckBox = new JCheckBox(ENABLEBUFFER_LABEL, wsInfo.isBufferEnable());
            enableBufferCheckBox.setBackground(CIGuiUtil.getJRunColor());
            c.gridy++;
            advancedPropertyPanel.add(enableBufferCheckBox, c);
            
            skipCustomErrorCheckBox = new JCheckBox(SKIP_CUSTOM_ERROR_LABEL, wsInfo.isSetSkipCustomErros());
            skipCustomErrorCheckBox.setBackground(CIGuiUtil.getJRunColor());
            c.gridy++;
            advancedPropertyPanel.add(skipCustomErrorCheckBox, c);
        }
        else if (wsInfo.getWebServer().equals("Apache")) {
            JPanel apacheOptionsPanel = getApachePropertiesPanel();
            c.gridy++;
            // The EAST anchor stays set in c for the connection panel added below.
            c.anchor = GridBagConstraints.EAST;
            advancedPropertyPanel.add(apacheOptionsPanel, c);
        }
        else if (wsInfo.getWebServer().equals("Nginx")) {
            JPanel nginxOptionsPanel = getNginxPropertiesPanel();
            c.gridy++;
            c.anchor = GridBagConstraints.EAST;
            advancedPropertyPanel.add(nginxOptionsPanel, c);
        }
        // Added after the server block, so it takes the next free row whichever branch ran.
        JPanel connectionPanel = getConnectionPropertiesPanel();
        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        advancedPropertyPanel.add(connectionPanel, c);
        
        return advancedPropertyPanel;
    }
    
    /**
     * Lays out the connection settings for the current server. IIS gets three nested load panels
     * on rows 2, 3 and 4, since gridy starts at 1 and is incremented before each add. Apache gets
     * one timeout row and Nginx one reuse-count row, each with a right-aligned label in column 1
     * and its field in column 2.
     */
    private JPanel getConnectionPropertiesPanel() {
    	JPanel connectionPanel = new JPanel();
    	CIGuiUtil.SetTitledBorder(connectionPanel, CONNECTION_PANEL_TITLE);
    	connectionPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;
		c.gridy = 1;
		if(wsInfo.getWebServer().equals("IIS")) {
			// Building High, Medium and Low in this order leaves the generic fields on the Low
			// set. The OK handler reads that set for the generic timeout, pool-size and
			// reuse-count setters.
			JPanel highOptionsPanel = getWebsiteLoadPanel("High");
			c.gridx = 1;
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			connectionPanel.add(highOptionsPanel, c);
			
			JPanel mediumOptionsPanel = getWebsiteLoadPanel("Medium");
			c.gridx = 1;
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			connectionPanel.add(mediumOptionsPanel, c);
			
			JPanel lowOptionsPanel = getWebsiteLoadPanel("Low");
			c.gridx = 1;
			c.gridy++;
			c.anchor = GridBagConstraints.EAST;
			connectionPanel.add(lowOptionsPanel, c);
		}
		else if(wsInfo.getWebServer().equals("Apache")) {
			c.gridx = 1;
			JLabel connectionTimeoutLabel = new JLabel(CONNECTION_TIMEOUT_LABEL);
			connectionTimeoutLabel.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
			connectionTimeoutLabel.setText(CONNECTION_TIMEOUT_LABEL);
			// The column count of 25 sets the field's preferred width, which GridBagLayout keeps
			// because fill is NONE.
			connectionTimeoutTextFld = new JTextField(25);
			// Concatenating with the empty string turns the getter's value into the text that the
			// OK handler later parses back with Integer.parseInt.
			connectionTimeoutTextFld.setText(""+wsInfo.getConnectionTimeout());
			connectionTimeoutTextFld.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
			connectionTimeoutTextFld.setSize(20, 20);
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(0, 10, 10, 10);
			connectionPanel.add(connectionTimeoutLabel, c);
			c.gridx = 2;
	        c.anchor = GridBagConstraints.WEST;
	        c.insets = new Insets(0, 0, 10, 0);
	        connectionPanel.add(connectionTimeoutTextFld, c);
		}
		else if(wsInfo.getWebServer().equals("Nginx")) {
			c.gridx = 1;
			JLabel reUseCountLabel = new JLabel(REUSE_LABEL);
			reUseCountLabel.setToolTipText(REUSE_CONNECTION_PROMPT);
			reUseConnectionTextFld = new JTextField(25);
			reUseConnectionTextFld.setText(""+wsInfo.getReuseCount());
			reUseConnectionTextFld.setToolTipText(REUSE_CONNECTION_PROMPT);
			reUseConnectionTextFld.setSize(20, 20);
			c.anchor = GridBagConstraints.EAST;
			c.insets = new Insets(0, 10, 10, 10);
			connectionPanel.add(reUseCountLabel, c);
			c.gridx = 2;
	        c.anchor = GridBagConstraints.WEST;
	        c.insets = new Insets(0, 0, 10, 0);
	        c.fill = GridBagConstraints.NONE;
	        connectionPanel.add(reUseConnectionTextFld, c);
		}
    	
		return connectionPanel;
    }
    /**
     * Builds one titled panel for an IIS load level. The switch creates that level's three fields
     * from wsInfo and also points the generic pool-size, reuse and timeout fields at them, so the
     * shared layout code after the switch can add them without knowing the level. Rows are pool
     * size at 1, reuse at 2 and timeout at 3, with labels right-aligned in column 1 and fields
     * left-aligned in column 2. A String switch compares with equals, so only the exact names
     * "High", "Medium" and "Low" match.
     */
    private JPanel getWebsiteLoadPanel(String loadType) {
    	switch(loadType) {
    	case "High":
    		highConnectionPoolSizeTextFld = new JTextField(25);
    		highConnectionPoolSizeTextFld.setText(""+wsInfo.getHighConnectionPoolSize());
    		highConnectionPoolSizeTextFld.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
    		highConnectionPoolSizeTextFld.setSize(20, 20);
    		// Alias for the layout code below; each later level overwrites it.
    		connectionPoolSizeTextFld = highConnectionPoolSizeTextFld;
    		
    		highReUseConnectionTextFld = new JTextField(25);
    		highReUseConnectionTextFld.setText(""+wsInfo.getHighReuseConnections());
    		highReUseConnectionTextFld.setToolTipText(REUSE_CONNECTION_PROMPT);
    		highReUseConnectionTextFld.setSize(20, 20);
    		reUseConnectionTextFld = highReUseConnectionTextFld;
    		
    		highConnectionTimeoutTextFld = new JTextField(25);
    		highConnectionTimeoutTextFld.setText(""+wsInfo.getHighConnectionTimeout());
    		highConnectionTimeoutTextFld.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
    		highConnectionTimeoutTextFld.setSize(20, 20);
    		connectionTimeoutTextFld = highConnectionTimeoutTextFld;
    		break;
    	case "Medium":
    		mediumConnectionPoolSizeTextFld = new JTextField(25);
    		mediumConnectionPoolSizeTextFld.setText(""+wsInfo.getMediumConnectionPoolSize());
    		mediumConnectionPoolSizeTextFld.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
    		mediumConnectionPoolSizeTextFld.setSize(20, 20);
    		connectionPoolSizeTextFld = mediumConnectionPoolSizeTextFld;
    		
    		mediumReUseConnectionTextFld = new JTextField(25);
    		mediumReUseConnectionTextFld.setText(""+wsInfo.getMediumReuseConnections());
    		mediumReUseConnectionTextFld.setToolTipText(REUSE_CONNECTION_PROMPT);
    		mediumReUseConnectionTextFld.setSize(20, 20);
    		reUseConnectionTextFld = mediumReUseConnectionTextFld;
    		
    		mediumConnectionTimeoutTextFld = new JTextField(25);
    		mediumConnectionTimeoutTextFld.setText(""+wsInfo.getMediumConnectionTimeout());
    		mediumConnectionTimeoutTextFld.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
    		mediumConnectionTimeoutTextFld.setSize(20, 20);
    		connectionTimeoutTextFld = mediumConnectionTimeoutTextFld;
    		break;
    	case "Low":
    		lowConnectionPoolSizeTextFld = new JTextField(25);
    		lowConnectionPoolSizeTextFld.setText(""+wsInfo.getLowConnectionPoolSize());
    		lowConnectionPoolSizeTextFld.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
    		lowConnectionPoolSizeTextFld.setSize(20, 20);
    		connectionPoolSizeTextFld = lowConnectionPoolSizeTextFld;
    		
    		lowReUseConnectionTextFld = new JTextField(25);
    		lowReUseConnectionTextFld.setText(""+wsInfo.getLowReuseConnections());
    		lowReUseConnectionTextFld.setToolTipText(REUSE_CONNECTION_PROMPT);
    		lowReUseConnectionTextFld.setSize(20, 20);
    		reUseConnectionTextFld = lowReUseConnectionTextFld;
    		
    		lowConnectionTimeoutTextFld = new JTextField(25);
    		lowConnectionTimeoutTextFld.setText(""+wsInfo.getLowConnectionTimeout());
    		lowConnectionTimeoutTextFld.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
    		lowConnectionTimeoutTextFld.setSize(20, 20);
    		connectionTimeoutTextFld = lowConnectionTimeoutTextFld;
    		break;
    	}
    	// The level name is appended as given, e.g. "Website Load Medium".
    	JPanel loadPanel = new JPanel();
        CIGuiUtil.SetTitledBorder(loadPanel, "Website Load "+loadType);
        loadPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 1;
        JLabel connectionPoolSizeLabel = new JLabel(CONNECTION_POOL_SIZE_LABEL);
        connectionPoolSizeLabel.setToolTipText(CONNECTION_POOL_SIZE_PROMPT);
        connectionPoolSizeLabel.setText(CONNECTION_POOL_SIZE_LABEL);
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 10, 10, 10);
        loadPanel.add(connectionPoolSizeLabel, c);
        c.gridx = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 10, 0);
        loadPanel.add(connectionPoolSizeTextFld, c);
        // Moves to row 2 for the reuse field; the next increment puts the timeout on row 3.
        c.gridy++;
        
        c.gridx = 1;
        JLabel reUseLabel = new JLabel(REUSE_LABEL);
        reUseLabel.setToolTipText(REUSE_CONNECTION_PROMPT);
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 10, 10, 10);
        loadPanel.add(reUseLabel, c);
        c.gridx = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 10, 0);
        loadPanel.add(reUseConnectionTextFld, c);
        
        c.gridx = 1;
        c.gridy++;
        JLabel connectionTimeoutLabel = new JLabel(CONNECTION_TIMEOUT_LABEL);
        connectionTimeoutLabel.setToolTipText(CONNECTION_TIMEOUT_PROMPT);
        connectionTimeoutLabel.setText(CONNECTION_TIMEOUT_LABEL);
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 10, 10, 10);
        loadPanel.add(connectionTimeoutLabel, c);
        c.gridx = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 10, 0);
        loadPanel.add(connectionTimeoutTextFld, c);
        return loadPanel;
    }
    /**
     * Uses JPanel's default flow layout, so the buttons sit side by side with OK first.
     */
    private JPanel getButtonPanel() {

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        return buttonPanel;
    }

    /**
     * Wires all listeners. The window, OK and Cancel listeners are always added. The Enter and
     * choose-file listeners are added only for the fields the panel builders created for this
     * server, which is why the constructor calls this method after building the panels.
     */
    private void addUIListeners() {

        // Closing the window discards the dialog the same way Cancel does, without applying any
        // field.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        // Applies the dialog to wsInfo in stages, and each stage can stop the dialog from closing:
        // the verbose flag, then the paths through setBinPath, then the numbers. Verbose is stored
        // before the path check, so wsInfo keeps it even when a path is rejected and the dialog
        // stays open.
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                wsInfo.setVerboseLogging(verboseCheckBox.isSelected());
                if(setBinPath() == false) return;
                // A null string marks a value whose field does not exist for this server. The
                // parse block below skips it, so wsInfo keeps its current value.
                String reUseCount = null;
                String connectionTimeout = null;
                String connectionPoolSize = null;
                String highConnectionTimeout = null, highReuseConnections = null, highConnectionPoolSize = null;
                String mediumConnectionTimeout = null, mediumReuseConnections = null, mediumConnectionPoolSize = null;
                String lowConnectionTimeout = null, lowReuseConnections = null, lowConnectionPoolSize = null;
                // For IIS the generic fields are the Low fields, because Low is built last. So
                // connectionTimeout, connectionPoolSize and reUseCount hold the same text as the
                // three low values.
                if(wsInfo.getWebServer().equals("IIS")) {
                	wsInfo.setEnableBuffer(enableBufferCheckBox.isSelected());
                    wsInfo.setSetSkipCustomErros(skipCustomErrorCheckBox.isSelected());
                	
                    connectionTimeout = connectionTimeoutTextFld.getText();
                    connectionPoolSize = connectionPoolSizeTextFld.getText();
                    reUseCount = reUseConnectionTextFld.getText();
                    
                    highConnectionTimeout = highConnectionTimeoutTextFld.getText();
                    highConnectionPoolSize = highConnectionPoolSizeTextFld.getText();
                    highReuseConnections = highReUseConnectionTextFld.getText();
                    
                    mediumConnectionTimeout = mediumConnectionTimeoutTextFld.getText();
                    mediumConnectionPoolSize = mediumConnectionPoolSizeTextFld.getText();
                    mediumReuseConnections = mediumReUseConnectionTextFld.getText();
                    
                    lowConnectionTimeout = lowConnectionTimeoutTextFld.getText();
                    lowConnectionPoolSize = lowConnectionPoolSizeTextFld.getText();
                    lowReuseConnections = lowReUseConnectionTextFld.getText();
                }
                else if(wsInfo.getWebServer().equals("Apache")) {
                	connectionTimeout = connectionTimeoutTextFld.getText();
                }
                else if(wsInfo.getWebServer().equals("Nginx")) {
                	reUseCount = reUseConnectionTextFld.getText();
                }
                // All numbers are parsed inside one try, in the order written. Integer.parseInt
                // rejects empty text, surrounding spaces and values outside the int range, e.g.
                // "", " 5" or "2147483648" throw. Values parsed before the failing one are already
                // stored in wsInfo, later ones are not, and the dialog stays open.
                try {
                	if(reUseCount != null) {
	                	wsInfo.setResueCount(Integer.parseInt(reUseCount));
	                }
                	if(connectionTimeout != null) {
                		wsInfo.setConnectionTimeout(Integer.parseInt(connectionTimeout));
                	}
                	if(connectionPoolSize != null) {
                		wsInfo.setConnectionPoolSize(Integer.parseInt(connectionPoolSize));
                	}
                	if(highReuseConnections != null) {
                		wsInfo.setHighReuseConnections(Integer.parseInt(highReuseConnections));
                	}
                	
                	if(highConnectionTimeout != null) {
                		wsInfo.setHighConnectionTimeout(Integer.parseInt(highConnectionTimeout));
                	}
                	
                	if(highConnectionPoolSize != null) {
                		wsInfo.setHighConnectionPoolSize(Integer.parseInt(highConnectionPoolSize));
                	}
                	
                	if(mediumReuseConnections != null) {
                		wsInfo.setMediumReuseConnections(Integer.parseInt(mediumReuseConnections));
                	}
                	
                	if(mediumConnectionTimeout != null) {
                		wsInfo.setMediumConnectionTimeout(Integer.parseInt(mediumConnectionTimeout));
                	}
                	
                	if(mediumConnectionPoolSize != null) {
                		wsInfo.setMediumConnectionPoolSize(Integer.parseInt(mediumConnectionPoolSize));
                	}
                	
                	if(lowReuseConnections != null) {
                		wsInfo.setLowReuseConnections(Integer.parseInt(lowReuseConnections));
                	}
                	
                	if(lowConnectionTimeout != null) {
                		wsInfo.setLowConnectionTimeout(Integer.parseInt(lowConnectionTimeout));
                	}
                	
                	if(lowConnectionPoolSize != null) {
                		wsInfo.setLowConnectionPoolSize(Integer.parseInt(lowConnectionPoolSize));
                	}
                }
                catch(NumberFormatException nfe) {
                	// Returns without saving or closing, so the user can correct the field and
                	// press OK again.
                	CIGuiUtil.showWarningMessage(AdvDialog.this,
                				 "Invalid Input, Please enter a valid number");
                	return;
                }
                // Always writes the nine IIS pool keys, whichever server is selected. The values
                // come from wsInfo, not from the fields, so for Apache or Nginx they are whatever
                // wsInfo already holds.
                OrderedProperties properties = new OrderedProperties();
                properties.setProperty("iis.connectionpool.high", ""+wsInfo.getHighConnectionPoolSize());
                properties.setProperty("iis.maxreuse.high", ""+wsInfo.getHighReuseConnections());
                properties.setProperty("iis.connectionpooltimeout.high", ""+wsInfo.getHighConnectionTimeout());
                
                properties.setProperty("iis.connectionpool.low", ""+wsInfo.getLowConnectionPoolSize());
                properties.setProperty("iis.maxreuse.low", ""+wsInfo.getLowReuseConnections());
                properties.setProperty("iis.connectionpooltimeout.low", ""+wsInfo.getLowConnectionTimeout());
                
                
                properties.setProperty("iis.connectionpool.medium", ""+wsInfo.getMediumConnectionPoolSize());
                properties.setProperty("iis.maxreuse.medium", ""+wsInfo.getMediumReuseConnections());
                properties.setProperty("iis.connectionpooltimeout.medium", ""+wsInfo.getMediumConnectionTimeout());

                FileOutputStream fos = null;
                try {
                    String configPath;
                    // The target depends on the working directory. If it ends with "bin", the file
                    // goes to the sibling lib directory; otherwise it goes into the working
                    // directory itself. Example: /opt/cf/bin gives /opt/cf/lib/config.properties,
                    // and /opt/cf gives /opt/cf/config.properties.
                    String currentPath = System.getProperty("user.dir");
                    File fl = new File(currentPath);
                    if(currentPath.endsWith("bin")) {
                    	configPath = fl.getParent()+ File.separator + "lib" + File.separator + "config.properties";
                    }
                    else {
                    	configPath = currentPath + File.separator + "config.properties";
                    }
                	
                    // FileOutputStream replaces any existing file at this path. A failure to open
                    // or write is shown as a warning. The dialog still closes, and wsInfo keeps the
                    // new values.
                    fos = new FileOutputStream(configPath);
                    properties.store(fos, null);
                }    
                catch (Exception exception) {
                    CIGuiUtil.showWarningMessage(AdvDialog.this, exception);
                }
                finally {
                    // The stream is closed whether or not the write succeeded. A failure to close
                    // is only printed to standard error, not shown to the user.
                    try {
						if(fos != null) fos.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
                }
                close();
            }
        });

        // Cancel only disposes. Nothing has reached wsInfo at this point, because only the OK
        // handler and the setBinPath call it makes write to it.
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        // Enter in the Apache bin field moves focus onward instead of firing the default button.
        // Focus goes to the script field where it exists, on systems whose separator is '/', and
        // otherwise to OK.
        if (apacheBinPathFld != null) {
            apacheBinPathFld.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(apacheScriptPathFld != null)
                        apacheScriptPathFld.requestFocus();
                    else
                        okButton.requestFocus();
                }
            });
        }

        // Each choose button resets file-only mode and the title on the chooser before opening it,
        // because the chooser is shared with the caller and among these buttons. Only an approved
        // choice replaces the field's text; cancelling the chooser leaves the field unchanged.
        if (apacheScriptChooseFileButton != null) {
            apacheScriptChooseFileButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setDialogTitle(FILE_DIALOG_TITLE);
                    chooser.setForeground(CIGuiUtil.getJRunColor());
                    int result = chooser.showDialog(AdvDialog.this, FILE_DIALOG_BUTTON);
                    if (result == JFileChooser.APPROVE_OPTION) {
                        apacheScriptPathFld.setText(chooser.getSelectedFile().getAbsolutePath());
                    }
                }
            });
        }

        if (apacheBinChooseFileButton != null) {
            apacheBinChooseFileButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setDialogTitle(FILE_DIALOG_TITLE);
                    chooser.setForeground(CIGuiUtil.getJRunColor());
                    int result = chooser.showDialog(AdvDialog.this, FILE_DIALOG_BUTTON);
                    if (result == JFileChooser.APPROVE_OPTION) {
                        apacheBinPathFld.setText(chooser.getSelectedFile().getAbsolutePath());
                    }
                }
            });
        }

        // Same pattern for the Nginx bin field. It has no Enter listener, so Enter there reaches
        // the default OK button.
        if (nginxBinChooseFileButton != null) {
            nginxBinChooseFileButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setDialogTitle(FILE_DIALOG_TITLE);
                    chooser.setForeground(CIGuiUtil.getJRunColor());
                    int result = chooser.showDialog(AdvDialog.this, FILE_DIALOG_BUTTON);
                    if (result == JFileChooser.APPROVE_OPTION) {
                        nginxBinPathFld.setText(chooser.getSelectedFile().getAbsolutePath());
                    }
                }
            });
        }
    }

    /**
     * Single exit used by OK, Cancel and the window listener. Disposing releases the dialog and
     * ends the caller's modal wait.
     */
    private void close() {

        dispose();
    }

    /**
     * Builds the Apache rows. Row 1 holds the bin path label, field and choose button. On systems
     * whose file separator is '/', a second row holds the control-script path. The choose buttons
     * get zero margins so they stay compact next to the 25-column field.
     */
    private JPanel getApachePropertiesPanel() {

        JPanel apacheOptionsPanel = new JPanel();
        CIGuiUtil.SetTitledBorder(apacheOptionsPanel, APACHE_PANEL_TITLE);
        apacheOptionsPanel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.gridx = 1;
        c.gridy = 1;
        JLabel binPathLabel = new JLabel(APACHE_BIN_FILE_LABEL);
        binPathLabel.setToolTipText(APACHE_BIN_FILE_PROMPT);
        apacheBinPathFld = new JTextField(25);
        apacheBinPathFld.setText(wsInfo.getApacheBinPath());
        apacheBinPathFld.setToolTipText(APACHE_BIN_FILE_PROMPT);
        apacheBinChooseFileButton = new JButton(APACHE_CHOOSE_FILE_BUTTON);
        apacheBinChooseFileButton.setToolTipText(APACHE_BIN_FILE_PROMPT);
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 10, 10, 10);
        apacheOptionsPanel.add(binPathLabel, c);
        c.gridx = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 10, 0);
        apacheOptionsPanel.add(apacheBinPathFld, c);
        apacheBinChooseFileButton.setMargin(new Insets(0, 0, 0, 0));
        c.gridx = 3;
        c.weightx = 0;
        c.insets = new Insets(0, 5, 10, 10);
        apacheOptionsPanel.add(apacheBinChooseFileButton, c);
        // Guarding on the separator leaves apacheScriptPathFld and its button null on other
        // systems; setBinPath and the Enter listener check for that before use.
        if(File.separatorChar == '/')
        {
            c.gridx = 1;
            c.gridy ++;
            JLabel scriptPathLabel = new JLabel(APACHE_SCRIPT_FILE_LABEL);
            scriptPathLabel.setToolTipText(APACHE_SCRIPT_FILE_PROMPT);
            apacheScriptPathFld = new JTextField(25);
            apacheScriptPathFld.setText(wsInfo.getApacheScriptPath());
            apacheScriptPathFld.setToolTipText(APACHE_SCRIPT_FILE_PROMPT);
            apacheScriptChooseFileButton = new JButton(APACHE_CHOOSE_FILE_BUTTON);
            apacheScriptChooseFileButton.setToolTipText(APACHE_SCRIPT_FILE_PROMPT);
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(0, 10, 10, 10);
            apacheOptionsPanel.add(scriptPathLabel, c);
            c.gridx = 2;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 0, 10, 0);
            apacheOptionsPanel.add(apacheScriptPathFld, c);
            apacheScriptChooseFileButton.setMargin(new Insets(0, 0, 0, 0));
            c.gridx = 3;
            c.weightx = 0;
            c.insets = new Insets(0, 5, 10, 10);
            apacheOptionsPanel.add(apacheScriptChooseFileButton, c);
        }

        return apacheOptionsPanel;
    }
    
    /**
     * Passes the shown bin path, and Apache's control script where its field exists, to wsInfo
     * and reports whether they were accepted. Apache is checked first, but at most one of the two
     * bin fields exists, since only one panel is built per web server. Returns true when neither
     * field exists, as for IIS.
     */
    private boolean setBinPath() {
    	// The script path is applied only after the bin path is accepted, so a rejected bin path
    	// leaves the script path unapplied.
    	if(apacheBinPathFld != null) {
            try {
                wsInfo.setApacheBinPath(apacheBinPathFld.getText());
            }
            catch (ConnectorInstallerException cie) {
                // Focus moves to the rejected field before the warning appears, so the user lands
                // on it when the message closes.
                apacheBinPathFld.requestFocus();
                CIGuiUtil.showWarningMessage(AdvDialog.this, cie);
                return false;
            }
            if(apacheScriptPathFld != null) {
                try {
                    wsInfo.setApacheScriptPath(apacheScriptPathFld.getText());
                }
                catch (ConnectorInstallerException cie) {
                    apacheScriptPathFld.requestFocus();
                    CIGuiUtil.showWarningMessage(AdvDialog.this, cie);
                    return false;
                }
            }
        }
        else if(nginxBinPathFld != null) {
            try {
                wsInfo.setNginxBinPath(nginxBinPathFld.getText());
            }
            catch (ConnectorInstallerException cie) {
                nginxBinPathFld.requestFocus();
                CIGuiUtil.showWarningMessage(AdvDialog.this, cie);
                return false;
            }
        }
    	return true;
    }

    /**
     * Builds a single Nginx row with a label, the bin path field and a choose button, laid out
     * like the Apache bin row; there is no script row.
     */
    private JPanel getNginxPropertiesPanel() {

        JPanel nginxOptionsPanel = new JPanel();
        CIGuiUtil.SetTitledBorder(nginxOptionsPanel, NGINX_PANEL_TITLE);
        nginxOptionsPanel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.gridx = 1;
        c.gridy = 1;
        JLabel binPathLabel = new JLabel(NGINX_BIN_FILE_LABEL);
        binPathLabel.setToolTipText(NGINX_BIN_FILE_PROMPT);
        nginxBinPathFld = new JTextField(25);
        nginxBinPathFld.setText(wsInfo.getNginxBinPath());
        nginxBinPathFld.setToolTipText(NGINX_BIN_FILE_PROMPT);
        nginxBinChooseFileButton = new JButton(NGINX_CHOOSE_FILE_BUTTON);
        nginxBinChooseFileButton.setToolTipText(NGINX_BIN_FILE_PROMPT);
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(0, 10, 10, 10);
        nginxOptionsPanel.add(binPathLabel, c);
        c.gridx = 2;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(0, 0, 10, 0);
        nginxOptionsPanel.add(nginxBinPathFld, c);
        nginxBinChooseFileButton.setMargin(new Insets(0, 0, 0, 0));
        c.gridx = 3;
        c.weightx = 0;
        c.insets = new Insets(0, 5, 10, 10);
        nginxOptionsPanel.add(nginxBinChooseFileButton, c);

        return nginxOptionsPanel;
    }
}
