package com.evretec.smartposapi.systemupdate.util;

import java.util.Comparator;

/**
 * Orders update tasks for applying them: the K21 firmware, then the K21 application, the OEM
 * package and the other applications, and the ROM last, since installing it restarts the terminal
 * into recovery. Tasks of one kind keep their order.
 */
public class ComparatorStrategy implements Comparator<Strategy> {

    @Override
    public int compare(Strategy a, Strategy b) {
        return rank(a) - rank(b);
    }

    private static int rank(Strategy strategy) {
        String programid = strategy.getProgramid() == null ? "" : strategy.getProgramid();
        if (programid.startsWith("K21SYS")) {
            return 0;
        }
        if (programid.startsWith("K21APP")) {
            return 1;
        }
        if (programid.startsWith("OEM")) {
            return 2;
        }
        if (programid.startsWith("ROM")) {
            return 4;
        }
        return 3;
    }
}
