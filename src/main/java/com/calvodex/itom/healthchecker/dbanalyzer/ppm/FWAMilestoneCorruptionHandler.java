/*
 * A singleton with two independent checks. CheckFWAMissingTables opens its own connection and
 * compares the fixed FWA table list against INFORMATION_SCHEMA. handleCorruptedTable works on a
 * connection the caller supplies and leaves open. Both log every exception on the shared
 * "dbanalyzer" logger and report only through their return value, so an error in the missing check
 * returns an empty list, the same result as when every table exists.
 */
package com.calvodex.itom.healthchecker.dbanalyzer.ppm;

import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds and repairs the FWA report tables that the milestone check of a PPM upgrade relies on.
 */
public class FWAMilestoneCorruptionHandler {

    private static Logger logger = Logger.getLogger("dbanalyzer");
    /**
     * Created eagerly when the class loads; the class holds no per-call state, so one instance
     * serves every caller.
     */
    private static final FWAMilestoneCorruptionHandler INSTANCE = new FWAMilestoneCorruptionHandler();

    /**
     * The FWA base tables, the ones that the milestone check reads a single row of.
     */
    private static final List<String> FWA_TABLES = List.of("absoluterules_hr", "attack_vs_cli_hr", "cache_vs_cli_hr",
            "http_vs_url_hr", "peer_vs_url_hr", "dest_vs_bandwidth_hr", "evt_count_hr", "evt_vs_cli_hr", "live_report_hr",
            "live_report_dy", "live_report_mo", "live_report_year", "protocol_bandwidth_hr", "req_vs_cli_hr",
            "rules_vs_pro_hr", "spam_vs_cli_hr", "user_vs_bandwidth_hr", "user_vs_protocol_hr", "virus_vs_cli_hr",
            "vpn_evt_vs_pro_hr", "mgmtrecords", "security_overview_hr", "reportbuildingblockgroup", "ruledetails",
            "objecttochildonetonmapping");

    private FWAMilestoneCorruptionHandler() {
    }

    public static FWAMilestoneCorruptionHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The FWA base tables that INFORMATION_SCHEMA.TABLES does not hold, read on a connection from
     * the database settings. An empty list on error.
     */
    public List<String> CheckFWAMissingTables() {
        // Starts from every name and removes each one found, so what remains is missing. The copy
        // is needed because a List.of list cannot be changed.
        List<String> missingTables = new ArrayList<>(FWA_TABLES);
        // One ? per table, so 25 placeholders joined by commas, bound in list order below. There
        // is no TABLE_SCHEMA condition, so a table of that name in any visible schema counts as
        // present.
        String query = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN (" + String.join(",", Collections.nCopies(FWA_TABLES.size(), "?")) + ")";
        try (Connection con = ITOMDBParamUtil.getInstanceWithConfigurationParser().getConnection();
             PreparedStatement stmt = con.prepareStatement(query)) {
            for (int i = 0; i < FWA_TABLES.size(); i++) {
                stmt.setString(i + 1, FWA_TABLES.get(i));
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // remove drops one occurrence, so a name found in two schemas is removed once
                    // and the second call changes nothing.
                    missingTables.remove(rs.getString(1));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while checking the missing FWA tables ", e);
            // A new empty list, not the partly reduced missingTables.
            return new ArrayList<>();
        }
        logger.log(Level.INFO, "Missing FWA tables :: {0}", missingTables);
        return missingTables;
    }

    /**
     * Empties an FWA report table that failed to read, then reads it again. Returns true when that
     * read succeeds, and false on any error.
     */
    public boolean handleCorruptedTable(Connection con, String tableName) {
        try (PreparedStatement truncateStmt = con.prepareStatement("TRUNCATE TABLE " + tableName);
             PreparedStatement readStmt = con.prepareStatement("SELECT COUNT(*) FROM " + tableName)) {
            // TRUNCATE discards every row. The table is then read once and the result is closed
            // unread, so success means only that the read did not throw.
            truncateStmt.executeUpdate();
            readStmt.executeQuery().close();
            logger.log(Level.INFO, "FWA table [{0}] is emptied and readable again", tableName);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while handling the corrupted FWA table " + tableName, e);
            return false;
        }
    }
}
