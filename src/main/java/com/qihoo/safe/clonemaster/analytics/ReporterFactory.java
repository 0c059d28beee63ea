/*
 * Supplies the crash reporter. Each call returns a new CrashlyticsReporter.
 */
package com.qihoo.safe.clonemaster.analytics;

class ReporterFactory {
    static CrashReporter create() {
        return new CrashlyticsReporter();
    }
}
