package com.huawei.bsp.biz.upgrade.base.util;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * 校验工具类
 */
public final class ValidateUtil {

    private ValidateUtil() {}

    /**
     * 对正则进行匹配
     * @param patternExp 正则表达式
     * @param param 要校验的参数
     * @return true or false
     */
    public static boolean checkValidExp(String patternExp, String param) {
        // The pattern is compiled on every call.
        Pattern pattern = Pattern.compile(patternExp);
        // NFKC folds compatibility forms before matching, so fullwidth "Ａ" is checked as "A". A
        // null param throws NullPointerException.
        String nParam = Normalizer.normalize(param, Normalizer.Form.NFKC);
        return pattern.matcher(nParam).matches();
    }

}
