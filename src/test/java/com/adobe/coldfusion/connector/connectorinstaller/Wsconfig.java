package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the README's start command, wsconfig.sh, with the application server's tree laid out in a
 * folder of the test's own.
 */
class Wsconfig {
    final File root;
    final Map<String, String> env = new HashMap<String, String>();
    int exitCode;
    String out;
    String err;

    Wsconfig(File root) {
        this.root = root;
        // The script takes the application server tree from WSCONFIG_ROOT, so each test works in
        // its own folder.
        env.put("WSCONFIG_ROOT", root.getAbsolutePath());
    }

    /** Runs wsconfig.sh with the arguments; the exit code and output are kept in the fields. */
    Wsconfig run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add("bash");
        // Resolved against the working directory, so tests must run from the folder holding
        // wsconfig.sh and stubs.
        cmd.add(new File("wsconfig.sh").getAbsolutePath());
        for (String a : args) {
            cmd.add(a);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().putAll(env);
        // Files instead of pipes capture both streams completely without a reader thread, and the
        // child never blocks.
        File outFile = File.createTempFile("wsconfig", ".out");
        File errFile = File.createTempFile("wsconfig", ".err");
        // stdin comes from /dev/null, so any prompt reads end of input instead of waiting.
        pb.redirectOutput(outFile).redirectError(errFile).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        exitCode = pb.start().waitFor();
        out = read(outFile);
        err = read(errFile);
        outFile.delete();
        errFile.delete();
        // Returns this so tests can chain run(...).exitCode.
        return this;
    }

    File wsconfigDir() {
        return new File(root, "config/wsconfig");
    }

    String properties() throws IOException {
        return read(new File(wsconfigDir(), "wsconfig.properties"));
    }

    /**
     * A missing file reads as an empty string instead of throwing.
     */
    static String read(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }
}
