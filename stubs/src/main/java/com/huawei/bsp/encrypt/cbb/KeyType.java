/*
 * Stand-in for the maker's KeyType (com.huawei.bsp.encrypt.cbb), which is not served:
 * only the member this project uses.
 */
package com.huawei.bsp.encrypt.cbb;

/**
 * 密钥类型的替身
 */
public enum KeyType {
    /**
     * 本地密钥
     */
    LOCAL
}
