package com.evretec.smartposapi.systemupdate.util;

import java.util.List;

/**
 * The update tasks the TMS gave the terminal (table strategy).
 */
public interface StrategyDao {

    /** Every task, or null when there is none. */
    List<Strategy> get();

    /** The tasks in the given download state ("2" to download, "0" downloaded); never null. */
    List<Strategy> getAppTask(String downloaded);

    /**
     * Whether a task with this program id, version and MD5 is already stored.
     */
    Boolean isStrategyExists(String programid, String version, String md5);

    /** @return the new row id, or -1 */
    long save(Strategy st);

    boolean update(Strategy st);

    boolean delete(Strategy st);

    /**
     * Removes every task.
     */
    boolean delete();
}
