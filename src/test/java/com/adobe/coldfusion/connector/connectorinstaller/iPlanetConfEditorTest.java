/*
 * Checks that iPlanetConfEditor's remove drops the connector's lines from an obj.conf while
 * keeping the rest.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class iPlanetConfEditorTest {
    @TempDir
    File dir;

    @Test
    void removeTakesOutTheConnectorLinesAndKeepsTheOwnersOnes() throws Exception {
        File conf = new File(dir, "obj.conf");
        // The connector's NameTrans uses tabs and no quotes, unlike the owner's quoted one, so
        // removal cannot rely on a single layout.
        Files.writeString(conf.toPath(), "<Object name=\"default\">\n"
                + "NameTrans fn=\"assign-name\" from=\"/owner/*\" name=\"owner\"\n"
                + "NameTrans fn=assign-name\tfrom=*.cfm\tname=jknsapi\n"
                + "NameTrans fn=\"pfx2dir\" from=\"/cf_scripts\" dir=\"/x\"\n"
                + "PathCheck fn=\"unix-uri-clean\"\n</Object>\n"
                + "<Object name=\"jknsapi\">\nService fn=\"jk_service\" method=\"*\" worker=\"cfusion\"\n</Object>\n");

        iPlanetConfEditor editor = new iPlanetConfEditor(conf, true);
        assertTrue(editor.readFile());
        editor.remove();
        // The *.cfm NameTrans, the /cf_scripts pfx2dir and the whole jknsapi Object go, while the
        // owner's NameTrans and PathCheck stay.
        assertEquals("<Object name=\"default\">\nNameTrans fn=\"assign-name\" from=\"/owner/*\" name=\"owner\"\n"
                + "PathCheck fn=\"unix-uri-clean\"\n</Object>\n", Files.readString(conf.toPath()));
    }
}
