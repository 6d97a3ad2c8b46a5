/*
 * Base class for the database tests. One static connection is opened before the first test of each
 * subclass and closed after its last, and every static helper runs on it. execute and rows bind
 * their parameters in order with setObject. newParams points its DBAParams at the same connection,
 * so the rows that hooks and audits write can be read back with rows.
 */
package com.calvodex.itom.healthchecker.dbanalyzer;

import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBASubTask.SubTaskType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

/**
 * The database of server.home (target/test-classes), with the schema applied and the audit tables
 * empty at the start of each test class, and a DBAParams filled as the analyzer fills it.
 */
abstract class DBATestSupport {

    static Connection con;

    @BeforeAll
    static void prepareDatabase() throws Exception {
        // Takes the connection from the configuration read by ITOMDBParamUtil, the same way the
        // example does.
        con = ITOMDBParamUtil.getInstanceWithConfigurationParser().getConnection();
        // The whole script runs as one call, which relies on the driver accepting several
        // semicolon-separated statements at once; the tests' combined DROP and CREATE strings rely
        // on this too.
        execute(resource("/dbanalyzer-schema.sql"));
        // RESTART IDENTITY resets those tables' identity sequences, so generated IDs start from
        // their first value in each class.
        execute("TRUNCATE SHCDetails, DBATableDetails, DBAScanFailureAudit, DBAActionFailureAudit, SHCREGIONALSTATUS RESTART IDENTITY");
    }

    @AfterAll
    static void closeDatabase() throws Exception {
        con.close();
    }

    static DBAParams newParams(DBAType dbaType, int baseBuildNumber, boolean isGranularBlock, SubTaskType... newChangeSubTasks) {
        DBAParams dbaParams = new DBAParams();
        // Each given subtask type maps to a new DBASubTask. toMap throws IllegalStateException on
        // a repeated type, for example NULL_COL passed twice.
        Map<SubTaskType, DBASubTask> subTasks = Arrays.stream(newChangeSubTasks).collect(Collectors.toMap(Function.identity(), type -> new DBASubTask()));
        // Audit is always on; only granular block and the subtasks vary per test.
        dbaParams.analyzerConfig = new DBAAnalyzerConfig(dbaType, true, isGranularBlock, Map.of(DBATask.TaskType.DD_NEW_CHANGE_ANALYSIS, new DBATask(subTasks)));
        dbaParams.analyzerName = "DBAnalyzerTest";
        dbaParams.baseBuildNumber = baseBuildNumber;
        dbaParams.ppmBuildNumber = baseBuildNumber;
        dbaParams.dbaStartTime = new Timestamp(System.currentTimeMillis());
        dbaParams.isPgSQLDB = true;
        dbaParams.connection = con;
        return dbaParams;
    }

    static String resource(String name) throws Exception {
        // A missing resource gives a null stream, so readAllBytes throws NullPointerException.
        try (InputStream in = DBATestSupport.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void execute(String sql, Object... params) throws Exception {
        try (PreparedStatement stmt = prepare(sql, params)) {
            stmt.execute();
        }
    }

    /**
     * Each row as its values joined by a space.
     */
    static List<String> rows(String sql, Object... params) throws Exception {
        List<String> rows = new ArrayList<>();
        try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                StringJoiner row = new StringJoiner(" ");
                // JDBC columns are 1-based. String.valueOf renders SQL NULL as "null" and booleans
                // as "true" or "false".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * The messages that the "dbanalyzer" logger logs from now on, formatted.
     */
    static List<String> captureLog() {
        List<String> messages = new ArrayList<>();
        // The handler is never removed, so it keeps collecting for the rest of the JVM; a test
        // that needs a fresh start clears the list itself, as the report shift test does.
        Logger.getLogger("dbanalyzer").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // formatMessage fills the {0}-style parameters, so the captured text is the
                // finished message that the assertions compare.
                messages.add(new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    /**
     * The caller owns the returned statement; execute and rows close it through
     * try-with-resources.
     */
    private static PreparedStatement prepare(String sql, Object... params) throws Exception {
        PreparedStatement stmt = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }
}
