/*
 * A stateless singleton over the persistence layer's DataAccess API and the JDK HTTP client.
 * getHealthCheckID adds the SHCDetails row when a run starts and returns its generated SHCID.
 * updateSHCEndStatus later closes that same row by SHCID, and sendHealthCheckDataToCentral reports
 * the result. Every method logs and swallows its exceptions, so a failure shows up only as the -1
 * SHCID; the update and the send give no sign of failure.
 */
package com.calvodex.itom.healthchecker.standalone;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes a server health check's SHCDetails row, and reports its result to the central.
 */
public class UpgradeSHCCommonUtil {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    private static final UpgradeSHCCommonUtil INSTANCE = new UpgradeSHCCommonUtil();

    private UpgradeSHCCommonUtil() {
    }

    public static UpgradeSHCCommonUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the SHCDetails row of a health check and returns its SHCID, or -1 on error. Status 2
     * marks a run under way.
     */
    public long getHealthCheckID(String shcName, int buildNumber, int ppmBuildNumber, int origin, Timestamp startTime, boolean isServerRunning, int status) {
        try {
            Row row = new Row("SHCDetails");
            row.set("SHCNAME", shcName);
            row.set("BUILDNUMBER", buildNumber);
            row.set("PPMBUILDNUMBER", ppmBuildNumber);
            row.set("ORIGIN", origin);
            row.set("STARTTIME", startTime);
            row.set("ISSERVERRUNNING", isServerRunning);
            row.set("STATUS", status);
            // No set call writes SHCID. The code reads it back from this row object after
            // generateValues and add, so those calls must fill it.
            DataAccess.generateValues(row);
            DataObject dataObject = DataAccess.constructDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            // If SHCID is null or not a Long, this cast throws, and the catch below also returns
            // -1.
            return (Long) row.get("SHCID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding the server health check details ", e);
            return -1;
        }
    }

    /**
     * The message cut to at most maxLength characters; null stays null.
     */
    public String getTrimmedMessage(String message, int maxLength) {
        // For example, a 2500-character message with maxLength 2000 keeps its first 2000
        // characters, and a 50-character message is returned unchanged.
        return (message == null || message.length() <= maxLength) ? message : message.substring(0, maxLength);
    }

    /**
     * Closes the run's row in one update that sets ENDTIME, STATUS and REMARKS, with the remarks
     * cut to 2000 characters first. An SHCID that matches no row, such as a -1 from
     * getHealthCheckID, updates nothing. Any exception is logged, not thrown.
     */
    public void updateSHCEndStatus(long shcID, Timestamp endTime, int status, String message) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("SHCDetails");
            updateQuery.setUpdateColumn("ENDTIME", endTime);
            updateQuery.setUpdateColumn("STATUS", status);
            updateQuery.setUpdateColumn("REMARKS", getTrimmedMessage(message, 2000));
            updateQuery.setCriteria(new Criteria(new Column("SHCDetails", "SHCID"), shcID, QueryConstants.EQUAL));
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating the server health check end status ", e);
        }
    }

    /**
     * This server's role, from the system property server.role; empty when unset.
     */
    public String getServerRole() {
        return System.getProperty("server.role", "");
    }

    /**
     * POSTs SHCID, STATUS and DBTYPE (0 for PostgreSQL, 1 otherwise) to the address in the system
     * property server.health.check.central.url. Without it there is no central, and nothing is
     * sent.
     */
    public void sendHealthCheckDataToCentral(long shcID, int status, boolean isPgSQLDB) {
        String centralURL = System.getProperty("server.health.check.central.url");
        if (centralURL == null) {
            logger.log(Level.INFO, "Returning without sending the health check data since no central is set");
            return;
        }
        try {
            // Every value is a number, so the form body needs no URL encoding. For example, SHCID
            // 42 with status 3 on PostgreSQL gives SHCID=42&STATUS=3&DBTYPE=0.
            String body = "SHCID=" + shcID + "&STATUS=" + status + "&DBTYPE=" + (isPgSQLDB ? 0 : 1);
            // URI.create throws IllegalArgumentException on a malformed property value, and the
            // catch below logs it.
            HttpRequest request = HttpRequest.newBuilder(URI.create(centralURL))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            // A new client is made per call. send blocks until a response arrives, as the request
            // sets no timeout, and the status code, including an error code, is only logged.
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            logger.log(Level.INFO, "Health check data [{0}] is sent to the central :: response code [{1}]", new Object[]{body, response.statusCode()});
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending the health check data to the central ", e);
        }
    }
}
