/*
 * Checks SqlBuilder, whose builders return SQL with ? placeholders and append the bound values to
 * the params list they are given. JUnit makes a new instance for each test method, so params and
 * cols start empty every time. cols is a LinkedHashMap, so the columns appear in the SQL in the
 * order they were put.
 */
package com.ly.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class SqlBuilderTest {
  private final List<Object> params = new ArrayList<>();
  private final Map<String, Object> cols = new LinkedHashMap<>();

  @Test
  public void insertBindsEveryColumn() {
    cols.put("name", "a");
    cols.put("age", 3);
    assertEquals("insert into t (name,age) values (?,?)", SqlBuilder.buildInsert("t", cols, params));
    assertEquals(Arrays.asList("a", 3), params);
  }

  @Test
  public void updateByIdSetsAllButIdAndBindsIdLast() {
    // id goes to the where clause and is bound after the set values, whatever its place in cols.
    cols.put("id", 7);
    cols.put("name", "a");
    assertEquals("update t set name=? where id=?", SqlBuilder.buildUpdateById("t", cols, params));
    assertEquals(Arrays.asList("a", 7), params);
  }

  @Test(expected = RuntimeException.class)
  public void updateByIdWithoutIdFails() {
    cols.put("name", "a");
    SqlBuilder.buildUpdateById("t", cols, params);
  }

  @Test
  public void deleteAndSelectById() {
    // Both calls append to the same list, so the ids are bound in call order.
    assertEquals("delete from t where id=?", SqlBuilder.buildDeleteById("t", 1, params));
    assertEquals("select * from t where id=?", SqlBuilder.buildSelectById("t", 2, params));
    assertEquals(Arrays.asList(1, 2), params);
  }

  @Test
  public void selectAppliesWhereRules() {
    cols.put("name", "%x%");
    // A null value and the string "null" both give is null; the dotted key b.kind keeps its own
    // alias instead of a.
    cols.put("age", null);
    cols.put("b.kind", "null");
    // A list gives one ? per item, while an empty list gives in (null) and binds nothing.
    cols.put("id", Arrays.asList(1, 2));
    cols.put("kind", Collections.emptyList());
    cols.put("score", 5);
    // extra_sql is appended as written, not bound.
    cols.put("extra_sql", "a.score>0");
    assertEquals(
        "select *\n  from t a\n where 1=1 and a.name like ? and a.age is null and b.kind is null"
            + " and a.id in (?,?) and a.kind in (null) and a.score=? and a.score>0",
        SqlBuilder.buildSelect("t", cols, params));
    // Only the like pattern, the list items and the plain value are bound.
    assertEquals(Arrays.asList("%x%", 1, 2, 5), params);
  }

  @Test
  public void selectJoinsWithAliasesAndOrders() {
    cols.put("select", "a.name,c.name");
    // Each ;-separated join takes the next alias, b then c; a left side without a dot gets alias
    // a, so uid=user.id becomes join user b on a.uid=b.id.
    cols.put("join", "uid=user.id;b.cid=cls.id");
    cols.put("order", "a.id desc");
    assertEquals(
        "select a.name,c.name\n  from t a\n  join user b on a.uid=b.id\n  join cls c on b.cid=c.id\n"
            + " where 1=1 order by a.id desc",
        SqlBuilder.buildSelect("t", cols, params));
    // select, join and order bind nothing.
    assertEquals(0, params.size());
  }
}
