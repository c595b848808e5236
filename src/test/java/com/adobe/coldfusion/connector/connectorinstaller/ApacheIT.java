/*
 * Integration tests that drive the installer's command line through Wsconfig against a live
 * ApacheHost. They then check the written files, the numbered connector directories under
 * wsconfigDir, the properties listing and the status codes Apache returns. Each test gets a fresh
 * Apache in its own temporary directory. original keeps apache2.conf as it was before any install,
 * so the removal tests can compare it exactly. A 503 for a .cfm page shows mod_jk took the request
 * and its backend connection failed, as the mod_jk log records; a 200 shows Apache served the file
 * itself.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApacheIT {
    @TempDir
    File tmp;
    ApacheHost apache;
    Wsconfig ws;
    String dir;
    String original;

    @BeforeEach
    void startApache() throws Exception {
        // ws must come from apache.wsconfig so that its runs carry this Apache's APACHE_CONFDIR;
        // original is read after the start and before any install.
        apache = new ApacheHost(new File(tmp, "apache"));
        ws = apache.wsconfig(new File(tmp, "appserver"));
        dir = apache.conf.getPath();
        original = apache.httpdConf();
    }

    @AfterEach
    void stopApache() throws Exception {
        apache.close();
    }

    /**
     * Puts -ws Apache -dir <conf> before the extra arguments, e.g. install("-vhost", "All") runs
     * -ws Apache -dir <conf> -vhost All, and fails with the error output unless the exit code is
     * 0.
     */
    private void install(String... more) throws Exception {
        String[] args = new String[] { "-ws", "Apache", "-dir", dir };
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        ws.run(all);
        assertEquals(0, ws.exitCode, ws.err);
    }

    private String file(String path) throws Exception {
        return Wsconfig.read(new File(path));
    }

    @Test
    void installPassesCfmPagesToModJk() throws Exception {
        install("-vhost", "All");
        assertTrue(ws.out.contains("The connector was installed in Apache " + dir + "."), ws.out);
        for (String f : new String[] { "mod_jk.so", "mod_jk.conf", "workers.properties" }) {
            assertTrue(new File(dir, f).isFile(), f);
        }
        assertTrue(apache.httpdConf().contains("Include \"" + dir + "/mod_jk.conf\""));
        // The first connector is numbered 1 in the properties line, which starts with server,
        // directory and vhost; the same number names its directory under wsconfigDir.
        assertTrue(ws.properties().contains("1=Apache," + dir + ",All,"), ws.properties());
        File numbered = new File(ws.wsconfigDir(), "1");
        assertTrue(file(numbered + "/uriworkermap.properties").contains("/*.cfm = cfusion"));
        assertTrue(file(numbered + "/mod_jk_vhost.conf").contains("JkMountCopy \"All\""));

        // Only *.cfm is mounted, so site1.local must give 503 for .cfm and still 200 for .html.
        assertEquals(503, apache.get("site1.local", "/index.cfm"));
        assertEquals(200, apache.get("site1.local", "/index.html"));
        assertTrue(file(numbered + "/mod_jk.log").contains("(cfusion) connecting to backend failed"));
    }

    @Test
    void installIntoOneNamedVhost() throws Exception {
        // -norestart leaves the running Apache on its old configuration, so the .cfm page is
        // served as a plain file (200) until the restart; afterwards only site2.local passes .cfm
        // to mod_jk.
        install("-vhost", "site2.local", "-norestart");
        assertEquals(200, apache.get("site2.local", "/index.cfm"));
        apache.ctl("restart");
        assertEquals(503, apache.get("site2.local", "/index.cfm"));
        assertEquals(200, apache.get("site1.local", "/index.cfm"));
        // The regex requires the include of mod_jk_vhost.conf to be the last line before a closing
        // </VirtualHost> that follows site2.local.
        assertTrue(file(dir + "/apache2.conf").matches("(?s).*site2.local.*mod_jk_vhost.conf\"\n</VirtualHost>.*"));
    }

    @Test
    void installIntoEachVhostOneByOne() throws Exception {
        install("-vhost", "All-Individually");
        String props = ws.properties();
        // All-Individually writes one properties entry per virtual host and no single All entry.
        assertTrue(props.contains("," + dir + ",site1.local,") && props.contains("," + dir + ",site2.local,"), props);
        assertFalse(props.contains(",All,"), props);
        assertEquals(503, apache.get("site1.local", "/index.cfm"));
        assertEquals(503, apache.get("site2.local", "/index.cfm"));
    }

    @Test
    void listShowsEachConfiguredConnector() throws Exception {
        install("-vhost", "All");
        ws.run("-list");
        // -list prints one line per connector as "server : dir (vhost)"; filtering by a server
        // that has no connector reports on stderr.
        assertEquals("Apache : " + dir + " (All)\n", ws.out);
        ws.run("-list", "-ws", "Apache");
        assertEquals("Apache : " + dir + " (All)\n", ws.out);
        ws.run("-list", "-ws", "Nginx");
        assertTrue(ws.err.contains("No web server is configured."), ws.err);
    }

    @Test
    void removePutsTheConfigurationBack() throws Exception {
        install("-vhost", "All");
        // Removal must restore apache2.conf exactly, delete directory 1 and mod_jk.conf, and leave
        // .cfm pages served as files.
        ws.run("-remove", "-ws", "Apache", "-dir", dir, "-vhost", "All");
        assertEquals(0, ws.exitCode, ws.err);
        assertTrue(ws.out.contains("The connector was removed from Apache " + dir + "."));
        assertEquals(original, apache.httpdConf());
        assertFalse(new File(ws.wsconfigDir(), "1").exists());
        assertFalse(new File(dir, "mod_jk.conf").exists());
        assertEquals(200, apache.get("site1.local", "/index.cfm"));
    }

    @Test
    void upgradeOneAndAll() throws Exception {
        install("-vhost", "All");
        Path loaded = new File(dir, "mod_jk.so").toPath();
        byte[] module = Files.readAllBytes(loaded);
        // Runs the upgrade first for one server and directory, then with no target; each pass
        // first appends a zero byte to the module, so matching the original bytes afterwards shows
        // that the file was rewritten.
        for (String[] upgrade : new String[][] { { "-upgrade", "-ws", "Apache", "-dir", dir }, { "-upgrade" } }) {
            Files.write(loaded, new byte[] { 0 }, StandardOpenOption.APPEND);
            ws.run(upgrade);
            assertEquals(0, ws.exitCode, ws.err);
            assertTrue(ws.out.contains("The connector of Apache " + dir + " was upgraded."), ws.out);
            assertArrayEquals(module, Files.readAllBytes(loaded));
        }
        // After a restart the rewritten module must still load and pass .cfm to mod_jk.
        apache.ctl("restart");
        assertEquals(503, apache.get("site1.local", "/index.cfm"));
    }

    @Test
    void uninstallRemovesEveryConnector() throws Exception {
        install("-vhost", "site1.local");
        install("-vhost", "site2.local");
        // -u with no other arguments must remove both connectors installed one per virtual host.
        ws.run("-u");
        assertEquals(0, ws.exitCode, ws.err);
        assertEquals(original, apache.httpdConf());
        assertFalse(ws.properties().contains("=Apache"), ws.properties());
        assertEquals(200, apache.get("site2.local", "/index.cfm"));
    }

    @Test
    void optionsAndSettingsFromArgumentsEndInTheWrittenFiles() throws Exception {
        install("-vhost", "All", "-bin", "/usr/sbin/apache2", "-script", "/usr/sbin/apache2ctl", "-apxs",
                "-connectionPoolTimeout", "30", "-verboseLogging", "-allowedIPList", "127.0.0.1");
        // -bin and -script values are stored after the vhost and an empty field written as "",
        // then -apxs appears as true and the worker name follows.
        assertTrue(ws.properties().contains(",All,\"\",/usr/sbin/apache2,/usr/sbin/apache2ctl,true,cfusion,"), ws.properties());
        assertSettings();
    }

    @Test
    void settingsFromAPropertiesFile() throws Exception {
        File settings = new File(tmp, "settings.properties");
        // The settings file names ws, dir, vhost and verboseLogging as keys without the dash,
        // while the remaining options come from the command line; both routes must lead to the
        // same files.
        Files.writeString(settings.toPath(), "ws=Apache\ndir=" + dir + "\nvhost=All\nverboseLogging=true\n");
        ws.run("-f", settings.getPath(), "-connectionPoolTimeout", "30", "-allowedIPList", "127.0.0.1");
        assertEquals(0, ws.exitCode, ws.err);
        assertSettings();
    }

    /**
     * connectionPoolTimeout must reach workers.properties, verboseLogging becomes JkLogLevel
     * debug, and allowedIPList restricts the administrator path in iprestriction.properties.
     */
    private void assertSettings() throws Exception {
        assertTrue(file(dir + "/workers.properties").contains("worker.cfusion.connection_pool_timeout=30"));
        assertTrue(file(ws.wsconfigDir() + "/1/mod_jk_vhost.conf").contains("JkLogLevel debug"));
        assertTrue(file(ws.wsconfigDir() + "/1/iprestriction.properties").contains("*/CFIDE/administrator/*=127.0.0.1"));
    }

    @Test
    void mistakesChangeNothing() throws Exception {
        // Each refused run below must exit 1 with its own message; the closing checks prove none
        // of them changed apache2.conf or the properties, or added a numbered directory.
        install("-vhost", "All");
        String configured = apache.httpdConf();
        String props = ws.properties();
        ws.run("-ws", "Apache", "-dir", dir, "-vhost", "All");
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The web server is already configured."), ws.err);

        File empty = new File(tmp, "empty");
        empty.mkdir();
        ws.run("-ws", "Apache", "-dir", empty.getPath());
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The directory " + empty + " is not a configuration directory of Apache."), ws.err);

        ws.run("-ws", "Nginx", "-dir", empty.getPath(), "-vhost", "site1.local");
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The -vhost option is not valid for the web server Nginx."), ws.err);

        ws.run("-ws", "Apache", "-dir", dir, "-vhost", "site1.local", "-cluster", "nosuch");
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The cluster nosuch is not defined."), ws.err);

        File noDso = new File(tmp, "apache2");
        // A script named apache2 passes every call to the real binary except -l, whose module list
        // it filters to drop mod_so, so the installer finds no DSO support.
        Files.writeString(noDso.toPath(), "#!/bin/sh\n# an Apache built without mod_so\n"
                + "if [ \"$1\" = -l ]; then /usr/sbin/apache2 -l | grep -v mod_so; else exec /usr/sbin/apache2 \"$@\"; fi\n");
        noDso.setExecutable(true);
        ws.run("-ws", "Apache", "-dir", dir, "-vhost", "site1.local", "-bin", noDso.getPath());
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("This Apache has no DSO support (mod_so)."), ws.err);

        assertEquals(configured, apache.httpdConf());
        assertEquals(props, ws.properties());
        // Counts only directories whose names are all digits; the single one comes from the first
        // install.
        assertEquals(1, ws.wsconfigDir().list((d, n) -> n.matches("\\d+")).length);
    }
}
