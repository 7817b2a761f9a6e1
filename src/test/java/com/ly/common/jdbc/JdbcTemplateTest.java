/*
 * Checks the JDBC helper in this package against a throwaway table. The @Before method creates
 * jt_test and the @After method drops it, so each test starts with an empty table whose
 * auto-increment begins at 1. One test covers generated keys, update counts and the order and case
 * of row maps. The other shows that a failing statement inside execute undoes an earlier insert
 * and surfaces as a RuntimeException with a fixed message.
 */
package com.ly.common.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JdbcTemplateTest {

    @Before
    public void create() {
        DBHelper.update("create table jt_test (ID int auto_increment primary key, USER_NAME varchar(20), AGE int)");
    }

    @After
    public void drop() {
        DBHelper.update("drop table jt_test");
    }

    @Test
    public void insertUpdateAndSelect() {
        // On the fresh table the generated id of the first row is 1 and of the second 2, and
        // insert returns that value.
        assertEquals(1, DBHelper.insert("insert into jt_test (user_name, age) values (?, ?)", "id", "a", 10));
        assertEquals(2, DBHelper.insert("insert into jt_test (user_name, age) values (?, ?)", "id", "b", 20));
        // With no where clause both rows match, so the count is 2 and the ages become 11 and 21.
        assertEquals(2, DBHelper.update("update jt_test set age = age + ?", 1));

        // age > 11 drops row a at 11 and keeps row b at 21.
        List<Map<String, Object>> rows = DBHelper.selectListMap("select * from jt_test where age > ? order by id", 11);
        assertEquals(1, rows.size());
        // Map keys come back lower-case and in select order.
        assertEquals(Arrays.asList("id", "user_name", "age"), Arrays.asList(rows.get(0).keySet().toArray()));
        assertEquals(Arrays.asList(2, "b", 21), Arrays.asList(rows.get(0).values().toArray()));
    }

    @Test
    public void failingStatementRollsBack() {
        try {
            DBHelper.execute(conn -> {
                // This insert succeeds on the callback's connection; the check after the catch
                // proves it was rolled back when the next statement failed.
                conn.prepareStatement("insert into jt_test (user_name) values ('a')").executeUpdate();
                return conn.prepareStatement("insert into no_such_table values (1)").executeUpdate();
            });
            fail();
        } catch (RuntimeException e) {
            assertEquals("SQL执行失败！", e.getMessage());
        }
        assertEquals(0, DBHelper.selectListMap("select * from jt_test").size());
    }
}
