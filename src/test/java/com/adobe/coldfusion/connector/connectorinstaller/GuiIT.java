/*
 * Drives the installer's GUI end to end. Each test prepares an application-server root and a
 * copied Nginx conf in a temporary folder, sometimes installs a connector through wsconfig.sh,
 * then runs GuiDriver in a separate JVM with a list of steps. The driver's merged output is
 * compared with the exact messages, rows and button states expected, and the files the installer
 * wrote are checked afterwards.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GUI, driven by GuiDriver on the X display of DISPLAY; screenshots go to target/gui. */
class GuiIT {
    /**
     * Absolute because the child JVM runs in runtime/bin, where relative shot: paths would land
     * somewhere else.
     */
    private static final File SHOTS = new File("target/gui").getAbsoluteFile();
    @TempDir
    File tmp;
    Wsconfig ws;
    String nginxDir;

    @BeforeEach
    void layOut() throws Exception {
        // Each test edits its own copy of stubs/nginx; waiting lets cp finish before the conf is
        // used.
        new ProcessBuilder("cp", "-r", "stubs/nginx", tmp + "/nginx").start().waitFor();
        nginxDir = tmp + "/nginx/conf";
        ws = new Wsconfig(new File(tmp, "appserver"));
        SHOTS.mkdirs();
    }

    /**
     * Runs GuiDriver against the laid-out wsconfig.jar plus the compiled test classes and returns
     * its output. A nonzero exit or any Exception text fails the test even when the expected lines
     * appear.
     */
    private String gui(String... steps) throws Exception {
        File runtime = new File(ws.root, "cfusion/runtime");
        List<String> cmd = new ArrayList<String>(List.of("java", "-cp",
                runtime + "/lib/wsconfig.jar:" + new File("target/test-classes").getAbsolutePath(), GuiDriver.class.getName()));
        cmd.addAll(List.of(steps));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(new File(runtime, "bin")).redirectErrorStream(true);
        pb.environment().putAll(ws.env);
        Process p = pb.start();
        // Reading to the end before waitFor keeps the child from blocking on a full output pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        assertFalse(out.contains("Exception"), out);
        return out;
    }

    /**
     * Installs through the command line so the GUI opens with one configured row.
     */
    private void installNginx() throws Exception {
        ws.run("-ws", "Nginx", "-dir", nginxDir);
        assertEquals(0, ws.exitCode, ws.err);
    }

    @Test
    void mainWindowListsTheConfiguredConnectors() throws Exception {
        installNginx();
        // Prints the button states before and after selecting row 0; Upgrade and Remove are
        // expected to be enabled only after the selection.
        String out = gui("rows", "buttons", "select:0", "buttons", "shot:" + SHOTS + "/list.png");
        assertEquals("row: [ localhost:cfusion ] Nginx : " + nginxDir + "\n"
                + "upgrade enabled: false, remove enabled: false\nupgrade enabled: true, remove enabled: true\n", out);
    }

    @Test
    void addApacheWithAdvancedSettings() throws Exception {
        try (ApacheHost apache = new ApacheHost(new File(tmp, "apache"))) {
            ws = apache.wsconfig(ws.root);
            ws.run("-list");
            String dir = apache.conf.getPath();
            // Yes answers the prompt after the add dialog; of busy and closed, only busy prints a
            // line in the expected output.
            String out = gui("click:Add...", "set:webServerDirFld=" + dir, "choose:apacheWebSiteCombo=site2.local", "click:Advanced...",
                    "set:connectionTimeoutTextFld=45", "check:verboseCheckBox", "set:apacheScriptPathFld=/usr/sbin/apache2ctl",
                    "shot:" + SHOTS + "/advanced.png", "click:OK", "shot:" + SHOTS + "/add.png", "click:OK", "answer:Yes", "busy", "closed",
                    "rows", "buttons");
            assertEquals("message: The state of the web server is unknown.\nbusy\n"
                    + "row: [ localhost:cfusion ] Apache : " + dir + " (site2.local)\n"
                    + "upgrade enabled: true, remove enabled: true\n", out);
            // (?s) lets .* span lines. Entry 1 must hold Apache, the conf directory, the chosen
            // site, two fields of any value and the script path, in that order.
            assertTrue(ws.properties().matches("(?s).*1=Apache," + dir + ",site2.local,[^,]*,[^,]*,/usr/sbin/apache2ctl,.*"), ws.properties());
            // The timeout of 45 from Advanced lands in the conf directory's workers.properties,
            // and the verbose box shows up as JkLogLevel debug in connector folder 1.
            assertTrue(Wsconfig.read(new File(dir, "workers.properties")).contains("connection_pool_timeout=45"));
            assertTrue(Wsconfig.read(new File(ws.wsconfigDir(), "1/mod_jk_vhost.conf")).contains("JkLogLevel debug"));
            assertTrue(Wsconfig.read(new File(ws.root, "cfusion/runtime/lib/config.properties")).contains("iis.maxreuse.medium=250"));
            // Only the chosen site is expected to answer 503 for a .cfm page; site1.local still
            // answers 200.
            assertEquals(503, apache.get("site2.local", "/index.cfm"));
            assertEquals(200, apache.get("site1.local", "/index.cfm"));
        }
    }

    @Test
    void addNginx() throws Exception {
        ws.run("-list");
        String out = gui("click:Add...", "choose:webServerCombo=Nginx", "set:webServerDirFld=" + nginxDir, "click:Advanced...",
                "set:reUseConnectionTextFld=120", "click:OK", "click:OK", "answer:Yes", "closed", "rows");
        assertTrue(out.endsWith("row: [ localhost:cfusion ] Nginx : " + nginxDir + "\n"), out);
        assertTrue(ws.properties().contains("1=Nginx," + nginxDir + ","), ws.properties());
        // The reuse value of 120 entered under Advanced becomes the upstream keepalive.
        assertTrue(Wsconfig.read(new File(ws.wsconfigDir(), "1/ajp_upstream.conf")).contains("keepalive 120;"));
    }

    @Test
    void addNginxWithNoInstanceListAndNoApacheSite() throws Exception {
        ws.run("-list");
        // Removes the instance list laid out by -list, so the dialog must work without it.
        new File(ws.root, "config/instances.xml").delete();
        File other = new File(tmp, "other");
        other.mkdir();
        // This Apache conf includes a mod_jk.conf from elsewhere, so picking its directory brings
        // the another-installation message, which answer:OK dismisses.
        Files.writeString(new File(other, "apache2.conf").toPath(), "Include /opt/other/mod_jk.conf\n");
        String out = gui("click:Add...", "set:webServerDirFld=" + other, "answer:OK", "choose:webServerCombo=Nginx",
                "set:webServerDirFld=" + nginxDir, "click:OK", "answer:Yes", "closed", "rows");
        assertEquals("message: The web server is configured by another installation and cannot be configured.\n"
                + "message: The state of the web server is unknown.\nrow: [ localhost:cfusion ] Nginx : " + nginxDir + "\n", out);
        assertTrue(ws.properties().contains("1=Nginx," + nginxDir + ","), ws.properties());
    }

    @Test
    void removeAsksAboutTheBackup() throws Exception {
        // Read before installing, so the check below proves that removal restores the untouched
        // file.
        String original = Wsconfig.read(new File(nginxDir, "nginx.conf"));
        installNginx();
        // Yes keeps the backup and OK dismisses the notice. With no row left, rows prints nothing
        // and both buttons are disabled.
        String out = gui("select:0", "click:Remove", "shot:" + SHOTS + "/remove.png", "answer:Yes", "answer:OK", "rows", "buttons");
        assertEquals("message: Keep a backup of the connector configuration files?\n"
                + "message: The connector was removed from the web server.\n"
                + "upgrade enabled: false, remove enabled: false\n", out);
        assertEquals(original, Wsconfig.read(new File(nginxDir, "nginx.conf")));
        assertFalse(ws.properties().contains("=Nginx"));
        assertTrue(new File(ws.wsconfigDir(), "backup/1.1/ajp_upstream.conf").isFile());
    }

    @Test
    void upgradeTheSelectedConnector() throws Exception {
        installNginx();
        // Deleting the module lets the test see the upgrade write it back.
        new File(ws.wsconfigDir(), "1/ngx_http_ajp_module.so").delete();
        String out = gui("select:0", "click:Upgrade", "answer:OK", "rows");
        assertTrue(out.startsWith("message: The connector of the web server was upgraded.\nrow: "), out);
        assertTrue(new File(ws.wsconfigDir(), "1/ngx_http_ajp_module.so").isFile());
    }

    @Test
    void inputChecksChangeNothing() throws Exception {
        ws.run("-list");
        // Bad inputs come in turn, each message dismissed: a missing script path in Advanced, the
        // OK state after switching to Nginx, a missing directory, a non-numeric heartbeat and a
        // non-numeric reuse value. Both dialogs are then cancelled.
        String out = gui("click:Add...", "click:Advanced...", "set:apacheScriptPathFld=" + tmp + "/none", "click:OK", "answer:OK",
                "click:Cancel", "choose:webServerCombo=Nginx", "enabled:okButton",
                "set:webServerDirFld=" + tmp + "/none", "click:OK", "answer:OK",
                "set:webServerDirFld=" + nginxDir, "set:heartBeatFld=abc", "click:OK", "answer:OK",
                "click:Advanced...", "set:reUseConnectionTextFld=many", "click:OK", "answer:OK", "click:Cancel", "click:Cancel",
                "closed", "rows");
        assertEquals("message: The file " + tmp + "/none was not found.\nokButton enabled: false\nmessage: The directory " + tmp + "/none was not found.\n"
                + "message: The heartbeat interval must be a whole number of seconds.\n"
                + "message: Invalid Input, Please enter a valid number\n", out);
        assertFalse(ws.properties().contains("Nginx"));
        assertFalse(Wsconfig.read(new File(nginxDir, "nginx.conf")).contains("ajp"));
    }
}
