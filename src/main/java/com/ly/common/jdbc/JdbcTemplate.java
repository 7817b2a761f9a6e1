/*
 * Runs SQL against one fixed MySQL database through static helpers, and each call opens its own
 * connection. execute opens a connection, turns off auto-commit, runs a SqlExecutor callback, then
 * commits or rolls back, and closes the connection in every case. selectListMap, update and insert
 * each wrap a prepareStatement call in such a callback, so each of them is its own transaction.
 * The static block loads the driver class before any connection can be requested.
 */
package com.ly.common.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JdbcTemplate {
    private static String url = "jdbc:mysql:///test";
    private static String driver = "com.mysql.jdbc.Driver";
    private static String username = "root";
    private static String password = "YOUR_PASSWORD";

    static {
        try {
            // If the MySQL driver is missing from the classpath, class initialization fails, so
            // none of the helpers can be used.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("加载驱动失败！", e);
        }
    }

    public static Connection createConnection() {
        try {
            return DriverManager.getConnection(url, username, password);
        } catch (Exception e) {
            throw new RuntimeException("获取连接失败！", e);
        }
    }

    /**
     * Prints the SQL and arguments to standard output, then binds params by position: params[0]
     * fills the first ?, because JDBC indexes start at 1. A non-null keyColumn asks the driver to
     * return that column's generated value.
     */
    private static PreparedStatement prepareStatement(Connection connection, String sql, String keyColumn, Object... params)
            throws SQLException {
        System.out.println("SQL: " + sql);
        System.out.println("参数: " + Arrays.toString(params));

        PreparedStatement preparedStatement = keyColumn == null ? connection.prepareStatement(sql) :
                connection.prepareStatement(sql, new String[]{keyColumn});

        for (int i = 0; i < params.length; i++) {
            preparedStatement.setObject(i + 1, params[i]);
        }
        return preparedStatement;
    }

    public static <T> T execute(SqlExecutor<T> sqlExecutor) {
        Connection connection = createConnection();
        try {
            // With auto-commit off, every statement the callback runs is committed together or
            // rolled back together.
            connection.setAutoCommit(false);
            T ret = sqlExecutor.execute(connection);
            connection.commit();

            return ret;
        } catch (Exception e) {
            // Any exception from the callback or from commit triggers a rollback before it is
            // wrapped; if the rollback itself fails, that failure is thrown instead of the
            // original error.
            try {
                connection.rollback();
            } catch (Exception e1) {
                throw new RuntimeException("回滚失败！", e1);
            }

            throw new RuntimeException("SQL执行失败！", e);
        } finally {
            try {
                connection.close();
            } catch (Exception e1) {
                throw new RuntimeException("关闭连接失败！", e1);
            }
        }
    }

    public static List<Map<String, Object>> selectListMap(String sql, Object... params) {
        return execute(conn -> {
            PreparedStatement ps = prepareStatement(conn, sql, null, params);

            ResultSet rs = ps.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();

            List<Map<String, Object>> rows = new ArrayList<>();

            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();

                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    // Column names are lower-cased and stored in a LinkedHashMap, so each row
                    // keeps select order. Two columns with the same name collapse into one entry,
                    // and the later value wins.
                    String columnName = metaData.getColumnName(i + 1).toLowerCase();
                    Object columnValue = rs.getObject(i + 1);

                    row.put(columnName, columnValue);
                }

                rows.add(row);
            }

            return rows;
        });
    }

    public static int update(String sql, Object... params) {
        return execute(conn -> prepareStatement(conn, sql, null, params).executeUpdate());
    }

    public static int insert(String sql, String keyColumn, Object... params) {
        return execute(conn -> {
            PreparedStatement ps = prepareStatement(conn, sql, keyColumn, params);

            ps.executeUpdate();
            // Reads the first generated key as an int, for example the new id of an auto-increment
            // row.
            ResultSet generatedKeys = ps.getGeneratedKeys();
            generatedKeys.next();
            return generatedKeys.getInt(1);
        });
    }

    /**
     * Callback that execute runs with an open connection that has auto-commit off; execute owns
     * committing and closing it.
     */
    public interface SqlExecutor<T> {
        T execute(Connection connection) throws Exception;
    }

}
