/*
 * Builds DataSourceMeta entries for a data source id, either from one set of system properties or
 * from the JSON app config file. When the DB_SERVER property is set, getConfig ignores the id and
 * returns a single entry assembled from DB_* properties. Otherwise it reads the file's "databases"
 * object, takes the member named by the id and maps it to an array with a shared ObjectMapper.
 * Missing ids and read errors yield an empty array rather than an exception, and
 * getConfigWithoutRealServers drops entries whose role is realserver.
 */
package com.huawei.bsp.biz.init.common;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 数据源配置信息
 *
 */
public final class DataSourceConfig {
    private static final OssLog LOGGER = OssLogFactory.getLogger(DataSourceConfig.class);

    /**
     * app_config.json文件路径
     */
    private static final String APP_CONF_FILE = System.getProperty(SystemProKey.APP_CONF_FILE);

    private static final String DATABASES_FIELD = "databases";

    private static ObjectMapper mapper = new ObjectMapper();

    private static final String REAL_SERVER = "realserver";


    static {
        // Lets config entries carry fields that DataSourceMeta does not declare without failing
        // deserialization.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    private DataSourceConfig() {
    }

    /**
     * 获取指定的DataSource
     * @param dataSourceId 数据源ID
     * @return DataSource列表
     */
    public static DataSourceMeta[] getConfig(String dataSourceId) {
        // 优先读系统属性
        if (getProperty(SystemProKey.DB_SERVER) != null) {
            return getConfigFromSystem();
        }
        try {
            JsonNode dsNode = readDataSourceNode(dataSourceId);
            if (dsNode == null) {
                LOGGER.error("can't find datasource {} in {}", dataSourceId, "app_config");
                return new DataSourceMeta[0];
            }
            // The id's node is mapped to DataSourceMeta[], so it must be a JSON array of objects,
            // e.g. {"databases":{"main":[{"dbName":"x"}]}}.
            return mapper.readValue(dsNode.toString(), DataSourceMeta[].class);
        } catch (IOException e) {
            LOGGER.error("can't find datasource {} in {}", dataSourceId, e);
            return new DataSourceMeta[0];
        }
    }

    /**
     * 获取DP以外default加载的配置
     *
     * @param dataSourceId 数据源ID
     * @return DataSource列表
     */
    public static DataSourceMeta[] getConfigWithoutRealServers(String dataSourceId) {
        DataSourceMeta[] dsMetas = getConfig(dataSourceId);
        // The role is compared exactly, so an entry with "RealServer" or with no role is kept.
        return Arrays.stream(dsMetas).filter(dsMeta -> !REAL_SERVER.equals(dsMeta.getExtentExp())).toArray(DataSourceMeta[]::new);
    }

    /**
     * 从系统配置中获取
     *
     * @return 数据源列表
     */
    private static DataSourceMeta[] getConfigFromSystem() {
        LOGGER.warn("reading config from system properties");
        String value = null;
        try {
            // DB_VALUE is passed through CipherManager.encryptV2 with the local key, and the
            // result is stored as the entry's plainText; when the property is absent the entry
            // gets null.
            final String dbValue = getProperty(SystemProKey.DB_VALUE);
            if (dbValue != null) {
                value =
                        new String(CipherManager.getInstance().encryptV2(dbValue.toCharArray(), KeyType.LOCAL, "common_local"));
            }
        } catch (CipherException e) {
            LOGGER.error("can't find datasource sys config");
            return new DataSourceMeta[0];
        }
        // Both ports come from DB_PORT and both hosts from DB_SERVER, so the direct and forwarded
        // addresses are the same here. A missing or non-numeric DB_PORT throws
        // NumberFormatException, which getConfig does not catch.
        int port = Integer.parseInt(getProperty(SystemProKey.DB_PORT));
        int accessPort = Integer.parseInt(getProperty(SystemProKey.DB_PORT));

        DataSourceMeta dsMeta = new DataSourceMeta(
                getProperty(SystemProKey.DB_NAME),
                getProperty(SystemProKey.DB_TYPE),
                getProperty(SystemProKey.DB_SERVER),
                port,
                getProperty(SystemProKey.DB_SERVER),
                accessPort, getProperty(SystemProKey.DB_USER), value);
        // Boolean.parseBoolean treats an unset flag, or any value other than "true" ignoring case,
        // as false.
        dsMeta.setSsl(Boolean.parseBoolean(System.getProperty(SystemProKey.SSL_FLAG)));
        return new DataSourceMeta[] {dsMeta};
    }

    /**
     * 获取运行参数
     *
     * @param key key值
     * @return property
     */
    private static String getProperty(String key) {
        return System.getProperty(key);
    }

    private static JsonNode readDataSourceNode(String datasourceId) throws IOException {
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(APP_CONF_FILE))) {
            // 提取database节
            JsonNode databasesNodes = mapper.readTree(inputStream).get(DATABASES_FIELD);
            // Returns null when the file has no "databases" member or that member lacks the id,
            // which getConfig reports as an empty result.
            return databasesNodes == null ? null : databasesNodes.get(datasourceId);
        }
    }
}
