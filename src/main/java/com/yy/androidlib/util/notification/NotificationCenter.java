/*
 * Lets code broadcast a callback call without knowing its receivers. The proxy from getObserver
 * turns each call into a main-looper task, which runs the method on every added observer that
 * implements the callback type. Callback types must be registered first, and observers stay
 * referenced until removeObserver.
 */
package com.yy.androidlib.util.notification;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Observer bus. addCallbacks registers a callback interface together with the interfaces nested
 * in it; getObserver(type) gives an object whose calls reach, on the main thread, every observer
 * that implements that registered type.
 */
public enum NotificationCenter {
    INSTANCE;

    private final Set<Class<?>> mCallbacks = new CopyOnWriteArraySet<>();
    private final List<Object> mObservers = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public void addCallbacks(Class<?> callbackContainer) {
        mCallbacks.add(callbackContainer);
        // getClasses gives public member classes, so only public nested interfaces are registered,
        // at any depth through the recursion.
        for (Class<?> nested : callbackContainer.getClasses()) {
            if (nested.isInterface()) {
                addCallbacks(nested);
            }
        }
    }

    public void addObserver(Object observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(Object observer) {
        mObservers.remove(observer);
    }

    @SuppressWarnings("unchecked")
    public <T> T getObserver(final Class<T> callback) {
        if (!mCallbacks.contains(callback)) {
            throw new IllegalArgumentException(callback.getName() + " is not a registered callback");
        }
        return (T) Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                        // Object methods such as toString and hashCode are answered by the enum
                        // constant itself and not dispatched.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(NotificationCenter.this, args);
                        }
                        // The call returns null at once; observers run later on the main thread,
                        // even when the call was made there.
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The list is read when the task runs, not when the call was made.
                                // The loop walks a snapshot, so adding or removing observers
                                // inside a callback does not disturb it.
                                for (Object observer : mObservers) {
                                    if (callback.isInstance(observer)) {
                                        try {
                                            method.invoke(observer, args);
                                        } catch (IllegalAccessException | InvocationTargetException e) {
                                            // An observer's exception is rethrown on the main
                                            // thread, and the remaining observers miss that call.
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }
                            }
                        });
                        return null;
                    }
                });
    }
}
