/*
 * Holds one database's connection settings; Lombok's @Data generates the accessors, equals,
 * hashCode and toString. The passwd accessors alias plainText, so JSON config can supply the
 * password under either name, and the no-argument constructor lets Jackson create instances.
 */
package com.huawei.bsp.biz.init.common;

import lombok.Data;

/**
 * 数据源描述符
 *
 */
@Data
public class DataSourceMeta {
    //db实例名称
    private String dbName;

    //数据库类型 oracle/zenith
    private String type;

    //数据库的实际IP
    private String serverName;

    private int port;

    //数据库的转发IP
    private String accessHost;

    private int accessPort;

    //数据库登录用户
    private String user;

    //密码
    private String plainText;

    //是否启用ssl连接
    private boolean ssl;

    //类型是oracle时配置
    private String serviceName;

    //数据库角色 dr/localdb/realserver
    private String extentExp;
    /**
     * Leaves ssl false and serviceName and extentExp null, so callers set those afterwards.
     */
    public DataSourceMeta(String dbName, String type, String serverName, int port, String accessHost, int accessPort,
        String user, String plainText) {
        this.dbName = dbName;
        this.type = type;
        this.serverName = serverName;
        this.port = port;
        this.accessHost = accessHost;
        this.accessPort = accessPort;
        this.user = user;
        this.plainText = plainText;
    }

    public DataSourceMeta() {

    }

    public String getPasswd() {
        return getPlainText();
    }

    public void setPasswd(String plainText) {
        this.plainText = plainText;
    }
}
