/*
 * Decides whether the configured databases need a fresh install or an upgrade, and reports the
 * answer as the process exit status. check reads the data source ids and a table name from system
 * properties, loads each id's non-realserver entries through DataSourceConfig, and asks ResUtil
 * whether the table exists. The first hit yields CHECK_UPGRADE, and a miss everywhere yields
 * CHECK_INSTALL. Configuration or lookup failures end the run early with their own codes, and main
 * turns any unexpected exception into CHECK_ERROR.
 */
package com.huawei.bsp.biz.check;

import com.huawei.bsp.biz.init.common.DataSourceConfig;
import com.huawei.bsp.biz.init.common.DataSourceMeta;
import com.huawei.bsp.biz.init.common.InitErrorCode;
import com.huawei.bsp.biz.init.common.ResUtil;
import com.huawei.bsp.biz.init.common.SystemProKey;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.util.Arrays;

/**
 * check 是否新安装
 *
 */
public class InstallCheckTool {
    private static final OssLog LOGGER = OssLogFactory.getLogger(InstallCheckTool.class);

    private static final String DB_SEPARATOR = ",,";

    public static void main(String[] args) {
        try {
            // ResUtil.exit calls System.exit, so the value returned by check becomes the exit
            // status.
            ResUtil.exit(check());
        } catch (Exception e) {
            LOGGER.error("check db failed.", e);
            ResUtil.exit(InitErrorCode.CHECK_ERROR);
        }
        ResUtil.exit(InitErrorCode.CHECK_INSTALL);
    }

    /**
     * 通过检查是否有指标表格来判断否新安装
     */
    private static int check() {
        String dataSourceIdStr = System.getProperty(SystemProKey.DATA_SOURCE);
        if (dataSourceIdStr == null || dataSourceIdStr.isEmpty()) {
            LOGGER.error("fail to check database, no dataSourceId");
            return InitErrorCode.DB_FAIL;
        }
        // Ids are separated by a double comma, e.g. "a,,b" gives ["a", "b"], while a single comma
        // stays inside one id.
        String[] dataSourceIds = dataSourceIdStr.split(DB_SEPARATOR);
        // A null or empty table name makes checkDBExist return false for every entry, so the
        // result is CHECK_INSTALL once all configs load.
        String tableName = System.getProperty(SystemProKey.CHECK_TABLE);
        // Order decides the result: the first source holding the table returns CHECK_UPGRADE at
        // once, and a config or connection failure stops the scan even if a later source would
        // have had the table.
        for (String dataSourceId : dataSourceIds) {
            DataSourceMeta[] dsMetas = DataSourceConfig.getConfigWithoutRealServers(dataSourceId);
            if (dsMetas.length == 0) {
                LOGGER.error("database config error, {}.", dataSourceId);
                return InitErrorCode.DB_CONFIG_FAIL;
            }
            for (DataSourceMeta dsMeta : dsMetas) {
                try {
                    if (ResUtil.checkDBExist(dsMeta, tableName)) {
                        LOGGER.warn("check database {}, result is {}", dataSourceId, InitErrorCode.CHECK_UPGRADE);
                        return InitErrorCode.CHECK_UPGRADE;
                    }
                } catch (ServiceException e) {
                    LOGGER.error("fail to check database {}", dsMeta.getDbName());
                    return InitErrorCode.CHECK_ERROR;
                }
            }
        }

        LOGGER.warn("check database {}, result is {}", Arrays.toString(dataSourceIds), InitErrorCode.CHECK_INSTALL);
        return InitErrorCode.CHECK_INSTALL;
    }
}
