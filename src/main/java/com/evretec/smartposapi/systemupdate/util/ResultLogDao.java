package com.evretec.smartposapi.systemupdate.util;

import java.util.List;

/**
 * How each download and update of a TMS task ended (table result_log).
 */
public interface ResultLogDao {

    ResultLog getFirst();

    List<ResultLog> getAll();

    ResultLog getFirstLogByProAndType(String pkg, String type, String version);

    boolean save(ResultLog log);

    boolean update(ResultLog log);

    boolean delete(ResultLog log);

    /**
     * Removes every row, unlike delete(ResultLog), which removes that log only.
     */
    boolean delete();
}
