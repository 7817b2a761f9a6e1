/*
 * Checks the DBHelper of this package against dh_test, which @Before creates with rows id 1 name a
 * and id 2 name b, and @After drops. It covers reads into beans, maps and single values, counts,
 * the one-row rule, and the name mapping between columns and fields. The transaction tests call
 * the static helpers inside an execute callback without using its connection. They then compare
 * row counts to show that those calls commit or roll back with the callback.
 */
package com.ly.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBHelperTest {

    /**
     * Only private fields with no setters, so the bean reads pass only if DBHelper fills the
     * fields itself, mapping ID to id and USER_NAME to userName.
     */
    public static class User {
        private static final long serialVersionUID = 1L;
        private Integer id;
        private String userName;
    }

    @Before
    public void create() {
        DBHelper.update("create table dh_test (ID int auto_increment primary key, USER_NAME varchar(20))");
        // One multi-row insert gives ids 1 and 2 in argument order.
        DBHelper.update("insert into dh_test (user_name) values (?), (?)", "a", "b");
    }

    @After
    public void drop() {
        DBHelper.update("drop table dh_test");
    }

    @Test
    public void selectsBeansMapsAndValues() {
        List<User> users = DBHelper.selectListBean("select * from dh_test order by id", User.class);
        assertEquals(2, users.size());
        assertEquals("b", users.get(1).userName);
        assertEquals(Integer.valueOf(1), DBHelper.selectOneBean("select * from dh_test where user_name=?", User.class, "a").id);
        assertEquals("b", DBHelper.selectOneMap("select * from dh_test where id=?", 2).get("user_name"));
        // A query that matches no row gives null, not an exception.
        assertNull(DBHelper.selectOneMap("select * from dh_test where id=?", 3));
        assertEquals("a", DBHelper.selectValue("select user_name from dh_test where id=?", String.class, 1));
        // count takes a whole select and returns how many rows it yields, here 2.
        assertEquals(2, DBHelper.count("select * from dh_test"));
    }

    @Test
    public void queryOneRefusesASecondRow() {
        try {
            // Two rows make selectOneMap fail; the message sits on the cause, so the original
            // error is wrapped.
            DBHelper.selectOneMap("select * from dh_test");
            fail();
        } catch (RuntimeException e) {
            assertEquals("结果集返回的记录行数大于1！", e.getCause().getMessage());
        }
    }

    @Test
    public void executeCommitsWithHelpersInItsTransaction() {
        // The count of 3 inside shows that the insert is visible to the callback, and the count of
        // 3 afterwards shows it was kept.
        long inside = DBHelper.execute(conn -> {
            DBHelper.update("insert into dh_test (user_name) values (?)", "c");
            return DBHelper.count("select * from dh_test");
        });
        assertEquals(3, inside);
        assertEquals(3, DBHelper.count("select * from dh_test"));
    }

    @Test
    public void nestedExecuteJoinsTheOuterTransaction() {
        DBHelper.execute(conn -> {
            DBHelper.update("insert into dh_test (user_name) values (?)", "c");
            // The inner execute runs within the outer one; both inserts survive, so 2 + 2 = 4.
            return DBHelper.execute(c -> DBHelper.update("insert into dh_test (user_name) values (?)", "d"));
        });
        assertEquals(4, DBHelper.count("select * from dh_test"));
    }

    @Test
    public void executeRollsBackHelpersOnException() {
        try {
            DBHelper.execute(conn -> {
                DBHelper.update("insert into dh_test (user_name) values (?)", "c");
                // The exception is wrapped, with the original as the cause, and the count of 2
                // below shows the insert of c was undone.
                throw new IllegalStateException("stop");
            });
            fail();
        } catch (RuntimeException e) {
            assertEquals("stop", e.getCause().getMessage());
        }
        assertEquals(2, DBHelper.count("select * from dh_test"));
    }

    @Test
    public void namesMapBetweenColumnsAndFields() {
        assertEquals("userName", DBHelper.toJavaName("USER_NAME"));
        // toDBName puts an underscore before each upper-case letter but keeps its case, so POS_X
        // becomes posX and then pos_X, not POS_X.
        assertEquals("user_Name", DBHelper.toDBName("userName"));
        assertEquals("pos_X", DBHelper.toDBName(DBHelper.toJavaName("POS_X")));
    }
}
