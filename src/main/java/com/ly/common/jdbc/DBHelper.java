/*
 * Lets callers reach JdbcTemplate's static helpers under this package's DBHelper name, adding
 * nothing.
 */
package com.ly.common.jdbc;

public class DBHelper extends JdbcTemplate {

}
