package com.huawei.bsp.biz.upgrade.api;

import com.huawei.bsp.biz.init.common.DataSourceMeta;

import java.sql.Connection;

/**
 * 每个版本升级过程接口
 */
public interface IUpgrade {
    /**
     * 获取当前升级类的版本号
     *
     * @return 版本号
     */
    String getVersion();

    /**
     * 备份当前版本的数据
     *
     * @param connection   数据库连接
     * @param dataSource   数据源注册表元数据类
     * @return 0表示成功，非0失败
     */
    int backup(Connection connection, DataSourceMeta dataSource);

    /**
     * 用于数据库表增、删、改等升级动作
     *
     * @param connection  数据库连接
     * @param dataSource  数据源注册表元数据类
     * @return 0表示成功，非0失败
     */
    int upgrade(Connection connection, DataSourceMeta dataSource);

    /**
     * 升级失败后回退操作
     *
     * @param connection 数据库连接
     * @param dataSource 数据源注册表元数据类
     * @return 0表示成功，非0失败
     */
    int rollback(Connection connection, DataSourceMeta dataSource);
}
