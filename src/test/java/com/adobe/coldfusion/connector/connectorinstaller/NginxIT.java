/*
 * Runs wsconfig.sh against a copy of the stubs/nginx tree and checks the command-line Nginx flows:
 * install, list, upgrade, remove, uninstall, refused inputs and the version rule. Each test lays
 * out a fresh copy and reads the untouched nginx.conf first, so later steps can compare the
 * restored file with it.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NginxIT {
    @TempDir
    File tmp;
    File nginx;
    String conf;
    String original;
    Wsconfig ws;

    @BeforeEach
    void layOutNginx() throws Exception {
        nginx = copyStandIn("nginx");
        conf = new File(nginx, "conf").getPath();
        // Read before any install, as the reference that remove and uninstall must restore.
        original = Wsconfig.read(new File(conf, "nginx.conf"));
        ws = new Wsconfig(new File(tmp, "appserver"));
    }

    private File copyStandIn(String name) throws Exception {
        File to = new File(tmp, name);
        // Waits for cp so the copy exists before its files are read.
        new ProcessBuilder("cp", "-r", "stubs/nginx", to.getPath()).start().waitFor();
        return to;
    }

    private void install() throws Exception {
        // -bin names the copied sbin/nginx; on a nonzero exit, stderr becomes the failure message.
        ws.run("-ws", "Nginx", "-dir", conf, "-bin", nginx + "/sbin/nginx");
        assertEquals(0, ws.exitCode, ws.err);
    }

    private String numbered(String file) throws Exception {
        // Connector files live in folder 1 of the wsconfig directory, matching the number of the
        // first properties entry.
        return Wsconfig.read(new File(ws.wsconfigDir(), "1/" + file));
    }

    @Test
    void installWritesTheConfAndRestartsNginx() throws Exception {
        install();
        assertTrue(ws.out.contains("The connector was installed in Nginx " + conf + "."), ws.out);
        File dir = new File(ws.wsconfigDir(), "1");
        assertTrue(new File(dir, "ngx_http_ajp_module.so").isFile());
        assertEquals("upstream cfusion {\n\tserver localhost:8012;\n\tkeepalive 250;\n}\n", numbered("ajp_upstream.conf"));
        assertEquals("load_module " + dir + "/ngx_http_ajp_module.so;\n", numbered("ajp_load_module.conf"));
        assertEquals("index index.cfm;\n", numbered("ajp_index.conf"));
        assertTrue(numbered("ajp_location_properties.conf").startsWith("ajp_pass cfusion;\n"));
        assertTrue(numbered("ajp_location.conf").contains("location ~ /*.cfm {\n\tinclude " + dir + "/ajp_location_properties.conf;\n}"));
        String nginxConf = Wsconfig.read(new File(conf, "nginx.conf"));
        assertTrue(nginxConf.startsWith("include " + dir + "/ajp_load_module.conf;\n"), nginxConf);
        assertTrue(nginxConf.contains("http {\ninclude " + dir + "/ajp_upstream.conf;\n"), nginxConf);
        // nginx.conf.1 keeps the pre-install file for connector 1.
        assertEquals(original, Wsconfig.read(new File(conf, "nginx.conf.1")));
        // The entry records type, conf directory, binary and the cfusion instance, comma-separated
        // in that order.
        assertTrue(ws.properties().contains("1=Nginx," + conf + "," + nginx + "/sbin/nginx,cfusion,"), ws.properties());
        // A pid file under logs shows the copied nginx was started.
        assertTrue(new File(nginx, "logs/nginx.pid").isFile());
    }

    @Test
    void listUpgradeRemoveAndUninstall() throws Exception {
        install();
        ws.run("-list", "-ws", "Nginx");
        assertEquals("Nginx : " + conf + " ()\n", ws.out);
        ws.run("-upgrade", "-ws", "Nginx", "-dir", conf);
        assertTrue(ws.out.contains("The connector of Nginx " + conf + " was upgraded."), ws.out + ws.err);
        // Without -ws or -dir, the upgrade still reaches this connector, the only one configured.
        ws.run("-upgrade");
        assertTrue(ws.out.contains("The connector of Nginx " + conf + " was upgraded."), ws.out + ws.err);

        // Removal must leave nginx.conf identical to the copy read before install.
        ws.run("-remove", "-ws", "Nginx", "-dir", conf);
        assertEquals(0, ws.exitCode, ws.err);
        assertEquals(original, Wsconfig.read(new File(conf, "nginx.conf")));
        assertFalse(new File(ws.wsconfigDir(), "1").exists());

        install();
        // -u after a fresh install must also restore nginx.conf and drop the Nginx entry.
        ws.run("-u");
        assertEquals(0, ws.exitCode, ws.err);
        assertEquals(original, Wsconfig.read(new File(conf, "nginx.conf")));
        assertFalse(ws.properties().contains("=Nginx"));
    }

    @Test
    void mistakesChangeNothing() throws Exception {
        install();
        String configured = Wsconfig.read(new File(conf, "nginx.conf"));
        // A second install on the same conf exits 1 and must not touch the file.
        ws.run("-ws", "Nginx", "-dir", conf);
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The web server is already configured."), ws.err);

        File other = copyStandIn("other");
        // Removing nginx.sh from a second copy makes -bin fail the binary check.
        new File(other, "sbin/nginx.sh").delete();
        ws.run("-ws", "Nginx", "-dir", other + "/conf", "-bin", other + "/sbin/nginx");
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The Nginx binary or its nginx.sh script was not found."), ws.err);

        new File(other, "conf/nginx.conf").delete();
        // Now the binary is the working one and the conf is missing, so only the directory check
        // can fail.
        ws.run("-ws", "Nginx", "-dir", other + "/conf", "-bin", nginx + "/sbin/nginx");
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The directory " + other + "/conf is not a configuration directory of Nginx."), ws.err);

        assertEquals(configured, Wsconfig.read(new File(conf, "nginx.conf")));
        // Only folders named by digits count; the refused runs must have added none beside 1.
        assertEquals(1, ws.wsconfigDir().list((d, n) -> n.matches("\\d+")).length);
    }

    @Test
    void versionRule() throws Exception {
        File bin = new File(nginx, "sbin/nginx");
        String script = Wsconfig.read(bin);
        // sbin/nginx is a text script, so replacing its version string changes the version the
        // installer reports.
        Files.writeString(bin.toPath(), script.replace("nginx/1.24.0", "nginx/1.9.10"));
        ws.run("-ws", "Nginx", "-dir", conf);
        // 1.9.10 is refused with exit 3, while 1.9.11 with a trailing (Ubuntu) passes, so the
        // bound lies between them.
        assertEquals(3, ws.exitCode);
        assertTrue(ws.err.contains("The web server version 1.9.10 is not supported."), ws.err);

        Files.writeString(bin.toPath(), script.replace("nginx/1.24.0", "nginx/1.9.11 (Ubuntu)"));
        ws.run("-ws", "Nginx", "-dir", conf);
        assertEquals(0, ws.exitCode, ws.err);

        // Uninstalls first; otherwise the next install would be refused as already configured.
        ws.run("-u");
        Files.writeString(bin.toPath(), script.replaceAll("echo \"nginx version.*", ""));
        ws.run("-ws", "Nginx", "-dir", conf);
        assertEquals(0, ws.exitCode, ws.err);
    }
}
