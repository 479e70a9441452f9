/*
 * Gives the app three ways to run work. A cached pool runs general background tasks. A
 * single-thread executor runs database tasks one at a time in the order they were submitted. The
 * main-thread executor runs a task inline when the caller is already on the main looper, and
 * otherwise posts it to a main-looper Handler.
 */
package ru.valvaria.a2fa.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPool {

    public Executor executor() { return m_executor; }
    public void execute(Runnable runnable) { m_executor.execute(runnable); }
    public void executeOnDbThread(Runnable runnable) { m_dbExecutor.execute(runnable); }

    public Executor mainThreadExecutor() { return m_mainThreadExecutor; }
    public void runOnMainThread(Runnable runnable) {
        if(Looper.myLooper() == m_mainLooperHandler.getLooper())
            runnable.run();
        else
            m_mainLooperHandler.post(runnable);
    }

    private final Executor m_mainThreadExecutor = this::runOnMainThread;
    private final Executor m_executor = Executors.newCachedThreadPool();
    private final Handler m_mainLooperHandler = new Handler(Looper.getMainLooper());
    private final Executor m_dbExecutor = Executors.newSingleThreadExecutor();
}
