/*
 * Builds the list of IIS web sites and sorts each one into configured, unconfigured, configurable
 * and unconfigurable groups for the connector installer. The site list is a static cache that is
 * filled once per process, by the appcmd helper on IIS 7+ or by Win32Handler on older versions,
 * with an all-sites entry keyed "0" at index 0. Each constructor classifies the cached sites
 * against the connector property file and, on IIS 7+, against the helper's report for each site.
 * The IIS version is read once, when the class loads.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

public class IISWebSites {

    /**
     * Shared by every instance and by addWebSite; getWebSites treats an empty list as not yet
     * built.
     */
    private static ArrayList webSites = new ArrayList();

    private Win32Handler handler;

    /**
     * Both stay 0 if the version cannot be read, which makes every IIS 7+ check false and isIIS6
     * false.
     */
    private static int iisMajorVer = 0;

    private static int iisMinorVer = 0;

    private PropertyFileEditor propEditor;

    private boolean includeGlobal = true;

    /**
     * These lists are filled by scanMetabase, and a site can sit in several of them; for example,
     * a site with its own property entry is in both configuredSiteList and configuredList.
     */
    private ArrayList configuredList = new ArrayList();

    private ArrayList unconfiguredList = new ArrayList();

    private ArrayList configuredGlobalList = new ArrayList();

    private ArrayList configuredSiteList = new ArrayList();

    private ArrayList configurableList = new ArrayList();

    private ArrayList unconfigurableList = new ArrayList();

    private ArrayList allSites = new ArrayList();

    private static final int IIS_VERSION6 = 6;

    static {
        try {
            Win32Handler handler = new Win32Handler();
            byte version[] = handler.getIISVersion();
            iisMajorVer = version[0];
            iisMinorVer = version[1];
        } catch (Exception e) {
        }
    }

    /**
     * Uses a fresh PropertyFileEditor; the second constructor lets the caller pass in one that it
     * already holds.
     */
    public IISWebSites(boolean incGlobal) throws ConnectorInstallerException,
            IOException {
        propEditor = new PropertyFileEditor();
        handler = new Win32Handler();
        scanMetabase(incGlobal);
    }

    public IISWebSites(PropertyFileEditor propEditor, boolean incGlobal)
            throws ConnectorInstallerException, IOException {
        this.propEditor = propEditor;
        handler = new Win32Handler();
        scanMetabase(incGlobal);
    }

    private void scanMetabase(boolean incGlobal)
            throws ConnectorInstallerException {
        this.includeGlobal = incGlobal;
        ListIterator it = null;
        try {
            allSites = getWebSites();
            // Starting at index 1 skips the all-sites entry. On an empty site list that start
            // index throws, and the method returns with every group left empty.
            it = allSites.listIterator((includeGlobal) ? 0 : 1);
        } catch (IndexOutOfBoundsException ioob) {
            return;
        }

        while (it.hasNext()) {
            WebSite site = (WebSite) it.next();
            // A site with its own IIS entry counts as configured at site level; only the all-sites
            // entry is also added to configurableList in that case.
            if (_isConfiguredSite(site)) {
                configuredSiteList.add(site);
                configuredList.add(site);
                if (site.isGlobalSite()) {
                    configuredGlobalList.add(site);
                    configurableList.add(site);
                }
            } else {
				IISWebSiteStatus site_status=IISWebSiteStatus.UNCONFIGURED;
				// Only individual sites on IIS 7+ are checked through the helper; the all-sites
				// entry and older IIS keep UNCONFIGURED here.
				if(!site.isGlobalSite() && getIISMajorVer()>=7){
					site_status=IIS7WebSitesBuilder.getSiteStatus(site.getSiteName());
				}
				// A site whose connector belongs to another install goes only to
				// unconfigurableList, and is neither configured nor configurable.
				if(site_status==IISWebSiteStatus.CONFIGURED_OTHER)				
					unconfigurableList.add(site);				
				else{
					if (_isConfiguredUnderGlobal(site,site_status)) {
						configuredGlobalList.add(site);
						configuredList.add(site);
					} else {
						unconfiguredList.add(site);
					}
					configurableList.add(site);
				}
            }
        }

        // If any site is unconfigurable, the all-sites entry (index 0) is moved from the
        // configurable and unconfigured lists to the head of the unconfigurable list. It stays in
        // the configured lists if it was already there.
        if (includeGlobal && unconfigurableList.size() > 0) {
            configurableList.remove(allSites.get(0));
            unconfiguredList.remove(allSites.get(0));
            unconfigurableList.add(0, allSites.get(0));
        }

    }

    private boolean _isConfiguredSite(WebSite site) {
        // Only the IIS entry under this site's own metabase key is checked here; a global entry
        // does not count.
        WebServerInfo val = propEditor.findEntry("IIS", site.getMetabaseKey());
        return (val != null);
    }

    /**
     * A site with its own entry is site-level, not global, so the result is false. Otherwise a
     * global entry keyed "0" must exist before the site itself is examined.
     */
    private boolean _isConfiguredUnderGlobal(WebSite site, IISWebSiteStatus site_status) {
        WebServerInfo val = propEditor.findEntry("IIS", site.getMetabaseKey());
        if (site.isGlobalSite()) {
            return (val != null);
        } else if (val != null) {
            return false;
        } else if (propEditor.findEntry("IIS", "0") != null) {
            String virtPath = "/" + site.getMetabaseKey();
            // On IIS 7+ the answer comes from isSiteConfigured once the helper exits with 0, and a
            // non-zero exit gives false. A failure to start the helper, or an interrupt, falls
            // through to the virtual directory check below.
            if (getIISMajorVer() >= 7) {
				// Have appcmd dump the site's configuration, then look for the connector in it
				String appCmdExe = null;
				if (Win32Handler.appCmdExePath != null)
					appCmdExe = Win32Handler.appCmdExePath;
				else
					appCmdExe = "ExecuteAppCmd.exe";
				Runtime rt = Runtime.getRuntime();
				String command[] = { appCmdExe, "-isConfigured", site.getSiteName() };
				try {
					Process pr = rt.exec(command);
					if (pr.waitFor() != 0) {
						CIUtil.logDebug("Error while configuring connector on IIS. Make sure you have administrator privileges");
						System.out.println("Error while configuring connector on IIS. Make sure you have administrator privileges");
						return false;
					}
					return IIS7WebSitesBuilder.isSiteConfigured();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
            // On older IIS, or after a helper failure, the result comes from
            // Win32Handler.isIISJrunVirtualDir for the path /<key>, for example /1 for key 1,
            // together with the JRun scripts directory.
            return handler.isIISJrunVirtualDir(virtPath,
                    IISInstaller.getJRunScriptsDir());
        }
        return false;
    }

    /**
     * The getters return the internal lists themselves, so any change a caller makes alters this
     * object's groups.
     */
    public ArrayList getAllSites() {
        return allSites;
    }

    public ArrayList getGlobalLevelConfigured() {
        return configuredGlobalList;
    }

    public ArrayList getSiteLevelConfigured() {
        return configuredSiteList;
    }

    public ArrayList getConfigured() {
        return configuredList;
    }

    public ArrayList getUnconfigured() {
        return unconfiguredList;
    }

    public ArrayList getConfigurable() throws ConnectorInstallerException {
        return configurableList;
    }

    public ArrayList getUnconfigurable() {
        return unconfigurableList;
    }

    public boolean isSiteConfigured(WebSite site) {
        return configuredList.contains(site);
    }

    public boolean isConfiguredSite(WebSite site) {
        return configuredSiteList.contains(site);
    }

    public boolean isConfiguredUnderGlobal(WebSite site) {
        return configuredGlobalList.contains(site);
    }

    /**
     * Searches by metabase key in order; key "0" matches the all-sites entry, which
     * isGlobalSiteConfigured relies on.
     */
    public boolean isConfiguredUnderGlobal(String key) {
        boolean result = false;
        ListIterator it = configuredGlobalList.listIterator();
        while (it.hasNext()) {
            WebSite site = (WebSite) it.next();
            if (site.getMetabaseKey().equals(key)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isGlobalSiteConfigured() {
        return isConfiguredUnderGlobal("0");
    }

    /**
     * The name comparison is exact and case-sensitive and the first match wins; calling this may
     * build the site cache.
     */
    public static String getSiteMetabaseKey(String name)
            throws ConnectorInstallerException {
        ListIterator it = getWebSites().listIterator();
        while (it.hasNext()) {
            WebSite site = (WebSite) it.next();
            if (site.getSiteName().equals(name))
                return site.getMetabaseKey();
        }
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class,
                "CI.IISWebSiteNotFound", name));
    }

    /**
     * With allSitesView set, the all-sites tag is returned at the first element without checking
     * the key, but an empty site list still throws.
     */
    public static String getSiteName(String key, boolean allSitesView)
            throws ConnectorInstallerException {
        ListIterator it = getWebSites().listIterator();
        while (it.hasNext()) {
            WebSite site = (WebSite) it.next();
            if (allSitesView) {
                return RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag");
            }
            if (site.getMetabaseKey().equals(key))
                return site.getSiteName();
        }
        throw new ConnectorInstallerException(RB.getString(IISWebSites.class,
                "CI.IISWebSiteNotFound", key));
    }

    private static ArrayList getWebSites() throws ConnectorInstallerException {
        // The list is built once. Later calls return the cached list; a failed build keeps nothing
        // and throws.
        if (webSites.size() == 0) {
            Win32Handler handler;
            try {
                handler = new Win32Handler();
            } catch (IOException e) {
                throw new ConnectorInstallerException(e.getLocalizedMessage());
            }
			// On IIS 7+ the helper runs with -list and then the IISSites file is parsed. If no
			// sites come back, the empty cache is returned and the next call tries again;
			// otherwise the all-sites entry goes first and the parsed sites follow in file order.
			if (getIISMajorVer()>=7) {
				String appCmdExe = null;
				if (Win32Handler.appCmdExePath != null)
					appCmdExe = Win32Handler.appCmdExePath;
				else
					appCmdExe = "ExecuteAppCmd.exe";
				Runtime rt = Runtime.getRuntime();
				String command[] = { appCmdExe, "-list" };
				try {
					Process pr = rt.exec(command);
					if (pr.waitFor() != 0) {
						CIUtil.logDebug("Error while configuring connector on IIS. Make sure you have administrator privileges");
						System.out.println("Error while configuring connector on IIS. Make sure you have administrator privileges");
						// Nothing is cached, so the next call runs the helper again.
						throw new ConnectorInstallerException(RB.getString(
								IISWebSites.class, "CI.IISWebSiteListErr"));
					}					
				
						ArrayList sitenames=null;
						sitenames=IIS7WebSitesBuilder.readIISSites();						
						if(sitenames==null){
							throw new ConnectorInstallerException(RB.getString(
									IISWebSites.class, "CI.IISWebSiteListErr"));
						}
						else if(sitenames.isEmpty()){
							return webSites;
						}
						else{
							WebSite allSites = new WebSite("0", RB.getString(
									IISWebSites.class,
									"CI.IISAllSitesGuiDisplayTag"));

							// Add the "all sites" identifier at top
							webSites.add(0, allSites);

							
							for(int j=0;j<sitenames.size();j++){
								webSites.add(sitenames.get(j));
							}				
						}					
				} catch (IOException e) {
					e.printStackTrace();
					throw new ConnectorInstallerException(e.getLocalizedMessage());
				} catch (InterruptedException e) {
					e.printStackTrace();
					throw new ConnectorInstallerException(e.getLocalizedMessage());
				}
					
			}
			else {
				// Older IIS: the all-sites entry is added first, and then
				// Win32Handler.getIISWebSites must report success or the list is cleared.
				WebSite allSites = new WebSite("0", RB.getString(
						IISWebSites.class, "CI.IISAllSitesGuiDisplayTag"));

				// Add the "all sites" identifier at top
				webSites.add(0, allSites);
				if (!handler.getIISWebSites()) {
					// nothing is kept, so the next call asks the handler again
					webSites.clear();
                    throw new ConnectorInstallerException(RB.getString(
                            IISWebSites.class, "CI.IISWebSiteListErr"));
				}
            }
        }
        return webSites;
    }

    /**
     * The two administration site names checked here, compared ignoring case, are skipped but
     * still reported as added (true). Any other site is appended with its bindings, and the result
     * of ArrayList.add is returned.
     */
    public static boolean addWebSite(String key, String name, String bindings) {
        if (!name.equalsIgnoreCase("Administration Web Site")
                && (!name.equalsIgnoreCase("Microsoft SharePoint Administration")))
            return webSites.add(new WebSite(key, name, bindings));
        else
            return true;
    }

    public static int getIISMajorVer() {
        return iisMajorVer;
    }

    public static int getIISMinorVer() {
        return iisMinorVer;
    }

    /**
     * Major 7 and minor 5 give "7.5"; if the version could not be read at class load, the result
     * is "0.0".
     */
    public static String getIISVersionStr() {
        return getIISMajorVer() + "." + getIISMinorVer();
    }

    /**
     * Only the major version is compared, so any 6.x counts and 7+ does not.
     */
    public static boolean isIIS6() {
        return (getIISMajorVer() == IIS_VERSION6);
    }

    /**
     * Writes to standard error; a null list prints only the tag, and every element must be a
     * WebSite.
     */
    public static void printList(String tag, ArrayList list) {
        System.err.println(tag);
        if (list == null) {
            return;
        }
        WebSite site;
        ListIterator it = list.listIterator();
        while (it.hasNext()) {
            site = (WebSite) it.next();
            System.err.println(site.getMetabaseKey() + " " + site.getSiteName());
        }
    }

    /**
     * Diagnostic entry point: it builds the groups with the all-sites entry included and prints
     * each of them except the unconfigurable list.
     */
    public static void main(String args[]) throws Exception {
        System.out.println("isIIS6: " + isIIS6());
        IISWebSites websites = new IISWebSites(true);
        printList("Global Level: ", websites.getGlobalLevelConfigured());
        printList("Site Level: ", websites.getSiteLevelConfigured());
        printList("Configured: ", websites.getConfigured());
        printList("UnConfigured: ", websites.getUnconfigured());
        printList("Configurable: ", websites.getConfigurable());
    }

}
