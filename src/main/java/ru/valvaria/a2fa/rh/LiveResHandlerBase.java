/*
 * Base for handlers tied to a LifecycleOwner: it registers on construction, holding null if the
 * owner is already destroyed, and clear drops the owner.
 */
package ru.valvaria.a2fa.rh;

import androidx.lifecycle.LifecycleOwner;

abstract class LiveResHandlerBase
{
    protected LiveResHandlerHolder.LifecycleHolder m_owner;

    LiveResHandlerBase(LifecycleOwner owner)
    {
        m_owner =LiveResHandlerHolder.instance().registerHandler(owner, this);
    }

    void clear(boolean onDestroy) { m_owner =null; }

    abstract void activated();
}
