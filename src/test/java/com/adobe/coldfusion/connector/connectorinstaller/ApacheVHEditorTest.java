/*
 * Checks that ApacheVHEditor.updateDefaultVHFile follows an Include inside an IfDefine block of
 * httpd.conf to the site file. It must insert a tab-indented JkMountFile line just before
 * </VirtualHost>, even when the closing tag shares a line with DocumentRoot.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApacheVHEditorTest {
    @TempDir
    File dir;

    @Test
    void mountFileGoesInsideTheDefaultVirtualHost() throws Exception {
        File sites = new File(dir, "sites");
        sites.mkdir();
        File site = new File(sites, "0000_any_80.conf");
        Files.writeString(site.toPath(), "Listen 80\n    <VirtualHost *:80>\n        ServerName a\n"
                + "        DocumentRoot \"/x\"</VirtualHost>\n");
        File httpd = new File(dir, "httpd.conf");
        Files.writeString(httpd.toPath(), "<IfDefine !WEBSERVICE_ON>\n    Include " + site + "\n</IfDefine>\n");

        // The call must return true; the expected text moves the tag onto its own line and ends
        // the mount line with a space before the newline.
        assertTrue(ApacheVHEditor.updateDefaultVHFile(httpd.getPath(), "/p/uriworkermap.properties", "Add", false));
        assertEquals("Listen 80\n    <VirtualHost *:80>\n        ServerName a\n        DocumentRoot \"/x\"\n"
                + "\tJkMountFile \"/p/uriworkermap.properties\" \n</VirtualHost>\n", Files.readString(site.toPath()));
    }
}
