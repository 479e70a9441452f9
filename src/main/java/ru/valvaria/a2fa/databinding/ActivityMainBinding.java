/*
 * Inflates the activity_main layout and keeps typed references to its bottom app bar, add button,
 * toolbar and root coordinator layout. Both inflate overloads inflate the layout without attaching
 * it, add the root to the parent if asked, and then pass the root to bind. bind finds each child
 * by id and calls the private constructor. It throws on the first missing view, so a caller gets
 * either a complete binding or none.
 */
package ru.valvaria.a2fa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.valvaria.a2fa.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final BottomAppBar bottomAppBar;

    @NonNull
    public final FloatingActionButton fabAdd;

    /**
     * gigaRoot is not looked up by id: bind casts the root itself, so this field and getRoot
     * return the same object.
     */
    @NonNull
    public final CoordinatorLayout gigaRoot;

    @NonNull
    public final Toolbar toolbar;

    private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
            @NonNull BottomAppBar bottomAppBar, @NonNull FloatingActionButton fabAdd,
            @NonNull CoordinatorLayout gigaRoot, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.bottomAppBar = bottomAppBar;
        this.fabAdd = fabAdd;
        this.gigaRoot = gigaRoot;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the root gets no layout params from a container and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The root is inflated with attach set to false and added afterwards, so bind always
        // receives the root itself. If attachToParent is true, parent must be non-null, or addView
        // throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        int id;
        // id is set before each lookup, so the break leaves it holding the id that just failed,
        // and the message below names that view.
        missingId: {
            id = R.id.bottom_app_bar;
            BottomAppBar bottomAppBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomAppBar == null) {
                break missingId;
            }

            id = R.id.fab_add;
            FloatingActionButton fabAdd = ViewBindings.findChildViewById(rootView, id);
            if (fabAdd == null) {
                break missingId;
            }

            // A root of any type other than CoordinatorLayout makes this cast throw
            // ClassCastException before the toolbar is searched.
            CoordinatorLayout gigaRoot = (CoordinatorLayout) rootView;

            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            return new ActivityMainBinding((CoordinatorLayout) rootView, bottomAppBar, fabAdd,
                    gigaRoot, toolbar);
        }
        // getResourceName turns the numeric id into its "package:type/name" text for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
