/*
 * Runs a supplied action once, when the lifecycle it is added to dispatches onCreate. It detaches
 * itself from that lifecycle before running the action.
 */
package ru.valvaria.a2fa.tools;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class A2FAActivityObserver implements DefaultLifecycleObserver {
    public interface Action
    {
        void onCreateAction();
    }

    private final A2FAActivityObserver.Action onActivityCreatedAction;

    public A2FAActivityObserver(final A2FAActivityObserver.Action onActivityCreatedAction) {
        this.onActivityCreatedAction = onActivityCreatedAction;
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        // действие выполняется однократно, после чего наблюдатель отписывается
        owner.getLifecycle().removeObserver(this);
        // Runs after the removal, so an exception thrown by the action leaves the observer already
        // unsubscribed.
        onActivityCreatedAction.onCreateAction();
    }
}
