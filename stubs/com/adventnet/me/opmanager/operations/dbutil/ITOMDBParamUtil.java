/*
 * Stand-in for the database settings reader of the larger program, which no registry serves. It
 * reads url, username and password from <server.home>/conf/database_params.conf.
 */
package com.adventnet.me.opmanager.operations.dbutil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ITOMDBParamUtil {

    private final Properties params = new Properties();

    private ITOMDBParamUtil() {
    }

    /**
     * Throws when the settings file cannot be read or names no url.
     */
    public static ITOMDBParamUtil getInstanceWithConfigurationParser() throws IOException {
        ITOMDBParamUtil paramUtil = new ITOMDBParamUtil();
        File confFile = new File(System.getProperty("server.home"), "conf" + File.separator + "database_params.conf");
        try (Reader reader = new FileReader(confFile)) {
            paramUtil.params.load(reader);
        }
        if (paramUtil.params.getProperty("url") == null) {
            throw new IOException("No url in " + confFile);
        }
        return paramUtil;
    }

    /**
     * True when the url's host is not this machine (localhost, 127.x.x.x or ::1).
     */
    public boolean isRemotePgSQL() {
        String host = URI.create(params.getProperty("url").substring("jdbc:".length())).getHost();
        return !(host == null || host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]"));
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"));
    }
}
