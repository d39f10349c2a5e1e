/*
 * Builds query field lists and property paths by joining strings. For example, comma("id","org")
 * gives "id,org" and id("org") gives "org.id".
 */
package kd.fi.fa.common.util;

import java.util.Collection;

/**
 * 拼接字段名的工具
 */
public class Fa {
    /** 逗号拼接：用于选择字段列表 */
    public static String comma(String... fields) {
        return String.join(",", fields);
    }

    /** 点号拼接：用于属性路径，如 org.id */
    public static String dot(String... paths) {
        return String.join(".", paths);
    }

    /** 引用属性的 id 路径 */
    public static String id(String prop) {
        return dot(prop, "id");
    }

    public static String join(Collection<String> items, String separator) {
        return String.join(separator, items);
    }
}
