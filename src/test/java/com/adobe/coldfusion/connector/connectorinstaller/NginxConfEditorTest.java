/*
 * Checks NginxConfEditor on a small nginx.conf: adding includes for a connector folder and taking
 * them out again restores the file byte for byte, and a write that fails surfaces as
 * ConnectorInstallerException.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NginxConfEditorTest {
    @TempDir
    File dir;

    @Test
    void includesGoIntoTheirBlocksAndAreTakenOutAgain() throws Exception {
        // The commented #server line checks that only live blocks get an include.
        String original = "http {\n    server {\n        location / {\n        }\n    }\n    #server {\n}\n";
        File conf = new File(dir, "nginx.conf");
        Files.writeString(conf.toPath(), original);
        File connector = new File(dir, "1");

        NginxConfEditor editor = new NginxConfEditor(conf);
        // Expected false before any connector include is present, and true once one has been
        // written.
        assertFalse(editor.readNginxFile());
        editor.writeNginxFile(connector);
        // The load-module include goes above http, the upstream one inside http, the location one
        // inside server and the index one inside location /.
        assertEquals("include " + connector + "/ajp_load_module.conf;\nhttp {\ninclude " + connector
                + "/ajp_upstream.conf;\n    server {\ninclude " + connector + "/ajp_location.conf;\n"
                + "        location / {\ninclude " + connector + "/ajp_index.conf;\n        }\n    }\n    #server {\n}\n",
                Files.readString(conf.toPath()));

        editor = new NginxConfEditor(conf);
        assertTrue(editor.readNginxFile());
        editor.writeNginxFile();
        assertEquals(original, Files.readString(conf.toPath()));
    }

    @Test
    void aFailedWriteIsReported() throws Exception {
        // Writes to /dev/full fail with no space left on the device.
        NginxConfEditor editor = new NginxConfEditor(new File("/dev/full"));
        assertThrows(ConnectorInstallerException.class, () -> editor.writeNginxFile(new File(dir, "1")));
    }
}
