/*
 * Contract for objects that fill themselves from a JDBC ResultSet during SQL-script upgrades.
 */
package com.huawei.bsp.biz.upgrade.api;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * sql脚本更新数据库需要从结果集中迭代获取数据，使用此接口定义规范
 */
public interface ISqlData {
    void parseFromResult(ResultSet resultSet) throws SQLException;
}
