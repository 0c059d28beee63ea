/*
 * Hooks the "jobscheduler" system service with a JobSchedulerProxy, targeting Lollipop and later.
 * Instead of a binder helper, the interface is made by calling the stub's static asInterface
 * through reflection on the fetched binder.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.JobSchedulerProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

/**
 * IJobScheduler.Stub.asInterface(service)
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerHook extends ServiceHook {
    public JobSchedulerHook(Context context) {
        super(context);
    }

    @Override
    public String getServiceName() {
        return "jobscheduler";
    }


    @Override
    public Object getServiceInterface() throws Exception {
        IBinder service = ServiceHookHelper.getServiceBinder(getServiceName());
        // Class.forName and the reflective call can throw, for example when the stub class is
        // absent. That exception propagates out of getServiceInterface.
        return ReflectUtils.invokeStaticMethod(Class.forName("android.app.job.IJobScheduler$Stub"), "asInterface", new Object[]{service});
    }

    @Override
    protected Hook createHook() {
        return new JobSchedulerProxy(mContext);
    }
}
