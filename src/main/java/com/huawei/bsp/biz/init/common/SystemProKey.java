/*
 * Holds the system property keys shared by the init tool, the database initializer and the
 * upgrader; readers such as DBInitializer split some values, like init.dataSourceId and
 * init.script, into several entries.
 */
package com.huawei.bsp.biz.init.common;

/**
 * system properties key
 *
 */
public interface SystemProKey {
    String APP_CONF_FILE = "init.appconfig";
    String APP_CONNECT_DB_TYPE = "init.connectType";
    String APP_ROOT = "init.approot";
    String EXT_INIT_CLASS = "init.class";
    String DATA_SOURCE = "init.dataSourceId";
    String INIT_SCRIPT = "init.script";

    String DB_TYPE = "init.dbtype";
    String DB_NAME = "init.dbname";
    String SSL_FLAG = "init.ssl";
    String DB_SERVER = "init.dbserver";
    String DB_PORT = "init.dbport";

    String DB_USER = "init.dbuser";
    String DB_VALUE = "init.dbvalue";
    String CHECK_TABLE = "check.table";
    String SOCKET_TIME = "socketTimeout";
}
