/*
 * Command-line entry that runs a configurable chain of Initializer classes. The init.class system
 * property lists fully qualified class names separated by ";", and each is loaded by reflection
 * and created with its no-argument constructor. All instances are built before any init runs, so
 * one bad name fails with IllegalArgumentException before any work is done. The initializers then
 * run in listed order, and the first non-success code is passed to ResUtil.exit.
 */
package com.huawei.bsp.biz.inittool;

import com.huawei.bsp.biz.init.common.InitErrorCode;
import com.huawei.bsp.biz.init.common.Initializer;
import com.huawei.bsp.biz.init.common.ResUtil;
import com.huawei.bsp.biz.init.common.SystemProKey;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InitTool {

    private static final OssLog LOGGER = OssLogFactory.getLogger(InitTool.class);
    private static final String INIT_SEP = ";";

    public static void main(String[] args) {
        String dataSourceId = System.getProperty(SystemProKey.DATA_SOURCE);
        // dataSourceId is only used for logging here; each initializer reads its own properties.
        List<Initializer> initializerList = createExtInitializers(dataSourceId);
        for (Initializer initializer : initializerList) {
            int result = initializer.init();
            if (result != InitErrorCode.SUCCESS) {
                LOGGER.error("fail in {}, exit init", initializer);
                ResUtil.exit(result);
                break;
            }
        }
        LOGGER.warn("init success, dataSourceId {}", dataSourceId);
        ResUtil.exit(InitErrorCode.SUCCESS);
    }

    private static List<Initializer> createExtInitializers(String dataSourceId) {
        String extInitClassString = System.getProperty(SystemProKey.EXT_INIT_CLASS);
        LOGGER.warn("ext init {}, dataSourceId {}", extInitClassString, dataSourceId);
        // When init.class is unset the list is empty, so main goes straight to reporting success.
        if (extInitClassString == null) {
            return Collections.emptyList();
        }
        Stream<String> initClazzStream = Stream.of(extInitClassString.split(INIT_SEP));
        return initClazzStream.map(initClass -> {
                try {
                    return Class.forName(initClass)
                        .asSubclass(Initializer.class)
                        .newInstance();
                } catch (Exception ex) {
                    LOGGER.error("reflect error for " + initClass + ", dataSourceId " + dataSourceId);
                    // Loading failures, including a class that is not an Initializer (asSubclass
                    // throws), are rethrown unchecked and escape from collect.
                    throw new IllegalArgumentException("error for " + initClass, ex);
                }
            }
        ).collect(Collectors.toList());
    }
}
