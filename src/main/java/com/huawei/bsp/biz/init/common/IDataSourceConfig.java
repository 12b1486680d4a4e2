package com.huawei.bsp.biz.init.common;

/**
 * 数据源配置信息抽象
 *
 */
public interface IDataSourceConfig{

}
