/*
 * Holds one process that runs a clone: its pid, the clone's user id, the host process, the clone's
 * process name and the packages run in it. It travels across Binder as a Parcelable. The parcel
 * constructor reads pid, userId, process, processName and packageNames in the same order that
 * writeToParcel writes them, so changing one order without the other misreads every later field.
 */
package com.qihoo.safe.clonemaster.core.am;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A process that runs a clone: the host process ("process") and the clone's own process name.
 */
public class ProcessRecord implements Parcelable {
    public int pid;
    public int userId;
    /** The host process that runs the clone. */
    public String process;
    /** The clone's process name, as its manifest declares it. */
    public String processName;
    /**
     * The constructor adds a package only when it is not null, so a record can start with an empty
     * list, and getPackageName then returns null.
     */
    public final List<String> packageNames = new ArrayList<String>();

    public ProcessRecord(int pid, String process, String processName, String packageName, int userId) {
        this.pid = pid;
        this.process = process;
        this.processName = processName;
        this.userId = userId;
        if (packageName != null) {
            packageNames.add(packageName);
        }
    }

    protected ProcessRecord(Parcel in) {
        pid = in.readInt();
        userId = in.readInt();
        process = in.readString();
        processName = in.readString();
        // readStringList fills the list that already exists instead of replacing it, which is why
        // packageNames can stay final.
        in.readStringList(packageNames);
    }

    /** The first package run in this process, or null. */
    public String getPackageName() {
        return packageNames.isEmpty() ? null : packageNames.get(0);
    }

    public String describe() {
        // Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale is; the list
        // prints with its own brackets, as in "[com.example]".
        return String.format(Locale.ENGLISH, "process %s (pid %d, user %d) as %s: %s",
                process, pid, userId, processName, packageNames);
    }

    @Override
    public String toString() {
        return "ProcessRecord{" + describe() + "}";
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pid);
        dest.writeInt(userId);
        dest.writeString(process);
        dest.writeString(processName);
        dest.writeStringList(packageNames);
    }

    public static final Creator<ProcessRecord> CREATOR = new Creator<ProcessRecord>() {
        @Override
        public ProcessRecord createFromParcel(Parcel in) {
            return new ProcessRecord(in);
        }

        @Override
        public ProcessRecord[] newArray(int size) {
            return new ProcessRecord[size];
        }
    };
}
