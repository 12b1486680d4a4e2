/*
 * Finds IUpgrade implementations in a package on the context class loader, whether it is a
 * directory or a jar, and wraps each one that is newer than a given version in a JavaContent.
 * getJavaContents sends each resource URL to the file or jar scanner. Both scanners turn class
 * paths into full class names and pass them to addContent, which loads the class and hands it to
 * getInstance. getInstance creates the instance with the public no-argument constructor and checks
 * its version. A class that cannot be loaded or created is logged and skipped, while an
 * IOException from resource or jar access is thrown to the caller.
 */
package com.huawei.bsp.biz.upgrade.impl.java;

import com.google.common.collect.Lists;
import com.huawei.bsp.biz.upgrade.api.IUpgrade;
import com.huawei.bsp.biz.upgrade.util.VersionUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * <Description> java版本扫描工具类 <br>
 *
 */
public final class JavaVersionUtil {
    private static final OssLog LOGGER = OssLogFactory.getLogger(JavaVersionUtil.class);

    private static final String CLASS_SUFFIX = ".class";

    private JavaVersionUtil() {}

    /**
     * Gets java contents.
     *
     * @param packageName java类所在的包名
     * @param scanVersion 扫描版本
     * @return java contents
     * @throws IOException the io exception
     */
    public static List<JavaContent> getJavaContents(String packageName, String scanVersion)
            throws IOException {
        List<JavaContent> javaContents = Lists.newArrayList();
        // For example, "com.a.b" becomes the resource path "com/a/b".
        String packageDirName = packageName.replace('.', '/');
        Enumeration<URL> dirs =
                Thread.currentThread().getContextClassLoader().getResources(packageDirName);
        while (dirs.hasMoreElements()) {
            URL url = dirs.nextElement();
            String protocol = url.getProtocol();
            // 文件类型的扫描
            if ("file".equals(protocol)) {
                // Decoding turns escapes such as "%20" back into characters so that File can find
                // the directory.
                String filePath = URLDecoder.decode(url.getFile(), "UTF-8");
                findAndAddInstanceByFile(packageName, filePath, javaContents, scanVersion);
                // jar包中的类扫描
            } else if ("jar".equals(protocol)) {
                // The slash form of the name is passed because jar entry names use slashes.
                findAndAddInstanceByJar(packageDirName, url, javaContents, scanVersion);
            } else {
                LOGGER.info("no use protocol.");
            }
        }
        // The list is sorted once, after every source has been merged, so it is in ascending
        // version order by JavaContent.compareTo.
        Collections.sort(javaContents);
        return javaContents;
    }

    private static void findAndAddInstanceByJar(String packageDirName, URL url,
            List<JavaContent> javaContents, String scanVersion) throws IOException {
        URLConnection urlConnection = url.openConnection();
        if (!(urlConnection instanceof JarURLConnection)) {
            // A connection that is not a jar connection is skipped without a log message.
            return;
        }
        JarFile jar = ((JarURLConnection) urlConnection).getJarFile();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            String entryName = getEntryName(entry.getName());
            int idx = entryName.lastIndexOf('/');
            // The prefix test also takes entries in deeper subpackages, and entries with no slash
            // at all are skipped because no package can be cut from them.
            if (!entryName.startsWith(packageDirName) || -1 == idx) {
                continue;
            }
            // For example, "com/a/b/c/X.class" gives the package "com.a.b.c".
            String packageName = entryName.substring(0, idx).replace('/', '.');
            // Directory entries and resources that are not class files are filtered out here,
            // after the package has been worked out.
            if (entryName.endsWith(CLASS_SUFFIX) && !entry.isDirectory()) {
                addContent(getClassFullNameInJar(packageName, entryName), javaContents, scanVersion);
            }
        }
    }

    private static String getClassFullNameInJar(String packageName, String filePath) {
        // With package "com.a.b" and path "com/a/b/X.class", this cuts from index 8 to 6
        // characters before the end, which gives "X", so the result is "com.a.b.X".
        String className = filePath.substring(packageName.length() + 1,
                filePath.length() - CLASS_SUFFIX.length());
        return packageName + '.' + className;
    }

    private static String getEntryName(String entryName) {
        return entryName.charAt(0) == '/' ? entryName.substring(1) : entryName;
    }

    private static void addContent(String classFullName, List<JavaContent> javaContents,
            String scanVersion) {
        Class<?> clasz;
        try {
            clasz = Thread.currentThread().getContextClassLoader().loadClass(classFullName);
            // Interfaces and abstract classes pass this check; they then fail in getInstance and
            // are logged and skipped there.
            if (!IUpgrade.class.isAssignableFrom(clasz)) {
                return;
            }
            Optional<JavaContent> instance = getInstance(clasz, scanVersion);
            instance.ifPresent(javaContents::add);
        } catch (ClassNotFoundException e) {
            LOGGER.error("the class not found, classFullName={}", classFullName);
        }
    }

    private static Optional<JavaContent> getInstance(Class<?> clasz, String scanVersion) {
        Constructor<?> constructor;
        try {
            // Only a public constructor with no parameters is used, so classes without one are
            // skipped.
            constructor = clasz.getConstructor();
        } catch (NoSuchMethodException e) {
            LOGGER.error("no constructor exception, className={}.", clasz.getName());
            return Optional.empty();
        }

        try {
            Object instance = constructor.newInstance();
            if (instance instanceof IUpgrade) {
                IUpgrade upgrade = (IUpgrade) instance;
                // Only versions strictly later than scanVersion are kept, so a class whose version
                // equals scanVersion is left out.
                if (VersionUtil.compareVersion(upgrade.getVersion(), scanVersion) > 0) {
                    LOGGER.warn("need to upgrade class {}, version {}.", clasz.getName(),
                            upgrade.getVersion());
                    return Optional.of(new JavaContent(upgrade.getVersion(), upgrade));
                }
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
            // Exceptions thrown by the constructor arrive wrapped in InvocationTargetException.
            // Other runtime exceptions, such as one thrown by getVersion, are not caught here.
            LOGGER.error("instance error, className={}.", clasz.getName());
        }

        return Optional.empty();
    }

    private static void findAndAddInstanceByFile(String packageName, String packagePath,
            List<JavaContent> javaContents, String scanVersion) {
        File dir = new File(packagePath);
        if (!dir.exists() || !dir.isDirectory()) {
            // A missing path or a path that is not a directory adds nothing to the list.
            return;
        }
        // 如果存在 就获取包下的所有文件 包括目录
        File[] dirfiles = dir.listFiles(file -> {
            // 自定义过滤规则 如果可以循环(包含子目录) 或者是以.class结尾的文件(编译好的java类文件)
            return file.isDirectory() || file.getName().endsWith(CLASS_SUFFIX);
        });
        // listFiles returns null when the directory cannot be read.
        if (null == dirfiles) {
            LOGGER.warn("the dir files is null, packagePath={}.", packagePath);
            return;
        }
        for (File file : dirfiles) {
            // 如果是目录 则继续扫描
            if (file.isDirectory()) {
                Optional<String> canonicalPath = getCanonicalPath(file);
                // Each subdirectory adds its name to the package, so "com.a.b" with directory "c"
                // is scanned as "com.a.b.c".
                canonicalPath.ifPresent(s -> findAndAddInstanceByFile(
                        packageName + '.' + file.getName(), s, javaContents, scanVersion));
            } else {
                // 如果是java类文件 获取类名
                addContent(getClassFullNameInFile(packageName, file.getName()), javaContents,
                        scanVersion);
            }
        }
    }

    private static Optional<String> getCanonicalPath(File file) {
        try {
            return Optional.of(file.getCanonicalPath());
        } catch (IOException ex) {
            LOGGER.error("getCanonicalPath error.", ex);
            // A path that cannot be resolved only skips that one subdirectory.
            return Optional.empty();
        }
    }

    private static String getClassFullNameInFile(String packageName, String fileName) {
        // For example, "X.class" in package "com.a.b" gives "com.a.b.X".
        String className = fileName.substring(0, fileName.length() - CLASS_SUFFIX.length());
        return packageName + '.' + className;
    }
}
