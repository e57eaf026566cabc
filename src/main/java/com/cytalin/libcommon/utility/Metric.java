/*
 * Records per-domain debug values in a static, process-wide map from domain to a key-to-string
 * map. Every method is synchronized on the class, so the check-then-create of a domain map and the
 * read-modify-write in addAsDouble are atomic with respect to each other. Values are stored as
 * strings: insert stores them as given, addAsDouble parses and rewrites them as doubles, and
 * getDomainInfo renders one domain as sorted lines. reset swaps in an empty map.
 */
package com.cytalin.libcommon.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按 domain 记录耗时，大小，次数等非单点的数据
 * <p/>
 * 此类中请注意线程安全。
 */
public class Metric {
    /**
     * 域信息
     */
    public static final String VERIFY_DEBUG_INFO = "verify_debug_info";
    private static final String TAG = "YituMetric";
    /**
     * Not final, because reset replaces it. Package-private, so classes in the same package can
     * reach it without the class lock.
     */
    static Map<String, Map<String, String>> caches = new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * 插入一个domain中的key-value对
     *
     * @param domain the domain
     * @param key key
     * @param value value
     */
    public synchronized static void insert(String domain, String key, String value) {
        try {
            // Creates the domain's map on first use. This is only race-free because the method
            // holds the class lock.
            if (!caches.containsKey(domain)) {
                caches.put(domain, new ConcurrentHashMap<String, String>());
            }
            Map<String, String> info = caches.get(domain);
            info.put(key, value);
        } catch (Exception e) {
            LogUtil.e(TAG, "insert error ", e);
        }
    }

    /**
     * 用来进行累加计数，如果value不合法则覆盖，如果key不存在则新建
     *
     * @param domain the domain
     * @param key key
     * @param num the num
     */
    public synchronized static void addAsDouble(String domain, String key, double num) {
        try {
            if (!caches.containsKey(domain)) {
                caches.put(domain, new ConcurrentHashMap<String, String>());
            }
            Map<String, String> info = caches.get(domain);
            String oldValue = info.get(key);
            // A missing or unparsable value counts as 0. For example, a stored "1.5" plus 2.0
            // becomes "3.5", and a stored "abc" plus 2.0 becomes "2.0".
            double originalNum = 0.0;
            if (oldValue != null) {
                try {
                    originalNum = Double.parseDouble(oldValue);
                } catch (Exception e) {
                    LogUtil.e(TAG, "invalid double string", e);
                }
            }
            LogUtil.i(TAG, "update " + key + " from " + originalNum + " to " + (originalNum + num));
            info.put(key, Double.toString(originalNum + num));
        } catch (Exception e) {
            LogUtil.e(TAG, "add counter ", e);
        }
    }

    /**
     * 获得一个domain下的所有key-value调试信息
     *
     * @param domain the domain
     * @return string
     */
    public synchronized static String getDomainInfo(String domain) {
        try {
            Map<String, String> info = caches.get(domain);
            if (info == null) {
                return "";
            }

            List<String> entries = new ArrayList<String>();
            for (Map.Entry<String, String> item : info.entrySet()) {
                entries.add(item.getKey() + " : " + item.getValue() + "\n");
            }
            // Sorts the whole "key : value" lines, so the output is in lexicographic key order. A
            // domain that was never written yields an empty string, as does any exception.
            Collections.sort(entries);
            StringBuffer sb = new StringBuffer();
            for (String entry : entries) {
                sb.append(entry);
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "invalid debug info ", e);
            return "";
        }
    }

    /**
     * Reset.
     */
    public synchronized static void reset() {
        caches = new ConcurrentHashMap<String, Map<String, String>>();
    }
}
