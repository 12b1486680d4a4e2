package com.huawei.bsp.biz.upgrade.impl.sql;

import com.google.common.collect.Lists;
import com.huawei.bsp.biz.upgrade.util.VersionUtil;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * SQL script content information
 */
@Getter
@Setter
@EqualsAndHashCode(of = "version")
public class SqlContent implements Comparable<SqlContent> {
    /**
     * Equality and hash use only version, so removing from a list drops the first entry with that
     * version, whichever file it came from.
     */
    private String fileName;

    private String version;

    /**
     * Lines in file order, already trimmed, with blank and "--" lines excluded when read.
     */
    private List<String> contents = Lists.newArrayList();

    private long executeTime;

    /**
     * Instantiates a new Sql content.
     *
     * @param fileName filename
     * @param version version
     */
    public SqlContent(String fileName, String version) {
        this.fileName = fileName;
        this.version = version;
    }

    /**
     * Add content line.
     *
     * @param line the line
     */
    public void addContentLine(String line) {
        contents.add(line);
    }

    @Override
    public int compareTo(SqlContent sqlContent) {
        // Orders by VersionUtil so sorting puts lower versions first.
        return VersionUtil.compareVersion(this.version, sqlContent.version);
    }
}
