/*
 * Checks RB.getString lookups by class or by object with arguments filled in, and that a key from
 * another package's bundle, or an unknown key, throws MissingResourceException.
 */
package com.adobe.coldfusion.connector.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.coldfusion.connector.connectorinstaller.CIUtil;
import com.adobe.coldfusion.connector.connectorinstaller.gui.ConfigFrame;

import java.util.MissingResourceException;

import org.junit.jupiter.api.Test;

class RBTest {
    @Test
    void looksUpTheBundleOfTheCallersPackageAndFillsArguments() {
        assertEquals("The -remove and -list options cannot be used together.",
                RB.getString(CIUtil.class, "ConnectorInstaller.Bad2Args", "remove", "list"));
        assertEquals("Add...", RB.getString(ConfigFrame.class, "Frame.AddButton"));
        // An instance also works as the first argument; here it is one of this test class in the
        // util package.
        assertEquals("Malformed URI: %zz", RB.getString(new RBTest(), "GeneralizedURLDecoder.MalformedURI", "%zz"));
    }

    @Test
    void keyOfAnotherPackageOrUnknownKeyIsMissing() {
        // A key that exists for another package is missing when looked up through ConfigFrame's
        // class.
        assertThrows(MissingResourceException.class, () -> RB.getString(ConfigFrame.class, "CI.ApacheAllSitesGuiTag"));
        assertThrows(MissingResourceException.class, () -> RB.getString(CIUtil.class, "CI.Usage999", "wsconfig.jar"));
    }
}
