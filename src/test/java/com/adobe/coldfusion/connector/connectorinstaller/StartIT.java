/*
 * Runs wsconfig.sh with argument mistakes and with a hand-written wsconfig.properties, checking
 * exit codes, the stdout or stderr text and what reaches wsconfig.log.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartIT {
    @TempDir
    File root;

    @Test
    void badFlagPrintsTheWholeUsageAndExitsOne() throws Exception {
        // Checking for -allowedIPList and -v shows that the whole usage is printed, not only its
        // first line.
        Wsconfig ws = new Wsconfig(root).run("-x");
        assertEquals(1, ws.exitCode);
        assertTrue(ws.out.startsWith("Usage: java -jar wsconfig.jar"), ws.out);
        assertTrue(ws.out.contains("-allowedIPList") && ws.out.contains("-v "), ws.out);
    }

    @Test
    void flagWithoutItsValueExitsOne() throws Exception {
        // -ws as the last argument has no value to take.
        Wsconfig ws = new Wsconfig(root).run("-ws");
        assertEquals(1, ws.exitCode);
        assertTrue(ws.err.contains("The -ws option needs a web server"), ws.err);
    }

    @Test
    void listWithNothingConfiguredIsLogged() throws Exception {
        Wsconfig ws = new Wsconfig(root).run("-list");
        assertEquals(0, ws.exitCode);
        assertTrue(ws.err.contains("No web server is configured."), ws.err);
        // The log is written even when nothing is configured.
        assertTrue(Wsconfig.read(new File(ws.wsconfigDir(), "wsconfig.log")).contains("Information Tomcat Connector"));
    }

    @Test
    void listSkipsEntriesThatAreMalformedOrPointNowhere() throws Exception {
        // The first run lays out the tree; mkdirs makes sure the directory exists before the file
        // is written.
        Wsconfig ws = new Wsconfig(root).run("-list");
        ws.wsconfigDir().mkdirs();
        // Entry 1 has only a type, entry 2 points at a missing directory, and entry 3 is a valid
        // Nginx entry for the root with a .srv line; only 3 should be listed.
        Files.writeString(new File(ws.wsconfigDir(), "wsconfig.properties").toPath(), "1=Apache\n"
                + "2=Apache," + root + "/none,All,\"\",\"\",\"\",false,cfusion,\"\",\n"
                + "3=Nginx," + root + ",\"\",instance2,cluster1,\n3.srv=localhost,cluster1\n");
        ws.run("-list");
        assertEquals("Nginx : " + root + " ()\n", ws.out);
        // Filtering to Apache leaves nothing, since both Apache entries are skipped.
        ws.run("-list", "-ws", "Apache");
        assertTrue(ws.err.contains("No web server is configured."), ws.err);
    }

    @Test
    void argumentErrorsExitOneWithTheirMessage() throws Exception {
        Wsconfig ws = new Wsconfig(root);
        assertEquals(1, ws.run("-ws", "IIS", "-dir", "x").exitCode);
        assertTrue(ws.err.contains("The web server IIS is not supported on Linux."), ws.err);
        assertEquals(1, ws.run("-ws", "Apache", "-dir", new File(root, "none").getPath()).exitCode);
        assertTrue(ws.err.contains("The directory " + new File(root, "none") + " was not found."), ws.err);
        // Two actions that exclude each other exit 1, and the message also goes to the log with
        // the Error level.
        assertEquals(1, ws.run("-remove", "-list").exitCode);
        assertTrue(ws.err.contains("The -remove and -list options cannot be used together."), ws.err);
        String log = Wsconfig.read(new File(ws.wsconfigDir(), "wsconfig.log"));
        assertTrue(log.contains("Error The -remove and -list options"), log);
    }
}
