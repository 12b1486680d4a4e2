/*
 * The product's upgrade step at version 1.0.2, logging through LoggingUpgrade.
 */
package com.huawei.bsp.biz.upgrade.product;

import com.huawei.bsp.biz.upgrade.LoggingUpgrade;

public class SecondUpgrade extends LoggingUpgrade {
    public SecondUpgrade() {
        super("1.0.2");
    }
}
