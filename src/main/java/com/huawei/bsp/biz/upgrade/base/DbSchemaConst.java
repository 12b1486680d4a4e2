package com.huawei.bsp.biz.upgrade.base;

/**
 *
 * 数据库版本号表对应的静态量
 *
 */
public interface DbSchemaConst {
    /**
     * 默认存放基线信息的表名
     */
    String DEFAULT_SCHEMA_TABLE_NAME = "T_UPGRADE_VERSION_RESULT";

    /**
     * 表名校验正则
     */
    String TABLENAME_VALIDATE_REG = "^[A-Za-z0-9\\_]+$";


    /**
     * 升级类型
     */
    interface TYPE {
        /**
         *  sql类型
         */
        String SQL = "sql";

        /**
         *  java类型
         */
        String JAVA = "java";
    }

    /**
     * 执行结果
     */
    interface RESULT {
        /**
         * 成功
         */
        String SUCC = "success";

        /**
         * 失败
         */
        String FAILURE = "failure";
    }
}
