package com.huawei.bsp.biz.upgrade.base;

import com.huawei.bsp.biz.upgrade.base.model.UpgradeResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * 写入升级信息的表接口
 */
public interface DbSchema {

    /**
     * 获取基线版本信息
     * @param conn 连接
     * @param tableName 表名
     * @param type 升级类型
     * @return 基线版本号
     */
    String getBaseVersion(Connection conn, String tableName, String type) throws SQLException;

    /**
     * 插入升级结果
     * @param conn 连接
     * @param tableName 表名
     * @param sqlResults sql结果
     * @param javaResults java升级结果
     */
    void insertResults(Connection conn, String tableName, List<UpgradeResult> sqlResults, List<UpgradeResult> javaResults);
}
