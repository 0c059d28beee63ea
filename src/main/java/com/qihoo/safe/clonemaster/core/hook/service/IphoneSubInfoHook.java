/*
 * Hooks the "iphonesubinfo" system service with an IphoneSubInfoProxy. The binder registered under
 * that name is wrapped as a phone subscriber info interface, and the proxy uses the context held
 * by the base class.
 */
package com.qihoo.safe.clonemaster.core.hook.service;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.Hook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.proxy.IphoneSubInfoProxy;
import com.qihoo.safe.clonemaster.core.hook.service.base.ServiceHook;
import com.qihoo.safe.clonemaster.core.util.binder.IphoneSubInfoServiceBinder;

public class IphoneSubInfoHook extends ServiceHook {

	public IphoneSubInfoHook(Context context) {
		super(context);
	}

	@Override
	public String getServiceName() {
		return "iphonesubinfo";
	}

	@Override
	public Object getServiceInterface() throws Exception {
		// The binder name comes from getServiceName, so both always refer to the same service.
		return IphoneSubInfoServiceBinder.asIPhoneSubInfo(ServiceHookHelper
				.getServiceBinder(getServiceName()));
	}

	@Override
	protected Hook createHook() {
		return new IphoneSubInfoProxy(mContext);
	}

}
