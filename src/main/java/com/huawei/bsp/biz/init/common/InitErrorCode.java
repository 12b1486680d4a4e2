package com.huawei.bsp.biz.init.common;

/**
 * 初始化脚本错误码
 *
 */
public interface InitErrorCode {
    /**
     * 成功
     */
    int SUCCESS = 0;

    /**
     * 从配置文件加载db失败
     */
    int DB_CONFIG_FAIL = 0x10;

    /**
     * db相关失败
     */
    int DB_FAIL = 0x11;

    /**
     * 扩展功能错误
     */
    int APP_EXT_FAIL = 0x20;

    /**
     * 检查结果，不执行
     */
    int CHECK_DO_NOTHING = 0;

    /**
     * 检查结果，重新全新安装
     */
    int CHECK_INSTALL = 1;

    /**
     * 检查结果，升级
     */
    int CHECK_UPGRADE = 2;

    /**
     * 检查失败
     */
    int CHECK_ERROR = 0xFF;
}
