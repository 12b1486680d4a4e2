/*
 * Creates the databases named in the init.dataSourceId system property that do not yet contain the
 * check table. The property is split on ",," and each data source id is paired by position with an
 * entry of init.script split the same way. For each data source, every DataSourceMeta from
 * DataSourceConfig is checked with ResUtil.checkDBExist, and missing ones get their script run
 * through ScriptExecutor. Processing stops at the first configuration or script failure, and the
 * matching InitErrorCode is returned.
 */
package com.huawei.bsp.biz.init.impl;

import com.huawei.bsp.biz.init.common.DataSourceConfig;
import com.huawei.bsp.biz.init.common.DataSourceMeta;
import com.huawei.bsp.biz.init.common.InitErrorCode;
import com.huawei.bsp.biz.init.common.Initializer;
import com.huawei.bsp.biz.init.common.ResUtil;
import com.huawei.bsp.biz.init.common.ScriptExecutor;
import com.huawei.bsp.biz.init.common.SystemProKey;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * 初始化多个DB
 */
public class DBInitializer implements Initializer {

    private static final OssLog LOGGER = OssLogFactory.getLogger(DBInitializer.class);

    private static final CharSequence DATA_TYPE_HOLDER = "@{dbtype}";
    private static final String DB_SEPARATOR = ",,";

    @Override
    public int init() {
        String dataSourceIdStr = System.getProperty(SystemProKey.DATA_SOURCE);
        if (dataSourceIdStr == null || dataSourceIdStr.isEmpty()) {
            LOGGER.error("fail to init database, no dataSourceId");
            return InitErrorCode.DB_FAIL;
        }
        // String.split drops trailing empty entries, so "a,,b,," yields two ids, "a" and "b"; the
        // index i is the link to the same position in init.script.
        String[] dataSourceIds = dataSourceIdStr.split(DB_SEPARATOR);
        String tableName = System.getProperty(SystemProKey.CHECK_TABLE);
        for (int i = 0; i < dataSourceIds.length; i ++) {
            String dataSourceId = dataSourceIds[i];
            LOGGER.warn("init database for {}", dataSourceId);
            DataSourceMeta[] dsMetas = DataSourceConfig.getConfigWithoutRealServers(dataSourceId);
            // An id with no metadata stops the whole run here, so later ids are not initialized
            // either.
            if (dsMetas.length == 0) {
                return InitErrorCode.DB_CONFIG_FAIL;
            }
            for (DataSourceMeta dsMeta : dsMetas) {
                try {
                    // tableName may be null when check.table is unset; that is passed to
                    // checkDBExist as is.
                    if(!ResUtil.checkDBExist(dsMeta, tableName)){
                        initDataBase(dsMeta, i);
                    }
                } catch (ServiceException ex) {
                    LOGGER.error("fail to init database {}, message={}, cause={}",
                        dsMeta.getDbName(), ex.getMessage(), ex.getCause());
                    return InitErrorCode.DB_FAIL;
                }
            }
        }
        return InitErrorCode.SUCCESS;
    }

    private void initDataBase(DataSourceMeta dsMeta, int index) throws ServiceException {
        // Publishes the current data source's type as a global system property; each call
        // overwrites it and it stays set after return.
        System.setProperty(SystemProKey.DB_TYPE, dsMeta.getType());
        String script = getScript(dsMeta.getType(), index);
        // A missing script is turned into a ServiceException, so init reports it as DB_FAIL rather
        // than skipping the database.
        if (script == null) {
            throw new ServiceException("the " + index + " datasourceId hasn't init script, please check");
        }
        ScriptExecutor.execScript(dsMeta, script);
    }

    private String getScript(String type, int index) {
        String scriptStr = System.getProperty(SystemProKey.INIT_SCRIPT);
        if (scriptStr == null || scriptStr.isEmpty()) {
            return null;
        }
        String[] scripts = scriptStr.split(DB_SEPARATOR);
        // Example: with init.script "x_@{dbtype}.sql" there is one entry, so index 1 gives null,
        // while index 0 with type "T" gives "x_T.sql".
        if (index > (scripts.length - 1)) {
            return null;
        }
        String script = scripts[index];
        return script.replace(DATA_TYPE_HOLDER, type);
    }

}
