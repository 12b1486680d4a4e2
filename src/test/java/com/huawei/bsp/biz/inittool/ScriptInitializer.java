/*
 * A test initializer that runs the script named by product.script on the configured data source's
 * first entry, returning 17 on ServiceException.
 */
package com.huawei.bsp.biz.inittool;

import com.huawei.bsp.biz.init.common.DataSourceConfig;
import com.huawei.bsp.biz.init.common.Initializer;
import com.huawei.bsp.biz.init.common.ScriptExecutor;
import com.huawei.bsp.biz.init.common.SystemProKey;
import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * A product's initializer: runs the script named by product.script, then returns product.result.
 */
public class ScriptInitializer implements Initializer {
    @Override
    public int init() {
        try {
            ScriptExecutor.execScript(DataSourceConfig.getConfig(System.getProperty(SystemProKey.DATA_SOURCE))[0],
                System.getProperty("product.script"));
        } catch (ServiceException e) {
            return 17;
        }
        // Integer.getInteger yields 0 when product.result is unset or not a number; "3" yields 3.
        return Integer.getInteger("product.result", 0);
    }
}
