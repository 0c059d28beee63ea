package com.qihoo.safe.clonemaster.core.utils;

import com.qihoo.safe.clonemaster.core.CoreConfig;

/** Which of GMS's processes a host process runs (host's ":gms.persistent", ":gms", ":gms.ui"). */
public class GmsProcessUtils {
    /** 0 persistent, 1 main, 2 UI, -1 not a GMS process. */
    public static int getProcessType(String processName) {
        String prefix = CoreConfig.getHostPackage() + ":gms";
        if (processName == null || !processName.startsWith(prefix)) {
            return -1;
        }
        String rest = processName.substring(prefix.length());
        if (rest.equals(".persistent")) {
            return 0;
        }
        if (rest.isEmpty()) {
            return 1;
        }
        return rest.equals(".ui") ? 2 : -1;
    }
}
