/*
 * Compares dotted version strings numerically, segment by segment, after stripping each segment
 * down to its digits.
 */
package com.huawei.bsp.biz.upgrade.util;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * 版本比较工具
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * 依次比较每一位的大小，例如  2.10.1.0 > 2.9.1.0
     *
     * @param version1 版本1
     * @param version2 版本2
     * @return &gt; 0 if version1 &gt; version2; &lt; 0 if version1 &lt; version2; = 0 for otherwise.
     */
    public static int compareVersion(String version1, String version2) {

        List<String> versions1 = parseVersions(version1);
        List<String> versions2 = parseVersions(version2);

        // Equal leading segments defer to the length check below, so "2.9.1" against "2.9" returns
        // 1.
        int minLen = Math.min(versions1.size(), versions2.size());

        for (int i = 0; i < minLen; i++) {
            // Segments hold only digits, but one beyond the long range makes parseLong throw
            // NumberFormatException.
            long value1 = Long.parseLong(versions1.get(i));
            long value2 = Long.parseLong(versions2.get(i));
            if (value1 != value2) {
                return Long.compare(value1, value2);
            }
        }

        // Returns the raw difference in segment count, not just its sign.
        return versions1.size() - versions2.size();
    }

    /**
     * 分割版本号
     *
     * @param key 版本key
     * @return 版本列表
     */
    private static List<String> parseVersions(String key) {
        String[] strVersions = key.split("\\.");
        List<String> versions = Lists.newArrayList();
        for (String strVersion : strVersions) {
            // "10-beta" becomes "10", while a segment with no digits, such as "rc", is dropped,
            // shifting later segments left.
            String digits = strVersion.trim().replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                versions.add(digits);
            }
        }

        return versions;
    }

}
