/*
 * Static JDBC helpers for sequence allocation in T_Seq, plain and parameterised queries and
 * updates, lookups in t_hyperlink, and closing statements. The query methods return an open
 * ResultSet; the caller releases it with closeRs, which closes its statement but not the
 * connection. When given a null or closed connection, the query methods fetch a new one from
 * DBAccess, and that replacement exists only inside the call. Update methods given a null
 * connection run nothing and return 0.
 */
package com.ixrotor.etl.action.rmres.util;

import com.runqian.mis2.util.DBAccess;
import com.ixrotor.common.log.Logger;
import com.ixrotor.ngr.data.model.MyLink;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 数据库工具类
 * 
 */
public class DBUtils {

    /**
     * 从序列表中取出下一个主键值
     * 
     * @param key
     *            序列编号
     * @return 下一个序列值
     * @throws SQLException
     */
    public static String createPrimaryKey(Connection conn, String key, int step)
            throws SQLException {
        // Reads the last issued value of the sequence row whose Seq_ID equals key.
        String getSeqSql = "select Seq_LastSeq from T_Seq where Seq_ID='" + key
                + "'";
        ResultSet rs = null;
        String value = "";
        try {
            rs = executeQuery(conn, getSeqSql);
            if (rs.next()) {
                value = rs.getString(1);
                // With Seq_LastSeq "100" and step 10, the row becomes LastSeq "110" and StartSeq
                // "100", and the method returns "101", so the caller owns 101 through 110.
                String updateSeqSql = "update t_seq set Seq_LastSeq ='"
                        + (Integer.parseInt(value) + step) + "',Seq_StartSeq='"
                        + value + "' where Seq_ID='" + key + "'";
                executeUpdate(conn, updateSeqSql);
            }
        } finally {
            closeRs(rs);
        }

        // If no row matches, value stays "" and Integer.parseInt throws NumberFormatException.
        return String.valueOf(Integer.parseInt(value) + 1);
    }

    /**
     * 执行查询方法
     * 
     * @param sql
     *            执行的SQL语句
     * @param values
     *            执行语句赋值变量
     * @return 查询结果集
     * @throws SQLException
     */
    public static ResultSet executeQuery(Connection conn, String sql,
            Object[] values) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // The reassignment is local, so the caller's variable still holds the null or closed
        // connection, and these helpers never close the new one.
        if (conn == null || conn.isClosed()) {
            conn = new DBAccess().getConnectionFromDBA();
        }
        pstmt = conn.prepareStatement(sql);
        int i = 1;
        // Values bind to placeholders from index 1 in array order, so their count must match the
        // '?' marks; a null array throws NullPointerException.
        for (Object value : values) {
            pstmt.setObject(i++, value);
        }
        rs = pstmt.executeQuery();
        return rs;
    }

    /**
     * 执行查询方法
     * 
     * @param sql
     *            执行的SQL语句
     * @return 查询结果集
     * @throws SQLException
     */
    public static ResultSet executeQuery(Connection conn, String sql)
            throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        if (conn == null || conn.isClosed()) {
            conn = new DBAccess().getConnectionFromDBA();
        }
        stmt = conn.createStatement();
        rs = stmt.executeQuery(sql);
        return rs;
    }

    /**
     * 执行更新方案
     * 
     * @param sql
     *            执行的SQL语句
     * @param values
     *            执行语句赋值变量
     * @return 影响的记录数
     * @throws SQLException
     */
    public static int executeUpdate(Connection conn, String sql,
            Object[] values) throws SQLException {
        int i = 0;
        PreparedStatement pstmt = null;
        if (conn != null) {
            try {
                pstmt = conn.prepareStatement(sql);
                int j = 1;
                for (Object value : values) {
                    pstmt.setObject(j++, value);
                }
                i = pstmt.executeUpdate();
            } finally {
                closeStmt(pstmt);
            }
        }
        return i;
    }

    /**
     * 
     * <p>
     * 描述：查询链接地址为指定资源的超链接
     * </p>
     * 
     * @param resId
     * @param conn
     * @return
     * @see MyLink
     */
    public static List<MyLink> getLinkData(String resId, Connection conn) {
        // Collects every hyperlink row whose LINK_HREF equals the given resource id.
        String sql = "select * from t_hyperlink where LINK_HREF=?";
        Logger.debug(sql);
        ResultSet rs = null;
        List<MyLink> links = new ArrayList<MyLink>();
        try {
            rs = executeQuery(conn, sql, new Object[] { resId });
            MyLink link = null;
            while (rs.next()) {
                link = new MyLink();
                link.setShortLink(rs.getString("SHORT_LINK"));
                link.setLinkName(rs.getString("LINK_NAME"));
                link.setLinkUrl(rs.getString("LINK_HREF"));
                link.setLinkDes(rs.getString("LINK_DESCRIPT"));
                link.setIsRes(rs.getInt("LINK_ISRES"));
                links.add(link);
            }
        } catch (SQLException e) {
            // On a SQL error the rows read so far are returned, which may be an empty list.
            e.printStackTrace();
        } finally {
            closeRs(rs);
        }

        return links;

    }

    /**
     * 执行更新方案
     * 
     * @param sql
     *            执行的SQL语句
     * @return 影响的记录数
     * @throws SQLException
     */
    public static int executeUpdate(Connection conn, String sql)
            throws SQLException {
        int i = 0;
        Statement stmt = null;
        if (conn != null) {
            try {
                // Among the update methods, only this overload replaces a closed connection.
                if (conn.isClosed()) {
                    conn = new DBAccess().getConnectionFromDBA();
                }
                stmt = conn.createStatement();
                i = stmt.executeUpdate(sql);
            } finally {
                closeStmt(stmt);
            }
        }
        return i;
    }

    /**
     * 执行更新方案
     * 
     * @param sql
     *            执行的SQL语句
     * @return 影响的记录数
     * @throws SQLException
     */
    public static int executeUpdate(Connection conn, String sql, boolean execute)
            throws SQLException {
        // When execute is false nothing is sent to the database and 0 is returned.
        if (execute) {
            return executeUpdate(conn, sql);
        }
        return 0;
    }

    /**
     * 关闭执行语句
     * 
     * @param stmt
     *            执行语句
     */
    public static void closeStmt(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭结果集及其执行语句
     * 
     * @param rs
     *            结果集
     */
    public static void closeRs(ResultSet rs) {
        if (rs != null) {
            try {
                // Closing the statement also closes the ResultSet, as JDBC requires.
                rs.getStatement().close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 
     * <p>
     * 描述：判断数据库是否存在该链接
     * </p>
     * 
     * @param outDbConn
     * @param shortLink
     * @return
     */
    public static boolean exist(Connection outDbConn, String shortLink) {
        String sql = "select * from t_hyperlink where short_link=?";
        Logger.debug(sql);
        ResultSet rs = null;

        // The flag starts true, so a failing lookup reports the short link as already present.
        boolean exists = true;//默认存在
        try {
            rs = executeQuery(outDbConn, sql, new Object[] { shortLink });
            if (rs.next()) {
                exists = true;
            } else {
                exists = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            closeRs(rs);
        }
        return exists;
    }
}
