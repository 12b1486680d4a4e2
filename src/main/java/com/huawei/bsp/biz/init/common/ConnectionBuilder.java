/*
 * Opens a JDBC connection for one data source description. build picks either the server name and
 * port or the access host and port, getUrl turns the database type and that address into a URL,
 * and getProperties supplies the user, the decrypted password, the SSL flag and an optional socket
 * timeout. A failure while connecting or decrypting is logged with the database name and type,
 * then rethrown as ServiceException.
 */
package com.huawei.bsp.biz.init.common;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据数据源描述符获取数据源连接
 *
 */
public class ConnectionBuilder implements IConnectionBuilder {
    private static final OssLog LOGGER = OssLogFactory.getLogger(ConnectionBuilder.class);

    private final DataSourceMeta dataSource;

    public ConnectionBuilder(DataSourceMeta dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * 建立连接, connectType为dr时连接实际地址, 否则连接转发地址
     *
     * @return connection
     * @throws ServiceException 连接失败
     */
    public Connection build() throws ServiceException {
        // equals is case-sensitive, so only the exact value "dr" selects the server name and port;
        // a missing property, "DR" or any other value uses the access host and port.
        boolean isDr = "dr".equals(System.getProperty(SystemProKey.APP_CONNECT_DB_TYPE));
        String host = isDr ? dataSource.getServerName() : dataSource.getAccessHost();
        int port = isDr ? dataSource.getPort() : dataSource.getAccessPort();
        try {
            // The address is joined as host:port; for example, host db1 and port 5432 give
            // "db1:5432".
            return DriverManager.getConnection(getUrl(host + ':' + port), getProperties());
        } catch (SQLException | CipherException e) {
            // The exception is not passed to the logger; its cause is kept only inside the
            // ServiceException.
            LOGGER.error("fail to connect database {}, type={}", dataSource.getDbName(), dataSource.getType());
            throw new ServiceException(e);
        }
    }

    private String getUrl(String address) {
        String type = dataSource.getType();
        if ("zenith".equalsIgnoreCase(type)) {
            return "jdbc:zenith:@" + address;
        }
        if ("oracle".equalsIgnoreCase(type)) {
            return "jdbc:oracle:thin:@//" + address + '/' + dataSource.getServiceName();
        }
        return "jdbc:" + type + "://" + address + '/' + dataSource.getDbName();
    }

    /**
     * The password is set only when the stored value is non-empty, and it is decrypted with the
     * local key type and a fixed domain. A decryption failure reaches build as CipherException.
     * ssl is always written as "true" or "false".
     */
    private Properties getProperties() throws CipherException {
        Properties props = new Properties();
        // Properties is a Hashtable, so a null user makes this throw NullPointerException, which
        // build does not catch.
        props.setProperty("user", dataSource.getUser());
        if (StringUtils.isNotEmpty(dataSource.getPasswd())) {
            char[] plain = CipherManager.getInstance()
                .decryptV2(dataSource.getPasswd().toCharArray(), KeyType.LOCAL, "common_local");
            props.setProperty("password", new String(plain));
        }
        props.setProperty("ssl", String.valueOf(dataSource.isSsl()));
        String socketTimeout = System.getProperty(SystemProKey.SOCKET_TIME);
        if (socketTimeout != null) {
            // The timeout is passed to the driver under the same key as the system property, and
            // only when that property is set.
            props.setProperty(SystemProKey.SOCKET_TIME, socketTimeout);
        }
        return props;
    }
}
