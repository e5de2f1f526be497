package com.evretec.smartposapi.systemupdate.util;

import java.util.Map;

/**
 * The TMS client's own state as named values (table mtms_config): restart flags, last result,
 * update package path.
 */
public interface MtmsConfigDao {

    /** Every name with its value. */
    Map<String, String> get();

    /** The value stored under name, or null when there is none. */
    String get(String name);

    /** Stores every entry, replacing values already stored under the same names. */
    boolean save(Map<String, String> config);

    /** Changes the value of a name already stored. */
    boolean update(String name, String value);

    /**
     * Removes every stored name and value.
     */
    boolean delete();
}
