/*
 * The product's upgrade step at version 1.0.1, logging through LoggingUpgrade.
 */
package com.huawei.bsp.biz.upgrade.product;

import com.huawei.bsp.biz.upgrade.LoggingUpgrade;

public class FirstUpgrade extends LoggingUpgrade {
    public FirstUpgrade() {
        super("1.0.1");
    }
}
