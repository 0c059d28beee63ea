package com.qihoo.safe.clonemaster.core.core;

/**
 * Where a clone crashed: its process and the hooked call that was running.
 */
public class CrashInfo {
    public String processName;
    public String methodName;
    public String args;
}
