/*
 * Reads the packing server's settings from swpconfig.properties on the classpath.
 */
package com.talbelia.swputil;

import com.talbelia.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SWPConfigParser
{
    /**
     * The serverHost setting, or null when the file or the setting is missing.
     */
    public String getServerHost() {
        Properties properties = new Properties();
        try (InputStream in = SWPConfigParser.class.getResourceAsStream("/swpconfig.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            Logger.LogError("read swpconfig.properties failed! " + e.getMessage());
        }
        return properties.getProperty("serverHost");
    }
}
