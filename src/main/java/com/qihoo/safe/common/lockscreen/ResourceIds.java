package com.qihoo.safe.common.lockscreen;

/**
 * The same resource holder under the second name the views use.
 */
public class ResourceIds extends LockscreenResources {
}
