package com.huawei.bsp.biz.upgrade.api;

/**
 * 配置文件key
 */
public interface UpgradeProKey {

    /**
     * sql脚本存放位置
     */
    String SCRIPT_DIR = "sql.script.dir";

    /**
     * java版本升级文件存放包名
     */
    String PACKAGE_NAME = "java.package.name";

    /**
     * 存放各版本升级信息的表名
     */
    String SCHEMA_TABLE = "schema.tableName";

}
