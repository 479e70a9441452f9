/*
 * Singleton that keeps one lifecycle observer per LifecycleOwner, each with the set of handlers
 * registered on it. Handlers use the returned LifecycleHolder to ask whether the owner is started
 * and to unregister; when the last handler unregisters or the owner is destroyed, the observer
 * detaches and leaves the map. onStart calls activated on each handler so held results get
 * delivered, and onDestroy clears each one. runOnMainThread runs inline on the main thread and
 * posts otherwise.
 */
package ru.valvaria.a2fa.rh;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class LiveResHandlerHolder
{
    interface LifecycleHolder
    {
        boolean isActive();
        void handled(LiveResHandlerBase handler);
    }

    private static LiveResHandlerHolder m_instance;
    static LiveResHandlerHolder instance()
    {
        if(m_instance==null)
            m_instance=new LiveResHandlerHolder();
        return m_instance;
    }

    private final Map<LifecycleOwner, LifecycleOwnerObserver> m_ownerObservers;
    private final Handler m_mainLooperHandler;
    private LiveResHandlerHolder()
    {
        m_ownerObservers=new HashMap<>();
        m_mainLooperHandler=new Handler(Looper.getMainLooper());
    }

    void runOnMainThread(Runnable r)
    {
        // Running inline keeps the caller's ordering when already on the main thread.
        if(Looper.myLooper()==m_mainLooperHandler.getLooper())
            r.run();
        else
            m_mainLooperHandler.post(r);
    }

    LifecycleHolder registerHandler(LifecycleOwner owner, LiveResHandlerBase handler)
    {
        // A destroyed owner gets no observer, and the caller receives null.
        if(owner.getLifecycle().getCurrentState()== Lifecycle.State.DESTROYED)
            return null;
        LifecycleOwnerObserver lifecycleOwnerObserver;
        // The observer's constructor adds itself to the map and to the owner's lifecycle.
        if(!m_ownerObservers.containsKey(owner))
            lifecycleOwnerObserver=new LifecycleOwnerObserver(owner);
        else
            lifecycleOwnerObserver=m_ownerObservers.get(owner);
        if(lifecycleOwnerObserver!=null)
            lifecycleOwnerObserver.addHandler(handler);
        return lifecycleOwnerObserver;
    }
    void removeHandler(LifecycleOwner owner, LiveResHandlerBase handler)
    {
        if(!m_ownerObservers.containsKey(owner))
            return;
        LifecycleOwnerObserver lifecycleOwnerObserver=m_ownerObservers.get(owner);
        if(lifecycleOwnerObserver!=null)
            lifecycleOwnerObserver.removeHandler(handler);
    }
    private class LifecycleOwnerObserver implements DefaultLifecycleObserver,LifecycleHolder
    {
        private LifecycleOwner m_owner;
        private final Set<LiveResHandlerBase> m_handlers;

        LifecycleOwnerObserver(LifecycleOwner lifecycleOwner)
        {
            m_handlers=new HashSet<>();
            m_owner=lifecycleOwner;
            m_ownerObservers.put(m_owner, this);
            m_owner.getLifecycle().addObserver(this);
        }
        /**
         * Setting m_owner to null makes a repeated close do nothing.
         */
        void close()
        {
            if(m_owner==null)
                return;
            m_owner.getLifecycle().removeObserver(this);
            m_ownerObservers.remove(m_owner);
            m_owner=null;
        }
        void addHandler(LiveResHandlerBase handler)
        {
            m_handlers.add(handler);
        }
        /**
         * Detaches the observer once its last handler is removed.
         */
        void removeHandler(LiveResHandlerBase handler)
        {
            m_handlers.remove(handler);
            if(!m_handlers.isEmpty())
                return;
            close();
        }

        @Override
        public void onStart(@NonNull LifecycleOwner owner)
        {
            // Iterates over a copy because activated can call handled, which removes from
            // m_handlers during the loop.
            Set<LiveResHandlerBase> handlers=new HashSet<>(m_handlers);
            for(LiveResHandlerBase handler:handlers)
            {
                handler.activated();
            }
        }
        @Override
        public void onStop(@NonNull LifecycleOwner owner)
        {
            // NOP
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner)
        {
            // A copy again, since clear may touch the set; the set is then emptied explicitly
            // before the observer detaches.
            Set<LiveResHandlerBase> handlers=new HashSet<>(m_handlers);
            for(LiveResHandlerBase handler:handlers)
                handler.clear(true);
            m_handlers.clear();
            close();
        }

        @Override
        public boolean isActive()
        {
            // STARTED or RESUMED counts as active.
            return m_owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        }
        @Override
        public void handled(LiveResHandlerBase handler)
        {
            // How a handler unregisters after it finishes or declines.
            removeHandler(handler);
        }
    }
}
