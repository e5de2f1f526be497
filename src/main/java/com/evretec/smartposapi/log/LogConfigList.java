/*
 * Holds at most one LogConfig per collector type, in a list kept sorted by ascending type, with
 * mutating and reading methods synchronized on the instance. add rejects a type already present
 * and re-sorts after each insert, and addAll routes every element through add, so duplicates are
 * skipped without notice. copy hands out clones of the elements, while iterator and toString work
 * on the live list without locking.
 */
package com.evretec.smartposapi.log;

import com.evretec.aidl.logger.LogConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LogConfigList {

    private List<LogConfig> configs = new ArrayList<LogConfig>();
    private static Comparator ORDER_BY_TYPE = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareByType((LogConfig) o1, (LogConfig) o2);
        }

        public int compareByType(LogConfig o1, LogConfig o2) {
            return o1.getCollectorType() - o2.getCollectorType();
        }
    };

    /**
     * 添加一个LogConfig
     * <p/>
     * 注：新增加的配置不能在已有配置的采集类型
     */
    public synchronized boolean add(LogConfig config) {

        for (LogConfig element : configs) {
            // Uniqueness is by collector type only; on a duplicate the list is left unchanged and
            // false is returned.
            if (element.getCollectorType() == config.getCollectorType()) {
                return false;
            }
        }

        configs.add(config);
        // Re-sorting after every insert keeps get(position) in type order at all times.
        Collections.sort(configs, ORDER_BY_TYPE);// 给配置排序

        return true;
    }

    /**
     * 删除一个LogConfig
     * <p/>
     * 注：未找到采集类型为collectorType的配置项，不会执行删除操作，返回false
     */
    public synchronized boolean removeByType(int collectorType) {
        for (LogConfig config : configs) {
            if (config.getCollectorType() == collectorType) {
                // Returning right after the removal keeps the for-each loop from continuing over
                // the changed ArrayList, which would throw ConcurrentModificationException.
                return configs.remove(config);
            }
        }
        return false;
    }

    /**
     * 批量添加LogConfig
     */
    public synchronized void addAll(List<LogConfig> all) {
        for (LogConfig config : all) {
            // The result of add is ignored, so configs whose type is already present are skipped
            // silently.
            add(config);
        }
    }

    /**
     * 深度拷贝LogConfig集合
     */
    public List<LogConfig> copy() {
        // Not synchronized, so a concurrent add or remove can run while the list is being cloned.
        return cloneList(configs);
    }

    /**
     * 配置个数
     */
    public synchronized int size() {
        return configs.size();
    }

    /**
     * 获取指定索引号的配置
     */
    public synchronized LogConfig get(int position) {
        return configs.get(position);
    }

    /**
     * 清空所有配置
     */
    public synchronized void clear() {
        configs.clear();
    }

    /**
     * Returns the live list's iterator; changes made through this class while it is in use are not
     * locked out.
     */
    public Iterator<LogConfig> iterator() {
        return configs.iterator();
    }

    @Override
    public String toString() {
        return configs.toString();
    }

    private List<LogConfig> cloneList(List<LogConfig> srcList) {

        int size = srcList.size();
        List<LogConfig> cloneList = new ArrayList<LogConfig>(size);

        try {
            for (int i = 0; i < size; i++) {
                // If any element cannot be cloned, copying stops there and the result holds only
                // the elements before it.
                cloneList.add((LogConfig) srcList.get(i).clone());
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return cloneList;
    }

}
