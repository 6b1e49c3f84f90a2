/*
 * Wraps an object behind a dynamic proxy of all the interfaces its class implements, so every
 * interface call passes through invoke. For pay and login, invoke first calls the target's isInit
 * by reflection; when that is false the call is not forwarded, a toast is shown and null is
 * returned. Otherwise pay may have its second-to-last argument lowered by changeTestAmount, and
 * applicationInit gets its second argument wrapped in a nested proxy whose extendObj is this
 * target. onInitSuccess calls initSuccess on extendObj before forwarding.
 */
package com.belrevex.open.fastaccess.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CommonInterfaceProxy<T> implements InvocationHandler {

    private Context context;
    private T target;
    private Object extendObj;

    public CommonInterfaceProxy(T t, Context context, Object object) {
	this.target = t;
	this.extendObj = object;
	this.context = context;
    }

    @SuppressLint("SdCardPath")
    protected Integer changeTestAmount() {
	final String OLD = "pay_flag";
	final String PREFIX = "belrevex";

	// Files are checked in this order and the first one present wins, so when several exist the
	// smallest cap, 2, applies.
	File file = new File("/sdcard/" + OLD + "." + PREFIX + ".fen");
	if (file.exists())
	    return 2;

	file = new File("/sdcard/" + OLD + "." + PREFIX + ".mao");
	if (file.exists())
	    return 10;

	file = new File("/sdcard/" + OLD + "." + PREFIX);
	if (file.exists())
	    return 100;

	// Null means no cap, and invoke then leaves the amount untouched.
	return null;
    }

    @SuppressWarnings("unchecked")
    public T getProxy() {
	return (T) Proxy.newProxyInstance(Thread.currentThread()
		.getContextClassLoader(), target.getClass().getInterfaces(),
		this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
	    throws Throwable {
	Object invokeObject = null;
	String methodName = method.getName();

	boolean isInitialize;
	if (methodName.equals("pay") || methodName.equals("login")) {
	    isInitialize = (Boolean) this.target.getClass()
		    .getMethod("isInit", new Class[] {}).invoke(this.target);
	} else {
	    isInitialize = true;
	}
	if (isInitialize) {
	    if (methodName.equals("pay")) {
		try {
		    // modify amount
		    Integer newAmount = this.changeTestAmount();
		    if (null != newAmount) {
			// The amount must be an Integer in the second-to-last argument and is only ever
			// lowered: 500 with cap 10 becomes 10, while 5 stays 5; a wrong type ends in the catch
			// below and the call proceeds unchanged.
			Integer amount = (Integer) args[args.length - 2];
			if (amount > newAmount) {
			    args[args.length - 2] = newAmount;
			}
		    }
		} catch (Exception e) {
		    Log.e("fastaccess", "changeTestAmount failed", e);
		}
	    }

	    if (methodName.equals("applicationInit")) {
		InitCallback initCallback = new CommonInterfaceProxy<InitCallback>(
			(InitCallback) args[1], context, this.target).getProxy();
		args[1] = initCallback;
	    }
	    if (methodName.equals("onInitSuccess")) {
		this.extendObj.getClass().getMethod("initSuccess", new Class[] {})
			.invoke(this.extendObj);
	    }
	    // Exceptions thrown by the target reach the caller wrapped in InvocationTargetException.
	    invokeObject = method.invoke(this.target, args);
	} else {
	    if (methodName.equals("pay")) {
		Toast.makeText(context, "sdk未初始化，不能调用支付", Toast.LENGTH_SHORT)
			.show();
	    }
	    if (methodName.equals("login")) {
		Toast.makeText(context, "sdk未初始化，不能调用登陆", Toast.LENGTH_SHORT)
			.show();
	    }
	}
	return invokeObject;
    }

}
