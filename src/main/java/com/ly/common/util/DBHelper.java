/*
 * Static JDBC helper whose connection settings come from conn.properties on the classpath; init
 * can switch them at runtime. Query and update methods run through _execute, which uses the
 * connection execute has bound to the current thread, or otherwise opens a fresh connection and
 * closes it afterwards. Because execute binds one connection while its handler runs, every helper
 * call made inside that handler shares one transaction that commits or rolls back as a whole.
 * Converter implementations turn each row into a map, a bean or a single value.
 */
package com.ly.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 数据库操作辅助工具类
 */
public class DBHelper {
    /**
     * These settings are static and shared by every thread, so a call to init changes them for all
     * later connections.
     */
    private static String url;
    private static String user;
    private static String pwd;
    private static Properties props = new Properties();
    /**
     * Holds the transaction connection only while execute runs on this thread, and is empty at
     * every other time.
     */
    private static ThreadLocal<Connection> localConnection = new ThreadLocal<>();

    static {
        InputStream in = null;
        try {
            in = DBHelper.class.getClassLoader().getResourceAsStream("conn.properties");

            if (in == null) {
                throw new RuntimeException("未读取到项目根目录下的配置文件【conn.properties】");
            }

            props.load(in);

            // 默认加载default DB
            init(props.getProperty("default"));

        } catch (Exception e) {
            throw new RuntimeException("配置文件【conn.properties】读入失败！", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public static void init(String dbname) {
        // Reads keys prefixed by the given name: init("mysql") reads mysql-url, mysql-user,
        // mysql-pwd and mysql-driver. The static block passes the value of the default key as that
        // name.
        init(props.getProperty(dbname + "-url"),
                props.getProperty(dbname + "-user"),
                props.getProperty(dbname + "-pwd"),
                props.getProperty(dbname + "-driver"));
    }

    public static void init(String url, String user, String pwd, String driver) {
        try {
            DBHelper.url = url;
            DBHelper.user = user;
            DBHelper.pwd = pwd;

            // The fields are assigned before the driver loads, so a failed load still leaves the
            // new URL and credentials in place.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("数据库驱动【" + driver + "】加载失败", e);
        } catch (Exception e) {
            throw new RuntimeException("DBHelper初始化失败！", e);
        }
    }

    public static Connection getConnection() {
        Connection conn = localConnection.get();
        // Inside execute this returns the bound connection. Outside it, each call opens a new
        // connection that the caller must close.
        if (conn != null) {
            return conn;
        }
        try {
            return DriverManager.getConnection(url, user, pwd);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 在事务中执行，连接在执行期间绑定到当前线程
     */
    public static <T> T execute(Handler<T> handler) {
        if (localConnection.get() != null) {
            // 嵌套调用加入外层事务, 由外层提交和关闭连接
            return _execute(handler);
        }
        Connection conn = getConnection();
        try {
            // The connection is bound before the handler runs so that helper calls inside the
            // handler find it through getConnection.
            localConnection.set(conn);
            conn.setAutoCommit(false);
            T ret = handler.execute(conn);
            conn.commit();
            return ret;
        } catch (Exception e) {
            try {
                // Rollback undoes every statement run on this connection since it was bound,
                // including those from nested helper calls.
                conn.rollback();
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
            throw new RuntimeException("SQL语句执行错误！", e);
        } finally {
            // The connection is unbound before it is closed, so later calls on the same thread
            // never receive a closed connection.
            localConnection.remove();
            try {
                conn.close();
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    public static final Converter<Map<String, Object>> MAP_CONVERTER = new Converter<Map<String, Object>>() {
        @Override
        public Map<String, Object> convert(ResultSet rs) throws SQLException {
            Map<String, Object> row = new LinkedHashMap<>();

            for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
                // Lower-cases column names, so USER_NAME becomes user_name, and keeps column
                // order. getObject reads the current row, so the caller must already have moved rs
                // onto a row.
                row.put(rs.getMetaData().getColumnName(i + 1).toLowerCase(), rs.getObject(i + 1));
            }

            return row;
        }
    };

    public static int update(String sql, Object... params) {
        // Outside execute, the fresh connection keeps JDBC's default auto-commit, so the update is
        // committed by the time this returns.
        return _execute(c -> prepareStatement(c, null, sql, params).executeUpdate());
    }

    public static <T> T selectOneBean(String sql, Class<T> cls, Object... params) {
        return DBHelper.queryOne(sql, new DBHelper.BeanConverter<T>(cls), params);
    }

    public static Map<String, Object> selectOneMap(String sql, Object... params) {
        return DBHelper.queryOne(sql, MAP_CONVERTER, params);
    }

    public static <T> List<T> selectListBean(String sql, Class<T> cls, Object... params) {
        return DBHelper.queryList(sql, new DBHelper.BeanConverter<T>(cls), params);
    }

    public static List<Map<String, Object>> selectListMap(String sql, Object... params) {
        return DBHelper.queryList(sql, MAP_CONVERTER, params);
    }

    public static <T> T selectValue(String sql, Class<T> cls, Object... params) {
        return DBHelper.queryOne(sql, new DBHelper.ValueConverter<T>(cls), params);
    }

    public static long count(String sql, Object... params) {
        // Wraps the query as a derived table: select * from yh_user becomes select count(*) from
        // (select * from yh_user) a. The alias a gives the derived table the name MySQL requires.
        sql = "select count(*) from (" + sql + ") a";
        // long.class leads to getLong, so the count comes back as a boxed Long.
        return selectValue(sql, long.class, params);
    }

    /**
     * 查询多条记录
     */
    public static <T> List<T> queryList(String sql, Converter<T> converter, Object... params) {
        return _execute(c -> {
            PreparedStatement ps = prepareStatement(c, null, sql, params);
            ResultSet rs = ps.executeQuery();
            List<T> ret = new ArrayList<>();
            // Each row is converted while the cursor sits on it. An empty result gives an empty
            // list, not null.
            while (rs.next()) {
                ret.add(converter.convert(rs));
            }
            return ret;
        });
    }

    /**
     * 查询单条记录
     */
    public static <T> T queryOne(String sql, Converter<T> converter, Object... params) {

        return _execute(c -> {
            PreparedStatement ps = prepareStatement(c, null, sql, params);
            ResultSet rs = ps.executeQuery();
            // Returns null when no row matches. A second row raises an error that _execute wraps
            // again, so callers get a RuntimeException whose cause carries the row-count message.
            if (rs.next()) {
                T ret = converter.convert(rs);
                if (rs.next()) {
                    throw new RuntimeException("结果集返回的记录行数大于1！");
                }
                return ret;
            }

            return null;
        });
    }

    public static String toJavaName(String columnName) {
        // Lower-cases first, then replaces each underscore and the character after it with that
        // character upper-cased: USER_NAME becomes user_name, then userName. Every underscore must
        // be followed by a character, because charAt(i + 1) is read without a check.
        columnName = columnName.toLowerCase();

        while (columnName.contains("_")) {
            int i = columnName.indexOf("_");
            char c = columnName.charAt(i + 1);
            c = Character.toUpperCase(c);
            columnName = columnName.substring(0, i) + c + columnName.substring(i + 2);
        }

        return columnName;
    }

    public static String toDBName(String fieldName) {
        // E.g. "userName" becomes "user_Name". Every capital gets an underscore, and case is kept.
        return fieldName.replaceAll("([A-Z])", "_$1");
    }

    // --------------------------------------------------------------------------
    public static interface Handler<T> {
        /**
         * Unit of work that receives a connection. Under execute this is the bound transaction
         * connection, and the handler must leave it open so execute can commit it.
         */
        T execute(Connection conn) throws SQLException;
    }

    /**
     * Maps the row the cursor currently points at to one value, without moving the cursor itself.
     */
    public static interface Converter<T> {
        public T convert(ResultSet rs) throws SQLException;
    }

    /**
     * Fills every instance field of cls, so cls needs an accessible no-arg constructor. Each field
     * reads column toDBName(field) through the getter chosen by its type, e.g. String name uses
     * getString("name"). A type without a matching ResultSet getter fails with
     * NoSuchMethodException.
     */
    public static final class BeanConverter<T> implements Converter<T> {
        private Class<T> cls;

        public BeanConverter(Class<T> cls) {
            this.cls = cls;
        }

        @Override
        public T convert(ResultSet rs) throws SQLException {
            try {
                // newInstance needs a no-arg constructor. Inherited fields are not filled, because
                // getDeclaredFields lists only the class's own fields.
                T ret = cls.newInstance();
                for (Field f : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    String cname = DBHelper.toDBName(f.getName());
                    String ctype = f.getType().getSimpleName();

                    String methodName = buildRSGetMethodName(ctype);
                    // The getter is looked up on the driver's concrete ResultSet class and called
                    // with a column label. For example, a Long field named userId is read with
                    // getLong("user_Id").
                    Method getMethod = rs.getClass().getMethod(methodName, String.class);
                    Object value = getMethod.invoke(rs, cname);
                    // setAccessible allows private fields to be written; for a primitive field,
                    // set unboxes the value the getter returned.
                    f.setAccessible(true);
                    f.set(ret, value);
                }

                return ret;
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException("创建实体对象失败!", e);
            } catch (NoSuchMethodException | SecurityException e) {
                throw new RuntimeException("获取 ResultSet 取值方法失败!", e);
            } catch (IllegalArgumentException | InvocationTargetException e) {
                throw new RuntimeException("执行 ResultSet 取值方法失败!", e);
            }
        }

    }

    public static final class ValueConverter<T> implements Converter<T> {
        private Class<T> cls;

        public ValueConverter(Class<T> cls) {
            this.cls = cls;
        }

        @Override
        public T convert(ResultSet rs) throws SQLException {
            try {
                String ctype = cls.getSimpleName();

                String methodName = buildRSGetMethodName(ctype);
                // Reads column 1 with the getter chosen from cls; long.class and Long.class both
                // map to getLong. The cast to T is unchecked.
                Method getMethod = rs.getClass().getMethod(methodName, int.class);
                return (T) getMethod.invoke(rs, 1);
            } catch (NoSuchMethodException | SecurityException e) {
                throw new RuntimeException("获取 ResultSet 取值方法失败!", e);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                throw new RuntimeException("执行 ResultSet 取值方法失败!", e);
            }
        }
    }

    /**
     * Turns a simple type name into a ResultSet getter name by capitalizing its first letter:
     * String gives getString and long gives getLong. Integer is mapped to int first, because
     * ResultSet has getInt and no getInteger.
     */
    private static String buildRSGetMethodName(String ctype) {
        if ("Integer".equals(ctype))
            ctype = "int";

        ctype = ctype.substring(0, 1).toUpperCase() + ctype.substring(1);

        return "get" + ctype;
    }

    public static PreparedStatement prepareStatement(String[] columns, String sql, Object... params) throws SQLException {
        // Uses getConnection, so outside execute the statement holds a new connection that the
        // caller must close.
        return prepareStatement(getConnection(), columns, sql, params);
    }

    /**
     * 创建PreparedStatement
     */
    public static PreparedStatement prepareStatement(Connection conn, String[] columns, String sql, Object... params)
            throws SQLException {
        System.out.println("SQL：" + sql);
        System.out.println("参数：" + Arrays.toString(params));

        PreparedStatement ps;
        // columns null means no generated keys; an empty array asks for whatever keys the driver
        // generates; named columns ask for exactly those columns.
        if (columns != null) {
            if (columns.length > 0) {
                ps = conn.prepareStatement(sql, columns);
            } else {
                ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            }
        } else {
            ps = conn.prepareStatement(sql);
        }
        // 设置sql中参数值
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }

        return ps;
    }

    private static <T> T _execute(Handler<T> handler) {
        Connection conn = getConnection();
        try {
            return handler.execute(conn);
        } catch (Exception e) {
            throw new RuntimeException("SQL语句执行错误！", e);
        } finally {
            // 事务中连接关闭由事务控制
            if (conn != localConnection.get()) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public static void main(String[] args) {
        System.out.println(count("select * from yh_user"));
    }
}
