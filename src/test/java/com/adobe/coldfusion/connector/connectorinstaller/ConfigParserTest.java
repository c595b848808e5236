/*
 * Reads the stub application server's instances.xml, cluster.xml and server.xml with ConfigParser
 * and checks the values it returns. Servers come back as maps of string attributes keyed by name,
 * clusters carry a serverlist of member names, and server.xml yields the AJP port and jvmRoute.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigParserTest {
    private static final String STUB = "stubs/appserver/";

    @Test
    void readsLocalAndRemoteServers() {
        Map<String, Map<String, Object>> servers = new ConfigParser(STUB + "config/instances.xml").doServerList();
        // The directory comes back as written in the stub, with @ROOT@ still in place, and all
        // values are strings, such as "2" for lbfactor.
        assertEquals("@ROOT@/instance2", servers.get("instance2").get("directory"));
        assertEquals("false", servers.get("instance2").get("remote"));
        assertEquals("2", servers.get("instance2").get("lbfactor"));
        Map<String, Object> remote = servers.get("remote1");
        assertEquals("true", remote.get("remote"));
        assertEquals("8019", remote.get("port"));
        assertEquals("remote1", remote.get("jvmroute"));
        // A remote server has no directory entry.
        assertNull(remote.get("directory"));
    }

    @Test
    void readsClustersWithTheirServers() {
        Map<String, Map<String, Object>> clusters = new ConfigParser(STUB + "config/cluster.xml").doClusterList();
        assertEquals(List.of("instance2", "remote1"), clusters.get("cluster1").get("serverlist"));
        assertEquals("true", clusters.get("cluster1").get("stickysession"));
        // A cluster without members yields an empty list, not null.
        assertEquals(List.of(), clusters.get("emptycluster").get("serverlist"));
    }

    @Test
    void readsTheAjpConnectorAndJvmRouteOfServerXml() {
        ConfigParser cp = new ConfigParser(STUB + "cfusion/runtime/conf/server.xml");
        assertEquals("8012", cp.getConnectorPort());
        assertEquals("cfusion", cp.getjvmRoute());
        // An AJP connector without a secret gives null.
        assertNull(cp.getConnectorSecret());
    }
}
