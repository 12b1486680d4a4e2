package com.huawei.bsp.biz.upgrade.api;

/**
 * 升级错误码
 */
public interface UpgradeErrorCode {
    /**
     * 升级成功
     */
    int SUCCEED = 0;

    /**
     * 升级失败
     */
    int FAILED = 1;
}
