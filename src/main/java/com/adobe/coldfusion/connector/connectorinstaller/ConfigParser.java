/*
 * Reads an XML configuration file and answers questions about it: clusters and servers as nested
 * maps, the AJP connector's port and secret, the engine's jvmRoute and the connector servlet path.
 * The file is parsed once, on first use, and every method shares that cached tree.
 * setInstanceSecretKey changes only the cached tree, and store writes it back. store reads the
 * cached field directly, so another method must have parsed the file before it is called.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.jasper.xmlparser.ParserUtils;
import org.apache.jasper.xmlparser.TreeNode;
import org.xml.sax.InputSource;

public class ConfigParser {
    private File xmlFile = null;
    /**
     * Root of the parsed document; null until getTreeNode first parses the file.
     */
    private TreeNode treeNode = null;

    public ConfigParser(String fileName) {
        this.xmlFile = new File(fileName);
    }

    /**
     * If parsing fails this returns null and leaves the field unset, so the next call tries to
     * parse again.
     */
    private TreeNode getTreeNode() {
        if (null == this.treeNode) {
            this.treeNode = getRootNode(this.xmlFile);
        }
        return this.treeNode;
    }

    /**
     * Parse errors are printed and turned into a null result instead of being thrown.
     */
    private TreeNode getRootNode(File xmlFile) {
        TreeNode rootNode = null;
        ParserUtils pu = new ParserUtils();
        URI uri = xmlFile.toURI();
        InputSource is = new InputSource(uri.toString());
        try {
            rootNode = pu.parseXMLDocument(uri.toString(), is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootNode;
    }

    /**
     * Keys each cluster by its name body. The value map always holds "serverlist", the server
     * bodies in document order, and holds "stickysession" only when that element exists. A later
     * cluster with the same name replaces the earlier one.
     */
    public Map<String, Map<String, Object>> doClusterList() {

        Map<String, Map<String, Object>> connectorClusterMap = new HashMap<String, Map<String, Object>>();
        Iterator<TreeNode> clusterTreeNode = getTreeNode().findChildren("cluster");
        while (clusterTreeNode.hasNext()) {
            Map<String, Object> clusterMap = new HashMap<String, Object>();
            List<String> serverList = new ArrayList<String>();
            TreeNode clusterNode = clusterTreeNode.next();
            String clusterName = clusterNode.findChild("name").getBody();
            TreeNode stickyNode = clusterNode.findChild("stickysession");
            if (stickyNode != null) {
                clusterMap.put("stickysession", stickyNode.getBody());
            }
            Iterator<TreeNode> serverListTreeNode = clusterNode.findChildren("server");
            while (serverListTreeNode.hasNext()) {
                TreeNode serverNode = serverListTreeNode.next();
                serverList.add(serverNode.getBody());
            }
            clusterMap.put("serverlist", serverList);
            connectorClusterMap.put(clusterName, clusterMap);
        }

        return connectorClusterMap;
    }

    /**
     * Keys each server by its name body; "remote" defaults to "false" and "secretKey" to "" when
     * absent, while lbfactor and ajpSharedSecret appear only if present.
     */
    public Map<String, Map<String, Object>> doServerList() {
        Map<String, Map<String, Object>> connectorServerMap = new HashMap<String, Map<String, Object>>();
        Iterator<TreeNode> serverTreeNode = getTreeNode().findChildren("server");
        while (serverTreeNode.hasNext()) {
            Map<String, Object> serverMap = new HashMap<String, Object>();
            TreeNode serverNode = serverTreeNode.next();
            String remote = "false";
            if (serverNode.findAttribute("remote") != null)
                remote = serverNode.findAttribute("remote");
            serverMap.put("remote", remote);
            String serverName = serverNode.findChild("name").getBody();
            String secretKey = "";
            TreeNode secretKeyNode = serverNode.findChild("secretKey");
            if (secretKeyNode != null)
                secretKey = secretKeyNode.getBody();
            serverMap.put("secretKey", secretKey);
            TreeNode lbNode = serverNode.findChild("lbfactor");
            if (lbNode != null) {
                String lbfactor = lbNode.getBody();
                serverMap.put("lbfactor", lbfactor);
            }
            TreeNode ajpNode = serverNode.findChild("ajpSharedSecret");
            if (ajpNode != null) {
                String ajpSharedSecret = ajpNode.getBody();
                serverMap.put("ajpSharedSecret", ajpSharedSecret);
            }
            // Only a case-insensitive "true" makes a server remote; "yes" counts as local, so a
            // directory child is read instead of host, jvmroute and port.
            if (!Boolean.parseBoolean(remote)) {
                String directory = serverNode.findChild("directory").getBody();
                serverMap.put("directory", directory);
            } else {
                String host = serverNode.findChild("host").getBody();
                String jvmroute = serverNode.findChild("jvmroute").getBody();
                String port = serverNode.findChild("port").getBody();
                serverMap.put("host", host);
                serverMap.put("jvmroute", jvmroute);
                serverMap.put("port", port);
            }
            connectorServerMap.put(serverName, serverMap);
        }

        return connectorServerMap;
    }

    /**
     * Only Connector elements under the first Service are checked. The first one whose protocol
     * contains "AJP" (case-sensitive), such as "AJP/1.3", supplies the port. The result is null if
     * there is none.
     */
    public String getConnectorPort() {
        String connectorPort = null;
        Iterator<TreeNode> servicesNode = getTreeNode().findChild("Service").findChildren("Connector");
        while (servicesNode.hasNext()) {
            TreeNode node = servicesNode.next();
            if (node.findAttribute("protocol").contains("AJP")) {
                connectorPort = node.findAttribute("port");
                break;
            }
        }
        return connectorPort;
    }

    /**
     * Only the first AJP connector counts. Its "secret" is used, or "requiredSecret" when "secret"
     * is missing or blank, and secretRequired="false" forces null. For example, secret="" with
     * requiredSecret="x" and no secretRequired gives "x".
     */
    public String getConnectorSecret() {
        String connectorSecret = null;
        Iterator<TreeNode> servicesNode = getTreeNode().findChild("Service").findChildren("Connector");
        while (servicesNode.hasNext()) {
            TreeNode node = servicesNode.next();
            if (node.findAttribute("protocol").contains("AJP")) {
                connectorSecret = node.findAttribute("secret");
                if (connectorSecret == null || connectorSecret.trim().isEmpty()) {
                    connectorSecret = node.findAttribute("requiredSecret");
                    // A blank requiredSecret ends the search with null, skipping the
                    // secretRequired check, which could only give null as well.
                    if(null != connectorSecret && connectorSecret.trim().isEmpty()) {
                        connectorSecret = null;
                        break;
                    }
                }
                String secretRequired = node.findAttribute("secretRequired");
                if (secretRequired != null && secretRequired.trim().equalsIgnoreCase("false"))
                    connectorSecret = null;
                break;
            }
        }
        return connectorSecret;
    }

    /**
     * Reads jvmRoute from the first Engine under the first Service only; it is null when there is
     * no Engine or no such attribute.
     */
    public String getjvmRoute() {
        String jvmRoute = null;
        Iterator<TreeNode> servicesNode = getTreeNode().findChild("Service").findChildren("Engine");
        if (servicesNode.hasNext()) {
            jvmRoute = servicesNode.next().findAttribute("jvmRoute");
        }
        return jvmRoute;
    }

    /**
     * Uses the first servlet-mapping whose servlet-name equals "Connector" ignoring case and that
     * has a url-pattern; mappings without a url-pattern are passed over.
     */
    public String getConnectorHeartbeatPath() {
        String connectorHeartbeatpath = null;
        Iterator<TreeNode> servletMappingNodeList = getTreeNode().findChildren("servlet-mapping");
        while (servletMappingNodeList != null && servletMappingNodeList.hasNext()) {
            TreeNode servletMappingNode = servletMappingNodeList.next();
            if (servletMappingNode.findChild("servlet-name") != null
                    && servletMappingNode.findChild("servlet-name").getBody().equalsIgnoreCase("Connector")) {
                if (servletMappingNode.findChild("url-pattern") != null) {
                    connectorHeartbeatpath = servletMappingNode.findChild("url-pattern").getBody();
                    if (connectorHeartbeatpath != null && connectorHeartbeatpath.startsWith("/")) {
                        if (connectorHeartbeatpath.endsWith("/*") || connectorHeartbeatpath.endsWith("/")) {
                            // strip / and /*

                            connectorHeartbeatpath = connectorHeartbeatpath.substring(0,
                                    connectorHeartbeatpath.lastIndexOf("/"));

                        }
                        break;
                    } else {
                        // Connector URL - invalid pattern
                        connectorHeartbeatpath = null;
                        break;
                    }
                }
            }
        }
        return connectorHeartbeatpath;
    }

    /**
     * Names are compared case-sensitively. A matching server with no secretKey child is skipped,
     * so a later server with the same name can still supply the value.
     */
    public String getInstanceSecretKey(String serverName) {
        TreeNode tree = getTreeNode();
        TreeNode node = null;
        Iterator<TreeNode> nodes = tree.findChildren("server");
        while (nodes.hasNext()) {
            node = nodes.next();
            String name = node.findChild("name").getBody();
            if (name.equals(serverName)) {
                TreeNode secretNode = node.findChild("secretKey");
                if (null == secretNode) {
                    continue;
                } else {
                    return secretNode.getBody();
                }
            }
        }
        return null;
    }

    /**
     * Every server with a matching name is visited, not just the first. A missing secretKey is
     * added, an empty one is filled, and a non-empty one is kept unchanged.
     */
    public void setInstanceSecretKey(String serverName, String serviceKey) {
        TreeNode tree = getTreeNode();
        TreeNode node = null;
        Iterator<TreeNode> nodes = tree.findChildren("server");
        while (nodes.hasNext()) {
            node = nodes.next();
            String name = node.findChild("name").getBody();
            if (name.equals(serverName)) {
                TreeNode secretNode = node.findChild("secretKey");
                if (null == secretNode) {
                    // Created with the server node as its parent, so it becomes part of the tree
                    // that store writes out.
                    TreeNode newNode = new TreeNode("secretKey", node);
                    newNode.setBody(serviceKey);
                } else {
                    TreeNode treeNode = node.findChild("secretKey");
                    if (treeNode != null) {
                        String treeValue = treeNode.getBody();
                        if (treeValue == null || treeValue.equals("")) {
                            treeNode.setBody(serviceKey);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole file with the tree's text after blank lines are removed; write errors are
     * caught and not passed to the caller.
     */
    public synchronized void store() {
        Writer out = null;
        try {
            out = new FileWriter(this.xmlFile);
            out.write(mergeMultiLines(this.treeNode.toString(), ""));
            out.close();
        } catch (IOException e) {

        }
    }

    /**
     * In multiline mode, a line of only whitespace, together with the line breaks after it, is
     * replaced by separator. With "", "a\n\n  \nb" becomes "a\nb".
     */
    public static String mergeMultiLines(String str, String separator) {
        return str.replaceAll("(?m)^\\s*$[\n\r]{1,}", separator);
    }
}
