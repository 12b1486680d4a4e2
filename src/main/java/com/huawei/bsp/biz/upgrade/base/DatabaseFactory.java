/*
 * Maps a database type name to its DbSchema implementation: only "zenith", matched
 * case-insensitively, is supported, and any other value, null included, raises ServiceException.
 */
package com.huawei.bsp.biz.upgrade.base;

import com.huawei.bsp.biz.upgrade.base.zenith.ZenithDbSchema;
import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * 数据库版本号表对应的产品化类工厂
 *
 */
public final class DatabaseFactory {

    /**
     * Static factory only, so it cannot be instantiated.
     */
    private DatabaseFactory() {
    }

    /**
     * 表信息类获取
     * @param dbType db类型
     * @return dbschema impl
     */
    public static DbSchema getBaseTable(String dbType) throws ServiceException {
        if ("zenith".equalsIgnoreCase(dbType)) {
            return new ZenithDbSchema();
        }
        throw new ServiceException("there is no database dbType.");
    }
}
