/*
 * Stand-in for the persistence layer of the larger program, which no registry serves. It runs each
 * call over JDBC on a connection from the database settings (ITOMDBParamUtil), builds the SQL from
 * the query objects and binds every value as a parameter.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class DataAccess {

    private DataAccess() {
    }

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    /**
     * Timestamps come back as java.sql.Timestamp and bigints as Long, as the driver gives them.
     */
    public static DataObject get(SelectQuery selectQuery) throws Exception {
        List<Object> params = new ArrayList<>();
        String sql = selectQuery.toSQL(params);
        DataObject dataObject = new DataObject();
        try (Connection con = getConnection(); PreparedStatement stmt = prepare(con, sql, params);
             ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row(selectQuery.getTableName());
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    row.set(metaData.getColumnName(i), rs.getObject(i));
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }

    /**
     * Inserts the rows in the order they were added, all in one transaction.
     */
    public static void add(DataObject dataObject) throws Exception {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            try {
                for (Row row : dataObject.getAllRows()) {
                    StringJoiner columns = new StringJoiner(", ", "INSERT INTO " + row.getTableName() + " (", ")");
                    StringJoiner placeholders = new StringJoiner(", ", " VALUES (", ")");
                    row.getValues().keySet().forEach(column -> {
                        columns.add(column);
                        placeholders.add("?");
                    });
                    try (PreparedStatement stmt = prepare(con, columns + placeholders.toString(), new ArrayList<>(row.getValues().values()))) {
                        stmt.executeUpdate();
                    }
                }
                con.commit();
            } catch (SQLException e) {
                con.rollback();
                throw e;
            }
        }
    }

    public static int update(UpdateQuery updateQuery) throws Exception {
        List<Object> params = new ArrayList<>();
        return executeUpdate(updateQuery.toSQL(params), params);
    }

    public static int delete(DeleteQuery deleteQuery) throws Exception {
        List<Object> params = new ArrayList<>();
        return executeUpdate(deleteQuery.toSQL(params), params);
    }

    public static int delete(String tableName, Criteria criteria) throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl(new Table(tableName));
        deleteQuery.setCriteria(criteria);
        return delete(deleteQuery);
    }

    /**
     * Fills each serial column of the row's table that the row does not hold from its sequence, so
     * that the key can be read before the row is added.
     */
    public static void generateValues(Row row) throws Exception {
        String sql = "SELECT column_name, nextval(pg_get_serial_sequence(table_name::text, column_name::text)) FROM information_schema.columns"
                + " WHERE table_schema = current_schema() AND table_name = lower(?) AND column_default LIKE 'nextval(%'";
        try (Connection con = getConnection(); PreparedStatement stmt = prepare(con, sql, List.of(row.getTableName()));
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                if (row.get(rs.getString(1)) == null) {
                    row.set(rs.getString(1), rs.getLong(2));
                }
            }
        }
    }

    private static int executeUpdate(String sql, List<Object> params) throws Exception {
        try (Connection con = getConnection(); PreparedStatement stmt = prepare(con, sql, params)) {
            return stmt.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        PreparedStatement stmt = con.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            stmt.setObject(i + 1, params.get(i));
        }
        return stmt;
    }

    private static Connection getConnection() throws Exception {
        return ITOMDBParamUtil.getInstanceWithConfigurationParser().getConnection();
    }
}
