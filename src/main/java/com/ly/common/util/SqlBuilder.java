/*
 * Builds parameterized SQL strings for insert, update, delete and select from a column-to-value
 * map. Each bound value is appended to a caller-supplied list in the same order as the "?"
 * placeholders emitted, so the returned SQL and that list must be passed together to whatever
 * executes it. Table and column names go into the SQL text directly. Select queries alias the main
 * table as "a" and add joined tables as b, c and so on. In select maps, the keys join, select and
 * order are directives, not conditions.
 */
package com.ly.common.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlBuilder {

  /**
   * 构造插入SQL
   *
   * @param table 表名
   * @param colMapVals 要插入的数据列及数据
   * @param params 存放数据的列表
   * @return 插入SQL语句
   */
  public static String buildInsert(
      String table, Map<String, Object> colMapVals, final List<Object> params) {
    // cols and vals grow in step, and the comma check on cols alone keeps them aligned; e.g.
    // {name=x, age=3} gives "(name,age) values (?,?)" with params [x, 3].
    StringBuilder cols = new StringBuilder();
    StringBuilder vals = new StringBuilder();
    for (Map.Entry<String, Object> cv : colMapVals.entrySet()) {
      if (cols.length() > 0) {
        cols.append(",");
        vals.append(",");
      }
      cols.append(cv.getKey());
      vals.append("?");
      params.add(cv.getValue());
    }
    return String.format("insert into %s (%s) values (%s)", table, cols, vals);
  }

  /**
   * 构造根据ID列更新SQL
   *
   * @param table 表名
   * @param colMapVals 要更新的数据列及数据
   * @param params 存放数据的列表
   * @return 更新SQL语句
   */
  public static String buildUpdateById(
      String table, Map<String, Object> colMapVals, final List<Object> params) {
    if (!colMapVals.containsKey("id")) {
      throw new RuntimeException("buildUpdateById 要求必须提供 id 值!");
    }
    StringBuilder sets = new StringBuilder();
    // The id entry is skipped here and its value is added last, so it lines up with the trailing
    // "where id=?"; e.g. {id=7, name=x} gives "set name=?" with params [x, 7].
    for (Map.Entry<String, Object> cv : colMapVals.entrySet()) {
      if ("id".equals(cv.getKey())) {
        continue;
      }
      if (sets.length() > 0) {
        sets.append(",");
      }
      sets.append(cv.getKey() + "=?");
      params.add(cv.getValue());
    }
    params.add(colMapVals.get("id"));
    return String.format("update %s set %s where id=?", table, sets);
  }

  /**
   * 构造根据ID列删除SQL
   *
   * @param table 表名
   * @param id ID值
   * @param params 存放数据的列表
   * @return 删除SQL语句
   */
  public static String buildDeleteById(String table, Object id, final List<Object> params) {
    params.add(id);
    return String.format("delete from %s where id=?", table);
  }

  /**
   * 构造根据ID列读取SQL
   *
   * @param table 表名
   * @param id ID值
   * @param params 存放数据的列表
   * @return 读取数据SQL语句
   */
  public static String buildSelectById(String table, Object id, final List<Object> params) {
    params.add(id);
    return String.format("select * from %s where id=?", table);
  }

  /**
   * 构造查询SQL
   *
   * @param table 表名
   * @param colMapVals 查询条件
   * @param params 存放数据的列表
   * @return 查询SQL语句
   */
  public static String buildSelect(
      String table, Map<String, Object> colMapVals, final List<Object> params) {
    // The where fragment is built first because it is the only part that adds params; select,
    // order and join only shape the SQL text.
    String wheres = buildWhere(colMapVals, params);
    String select = nvl((String) colMapVals.get("select"), "*");
    String order = (String) colMapVals.get("order");
    order = order == null ? "" : (" order by " + order);
    table = buildJoin(table, colMapVals);
    // "where 1=1" lets every fragment from buildWhere start with " and ", and still gives valid
    // SQL when there are no conditions.
    return String.format("select %s\n  from %s where 1=1%s%s", select, table, wheres, order);
  }

  /**
   * Returns the FROM text: the main table aliased a, then one join line per comma- or
   * semicolon-separated spec of the form leftCol=table.col. For example, "cls_id=cls.id" yields
   * "join cls b on a.cls_id=b.id". A left column that already has a one-letter alias such as "b.x"
   * keeps it, so a later join can chain off an earlier table.
   */
  private static String buildJoin(String table, Map<String, Object> colMapVals) {
    String join = (String) colMapVals.get("join");
    StringBuilder sb = new StringBuilder(table + " a\n");
    if (join != null) {
      char alias = 'b';
      for (String s : join.split("[,;]")) {
        String[] joins = getGroups(s, "(.+)=(.+)\\.(.+)");
        String leftColumn = joins[0].matches("[a-z]\\..+") ? joins[0] : ("a." + joins[0]);
        String joinTable = joins[1];
        String joinColumn = joins[2];
        String joinSql =
            String.format(
                "  join %s %s on %s=%s.%s\n", joinTable, alias, leftColumn, alias, joinColumn);
        // Incrementing the char gives the next alias letter: b, then c, then d.
        alias++;
        sb.append(joinSql);
      }
    }
    return sb.toString();
  }

  /**
   * Returns the capture groups of the first match of regx in s. s must contain a match, because
   * the result of find is not checked before the groups are read.
   */
  private static String[] getGroups(String s, String regx) {
    Pattern p = Pattern.compile(regx);
    Matcher m = p.matcher(s);
    m.find();
    String[] ret = new String[m.groupCount()];
    for (int i = 0; i < m.groupCount(); i++) {
      ret[i] = m.group(i + 1);
    }
    return ret;
  }

  /**
   * Returns the first non-null argument, or null when every argument is null or none is given.
   */
  private static <T> T nvl(T... values) {
    for (T value : values) {
      if (value != null) {
        return value;
      }
    }
    return null;
  }
  /**
   * 构造查询条件
   *
   * @param colMapVals 查询条件
   * @param params 存放数据的列表
   * @return 查询条件SQL片段
   */
  public static String buildWhere(Map<String, Object> colMapVals, final List<Object> params) {
    // Each remaining key becomes " and " plus one condition. A key ending in "_sql" has its value
    // inserted verbatim and binds no parameter.
    StringBuilder wheres = new StringBuilder();
    for (Map.Entry<String, Object> cv : colMapVals.entrySet()) {
      if ("join".equalsIgnoreCase(cv.getKey())
          || "select".equalsIgnoreCase(cv.getKey())
          || "order".equalsIgnoreCase(cv.getKey())) {
        continue;
      }
      wheres.append(" and ");
      if (cv.getKey().endsWith("_sql")) {
        wheres.append(cv.getValue());
        continue;
      }
      // A key without a one-letter alias prefix is qualified with "a.", the alias of the main
      // table.
      wheres.append((cv.getKey().matches("[a-z]\\..+") ? "" : "a.") + cv.getKey());
      // A collection value becomes an IN list with one placeholder per element; e.g. id=[1,2]
      // gives " and a.id in (?,?)" with params [1, 2].
      if (cv.getValue() instanceof Collection) {
        wheres.append(" in (");
        Collection coll = (Collection) cv.getValue();
        boolean first = true;
        for (Object o : coll) {
          if (!first) {
            wheres.append(",");
          } else {
            first = false;
          }
          wheres.append("?");
          params.add(o);
        }
        // 空集合不匹配任何记录
        wheres.append(first ? "null)" : ")");
        continue;
      }
      // A string wrapped in % becomes LIKE, and the % signs stay in the bound value. Java null or
      // the string "null" becomes IS NULL and binds nothing. Any other value becomes an equality
      // test.
      if (cv.getValue() instanceof String
          && ((String) cv.getValue()).startsWith("%")
          && ((String) cv.getValue()).endsWith("%")) {
        wheres.append(" like ?");
      } else if (cv.getValue() == null || "null".equals(cv.getValue())) {
        wheres.append(" is null");
        continue;
      } else {
        wheres.append("=?");
      }
      params.add(cv.getValue());
    }
    return wheres.toString();
  }
}
