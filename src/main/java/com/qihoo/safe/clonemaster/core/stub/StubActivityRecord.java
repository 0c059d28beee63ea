/*
 * Unpacks the extras a stub activity's intent was launched with into final fields, read once when
 * the record is built, so later changes to that intent are not seen; toString renders them for
 * logs.
 */
package com.qihoo.safe.clonemaster.core.stub;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.qihoo.safe.clonemaster.core.core.PluginExtras;

/** What a stub activity's intent carries: the clone's intent and activity, caller and user. */
public class StubActivityRecord {
    public final Intent intent;
    public final ActivityInfo info;
    public final ComponentName caller;
    public final int userId;

    /**
     * No checks are made: any parcelable field is null when its extra is absent, and userId falls
     * back to 0.
     */
    public StubActivityRecord(Intent stubIntent) {
        intent = stubIntent.getParcelableExtra(PluginExtras.EXTRA_TARGET_INTENT);
        info = stubIntent.getParcelableExtra(PluginExtras.EXTRA_TARGET_INFO);
        caller = stubIntent.getParcelableExtra(PluginExtras.EXTRA_COMPONENT);
        userId = stubIntent.getIntExtra(PluginExtras.EXTRA_USER_ID, 0);
    }

    @Override
    public String toString() {
        return "StubActivityRecord{" + intent + ", " + (info == null ? null : info.name) + ", " + caller + ", " + userId + "}";
    }
}
