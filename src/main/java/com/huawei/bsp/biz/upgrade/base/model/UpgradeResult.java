package com.huawei.bsp.biz.upgrade.base.model;

/**
 * 升级结果实体
 */
public class UpgradeResult {

    /**
     * 版本号
     */
    private String version;

    /**
     * 升级类型
     */
    private String type;

    /**
     * 升级结果
     */
    private String result;

    /**
     * 升级执行时间
     */
    private long executeTime;

    /**
     * 版本号get函数
     * @return 版本号
     */
    public String getVersion() {
        return version;
    }

    /**
     * 升级类型get函数
     * @return 升级类型
     */
    public String getType() {
        return type;
    }

    /**
     * 升级结果get函数
     * @return 升级结果
     */
    public String getResult() {
        return result;
    }

    /**
     * 升级执行时间get函数
     * @return 升级执行时间
     */
    public long getExecuteTime() {
        return executeTime;
    }

    /**
     * 版本set函数
     * @param version 版本号
     */
    public void setVersion(String version) {
        // Versions are ordered with VersionUtil.compareVersion when the base version is read back.
        this.version = version;
    }

    /**
     * 升级类型set函数
     * @param type 升级类型
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 升级结果set函数
     * @param result 升级结果
     */
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * 升级执行时间set函数
     * @param executeTime 升级执行时间
     */
    public void setExecuteTime(long executeTime) {
        this.executeTime = executeTime;
    }

    /**
     * 构造函数
     * @param version 版本号
     * @param type 类型
     * @param result 结果
     * @param executeTime 执行时间
     */
    public UpgradeResult(String version, String type, String result, long executeTime) {
        // Fields map to the TYPE, VERSION, EXECUTE_TIME and RESULT columns of the version table.
        // Type should be one of the DbSchemaConst.TYPE values, because old rows are deleted and
        // the base version is read by that column.
        this.version = version;
        this.type = type;
        this.result = result;
        this.executeTime = executeTime;
    }
}
