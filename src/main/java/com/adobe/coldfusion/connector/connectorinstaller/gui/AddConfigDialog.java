/*
 * A modal Swing dialog that gathers the settings for one web server connector: application server
 * host, instance or cluster, web server type and directory, IIS site or Apache virtual host, site
 * load, heartbeat interval and the 64-bit option. The first constructor builds the dialog in add
 * mode with a new WebServerInfo and tries a host lookup at once; the second edits a supplied
 * WebServerInfo. Widget listeners write each choice into the shared wsInfo and re-run
 * setWebServer, setApacheWebSiteList and setOkButtonEnabled to keep the controls consistent.
 * Pressing OK starts an AddConfigThread, which validates input, fills the remaining wsInfo fields,
 * and installs one connector or loops over every IIS site or Apache virtual host, recording
 * results in the parent ConfigFrame when in add mode.
 */
package com.adobe.coldfusion.connector.connectorinstaller.gui;

import com.adobe.coldfusion.connector.connectorinstaller.AbortOnCancelException;
import com.adobe.coldfusion.connector.connectorinstaller.ApacheWebSites;
import com.adobe.coldfusion.connector.connectorinstaller.CIJndi;
import com.adobe.coldfusion.connector.connectorinstaller.CIUtil;
import com.adobe.coldfusion.connector.connectorinstaller.ConfigParser;
import com.adobe.coldfusion.connector.connectorinstaller.ConnectorInstallerException;
import com.adobe.coldfusion.connector.connectorinstaller.IISWebSites;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerException;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInfo;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerInstaller;
import com.adobe.coldfusion.connector.connectorinstaller.WebServerState;
import com.adobe.coldfusion.connector.connectorinstaller.WebSite;
import com.adobe.coldfusion.connector.connectorinstaller.Win32Handler;
import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.RB;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class AddConfigDialog extends JDialog {
	/**
	 * Set in initDialog from the "Add.WindowTitle" or "Edit.WindowTitle" resource, depending on
	 * the mode.
	 */
	String WINDOW_TITLE;

	// Labels
	private static final String APPSERVER_PANEL_TITLE = RB.getString(
			AddConfigDialog.class, "Add.AppServerPanelTitle");
	private static final String WEBSERVER_PANEL_TITLE = RB.getString(
			AddConfigDialog.class, "Add.WebServerPanelTitle");
	private static final String HEARTBEAT_PANEL_TITLE = RB.getString(
			AddConfigDialog.class, "Add.HeartbeatPanelTitle");
	private static final String DIR_DIALOG_TITLE = RB.getString(
			AddConfigDialog.class, "Add.DirDialogTitle");
	private static final String DIR_DIALOG_BUTTON = RB.getString(
			AddConfigDialog.class, "Add.DirDialogButton");
	private static final String WEBSERVER_LABEL = RB.getString(
			AddConfigDialog.class, "Add.WebServerLabel");
	private static final String WEBSERVER_DIR_LABEL = RB.getString(
			AddConfigDialog.class, "Add.WebServerDirLabel");
	private static final String WEBSITE_LABEL = RB.getString(
			AddConfigDialog.class, "Add.WebSiteLabel");

	/**
	 * Label for the Apache virtual host row, whose combo setApacheWebSiteList fills.
	 */
	private static final String AP_WEBSITE_LABEL = RB.getString(
			AddConfigDialog.class, "Add.WebSiteLabel1");

	private static final String APACHE_WEBSITE_LABEL = RB.getString(
			AddConfigDialog.class, "Add.WebSiteLabel1");
	private static final String APPSERVER_HOST_LABEL = RB.getString(
			AddConfigDialog.class, "Add.AppServerHostLabel");

	private static final String INSTANCE_NAME_LABEL = RB.getString(
			AddConfigDialog.class, "Add.AppServerInstanceLabel");

	private static final String CLUSTER_NAME_LABEL = RB.getString(
			AddConfigDialog.class, "Add.AppServerClusterLabel");

	private static final String HOST_PROMPT = RB.getString(
			AddConfigDialog.class, "Add.HostPrompt");
	private static final String W64_LABEL = RB.getString(
			AddConfigDialog.class, "Add.W64Label");
	/**
	 * Shown only on the three 64-bit platform strings checked in getWebServerPanel; its state goes
	 * to wsInfo.setWS32 when toggled.
	 */
	private JCheckBox w64CheckBox = new JCheckBox(W64_LABEL);
	/**
	 * Grouping the three load buttons keeps exactly one selected; AddConfigThread reads the
	 * selected button's text to choose the pool size, reuse count and timeout for IIS.
	 */
	ButtonGroup siteLoadbtnGrp = new ButtonGroup();

	// radio buttons to set site load
	private static final String HIGH_LABEL = RB.getString(
			AddConfigDialog.class, "Add.HighLabel");
	JRadioButton hiLoad = new JRadioButton(HIGH_LABEL);

	private static final String MEDIUM_LABEL = RB.getString(
			AddConfigDialog.class, "Add.MediumLabel");
	JRadioButton medLoad = new JRadioButton(MEDIUM_LABEL);

	private static final String LOW_LABEL = RB.getString(
			AddConfigDialog.class, "Add.LowLabel");
	JRadioButton lowLoad = new JRadioButton(LOW_LABEL);

	// Site Load Label
	private static final String SITE_LABEL = RB.getString(
			AddConfigDialog.class, "Add.SiteLoadLabel");
	private JLabel siteLoadLabel = new JLabel(SITE_LABEL);
	/**
	 * Holds the load radio buttons; setWebServer shows it only while IIS is the selected web
	 * server.
	 */
	private JPanel siteLoadRadioButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

	private static final String HEART_BEAT_LABEL = RB.getString(
			AddConfigDialog.class, "Add.HeartBeatInterval");
	private static final String HEART_BEAT_LIMIT_LABEL = RB.getString(
			AddConfigDialog.class, "Add.HeartbeatLimit");

	private JLabel heartBeatLabel = new JLabel(HEART_BEAT_LABEL);
	/**
	 * Starts as "30" and is parsed with Integer.parseInt when OK is pressed; text that is not a
	 * whole number lands in the NumberFormatException handler of AddConfigThread.run.
	 */
	private JTextField heartBeatFld = new JTextField(10);

	private JLabel heartbeatLimitLabel = new JLabel(HEART_BEAT_LIMIT_LABEL);
	private JTextField heartbeatLimitFld = new JTextField(10);

	private static final String IIS_PROMPT = RB.getString(
			AddConfigDialog.class, "Add.IISPrompt");
	private static final String APACHE_PROMPT = RB.getString(
			AddConfigDialog.class, "Add.ApachePrompt");

	//Adding our new field for Apache
	private static final String APACHE_WEBSITE_PROMPT = RB.getString(
			AddConfigDialog.class, "Add.ApacheWebSitePrompt");

	private static final String IPLANET_PROMPT = RB.getString(
			AddConfigDialog.class, "Add.NESPrompt");
	private static final String NGINX_PROMPT = RB.getString(
			AddConfigDialog.class, "Add.NginxPrompt");
	private static final String WEB_SERVER_PROMPT = RB.getString(
			AddConfigDialog.class, "Add.WebServerPrompt");
	private static final String CHOOSE_DIR_BUTTON = RB.getString(
			AddConfigDialog.class, "Add.ChooseDirButton");
	private static final String ADVANCED_BUTTON = RB.getString(
			AddConfigDialog.class, "Add.AdvancedButton");
	private static final String OK_BUTTON = RB.getString(
			AddConfigDialog.class, "Add.OkButton");
	private static final String CANCEL_BUTTON = RB.getString(
			AddConfigDialog.class, "Add.CloseButton");
	/**
	 * Both file names are resolved in the parent of the directory CIUtil.getJRunDir returns.
	 */
	private static final String clusterFile = "cluster.xml";
	private static final String instanceFile = "instances.xml";

	/**
	 * Decides how setApacheWebSiteList locates Apache: through wsInfo's bin path on Windows, or
	 * through a control script elsewhere.
	 */
	private static final boolean isWindows = System.getProperty("os.name")
			.toUpperCase().startsWith("WINDOWS");

	// UI Components
	// Added JCombo box for defining Web Server value
	private JLabel webServerLbl = new JLabel(WEBSERVER_LABEL);
	/**
	 * Items come from wsInfo.getSupportedWebServers(); the IIS entry is removed when IIS has no
	 * configurable site.
	 */
	private JComboBox webServerCombo;
	private JLabel webServerDirLbl = new JLabel(WEBSERVER_DIR_LABEL);
	private JTextField webServerDirFld = new JTextField(25);
	private JButton chooseDirButton = new JButton(CHOOSE_DIR_BUTTON);
	private JLabel webSiteLbl = new JLabel(WEBSITE_LABEL);
	private JLabel apacheWebSiteLbl = new JLabel(AP_WEBSITE_LABEL);

	/**
	 * Created only when IIS is a supported web server and stays null otherwise, so every use first
	 * checks for null.
	 */
	private JComboBox webSiteCombo;

	/**
	 * Built only when at least one configurable IIS site was found; it shows the total and
	 * configurable site counts.
	 */
	private JLabel websiteInfo;
	/**
	 * Emptied and refilled by setApacheWebSiteList each time the Apache directory or settings
	 * change.
	 */
	private JComboBox apacheWebSiteCombo = new JComboBox();
	private JLabel appServerHostLbl = new JLabel(APPSERVER_HOST_LABEL);
	private JTextField appServerHostFld = new JTextField("localhost", 20);
	private JLabel appServerInstanceLbl = new JLabel(INSTANCE_NAME_LABEL);
	private JLabel appServerClusterLbl = new JLabel(CLUSTER_NAME_LABEL);
	@SuppressWarnings({ "rawtypes" })
	private JComboBox instanceCombo;
	@SuppressWarnings({ "rawtypes" })
	private JComboBox clusterCombo;
	private JButton advanceButton = new JButton(ADVANCED_BUTTON);
	private JButton okButton = new JButton(OK_BUTTON);
	private JButton cancelButton = new JButton(CANCEL_BUTTON);

	// WebServer and WSInfo
	private boolean isAdd = true;
	private JPanel appServerPanel;
	private JPanel webServerPanel;
	private JPanel heartbeatPanel;
	private JPanel buttonsPanel;
	private TitledBorder webServerBorder;
	private TitledBorder heartbeatBorder;
	/**
	 * Shared with AdvDialog, so both dialogs start browsing from the last directory picked.
	 */
	private JFileChooser chooser = new JFileChooser("/");
	/**
	 * The model every control writes into and AddConfigThread hands to WebServerInstaller; created
	 * in initDialog in add mode, supplied by the caller in edit mode.
	 */
	private WebServerInfo wsInfo;
	private ConfigFrame frame;
	/**
	 * The last successful CIJndi lookup; getAppServerProperties reuses it while the host and
	 * server name still match, and it is replaced only after a lookup succeeds.
	 */
	private CIJndi hostInfo;
	private String IISWebRoot;

	// Store status of apache and IIS websites.
	private boolean iisDisabled = false;
	/**
	 * Set when the Apache site list failed to load or came back empty, so setWebServer leaves the
	 * Apache combo disabled; iisDisabled plays the same role for the IIS site combo.
	 */
	private boolean apacheDisabled = false;

	/**
	 * Add mode: after building the UI it tries the host lookup at once, showing any error as a
	 * message instead of throwing. OK becomes the default button only if the required fields
	 * already pass setOkButtonEnabled, otherwise Cancel does.
	 */
	public AddConfigDialog(ConfigFrame frame) {
		super(frame, true);
		initDialog(frame, true);
		try {
			getAppServerProperties(false);
		} catch (Exception e) {
			CIGuiUtil.showMessage(this, e.getLocalizedMessage());
		}
		if (setOkButtonEnabled())
			getRootPane().setDefaultButton(okButton);
		else
			getRootPane().setDefaultButton(cancelButton);
	}

	/**
	 * Edit mode: wsInfo must be assigned before initDialog, because the panel builders read it
	 * (the instance sort, the supported web server list). No host lookup is done and no default
	 * button is set here.
	 */
	public AddConfigDialog(ConfigFrame frame, WebServerInfo wsInfo) {
		super(frame, true);
		this.wsInfo = wsInfo;
		initDialog(frame, false);
	}

	/**
	 * Builds the four panels in rows 1 to 4, then tab order and listeners. Listeners are attached
	 * last, so the setSelectedIndex calls made while the panels are built fire no handlers, and
	 * the combos they need exist by then.
	 */
	private void initDialog(ConfigFrame frame, boolean isAdd) {
		this.frame = frame;
		this.isAdd = isAdd;
		Container cp;
		GridBagLayout gb;
		GridBagConstraints c;

		if (isAdd) {
			// A new WebServerInfo in add mode starts with the IIS filter turned on; in edit mode
			// the supplied one is kept untouched.
			WINDOW_TITLE = RB.getString(this, "Add.WindowTitle");
			wsInfo = new WebServerInfo();
			wsInfo.setUseIISFilter(true);
		} else
			WINDOW_TITLE = RB.getString(this, "Edit.WindowTitle");

		setTitle(WINDOW_TITLE);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		cp = getContentPane();
		gb = new GridBagLayout();
		cp.setLayout(gb);
		c = new GridBagConstraints();
		// BOTH fill with ipady 10 stretches each panel to the dialog width and adds 10 pixels of
		// height to each row.
		c.fill = GridBagConstraints.BOTH;
		c.ipady = 10;
		c.ipadx = 0;

		// Add App Server Panel
		appServerPanel = getAppServerPanel();
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		gb.setConstraints(appServerPanel, c);
		cp.add(appServerPanel);

		// Add Web Server Panel
		webServerPanel = getWebServerPanel();
		c.gridy = 2;
		gb.setConstraints(webServerPanel, c);
		cp.add(webServerPanel);

		// Add Heartbeat Panel
		heartbeatPanel = getHeartbeatPanel();
		c.gridy = 3;
		gb.setConstraints(heartbeatPanel, c);
		cp.add(heartbeatPanel);

		// Add Buttons Panel
		buttonsPanel = getButtonsPanel();
		c.gridy = 4;
		gb.setConstraints(buttonsPanel, c);
		cp.add(buttonsPanel);

		// Pack and add tab navigation.
		pack();
		// Tab order needs instanceCombo, clusterCombo, webServerCombo and webSiteCombo, which
		// exist only after the panel builders above have run.
		setTabOrder();

		// Add listeners for UI components.
		addUIListeners();
	}

	// Panels -----------------------------------------------------------------
	private JPanel getAppServerPanel() {
		// Builds the host field and the instance and cluster combos. Errors while reading either
		// XML file are swallowed, leaving that list empty or partly filled.
		JPanel p = new JPanel();
		CIGuiUtil.SetTitledBorder(p, APPSERVER_PANEL_TITLE);

		appServerHostLbl.setToolTipText(HOST_PROMPT);
		p.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.NONE;
		gc.gridx = 1;
		gc.gridy = 1;
		gc.anchor = GridBagConstraints.EAST;
		gc.insets = new Insets(10, 10, 10, 10);
		p.add(appServerHostLbl, gc);
		gc.gridx = 2;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(10, 0, 10, 10);
		p.add(appServerHostFld, gc);

		gc.gridx = 1;
		gc.gridy = 3;
		gc.anchor = GridBagConstraints.WEST;
		gc.insets = new Insets(0, 10, 10, 10);
		p.add(appServerInstanceLbl, gc);
		ArrayList<String> names = new ArrayList<String>();
		try {
			// The instance list comes from instances.xml in the parent of the JRun directory, for
			// example /opt/cf/instances.xml when getJRunDir gives /opt/cf/cfusion.
			String jrundir = CIUtil.getJRunDir();
			String jrun4dir = (new File(jrundir)).getParent();
			String fullFile = (jrun4dir + File.separator + instanceFile);
			if ((new File(fullFile)).exists()) {
				ConfigParser cp = new ConfigParser(fullFile);
				Map<String, Map<String, String>> servermap = (Map) cp.doServerList();
				Set<String> servernames = servermap.keySet();
				for (String key : servernames) {
					Map<String, String> servermapentry = servermap.get(key);
					// Boolean.parseBoolean gives false for a missing or non-"true" value, so an
					// entry without a remote flag counts as local and is listed.
					boolean remote = Boolean.parseBoolean(servermapentry
							.get("remote"));
					if (!remote)
						names.add(key);
				}
			}
		} catch (Exception e) {
			// failed to get appserver list
		}
		//Sort the server instances list.
		Collections.sort(names, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				// The running instance sorts first, then "cfusion", then the rest
				// case-insensitively; for example [b, cfusion, A, run] with "run" running becomes
				// [run, cfusion, A, b].
				if (s1.equals(wsInfo.getRunningInstanceName()))
					return -1;
				else if (s2.equals(wsInfo.getRunningInstanceName()))
					return 1;
				else if (s1.equals("cfusion"))
					return -1;
				else if (s2.equals("cfusion"))
					return 1;
				else
					return s1.toLowerCase().compareTo(s2.toLowerCase());
			}
		});
		instanceCombo = new JComboBox();
		for (int i = 0; i < names.size(); i++) {
			instanceCombo.addItem(names.get(i));
		}
		// With no instances listed, the instance wsInfo starts with stays.
		if (instanceCombo.getItemCount() > 0)
			instanceCombo.setSelectedIndex(0);
		gc.gridx = 2;
		gc.insets = new Insets(0, 0, 10, 10);
		gc.fill = GridBagConstraints.HORIZONTAL;
		p.add(instanceCombo, gc);

		gc.fill = GridBagConstraints.NONE;
		gc.gridx = 1;
		gc.gridy = 5;
		gc.anchor = GridBagConstraints.EAST;
		gc.insets = new Insets(0, 10, 10, 10);
		p.add(appServerClusterLbl, gc);
		// Only clusters whose serverlist is non-empty are offered in the cluster combo.
		ArrayList<String> clustnames = new ArrayList<String>();
		try {
			String jrundir = CIUtil.getJRunDir();
			String jrun4dir = (new File(jrundir)).getParent();
			String fullFile = (jrun4dir + File.separator + clusterFile);

			if ((new File(fullFile)).exists()) {
				ConfigParser cp = new ConfigParser(fullFile);
				Map<String, Map<String, Object>> clustermap = cp
						.doClusterList();
				// The whole cluster map, including clusters with no servers, is handed to wsInfo
				// before filtering.
				wsInfo.setClusterMap(clustermap);
				Set<String> clusternames = clustermap.keySet();
				for (String key : clusternames) {
					Map<String, Object> clustermapentry = clustermap.get(key);
					// An entry without a serverlist gives null here and is skipped by the check
					// below.
					ArrayList<String> serverlist = (ArrayList<String>) clustermapentry
							.get("serverlist");
					if (serverlist != null && serverlist.size() > 0)
						clustnames.add(key);
				}
			}
		} catch (Exception e) {
			// failed to get cluster list
		}
		//Sort the clusters list
		Collections.sort(clustnames, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.toLowerCase().compareTo(s2.toLowerCase());
			}
		});
		clusterCombo = new JComboBox();
		// The blank first entry means "no cluster"; the cluster listener treats a trimmed empty
		// selection as a return to instance mode.
		clusterCombo.addItem("");
		for (int i = 0; i < clustnames.size(); i++) {
			clusterCombo.addItem(clustnames.get(i));
		}
		clusterCombo.setSelectedIndex(0);
		gc.gridx = 2;
		gc.insets = new Insets(0, 0, 10, 10);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.WEST;
		p.add(clusterCombo, gc);

		// With only the blank entry present there are no clusters to choose, so the label and
		// combo are disabled.
		if (clusterCombo.getItemCount() == 1) {
			appServerClusterLbl.setEnabled(false);
			clusterCombo.setEnabled(false);
		}

		return p;
	}

	private JPanel getWebServerPanel() {
		// Builds the web server rows. Rows below the directory advance gridy by one, so the
		// optional rows (IIS site, site counts, site load, 64-bit) shift the advanced button down
		// only when they are present.
		JPanel p = new JPanel(true);
		webServerBorder = CIGuiUtil.SetTitledBorder(p, WEBSERVER_PANEL_TITLE);
		webServerBorder.setTitleColor(CIGuiUtil.getJRunLightColor());
		// Use GridBag Layout.
		p.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		// Populate web server combo with the supported web servers
		webServerCombo = new JComboBox(wsInfo.getSupportedWebServers());
		// The first supported server is preselected, and setWebServer syncs wsInfo and the enabled
		// state of the controls. webSiteCombo is still null during this first call, so its IIS
		// site branch is skipped.
		if (webServerCombo.getItemCount() > 0)
			webServerCombo.setSelectedIndex(0);

		try {
			setWebServer();
		} catch (Exception e) {
			// Do nothing
		}

		// IIS Configurable Web-sites
		if (wsInfo.isSupportedWebServer("IIS")) {
			// Fills the IIS site combo. Any exception other than ConnectorInstallerException is
			// ignored, and an empty result falls through to the placeholder handling further down.
			webSiteCombo = new JComboBox();
			try {
				IISWebSites iisWebsites;
				int NOGlobalSites = 0;
				// Every configurable site name is collected; seeing any global site sets the flag
				// to 1, and that entry is then left out of the counts below.
				iisWebsites = new IISWebSites(true);
				ListIterator<WebSite> webSites = iisWebsites.getConfigurable()
						.listIterator();
				ArrayList<String> allSites = new ArrayList<String>();
				while (webSites.hasNext()) {
					WebSite webSite = webSites.next();
					allSites.add(webSite.getSiteName());
					
					if(webSite.isGlobalSite()) {
						NOGlobalSites = 1;
					}
				}
				int listSize = allSites.size();

				if (listSize == 0)
					CIGuiUtil.showWarningMessage(this,
							RB.getString(CIUtil.class, "CI.IISWebServerUnconfigurable"));
				else {

					boolean isAllIndivulyTagRequired = false;
					// The "all individually" entry is offered only when at least two real sites
					// exist. With a global entry the list needs more than 2 names, without one
					// more than 1. For example, global plus two sites gives 3 > 2, so the entry is
					// added.
					if((NOGlobalSites == 1)?(listSize > 2):(listSize > 1)) {
						isAllIndivulyTagRequired = true;
					}

					// The all-sites display tag is pinned to the top and the remaining names sort
					// case-insensitively.
					Collections.sort(allSites, new Comparator<String>() {
						@Override
						public int compare(String s1, String s2) {
							if (s1.equals(RB.getString(CIUtil.class,
									"CI.IISAllSitesGuiDisplayTag"))) {
								return -1;
							} else if (s2.equals(RB.getString(CIUtil.class,
									"CI.IISAllSitesGuiDisplayTag"))) {
								return 1;
							}
							return s1.toLowerCase().compareTo(
									s2.toLowerCase());
						}
					});
					if(isAllIndivulyTagRequired) {
						if(NOGlobalSites == 1) {
							// With a global entry present, the tag goes to index 1, behind the
							// first sorted entry; for example [AllTag, a, b] becomes [AllTag,
							// Individually, a, b]. Without one it leads the list.
							allSites.add(1,RB.getString(CIUtil.class,"CI.IISAllIndividulyGuiTag"));
						} else {
							allSites.add(0, RB.getString(CIUtil.class, "CI.IISAllIndividulyGuiTag"));
						}
					}
					for (int si = 0; si < allSites.size(); si++) {
						webSiteCombo.addItem(allSites.get(si));
					}
					
					// The total shown is one less than getAllSites' size; for example 4 sites
					// report 3.
					int totalWebsites = iisWebsites.getAllSites().size() - 1;
					

					// The configurable count drops the global entry: listSize 3 with a global site
					// shows 2.
					int configurableWebsites = (NOGlobalSites == 1)?(listSize - 1):listSize;

					StringBuilder webSitesInfo = new StringBuilder();
					// HTML markup lets the JLabel render the counts in italic with bold numbers.
					webSitesInfo.append("<html><i>");
					webSitesInfo.append(
							RB.getString(AddConfigDialog.class, "Add.WebSiteInfo.TotalWebsites"));
					webSitesInfo.append(": <b>").append(totalWebsites).append("</b> ");
					webSitesInfo.append(
							RB.getString(AddConfigDialog.class, "Add.WebSiteInfo.ConfigurableWebsites"));
					webSitesInfo.append(": <b>").append(configurableWebsites).append(" </b></i></html>");
					websiteInfo = new JLabel(webSitesInfo.toString());
				}
			} catch (ConnectorInstallerException cie) {
				CIGuiUtil.showWarningMessage(this, cie);
			} catch (Exception e) {
				// Do nothing

			}
			// With no sites, the combo gets a disabled placeholder and iisDisabled keeps it
			// disabled. If IIS is the current server it is removed from the server list, and a new
			// first entry is selected and synced.
			if (webSiteCombo.getItemCount() > 0) {
				webSiteCombo.setSelectedIndex(0);
			} else {
				webSiteCombo.addItem(RB.getString(AddConfigDialog.class,
						"Add.NoWebSitesGuiTag"));
				webSiteCombo.setEnabled(false);
				iisDisabled = true;
				/*
				 * If IIS is selected, remove it since it has no configurable
				 * sites.
				 */
				if (wsInfo.getSelectedWebServer(webServerCombo
						.getSelectedItem()).equals("IIS"))
					webServerCombo.removeItemAt(webServerCombo
							.getSelectedIndex());
				// Reselecting index 0 and calling setWebServer again is needed because the earlier
				// call synced wsInfo to the removed IIS entry.
				if (webServerCombo.getItemCount() > 0) {
					webServerCombo.setSelectedIndex(0);
				}
				try {
					setWebServer();
				} catch (Exception e) {
					// Do nothing
				}
			}
		}

		// Adding Web Server Label to the panel.
		gc.gridx = 1;
		gc.gridy = 1;
		gc.anchor = GridBagConstraints.EAST;
		gc.fill = GridBagConstraints.NONE;
		gc.insets = new Insets(10, 10, 10, 10);
		p.add(webServerLbl, gc);

		gc.gridx = 2;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(10, 0, 10, 0);
		p.add(webServerCombo, gc);

		// Adding the Web Server Directory Label.
		gc.fill = GridBagConstraints.NONE;
		gc.gridx = 1;
		gc.gridy = 2;
		gc.anchor = GridBagConstraints.EAST;
		gc.insets = new Insets(0, 10, 10, 10);
		p.add(webServerDirLbl, gc);

		gc.gridx = 2;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(0, 0, 10, 0);
		p.add(webServerDirFld, gc);

		gc.fill = GridBagConstraints.NONE;
		chooseDirButton.setMargin(new Insets(0, 0, 0, 0));

		gc.gridx = 3;
		gc.anchor = GridBagConstraints.CENTER;
		gc.insets = new Insets(0, 5, 10, 10);
		p.add(chooseDirButton, gc);

		/* Introducing a label for Apache
		 * Website. This appears if we were
		 * using apache server.
		 */

		gc.gridx = 1;
		// gridy is advanced relative to the directory row rather than set to fixed values, so the
		// rows that follow stay consecutive whichever optional rows are present.
		gc.gridy++;
		gc.anchor = GridBagConstraints.EAST;
		gc.insets = new Insets(0, 10, 10, 10);
		p.add(apacheWebSiteLbl, gc);

		gc.gridx = 2;
		gc.anchor = GridBagConstraints.WEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.insets = new Insets(0, 0, 10, 0);
		p.add(apacheWebSiteCombo, gc);

		gc.fill = GridBagConstraints.NONE;
		// The IIS site, site count and site load rows exist only when IIS support created
		// webSiteCombo.
		if (webSiteCombo != null) {
			// Add Web Site Label.
			gc.gridx = 1;
			gc.gridy++;
			gc.anchor = GridBagConstraints.EAST;
			gc.insets = new Insets(0, 10, 10, 10);
			p.add(webSiteLbl, gc);

			gc.gridx = 2;
			gc.anchor = GridBagConstraints.WEST;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.insets = new Insets(0, 0, 10, 0);
			p.add(webSiteCombo, gc);

			gc.fill = GridBagConstraints.NONE;
			if (websiteInfo != null) {
				// Add Web Site count info.
				gc.gridx = 2;
				gc.gridy++;
				// The count label spans two columns; gridwidth is set back to 1 for the site load
				// row.
				gc.gridwidth = 2;
				gc.anchor = GridBagConstraints.WEST;
				gc.insets = new Insets(0, 0, 10, 0);
				p.add(websiteInfo, gc);
			}

			// Intialize the button group for site load
			// In this we add three ragio buttons
			hiLoad.setOpaque(false);
			// Putting the buttons in one ButtonGroup makes them mutually exclusive; the panel
			// below holds them for layout.
			siteLoadbtnGrp.add(hiLoad);
			medLoad.setOpaque(false);
			siteLoadbtnGrp.add(medLoad);
			lowLoad.setOpaque(false);
			siteLoadbtnGrp.add(lowLoad);

			hiLoad.setVisible(true);
			medLoad.setVisible(true);
			lowLoad.setVisible(true);
			// end of radio buttons for site load

			// Adding new Site load Label
			gc.gridx = 1;
			gc.gridy++;
			gc.gridwidth = 1;
			gc.anchor = GridBagConstraints.EAST;
			gc.insets = new Insets(0, 10, 10, 10);
			siteLoadLabel.setToolTipText(RB.getString(AddConfigDialog.class,
					"Add.SiteLoadLabel.ToolTip"));
			p.add(siteLoadLabel, gc);

			//Adding radio buttons to external Jpanel
			siteLoadRadioButtonsPanel.add(hiLoad);
			siteLoadRadioButtonsPanel.add(medLoad);
			siteLoadRadioButtonsPanel.add(lowLoad);
			// Medium is the starting choice, so a load is always selected when AddConfigThread
			// reads the group.
			medLoad.setSelected(true);  //Selecting MidLoad Initially

			gc.gridx = 2;
			gc.gridwidth = 1;
			gc.anchor = GridBagConstraints.WEST;
			gc.insets = new Insets(0, 0, 10, 0);
			p.add(siteLoadRadioButtonsPanel, gc);
		}

		// The 64-bit check box is added only for these three platform strings reported by wsInfo.
		if (wsInfo.getPlatform().equals("intel-win64")
				|| wsInfo.getPlatform().equals("intel-linux64")
				|| wsInfo.getPlatform().equals("sparc-solaris64")) {

			// add 64-bit check box
			gc.gridx = 2;
			gc.gridy++;
			gc.gridwidth = 2;
			gc.anchor = GridBagConstraints.WEST;
			gc.insets = new Insets(0, 0, 10, 0);
			w64CheckBox.setOpaque(false);
			p.add(w64CheckBox, gc);
		}
		// add advanced button
		gc.gridx = 2;
		// The advanced button takes the last row, whatever rows came before it.
		gc.gridy++;
		gc.gridwidth = 2;
		gc.anchor = GridBagConstraints.EAST;
		gc.insets = new Insets(0, 10, 10, 10);
		p.add(advanceButton, gc);
		return p;
	}

	private JPanel getHeartbeatPanel() {
		// Holds only the heartbeat interval label and field, with the field starting at 30.
		JPanel p = new JPanel(true);
		heartbeatBorder = CIGuiUtil.SetTitledBorder(p, HEARTBEAT_PANEL_TITLE);
		heartbeatBorder.setTitleColor(CIGuiUtil.getJRunLightColor());

		p.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		gc.gridx = 1;
		gc.gridy = 1;
		gc.gridwidth = 1;
		gc.anchor = GridBagConstraints.EAST;
		gc.insets = new Insets(0, 10, 10, 10);
		heartBeatLabel
				.setToolTipText(RB.getString(AddConfigDialog.class,
						"Add.HeartBeatInterval.ToolTip"));
		p.add(heartBeatLabel, gc);

		gc.gridx = 2;
		gc.anchor = GridBagConstraints.WEST;
		gc.gridwidth = 1;
		gc.insets = new Insets(0, 0, 10, 0);
		heartBeatFld.setText("30");
		p.add(heartBeatFld, gc);

		return p;
	}

	/**
	 * A 15-pixel strut separates the right-aligned OK and Close buttons.
	 */
	private JPanel getButtonsPanel() {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p.add(okButton);
		p.add(Box.createHorizontalStrut(15));
		p.add(cancelButton);
		return p;
	}

	// Helper functions -------------------------------------------------------
	// Set Tab order for navigation
	private void setTabOrder() {
		// Focus cycles host, instance, cluster, web server, directory, browse button, then the IIS
		// site combo when present, then advanced, OK and Cancel, and back to the host field.
		appServerHostFld.setNextFocusableComponent(instanceCombo);
		instanceCombo.setNextFocusableComponent(clusterCombo);
		clusterCombo.setNextFocusableComponent(webServerCombo);
		webServerCombo.setNextFocusableComponent(webServerDirFld);
		// The IIS web site combo, if present, gets its own place in the tab
		// order.
		webServerDirFld.setNextFocusableComponent(chooseDirButton);
		if (webSiteCombo != null) {
			chooseDirButton.setNextFocusableComponent(webSiteCombo);
			webSiteCombo.setNextFocusableComponent(advanceButton);
		} else {
			chooseDirButton.setNextFocusableComponent(advanceButton);
		}

		advanceButton.setNextFocusableComponent(okButton);
		okButton.setNextFocusableComponent(cancelButton);
		cancelButton.setNextFocusableComponent(appServerHostFld);
	}

	private void setWebServer() throws ConnectorInstallerException {
		// Maps the combo item to a server name through wsInfo and stores it, updates tooltips, and
		// enables the directory row for every server except IIS. It rebuilds the Apache list and
		// enables the IIS site controls and site load row only for IIS.
		String webServer = wsInfo.getSelectedWebServer(webServerCombo
				.getSelectedItem());
		wsInfo.setWebServer(webServer);

		webServerLbl.setToolTipText(WEB_SERVER_PROMPT);
		boolean isIIS = false;
		boolean isApache = false;

		if (webServer.equals("IIS")) {
			webSiteLbl.setToolTipText(IIS_PROMPT);
			isIIS = true;
		} else if (webServer.equals("Apache")) {
			webServerDirLbl.setToolTipText(APACHE_PROMPT);
			webServerDirFld.setToolTipText(APACHE_PROMPT);
			chooseDirButton.setToolTipText(APACHE_PROMPT);
			apacheWebSiteLbl.setToolTipText(APACHE_PROMPT);
			// The second tooltip replaces the first, so the Apache site label shows
			// APACHE_WEBSITE_PROMPT.
			apacheWebSiteLbl.setToolTipText(APACHE_WEBSITE_PROMPT);
			isApache = true;
		} else if (webServer.equals("SunJWS")) {
			webServerDirLbl.setToolTipText(IPLANET_PROMPT);
			webServerDirFld.setToolTipText(IPLANET_PROMPT);
			chooseDirButton.setToolTipText(IPLANET_PROMPT);
		} else if (webServer.equals("Nginx")) {
			webServerDirLbl.setToolTipText(NGINX_PROMPT);
			webServerDirFld.setToolTipText(NGINX_PROMPT);
			chooseDirButton.setToolTipText(NGINX_PROMPT);
		}

		// enable or disable the webServer field and button
		webServerDirLbl.setEnabled(!isIIS);
		CIGuiUtil.setTextEnable(webServerDirFld, !isIIS);
		chooseDirButton.setEnabled(!isIIS);

		// enable or disable Apache web site info
		apacheWebSiteLbl.setEnabled(!isIIS);

		// A list that failed to load or came back empty keeps the Apache combo disabled even when
		// a non-IIS server would enable it.
		if (!apacheDisabled)
			apacheWebSiteCombo.setEnabled(!isIIS);

		// On Mac OS X, choosing Apache fills the directory field with /etc/apache2.
		if (isApache && wsInfo.getOSName().equals("Mac OS X"))
			webServerDirFld.setText("/etc/apache2");

		setApacheWebSiteList();

		if (webSiteCombo != null) {
			// enable or disable the webServer field and button
			webSiteLbl.setEnabled(isIIS);
			if (!iisDisabled)
				webSiteCombo.setEnabled(isIIS);
			// Set to isIIS here but overridden by the final setEnabled(!isApache) below, so the
			// check box ends enabled for IIS, Nginx and SunJWS and disabled only for Apache.
			w64CheckBox.setEnabled(isIIS);
			if (websiteInfo != null)
				websiteInfo.setEnabled(isIIS);
		}
		// Hiding the panel and label removes the load buttons from view whenever the server is not
		// IIS.
		siteLoadRadioButtonsPanel.setEnabled(isIIS); // Enable SiteLoadGroup
		siteLoadRadioButtonsPanel.setVisible(isIIS); // Enable SiteLoadGroup
		
		siteLoadLabel.setVisible(isIIS); 

		// The 64-bit option is disabled for Apache.
		w64CheckBox.setEnabled(!isApache);
	}

	private void addUIListeners() {

		// OK Button
		okButton.addActionListener(new ActionListener() {
			// The install runs on a new AddConfigThread, so the event thread stays free to paint
			// the wait cursor and the confirmation dialogs.
			@Override
			public void actionPerformed(ActionEvent ae) {
				(new AddConfigThread()).start();
			}
		});

		// Cancel Button
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				dispose();
			}
		});

		// Choose Directory Button
		chooseDirButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Only directories can be picked; an approved choice fills the field, rebuilds the
				// Apache site list (a no-op unless Apache is selected) and rechecks OK.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setDialogTitle(AddConfigDialog.DIR_DIALOG_TITLE);
				chooser.setForeground(CIGuiUtil.getJRunColor());
				if (chooser.showDialog(AddConfigDialog.this,
						AddConfigDialog.DIR_DIALOG_BUTTON) == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					if (file.isDirectory()) {
						webServerDirFld.setText(file.getAbsolutePath());
						setApacheWebSiteList();
						setOkButtonEnabled();
					}
				}
			}
		});

		// Web Server Directory Field
		webServerDirFld.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent fe) {
			}

			@Override
			public void focusLost(FocusEvent fe) {
				// Temporary focus loss, such as switching to another window, does not recheck the
				// OK state; only a permanent move to another component does.
				if (fe.isTemporary())
					return;
				setOkButtonEnabled();
			}
		});

		// Web Server Directory Field
		webServerDirFld.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Pressing Enter in the directory field reloads the Apache sites for the typed
				// path before rechecking OK.
				setApacheWebSiteList();
				setOkButtonEnabled();
			}
		});

		// Advanced Button
		advanceButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The advanced dialog shares wsInfo and the file chooser. It is modal, so the site
				// list and OK state are refreshed once it closes, keeping the chosen site if it is
				// still listed.
				AdvDialog advDialog = new AdvDialog(AddConfigDialog.this,
						wsInfo, chooser);
				advDialog.setLocationRelativeTo(AddConfigDialog.this);
				Object site = apacheWebSiteCombo.getSelectedItem();
				advDialog.setVisible(true);
				setApacheWebSiteList();
				apacheWebSiteCombo.setSelectedItem(site);
				setOkButtonEnabled();
			}
		});

		// Web Server Combo
		webServerCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Any failure while switching servers, whatever its cause, is reported with the
				// "not installed" message.
				try {
					setWebServer();
					setOkButtonEnabled();
				} catch (Exception e) {
					CIGuiUtil.showWarningMessage(
							AddConfigDialog.this,
							RB.getString(IISWebSites.class,
									"CI.WebServerNotInstalled"));
				}
			}
		});

		// Instance Name
		instanceCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					// The instance name is written straight into wsInfo; getAppServerProperties
					// later uses it for the lookup unless a cluster is set.
					wsInfo.setInstancename((String) instanceCombo
							.getSelectedItem());
				} catch (Exception e) {
					CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
				}
			}
		});
		
		// Cluster Name
		clusterCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					// Picking a cluster disables the instance choice, resets it to the first entry
					// and clears wsInfo's instance name; the blank entry re-enables it. The name
					// is cleared after the reselection, so it ends empty whatever that reselection
					// set.
					String currentClusterName = ((String) clusterCombo
							.getSelectedItem()).trim();
					if (currentClusterName.equals("")) {
						appServerInstanceLbl.setEnabled(true);
						instanceCombo.setEnabled(true);
					} else {
						appServerInstanceLbl.setEnabled(false);
						if (instanceCombo.getItemCount() > 0)
							instanceCombo.setSelectedIndex(0);
						instanceCombo.setEnabled(false);
						wsInfo.setInstancename("");
					}

					wsInfo.setClustername(currentClusterName);
				} catch (Exception e) {
					CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
				}
			}
		});

		// Application Server Host Name
		appServerHostFld.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				try {
					// Enter in the host field runs a lookup that returns quietly on an empty host,
					// because throwIfNoHost is false.
					getAppServerProperties(false);
					setOkButtonEnabled();
				} catch (Exception e) {
					CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
				}
			}
		});
		// 64-bit check box
		w64CheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The check box's selection is passed to setWS32 unchanged.
				wsInfo.setWS32(w64CheckBox.isSelected());
			}
		});
	}

	// Enable the OK button if required fields are entered
	private boolean setOkButtonEnabled() {
		// Both branches require a non-empty host and at least one server. Apache also needs an
		// enabled, non-empty directory with an enabled site combo, or an enabled IIS site combo.
		// Others need an enabled non-empty directory or an enabled IIS site combo. Example: IIS
		// disables the directory, so OK depends on the host and on the site combo not being
		// iisDisabled.
		boolean enabled = false;
		// The raw combo item is compared with "Apache" here, not the name mapped through
		// wsInfo.getSelectedWebServer.
		if (webServerCombo.getSelectedItem().equals("Apache")) {
			if (appServerHostFld.getText().length() > 0
					&& webServerCombo.getItemCount() > 0
					&& ((webServerDirFld.isEnabled()
							&& webServerDirFld.getText().length() > 0
							&& (apacheWebSiteCombo != null)
							&& (apacheWebSiteCombo.isEnabled()))
					|| (webSiteCombo != null) && (webSiteCombo.isEnabled()))) {
				enabled = true;
			}
		} else {
			// The Apache site list does not concern the other web servers.
			if (appServerHostFld.getText().length() > 0
					&& webServerCombo.getItemCount() > 0
					&& ((webServerDirFld.isEnabled()
							&& webServerDirFld.getText().length() > 0)
					|| (webSiteCombo != null) && (webSiteCombo.isEnabled()))) {
				enabled = true;

			}
		}
		okButton.setEnabled(enabled);
		return enabled;
	}

	private void getAppServerProperties(boolean throwIfNoHost)
			throws ConnectorInstallerException, Exception {
		// Skips the lookup when hostInfo exists, the field names the same host, and its server
		// name matches the instance (no cluster set) or the cluster. Example: host localhost,
		// instance cfusion, cluster blank and a cached cfusion lookup means no new CIJndi.
		if ((hostInfo != null)
				&& (appServerHostFld.getText() != null && hostInfo
						.hostsEqual(appServerHostFld.getText()))
				&& ((wsInfo.getClustername().equals("") && hostInfo
						.getServername().equals(wsInfo.getInstancename())) || (hostInfo
						.getServername().equals(wsInfo.getClustername())))) {
			return;
		}
		// An empty host field gets the last known host back when there is one; OK passes true so a
		// missing host becomes an error, while the other callers just return.
		if (appServerHostFld.getText().length() == 0) {
			if (hostInfo != null)
				appServerHostFld.setText(hostInfo.getHost());
			if (throwIfNoHost)
				throw new ConnectorInstallerException(
						RB.getString(this, "CIGui.NoHost"));
			return;
		}
		CIJndi hi = null;
		try {
			frame.setBusy(true);
			String currentInstanceName;
			currentInstanceName = wsInfo.getClustername().equals("") ? wsInfo
					.getInstancename() : wsInfo.getClustername();
			// The lookup targets the cluster when one is set, otherwise the instance; the frame
			// shows busy during it, and the finally block clears that on success or failure.
			hi = new CIJndi(appServerHostFld.getText(), currentInstanceName);
		} catch (Exception e) {
			// On failure the field goes back to the last good host, or is cleared if none, and the
			// exception propagates; hostInfo keeps its old value.
			if (hostInfo == null)
				appServerHostFld.setText("");
			else
				appServerHostFld.setText(hostInfo.getHost());
			throw e;
		} finally {
			frame.setBusy(false);
		}
		hostInfo = hi;
	}

	private boolean setAppServerProperties() throws AuthenticationException,
			Exception {
		// A blank host falls back to localhost before being stored; this method returns true in
		// every case.
		if (appServerHostFld.getText().length() == 0)
			appServerHostFld.setText("localhost");
		wsInfo.setHostname(appServerHostFld.getText());
		return true;
	}

	/**
	 * A script path already known to wsInfo is returned quoted. Otherwise candidates are tried in
	 * order, and the first that exists as a regular file is returned unquoted; null means none was
	 * found.
	 */
	private String getApacheScriptPath() {
		// If a script path alreadly exists, return after quoting it.
		if (wsInfo.getApacheScriptPath().length() > 0)
			return CIUtil.quotePath(wsInfo.getApacheScriptPath());

		// candidate's path to test
		String virtualHostPath = null;
		// Common apache script names
		String scriptNames[] = { "bin/apachectl", "/usr/sbin/apache2ctl",
				"/usr/sbin/apachectl", "/etc/init.d/httpd",
				"/etc/init.d/apache", "/etc/rc.d/init.d/httpd",
				"/etc/rc.d/init.d/apache", "/sbin/init.d/apache",
				"/sbin/init.d/httpd", "/usr/local/apache/bin/apachectl",
				"/usr/apache/bin/apachectl", "/etc/init.d/apache2",
				"bin/strongholdctl", "/usr/local/stronghold/bin/strongholdctl" };

		File f;
		// An entry starting with the separator is checked as given; the rest are resolved against
		// the parent of the web server directory, so with /usr/local/apache2/conf, "bin/apachectl"
		// becomes /usr/local/apache2/bin/apachectl.
		for (int i = 0; i < scriptNames.length; i++) {
			/*
			 * Guessing the path of the scripts and checking for existing values.
			 */
			if (scriptNames[i].charAt(0) == File.separatorChar)
				f = new File(scriptNames[i]);
			else {
				// Trying relative paths.
				File parentFile = (new File(wsInfo.getWebServerDir()))
						.getParentFile();
				f = new File(parentFile, scriptNames[i]);
			}
			if (f.isFile()) {
				virtualHostPath = f.getPath();
				return virtualHostPath;
			}
		}
		// returning null value if no script was found.
		return null;
	}

	// Helper class for add config thread -------------------------------------
	private class AddConfigThread extends Thread {
		/**
		 * Runs the whole OK action off the event thread: lookup, validation, wsInfo setup, then a
		 * single install or one of the per-site loops. A cancel at the restart prompt returns
		 * silently with the dialog still open, and other errors restore the cursor and busy state
		 * and show a warning.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
			try {
				// Passing true turns an empty host into an error; a failed JNDI lookup also ends
				// in the generic handler below.
				getAppServerProperties(true);
				if (!setAppServerProperties())
					return;
				// The directory must exist only when its field is enabled, so IIS, which disables
				// it, skips this check; on failure focus moves to the field and OK is disabled.
				if (webServerDirFld.isEnabled()
						&& !(new File(webServerDirFld.getText())).isDirectory()) {
					webServerDirFld.requestFocus();
					okButton.setEnabled(false);
					throw new ConnectorInstallerException(RB.getString(
							AddConfigDialog.this, "CIGui.DirNotFound",
							webServerDirFld.getText()));
				}
				
				//Setting cf_scripts path parameter in wsInfo object
				File parent1 = new File(CIUtil.getJarDir());
				String cfConnectorJarPath = parent1.getParentFile()
						.getParentFile().getParent();

				String toStore = cfConnectorJarPath + File.separator
						+ wsInfo.getInstancename() + File.separator
						+ "wwwroot" + File.separator + "cf_scripts";

				// The heartbeat parse right after this line is what throws NumberFormatException
				// on non-numeric input, caught below with its own message.
				wsInfo.setCfscriptsPath(toStore);
				
				//Set HB interval
				wsInfo.setHeartBeatInterval(Integer.parseInt(heartBeatFld
						.getText()));

				// Add the Site load only for IIS
				if (wsInfo.getWebServer().equals("IIS")) {
					// get the selected radio button
					String selectedValue = CIGuiUtil
							.getSelectedButtonText(siteLoadbtnGrp);
					// set site laod
					wsInfo.setWebsiteLoad(selectedValue);
					// Set ConnectionPool Size
					if ("High".endsWith(selectedValue)) {
						// "High".endsWith(text) holds when the button text is "High" or an ending
						// of it; if the text matches none of the three words, the pool settings
						// stay as wsInfo had them.
						wsInfo.setConnectionPoolSize(wsInfo
								.getHighConnectionPoolSize());
						wsInfo.setResueCount(wsInfo.getHighReuseConnections());
						wsInfo.setConnectionTimeout(wsInfo
								.getHighConnectionTimeout());
					} else if ("Medium".endsWith(selectedValue)) {
						wsInfo.setConnectionPoolSize(wsInfo
								.getMediumConnectionPoolSize());
						wsInfo.setResueCount(wsInfo
								.getMediumReuseConnections());
						wsInfo.setConnectionTimeout(wsInfo
								.getMediumConnectionTimeout());
					} else if ("Low".endsWith(selectedValue)) {
						wsInfo.setConnectionPoolSize(wsInfo
								.getLowConnectionPoolSize());
						wsInfo.setResueCount(wsInfo.getLowReuseConnections());
						wsInfo.setConnectionTimeout(wsInfo
								.getLowConnectionTimeout());
					}

				}
				// If the items selected in theWeb-SitejCombo is IIS
				// All Configurable sites then cycle through them.
				if (wsInfo.getWebServer().equals("IIS")
						&& ((String) webSiteCombo.getSelectedItem())
								.equals(RB.getString(CIUtil.class,
										"CI.IISAllIndividulyGuiTag"))) {
					if (IISWebSites.getIISMajorVer() >= 7) {
						new Win32Handler();
					}
					installAllIISConnectorsIndividually();
				} else {

					if (wsInfo.getWebServer().equals("IIS")) {

						if (IISWebSites.getIISMajorVer() >= 7) {
							new Win32Handler();
						}
						// For a single IIS site, the site name chosen in the combo is what gets
						// stored as the web server directory.
						wsInfo.setWebServerDirectory((String) webSiteCombo
								.getSelectedItem());
					}
					// If Apache and the all-individually option was selected,
					// install a connector for each site.
					else if (RB.getString(CIUtil.class,
							"CI.ApacheAllIndividuallyGuiTag").equals(
									apacheWebSiteCombo.getSelectedItem())) {
						// The per-site Apache loop disposes the dialog itself, so returning here
						// skips the single-install path.
						installAllApacheConnectorsIndividually();
						return;
					}
					// We are now guaranteed to have single file selected,
					// AddConfig will do the needful.
					else {
						wsInfo.setWebServerDirectory(webServerDirFld.getText());
						// A server other than Apache may find the site list empty.
						if (apacheWebSiteCombo.getSelectedItem() != null)
							wsInfo.setApacheVirtualHost((String) apacheWebSiteCombo.getSelectedItem());
					}

					// The installer's current state decides the prompt: stopped, unknown, or
					// started; a disabled server gets no prompt and no restart.
					WebServerInstaller iw = WebServerInstaller.createObject(
							wsInfo, hostInfo);
					WebServerState wsState = iw.getStateWS();
					String message = "";
					if (wsState.isStopped())
						message = RB.getString(AddConfigDialog.this,
								"Add.WebServerStopped");
					else if (wsState.isUnknown())
						message = RB.getString(AddConfigDialog.this,
								"Add.WebServerUnknown");
					else if (!wsState.isDisabled())
						message = RB.getString(AddConfigDialog.this,
								"Add.WebServerStarted");

					/*
					 * For ColdFusion with IIS, use the filter prefix and the
					 * IIS filter.
					 */
					if (wsInfo.isColdFusion()
							&& wsInfo.getWebServer().equals("IIS")) {
						wsInfo.setFilterPrefix(true);
						wsInfo.setUseIISFilter(true);
					}
					boolean restart = false;
					if (wsState.isDisabled())
						restart = false;
					else {
						// Yes asks for a restart and No declines it; Cancel throws
						// AbortOnCancelException, which run catches silently with the dialog left
						// open. Any other return value leaves restart false.
						int ret = CIGuiUtil.showConfirmationMessageWithCancel(
								AddConfigDialog.this, message);
						if (ret == JOptionPane.YES_OPTION)
							restart = true;
						else if (ret == JOptionPane.NO_OPTION)
							restart = false;
						else if (ret == JOptionPane.CANCEL_OPTION)
							throw new AbortOnCancelException();
					}

					frame.setBusy(true);
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					WebServerException wse = null;
					// In edit mode nothing is installed and the dialog just closes.
					if (isAdd) {
						try {
							// An install failure is held until after the config has been added to
							// the frame and the dialog disposed, then shown as a warning.
							iw.installConnector(restart);
						} catch (WebServerException wsl) {
							wse = wsl;
						}
						frame.addConfig(wsInfo, hostInfo.getHostName(),
								hostInfo.getServername(), true);

					}
					// The dialog is disposed before the final message so the result appears over
					// the frame's refreshed layout.
					dispose();
					frame.pack();
					frame.setBusy(false);
					if (wse != null)
						CIGuiUtil.showWarningMessage(AddConfigDialog.this, wse);
					else if (wsState.isDisabled())
						CIGuiUtil.showMessage(AddConfigDialog.this, RB
								.getString(AddConfigDialog.this,
										"Add.WebServerDisabled"));
				}
			} catch (NumberFormatException e) {
				// Reached from the heartbeat parse; cursor and busy state are reset and focus
				// returns to the field, so the user can correct it without reopening.
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				frame.setBusy(false);
				heartBeatFld.requestFocusInWindow();
				CIGuiUtil
						.showWarningMessage(
								AddConfigDialog.this,
								RB.getString(AddConfigDialog.this,
										"Add.HeartBeatInterval.InvalidInput"));
				return;
			} catch (AbortOnCancelException aoo) {
				// Cancel at the restart prompt: nothing was installed and no busy state was set
				// yet, so returning is enough.
				return;
			} catch (Exception e) {
				// Any other failure, including a missing host or directory, restores the cursor
				// and busy state and shows the exception as a warning.
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				frame.setBusy(false);
				CIGuiUtil.showWarningMessage(AddConfigDialog.this, e);
			}
		}

		private void installAllApacheConnectorsIndividually() throws Exception {
			// Installs one connector per Apache virtual host listed in the combo, skipping the two
			// aggregate entries. The web server state and restart prompt come only from the first
			// site, and the first install failure stops the loop.
			WebServerState wsState = null;
			int failed = 0;
			boolean restart = false;
			for (int i = 0; i < apacheWebSiteCombo.getItemCount(); i++) {
				String itemText = (String) apacheWebSiteCombo.getItemAt(i);
				if (itemText.equalsIgnoreCase(RB.getString(CIUtil.class,
						"CI.ApacheAllIndividuallyGuiTag"))
						|| itemText.equalsIgnoreCase(RB.getString(
								CIUtil.class, "CI.ApacheAllSitesGuiTag")))
					continue;

				/*
				 * The web server directory is the same for all sites; the
				 * individual site is passed as the virtual host.
				 */
				wsInfo.setWebServerDirectory(webServerDirFld.getText());
				// Every site shares the directory field's path; only the virtual host changes per
				// pass, and the app server web server directory is reset to null each time.
				wsInfo.setApacheVirtualHost(itemText);
				wsInfo.setAppServerWebServerDir(null);
				WebServerInstaller iw = WebServerInstaller.createObject(wsInfo,
						hostInfo);

				if (wsInfo.isColdFusion()
						&& wsInfo.getWebServer().equals("IIS")) {
					wsInfo.setFilterPrefix(true);
					wsInfo.setUseIISFilter(true);
				}

				// The state check and restart prompt run once, for the first site; later sites
				// reuse that answer.
				if (wsState == null) {
					wsState = iw.getStateWS();
					String message = "";
					if (wsState.isStopped())
						message = RB.getString(AddConfigDialog.this,
								"Add.WebServerStopped");
					else if (wsState.isUnknown())
						message = RB.getString(AddConfigDialog.this,
								"Add.WebServerUnknown");
					else if (!wsState.isDisabled())
						message = RB.getString(AddConfigDialog.this,
								"Add.WebServerStarted");

					restart = false;
					if (wsState.isDisabled())
						restart = false;
					else {
						int ret = CIGuiUtil.showConfirmationMessageWithCancel(
								AddConfigDialog.this, message);
						if (ret == JOptionPane.YES_OPTION)
							restart = true;
						else if (ret == JOptionPane.NO_OPTION)
							restart = false;
						else if (ret == JOptionPane.CANCEL_OPTION)
							throw new AbortOnCancelException();
					}
				}
				frame.setBusy(true);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				WebServerException wse = null;
				if (isAdd) {
					try {
						iw.installConnector(false);
						// Connectors install without a restart; a requested restart runs once,
						// only when the current index is the last combo entry, so it happens only
						// if that last entry is a real site.
						if (i == (apacheWebSiteCombo.getItemCount() - 1)
								&& restart)
							iw.restartWS();
					} catch (WebServerException wsl) {
						wse = wsl;
					}
					/*
					 * Do not show message for each add config when adding all
					 * apache individually. At the least info is not required
					 * for each successful add.
					 */
					WebServerInfo tempInfo = new WebServerInfo(
							wsInfo.getWebServer(), wsInfo.getWebServerDir());
					// Each site is recorded in the frame through a fresh WebServerInfo holding
					// only the server, directory and this virtual host, with the final flag false.
					tempInfo.setApacheVirtualHost(itemText);
					frame.addConfig(tempInfo, hostInfo.getHostName(),
							hostInfo.getServername(), false);
				}
				frame.pack();
				frame.setBusy(false);
				if (wse != null) {
					CIGuiUtil.showWarningMessage(AddConfigDialog.this, wse);
					failed = 1;
					break;
				}
			}
			// After the loop the frame is repacked and the dialog closed; the disabled notice
			// appears only when no site failed.
			Thread.sleep(1000);
			frame.pack();
			dispose();

			// Both conditions are evaluated with non-short-circuit &, so wsState is always read.
			if (failed == 0 & wsState.isDisabled())
				CIGuiUtil.showMessage(AddConfigDialog.this,
						RB.getString(AddConfigDialog.this,
								"Add.WebServerDisabled"));
		}

		private void installAllIISConnectorsIndividually() throws Exception {
			// Same flow as the Apache loop, but each IIS site name is stored as the web server
			// directory and no virtual host is set on the recorded config.
			WebServerState wsState = null;
			int failed = 0;
			boolean restart = false;
			// Cycle through all the entries and install IIS connectors for all
			// the configurable entries not.
			for (int i = 0; i < webSiteCombo.getItemCount(); i++) {
				String itemText = (String) webSiteCombo.getItemAt(i);
				if (itemText.equals(RB.getString(CIUtil.class,
						"CI.IISAllIndividulyGuiTag"))
						|| itemText.equals(RB.getString(CIUtil.class,
								"CI.IISAllSitesGuiTag")))
					continue;
				// The IIS site name becomes the web server directory for this pass.
				wsInfo.setWebServerDirectory(itemText);
				wsInfo.setAppServerWebServerDir(null);
				WebServerInstaller iw = WebServerInstaller.createObject(wsInfo,
						hostInfo);

				if (wsInfo.isColdFusion()
						&& wsInfo.getWebServer().equals("IIS")) {
					wsInfo.setFilterPrefix(true);
					wsInfo.setUseIISFilter(true);
				}

				if (wsState == null) {
					wsState = iw.getStateWS();
					String message = "";
					if (wsState.isStopped())
						message = RB.getString(AddConfigDialog.this,
								"Add.WebServerStopped");
					else if (wsState.isUnknown())
						message = RB.getString(AddConfigDialog.this,
								"Add.WebServerUnknown");
					else if (!wsState.isDisabled())
						message = RB.getString(AddConfigDialog.this,
								"Add.WebServerStarted");

					restart = false;
					if (wsState.isDisabled())
						restart = false;
					else {
						int ret = CIGuiUtil.showConfirmationMessageWithCancel(
								AddConfigDialog.this, message);
						if (ret == JOptionPane.YES_OPTION)
							restart = true;
						else if (ret == JOptionPane.NO_OPTION)
							restart = false;
						else if (ret == JOptionPane.CANCEL_OPTION)
							throw new AbortOnCancelException();
					}
				}
				frame.setBusy(true);
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				WebServerException wse = null;
				if (isAdd) {
					try {
						iw.installConnector(false);
						// A requested restart runs once, only when the current index is the last
						// combo entry.
						if (i == (webSiteCombo.getItemCount() - 1) && restart)
							iw.restartWS();
					} catch (WebServerException wsl) {
						wse = wsl;
					}
					/*
					 * Do not show message for each add config when adding all
					 * sites individually. At the least info is not required
					 * for each successful add.
					 */
					WebServerInfo tempInfo = new WebServerInfo(
							wsInfo.getWebServer(), wsInfo.getWebServerDir());
					// The recorded config is a fresh WebServerInfo holding just the server and
					// this site, passed with the final flag false.
					frame.addConfig(tempInfo, hostInfo.getHostName(),
							hostInfo.getServername(), false);
				}
				frame.pack();
				frame.setBusy(false);
				if (wse != null) {
					CIGuiUtil.showWarningMessage(AddConfigDialog.this, wse);
					failed = 1;
					break;
				}
			}
			Thread.sleep(1000);
			frame.pack();
			dispose();

			if (failed == 0 & wsState.isDisabled())
				CIGuiUtil.showMessage(AddConfigDialog.this,
						RB.getString(AddConfigDialog.this,
								"Add.WebServerDisabled"));
		}

	}

	// Fill the Apache web site combo with the sites that can be configured.
	private void setApacheWebSiteList() {
		// Only acts when Apache is selected in wsInfo. It loads sites through ApacheWebSites'
		// static state, leaves out those already configured under a parent folder, prunes the
		// aggregate entries, sorts, and fills the combo; an empty result or a load error disables
		// it.
		if (wsInfo.getWebServer().equals("Apache")) {
			apacheWebSiteCombo.removeAllItems();
			apacheDisabled = false;
			apacheWebSiteCombo.setEnabled(true);
			// Command and server dir is retrived from web-server Dir and next
			// one is config file path.
			try {
				// Windows passes wsInfo's bin path and directory; elsewhere it passes the known or
				// guessed control script and the directory field's text.
				if (isWindows)
					ApacheWebSites.populateWebSites(
							wsInfo.getApacheBinPath(), wsInfo.getWebServerDir());
				else
					ApacheWebSites.populateWebSites(wsInfo
							.getApacheScriptPath().length() > 0 ? wsInfo
							.getApacheScriptPath() : getApacheScriptPath(),
							webServerDirFld.getText());
				ApacheWebSites.setConfiguredWebSites(wsInfo);
			} catch (ConnectorInstallerException cie) {
				CIGuiUtil.showWarningMessage(this, cie);
				apacheDisabled = true;
				apacheWebSiteCombo.setEnabled(false);
				return;
			}
			ArrayList<WebSite> websites = ApacheWebSites.getWebSites();
			Map<String, String> configured = ApacheWebSites
					.getConfiguredSites();
			// A null site list returns with the combo empty but still enabled and apacheDisabled
			// left false.
			if (websites == null)
				return;
			ListIterator<WebSite> webSiteIter = websites.listIterator();
			// Pruning example: with nothing configured, [All, All-Individually] has size 2 and
			// drops All-Individually, while [All, All-Individually, siteA] keeps both; once any
			// site is configured, All is dropped first.
			ArrayList<String> webSiteStrings = new ArrayList<String>();
			while (webSiteIter.hasNext()) {
				WebSite ws = webSiteIter.next();
				if (configured.containsKey(ws.getSiteName())) {
					String cfPath = FileUtils.normalizeSeparator(ws
							.getConfLocation());
					String grepCfLoc = FileUtils.normalizeSeparator(configured
							.get(ws.getSiteName()));
					// A configured site is skipped when its recorded location is an ancestor
					// folder of the site's config file; otherwise it is still offered.
					if (checkForParentFolder(cfPath, grepCfLoc) == false)
						webSiteStrings.add(ws.getSiteName());
					else
						continue;
				} else
					webSiteStrings.add(ws.getSiteName());
			}

			// Once any site is configured, "All" is no longer offered.
			if (configured.size() > 0)
				webSiteStrings.remove("All");
			// Don't have individually if no site configurable.
			if (webSiteStrings.size() == 1)
				webSiteStrings.remove("All-Individually");
			else if (webSiteStrings.size() == 2 && configured.size() == 0)
				webSiteStrings.remove("All-Individually");

			Collections.sort(webSiteStrings, new Comparator<String>() {
				@Override
				public int compare(String s1, String s2) {
					return s1.toLowerCase().compareTo(
							s2.toLowerCase());
				}
			});

			for (int si = 0; si < webSiteStrings.size(); si++) {
				apacheWebSiteCombo.addItem(webSiteStrings.get(si));
			}
			// An empty combo after pruning disables it and sets apacheDisabled, so setWebServer
			// will not re-enable it.
			if (apacheWebSiteCombo.getItemCount() == 0) {
				apacheDisabled = true;
				apacheWebSiteCombo.setEnabled(false);
			}
		}
	}

	// Checks whether grepLoc is one of the parent folders of automatedTest.
	private boolean checkForParentFolder(String automatedTest,
			String grepLoc) {
		// The walk starts at the parent of the first path, so a path equal to grepLoc itself does
		// not count. Example: /etc/apache2/sites/a.conf against /etc/apache2 checks
		// /etc/apache2/sites, then /etc/apache2, and returns true.
		File childFolder = (new File(automatedTest)).getParentFile();
		boolean isEqual = false;
		File parentFolder = new File(grepLoc);
		// File.equals compares abstract pathnames without resolving links, and the loop ends at
		// the root, where getParentFile returns null.
		while (childFolder != null) {
			isEqual = childFolder.equals(parentFolder);
			if (isEqual)
				break;
			childFolder = childFolder.getParentFile();
		}
		return isEqual;
	}

}
