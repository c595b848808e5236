package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;

import java.util.Enumeration;

/**
 * ObjLineProperties class manages the context line from a
 * single line from the configuration file.
 */
class ObjLineProperties extends OrderedProperties {

    private int m_lineNumber = 0;

    private String m_name;

    public void setName(String strIn) {
        this.m_name = strIn;
    }

    public String getName() {
        return this.m_name;
    }

    public void setLineNumber(int linenumber) {
        this.m_lineNumber = linenumber;
    }

    public int getLineNumber() {
        return this.m_lineNumber;
    }

    /**
     * The toString() method of ObjLineProperties returns the string representation
     * for configuration file.
     */
    public String toString() {
        // Keys come out in the order OrderedProperties gives them. Skipped keys still trigger the
        // separator, so dropping a middle or last key leaves an extra space.
        StringBuffer prop_string = new StringBuffer();
        Enumeration propertyNames = propertyNames();
        while (propertyNames.hasMoreElements()) {
            String key = (String) propertyNames.nextElement();
            // proxyhost, proxyport and timeout are not written out
            if (!"proxyhost".equals(key) && !"proxyport".equals(key)
                    && !"timeout".equals(key)) {
                prop_string.append(key + "=\"" + this.getProperty(key) + "\"");
            }
            if (propertyNames.hasMoreElements()) {
                prop_string.append(" ");
            }
        }
        return prop_string.toString();
    }

    /**
     * Parses a sequence of key="value" or key=value pairs separated by spaces or tabs. An empty
     * input adds nothing.
     */
    public void fromString(final String lineTokens) {
        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();
        char tokens[] = lineTokens.toCharArray();
        int i = 0;
        while (i < tokens.length) {
            // remove the spaces
            while ((i < tokens.length)
                    && ((tokens[i] == ' ') || (tokens[i] == '\t')))
                i++;
            if (i >= tokens.length)
                continue;
            // build the key string
            while ((i < tokens.length) && (tokens[i] != '='))
                sb.append(tokens[i++]);
            // jump next token
            i++;
            // remove the spaces
            while ((i < tokens.length)
                    && ((tokens[i] == ' ') || (tokens[i] == '\t')))
                i++;
            if (i >= tokens.length)
                continue;
            // check if the value is quoted
            if (tokens[i++] == '"') {
                boolean end = false;
                while ((i < tokens.length) && (end == false)) {
                    // A quote preceded by a backslash does not close the value. The backslash
                    // itself is kept in the value, not removed.
                    if (tokens[i] == '"' && tokens[i-1]!='\\')
                        end = true;
                    else
                        sb2.append(tokens[i]);
                    i++;
                }
            } else {
                // The character just tested was not a quote, so it belongs to the value and must
                // be re-read.
                i--; // jump back to one char
                // unquoted value ends at the next space or tab
                while ((i < tokens.length) && (tokens[i] != ' ') && (tokens[i] != '\t'))
                    sb2.append(tokens[i++]);
            }
            // A quoted value that is never closed still gets stored, holding everything up to the
            // end of the line. A repeated key replaces the earlier value.
            this.put(sb.toString(), sb2.toString());
            sb.setLength(0);
            sb2.setLength(0);
        }
    }

}
