package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterIT {
    /**
     * Expected tail of workers.properties once cluster1 is added: an lb worker listing both
     * members, then one ajp13 worker each with its lbfactor and route; the blank-line counts are
     * part of the match.
     */
    private static final String LB_BLOCK = "worker.list=cluster1\n\n\n"
            + "worker.cluster1.type=lb\nworker.cluster1.balance_workers=instance2,remote1\nworker.cluster1.sticky_session=true\n\n\n"
            + "worker.instance2.type=ajp13\nworker.instance2.host=localhost\nworker.instance2.port=8013\n"
            + "worker.instance2.connection_pool_timeout=60\nworker.instance2.lbfactor=2\nworker.instance2.route=instance2\n\n\n\n\n"
            + "worker.remote1.type=ajp13\nworker.remote1.host=127.0.0.1\nworker.remote1.port=8019\n"
            + "worker.remote1.connection_pool_timeout=60\nworker.remote1.lbfactor=1\nworker.remote1.route=remote1\n";
    @TempDir
    File tmp;
    ApacheHost apache;
    Wsconfig ws;
    String apacheDir;
    String nginxDir;

    @BeforeEach
    void startHosts() throws Exception {
        apache = new ApacheHost(new File(tmp, "apache"));
        ws = apache.wsconfig(new File(tmp, "appserver"));
        apacheDir = apache.conf.getPath();
        // Copies stubs/nginx with cp -r into the temporary directory; nginxDir points at its conf
        // subdirectory.
        new ProcessBuilder("cp", "-r", "stubs/nginx", tmp + "/nginx").start().waitFor();
        nginxDir = tmp + "/nginx/conf";
    }

    @AfterEach
    void stopApache() throws Exception {
        apache.close();
    }

    private void run(String... args) throws Exception {
        ws.run(args);
        assertEquals(0, ws.exitCode, ws.err);
    }

    private String read(String path) throws Exception {
        return Wsconfig.read(new File(path));
    }

    /**
     * Plain text replace, so every occurrence changes, e.g. replacing "<server>remote1</server>"
     * with "" drops remote1 from each cluster that lists it.
     */
    private void editClusterXml(String from, String to) throws Exception {
        File cluster = new File(ws.root, "config/cluster.xml");
        Files.writeString(cluster.toPath(), read(cluster.getPath()).replace(from, to));
    }

    @Test
    void instanceTakesItsPortAndJvmRoute() throws Exception {
        // With -instance the worker takes instance2's name and port instead of cfusion; Apache
        // becomes connector 1 and Nginx connector 2.
        run("-ws", "Apache", "-dir", apacheDir, "-vhost", "All", "-instance", "instance2");
        run("-ws", "Nginx", "-dir", nginxDir, "-instance", "instance2");
        assertEquals("worker.list=instance2\n\n\n\n\nworker.instance2.type=ajp13\nworker.instance2.host=localhost\n"
                + "worker.instance2.port=8013\nworker.instance2.connection_pool_timeout=60\n", read(apacheDir + "/workers.properties"));
        assertTrue(read(ws.wsconfigDir() + "/1/uriworkermap.properties").contains("/*.cfm = instance2"));
        assertEquals("upstream instance2 {\n\tserver localhost:8013;\n\tkeepalive 250;\n}\n", read(ws.wsconfigDir() + "/2/ajp_upstream.conf"));
        // The Apache line ends with the instance, an empty cluster written as "", and bitness64;
        // the Nginx line holds the binary of the copied stub.
        assertTrue(ws.properties().contains(",false,instance2,\"\",bitness64\n"), ws.properties());
        assertTrue(ws.properties().contains("2=Nginx," + nginxDir + "," + tmp + "/nginx/sbin/nginx,instance2,\"\","), ws.properties());
        assertEquals(503, apache.get("site1.local", "/index.cfm"));
    }

    @Test
    void clusterBalancesOverItsLocalAndRemoteServers() throws Exception {
        // Connector 1 serves site1 with instance2, 2 serves site2 with cluster1, 3 is Nginx on
        // cluster1; both Apache connectors share one workers.properties, which must end with the
        // lb block.
        run("-ws", "Apache", "-dir", apacheDir, "-vhost", "site1.local", "-instance", "instance2");
        run("-ws", "Apache", "-dir", apacheDir, "-vhost", "site2.local", "-cluster", "cluster1");
        run("-ws", "Nginx", "-dir", nginxDir, "-cluster", "cluster1");
        assertTrue(read(apacheDir + "/workers.properties").endsWith(LB_BLOCK), read(apacheDir + "/workers.properties"));
        assertTrue(read(ws.wsconfigDir() + "/2/uriworkermap.properties").contains("/*.cfm = cluster1"));
        // Nginx balances with ajp_lb and lists the members in cluster order.
        assertEquals("upstream cluster1 {\n\tajp_lb;\n\tserver localhost:8013;\n\tserver 127.0.0.1:8019;\n\tkeepalive 250;\n}\n",
                read(ws.wsconfigDir() + "/3/ajp_upstream.conf"));
        assertTrue(ws.properties().contains("3=Nginx," + nginxDir + "," + tmp + "/nginx/sbin/nginx,cfusion,cluster1,"), ws.properties());
        assertEquals(503, apache.get("site2.local", "/index.cfm"));
        // The mod_jk log of connector 2 must show that the request went to the cluster worker.
        assertTrue(read(ws.wsconfigDir() + "/2/mod_jk.log").contains("worker=cluster1"));
    }

    @Test
    void clusterMistakesAreRefused() throws Exception {
        // Both refused runs exit 1 and leave no Nginx entry in the properties.
        ws.run("-ws", "Nginx", "-dir", nginxDir, "-instance", "instance2", "-cluster", "cluster1");
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The -instance and -cluster options cannot be used together."), ws.err);
        ws.run("-ws", "Nginx", "-dir", nginxDir, "-cluster", "emptycluster");
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The cluster emptycluster has no servers."), ws.err);
        assertFalse(ws.properties().contains("=Nginx"));
    }

    @Test
    void refreshRewritesEveryConnectorOfTheClusterAndRemovesThemWhenItEmpties() throws Exception {
        run("-ws", "Apache", "-dir", apacheDir, "-vhost", "All", "-cluster", "cluster1");
        run("-ws", "Nginx", "-dir", nginxDir, "-cluster", "cluster1");
        String props = ws.properties();
        // Refreshing an unknown cluster must succeed and change nothing.
        run("-refresh", "nosuchcluster");
        assertEquals(props, ws.properties());
        editClusterXml("<server>remote1</server>", "");
        run("-refresh", "cluster1");
        // Two connectors use cluster1, so the message appears twice and the split yields three
        // pieces; subtracting one gives 2.
        assertEquals(2, ws.out.split("The connector of the cluster cluster1 was refreshed.").length - 1, ws.out);
        String workers = read(apacheDir + "/workers.properties");
        assertTrue(workers.contains("balance_workers=instance2\n") && !workers.contains("remote1"), workers);
        assertEquals("upstream cluster1 {\n\tserver localhost:8013;\n\tkeepalive 250;\n}\n", read(ws.wsconfigDir() + "/2/ajp_upstream.conf"));
        assertEquals(503, apache.get("site1.local", "/index.cfm"));

        // With instance2 gone too, cluster1 has no servers and refresh removes both connectors:
        // their properties entries, the mod_jk.conf include and the ajp lines of nginx.conf.
        editClusterXml("<server>instance2</server>", "");
        run("-refresh", "cluster1");
        assertFalse(ws.properties().contains("cluster1"), ws.properties());
        assertFalse(apache.httpdConf().contains("mod_jk.conf"));
        assertFalse(read(nginxDir + "/nginx.conf").contains("ajp"));
    }

    @Test
    void refreshClusterSettingsAsTheApplicationServerCallsIt() throws Exception {
        run("-ws", "Nginx", "-dir", nginxDir, "-cluster", "cluster1");
        editClusterXml("<server>instance2</server>", "");
        String jar = ws.root + "/cfusion/runtime/lib/wsconfig.jar";
        // Runs RefreshClusterSettings in a separate JVM, with the laid-out wsconfig.jar ahead of
        // the test classes on the class path; the ':' separator only works on Unix paths.
        Process p = new ProcessBuilder("java", "-cp", jar + ":target/test-classes", RefreshClusterSettings.class.getName(), "cluster1")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        // Only remote1 stays upstream once instance2 was dropped.
        assertEquals("upstream cluster1 {\n\tserver 127.0.0.1:8019;\n\tkeepalive 250;\n}\n", read(ws.wsconfigDir() + "/1/ajp_upstream.conf"));

        // After the rename cluster1 no longer exists, so refresh removes its connector as it would
        // for an empty cluster.
        editClusterXml("<name>cluster1</name>", "<name>renamed</name>");
        run("-refresh", "cluster1");
        assertFalse(ws.properties().contains("cluster1"), ws.properties());
        assertFalse(read(nginxDir + "/nginx.conf").contains("ajp"));
    }
}
