/*
 * Starts a real Apache for a test in a server root of its own. The constructor picks a free port,
 * lays out conf, htdocs, logs and run, fills the apache2.conf and envvars templates from classpath
 * resources, writes two small documents and starts the server. Each apache2ctl call from ctl sets
 * APACHE_CONFDIR to conf, and wsconfig puts the same variable into the environment of the Wsconfig
 * it returns. close stops the server, so the object belongs in try-with-resources or an
 * @AfterEach. get probes the server over raw HTTP/1.0, and httpdConf reads its main configuration
 * back.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * A real Apache (Debian's apache2) in a server root and on a port of its own, controlled by
 * apache2ctl through APACHE_CONFDIR, with two name-based virtual hosts.
 */
class ApacheHost implements AutoCloseable {
    final File root;
    final File conf;
    final int port;

    ApacheHost(File root) throws Exception {
        this.root = root;
        this.conf = new File(root, "conf");
        // Binding port 0 lets the system choose a free port; the socket is closed at the end of
        // the block so that Apache can bind the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        for (String d : new String[] { "conf", "htdocs", "logs", "run" }) {
            new File(root, d).mkdirs();
        }
        // the children run as www-data and must reach the documents
        for (File f = root; f != null && f.getPath().startsWith("/tmp/"); f = f.getParentFile()) {
            // Walks up from root only while the path is under /tmp/, so /tmp itself is left alone
            // because "/tmp" does not start with "/tmp/".
            Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
        }
        // Order matters: copy needs port already set, the first copy builds the reload module, and
        // ctl("start") comes last, once the configuration and documents exist.
        copy("apache2.conf");
        copy("envvars");
        Files.writeString(new File(root, "htdocs/index.html").toPath(), "plain page\n");
        Files.writeString(new File(root, "htdocs/index.cfm").toPath(), "cfm source\n");
        ctl("start");
    }

    private void copy(String name) throws Exception {
        // Reads the template from /apache/ on the test classpath and fills @ROOT@, @PORT@ and
        // @RELOAD@; a missing resource gives null from getResourceAsStream and fails here.
        String text = new String(getClass().getResourceAsStream("/apache/" + name).readAllBytes());
        text = text.replace("@ROOT@", root.getPath()).replace("@PORT@", String.valueOf(port))
                .replace("@RELOAD@", reloadModule().getPath());
        Files.writeString(new File(conf, name).toPath(), text);
    }

    /** Builds the JkWorkersFileReload stand-in of stubs/apache once. */
    private static synchronized File reloadModule() throws Exception {
        // Synchronized and keyed on a file under target/apache-stub, so the module is compiled at
        // most once and then reused by every ApacheHost and later run until that directory is
        // removed; the code expects apxs -c to leave the library under .libs.
        File dir = new File("target/apache-stub").getAbsoluteFile();
        File so = new File(dir, ".libs/mod_jk_reload.so");
        if (!so.exists()) {
            dir.mkdirs();
            Files.copy(new File("stubs/apache/mod_jk_reload.c").toPath(), new File(dir, "mod_jk_reload.c").toPath());
            run(new ProcessBuilder("apxs", "-c", "mod_jk_reload.c").directory(dir));
        }
        return so;
    }

    void ctl(String action) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("apache2ctl", action);
        pb.environment().put("APACHE_CONFDIR", conf.getPath());
        run(pb);
    }

    private static void run(ProcessBuilder pb) throws Exception {
        // Merges stderr into stdout and reads all output before waitFor, so the process cannot
        // stall on a full pipe; a non-zero exit throws with the command and that output.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException(pb.command() + " failed: " + output);
        }
    }

    /** Runs the start command with apache2ctl pointed at this Apache. */
    Wsconfig wsconfig(File appServerRoot) {
        // Returns a Wsconfig for the given application server root with APACHE_CONFDIR in its
        // environment; it does not run anything itself.
        Wsconfig ws = new Wsconfig(appServerRoot);
        ws.env.put("APACHE_CONFDIR", conf.getPath());
        return ws;
    }

    /** The HTTP status of a GET for path on the given virtual host. */
    int get(String host, String path) throws Exception {
        // Apache picks the name-based virtual host by the Host header; the code is the second word
        // of the status line, e.g. "HTTP/1.1 503 Service Unavailable" gives 503.
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes());
            out.flush();
            String status = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
            return Integer.parseInt(status.split(" ")[1]);
        }
    }

    String httpdConf() throws Exception {
        return Wsconfig.read(new File(conf, "apache2.conf"));
    }

    @Override
    public void close() throws Exception {
        // Stops through apache2ctl; a failing stop throws from run.
        ctl("stop");
    }
}
