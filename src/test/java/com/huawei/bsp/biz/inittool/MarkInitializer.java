/*
 * A test initializer that inserts a row named "mark" into t_product on the configured data source,
 * returning 0, or 17 when ServiceException is thrown.
 */
package com.huawei.bsp.biz.inittool;

import com.huawei.bsp.biz.init.common.DataSourceConfig;
import com.huawei.bsp.biz.init.common.Initializer;
import com.huawei.bsp.biz.init.common.ScriptExecutor;
import com.huawei.bsp.biz.init.common.SystemProKey;
import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * A product's second initializer: adds a row to the table that ScriptInitializer's script creates.
 */
public class MarkInitializer implements Initializer {
    @Override
    public int init() {
        try {
            // The data source id is read from the system property on each call, and the first
            // matching entry is used.
            ScriptExecutor.execUpdate(DataSourceConfig.getConfig(System.getProperty(SystemProKey.DATA_SOURCE))[0],
                "INSERT INTO t_product (name) VALUES (?)", "mark");
        } catch (ServiceException e) {
            return 17;
        }
        return 0;
    }
}
