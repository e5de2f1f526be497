package com.evretec.smartposapi.systemupdate.util;

import java.util.List;
import java.util.Map;

/**
 * The TMS client's settings (table mtms_param): server address and port, intervals, retries.
 */
public interface MtmsParamDao {

    /** Every setting name with its value. */
    Map<String, String> get();

    /** Stores the settings, replacing values already stored under the same names. */
    boolean save(List<MtmsParam> params);

    /**
     * Removes every setting; true also when there were none.
     */
    boolean delete();
}
