/*
 * Handles activities for Robolectric tests the way the system would. m_stack holds the running
 * activities as ActivityControllers, bottom first, and every public action ends in settle. settle
 * idles the main looper and moves the intents Robolectric recorded as started into m_started, in
 * the order they were asked for. Each round it launches one of them or, if none waits, closes one
 * finishing activity, and it stops once five rounds in a row find nothing to do. launchActivity
 * either hands an intent to an existing activity (clear-top or single-top) or builds a new one
 * above the current top, and finishOne undoes that and passes results back by request code.
 */
package ru.valvaria.a2fa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.rh.RH;

/**
 * Android's part, for the start and the tests: starts activities from their intents as the system
 * does (the launcher's first), keeps them in a back stack, lets the main looper run, starts what
 * they start, hands results back to whoever asked for them, and brings the app to the background
 * and back.
 */
public final class AppHost {
    /**
     * One activity on the stack. requestCode is -1 unless the activity was started for a result,
     * and the intent is handed back as the request when that result is delivered.
     */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Index 0 is the bottom and the last entry is the top; top() and every lifecycle step read it
     * that way.
     */
    private final List<Entry> m_stack = new ArrayList<>();
    /** Started activities that wait to be launched, the one asked for first in front. */
    private final List<android.util.Pair<Intent, Integer>> m_started = new ArrayList<>();

    public static Context context() { return RuntimeEnvironment.getApplication(); }

    /** The intent the launcher sends for the app's launcher activity. */
    public static Intent launcherIntent() {
        Context context = context();
        // The package manager resolves the manifest's launcher activity; null means the manifest
        // has none.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null)
            throw new IllegalStateException("The manifest has no launcher activity");
        return intent;
    }

    /** Starts the app from its launcher and runs until it waits for the user. */
    public Activity launch() { return start(launcherIntent()); }

    /** Delivers an intent as the system would, to a new activity or, for singleTop, to the top one. */
    public Activity start(Intent intent) {
        // requestCode -1, since an intent delivered from outside never waits for a result.
        launchActivity(intent, -1);
        return settle();
    }

    /**
     * Null when nothing runs, as after endProcess.
     */
    public Activity top() { return m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1).controller.get(); }

    /**
     * Runs the main looper and follows the activities that are started and finished, until they
     * rest and the app's background work (its threads and server calls) has posted nothing for a
     * while. Delayed tasks wait for the clock (ShadowLooper.idleFor).
     */
    public Activity settle() {
        // Counts consecutive rounds in which the looper was idle, no start waited and no activity
        // finished.
        int quiet = 0;
        for (int round = 0; round < 1000; round++) {
            // Read before idling, so tasks that ran this round count as work.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric hands out the activity started last first; the system starts them in the order asked for
            int at = m_started.size();
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // Pairs the top activity's pending result request with the intent drained
                // alongside it; -1 where there is none.
                ShadowActivity.IntentForResult forResult = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
                m_started.add(at, android.util.Pair.create(i, forResult == null ? -1 : forResult.requestCode));
            }
            if (!m_started.isEmpty()) {
                // Only one activity is launched per round, so its looper work settles before the
                // next one starts.
                android.util.Pair<Intent, Integer> next = m_started.remove(0);
                // the system's permission dialog: it waits for answerPermissions
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.first.getAction()))
                    launchActivity(next.first, next.second);
                // A dropped permission intent still counts as work done this round.
                busy = true;
            } else if (finishOne()) {
                busy = true;
            }
            // Five quiet rounds with 20 ms sleeps between them, about 100 ms, give background
            // threads time to post before the method returns.
            quiet = busy ? 0 : quiet + 1;
            if (quiet >= 5)
                return top();
            if (!busy)
                sleep(20);
        }
        // After 1000 rounds without reaching quiet the app is taken to be looping forever.
        throw new IllegalStateException("The app does not settle");
    }

    /** settle(), then waits up to ten seconds for the condition, settling meanwhile. */
    public Activity settleUntil(java.util.function.BooleanSupplier condition) {
        // The deadline is checked only between settles, so one long settle can run past it.
        long end = System.currentTimeMillis() + 10_000;
        settle();
        // The condition is tested after every settle, never before the first one.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for the app");
            sleep(50);
            settle();
        }
        return top();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so the test thread still sees it.
            Thread.currentThread().interrupt();
        }
    }

    /** Taps the PIN pad's digit buttons (R.id.buttonPin0..9) on the top activity. */
    public Activity typePin(String pin) {
        for (char c : pin.toCharArray()) {
            // The id is looked up by name at run time, so each char must be a digit with a
            // matching buttonPin view on the top activity; otherwise findViewById yields null.
            View button = top().findViewById(top().getResources().getIdentifier("buttonPin" + c, "id", top().getPackageName()));
            button.performClick();
            // Settling after each digit lets the pad react before the next tap.
            settle();
        }
        return settle();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the alert dialog shown last. */
    public Activity clickDialogButton(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Handles both the AppCompat and the platform AlertDialog, testing the AppCompat type
        // first; the last dialog shown must be one of the two.
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        return settle();
    }

    /**
     * A fresh install's first start up to the account list: notifications allowed, the PIN set and
     * confirmed, biometrics (which Robolectric's device has) declined.
     */
    public Activity startWithNewPin(String pin) {
        launch();
        // the account file's key is made on a background thread first, which can outlast settle()
        settleUntil(() -> top() instanceof ru.valvaria.a2fa.AppLock.SetAppPinActivity);
        // Grants what the PIN screen asked for; the first typePin sets the PIN, the second
        // confirms it, and the negative button declines biometrics.
        answerPermissions(true);
        typePin(pin);
        typePin(pin);
        return clickDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
    }

    /** The user answers the permission dialog that the top activity opened last. */
    public Activity answerPermissions(boolean grant) {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        // A fresh int array is all zeros, which is PERMISSION_GRANTED, so granting only has to
        // update the application's shadow, which keeps later permission checks in line with the
        // answer; refusing fills every entry with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Delivered straight to the activity, as the system does once its dialog closes; the top
        // activity must have made a request, else request is null.
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return settle();
    }

    /** The app's process ends: its activities go, top first, without results. */
    /**
     * A new process of the app, as after the system killed it: Robolectric keeps one Application
     * per test, so App is built afresh on that object, and its onCreate runs again.
     */
    public static void startNewProcess() throws ReflectiveOperationException {
        App app = App.instance();
        // The old AppLock's lifecycle callbacks are removed first, so only the lock built by the
        // next onCreate sees activity events.
        app.unregisterActivityLifecycleCallbacks(app.appLock().getActivityLifecycleCallbacks());
        App fresh = new App();
        // Copies every instance field App declares from a freshly constructed App onto the
        // existing object, which Robolectric keeps as the Application; static fields and
        // superclass fields are left as they are.
        for (java.lang.reflect.Field field : App.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()))
                continue;
            field.setAccessible(true);
            field.set(app, field.get(fresh));
        }
        // onCreate then runs on the reset fields, as it would in a new process.
        app.onCreate();
    }

    public void endProcess() {
        while (!m_stack.isEmpty()) {
            // Top first, and no result reaches any activity.
            ActivityController<? extends Activity> controller = m_stack.remove(m_stack.size() - 1).controller;
            androidx.lifecycle.Lifecycle.State state = ((androidx.lifecycle.LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
            // An activity is paused only if resumed and stopped only if started, so a background
            // activity is not driven through steps it has already passed.
            if (state.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
                controller.pause();
            if (state.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED))
                controller.stop();
            controller.destroy();
        }
        // Runs what the teardown posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app leaves the screen (home button) ... */
    public void background() {
        Entry top = m_stack.get(m_stack.size() - 1);
        // Only the top activity is paused and stopped; those below were already stopped when they
        // were covered.
        top.controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ... and comes back to it. */
    public Activity foreground() {
        Entry top = m_stack.get(m_stack.size() - 1);
        // The same instance comes back through restart, resume and visible, then settle runs what
        // resuming posts.
        top.controller.restart().resume().visible();
        return settle();
    }

    /** The device turns: the top activity is built anew from its saved state, as for any configuration change. */
    public Activity rotate() {
        // recreate rebuilds the activity inside the same controller, so the stack entry stays and
        // top() returns the new instance.
        m_stack.get(m_stack.size() - 1).controller.recreate();
        return settle();
    }

    /** The back button on the top activity: the system calls its onBackPressed (which may be the app's own). */
    public Activity pressBack() {
        top().onBackPressed();
        return settle();
    }

    @SuppressWarnings("unchecked")
    private void launchActivity(Intent intent, int requestCode) {
        Context context = context();
        // An implicit intent is resolved through the manifest and made explicit; setClassName
        // changes the caller's intent object itself.
        if (intent.getComponent() == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info == null)
                throw new IllegalStateException("No activity for " + intent);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        String className = intent.getComponent().getClassName();
        // Searches from the top for an activity of the same class; only the first match is
        // considered.
        for (int i = m_stack.size() - 1; i >= 0; i--) {
            Entry e = m_stack.get(i);
            if (!e.controller.get().getClass().getName().equals(className))
                continue;
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            // Single-top applies only when the match is already the top.
            boolean singleTop = i == m_stack.size() - 1 && isSingleTop(e.controller.get());
            // Without clear-top or single-top the match is ignored and a new instance goes on top.
            if (!clearTop && !singleTop)
                break;
            // With clear-top everything above the match is torn down, without results.
            while (m_stack.size() > i + 1)
                m_stack.remove(m_stack.size() - 1).controller.pause().stop().destroy();
            // A match that is already finishing or destroyed does not take the intent; a new
            // instance is built instead.
            if (e.controller.get().isFinishing() || e.controller.get().isDestroyed())
                break;
            // a stopped activity (app in the background) is started again before it gets the intent
            if (e.controller.get() instanceof androidx.lifecycle.LifecycleOwner && !((androidx.lifecycle.LifecycleOwner) e.controller.get())
                    .getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED))
                e.controller.restart();
            else
                e.controller.pause();
            // newIntent comes between the pause or restart above and the resume, the order in
            // which the system calls onNewIntent.
            e.controller.newIntent(intent);
            e.controller.resume();
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The activity below is paused before the new one is created, and stopped only after the
        // new one is set up.
        Entry below = m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1);
        if (below != null)
            below.controller.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // Added before setup, so top() is the new activity while it is created, started and
        // resumed.
        m_stack.add(new Entry(controller, intent, requestCode));
        controller.setup();
        // An activity that finished during the new one's setup is not stopped here; finishOne
        // closes it.
        if (below != null && !below.controller.get().isFinishing())
            below.controller.stop();
    }

    private static boolean isSingleTop(Activity activity) {
        try {
            // Any failure to read the manifest entry counts as the standard launch mode.
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (Exception e) {
            return false;
        }
    }

    /** Closes the topmost finishing activity, resuming the one below with its result; false if none finishes. */
    private boolean finishOne() {
        // The topmost finishing activity is closed first, one per call; settle calls again for the
        // next.
        for (int i = m_stack.size() - 1; i >= 0; i--) {
            Entry e = m_stack.get(i);
            if (!e.controller.get().isFinishing())
                continue;
            m_stack.remove(i);
            // Measured after removal: i equal to the new size means it was the top.
            boolean wasTop = i == m_stack.size();
            e.controller.pause();
            // Only a finishing top hands a result to, and resumes, the activity below; one lower
            // down is just closed.
            if (wasTop && i > 0) {
                Entry below = m_stack.get(i - 1);
                // requestCode -1 means nobody asked, so nothing is delivered; otherwise the
                // request intent, result code and result data go to the activity below.
                if (e.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(e.controller.get());
                    shadowOf(below.controller.get()).receiveResult(e.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                // restart, then resume, because the activity below was stopped when this one
                // covered it.
                below.controller.restart().resume();
            }
            e.controller.stop().destroy();
            return true;
        }
        return false;
    }

    /** The fragment that the top activity's navigation host shows. */
    public Fragment shown() {
        // The top must be a FragmentActivity with a nav_host_fragment; the primary navigation
        // fragment of its child manager is the destination on screen.
        Fragment navHost = ((FragmentActivity) top()).getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return navHost.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The accounts as the next start of the process reads them from the file. */
    public List<Account> savedAccounts() {
        AtomicReference<List<Account>> loaded = new AtomicReference<>();
        // A separate AccountsLiveData reads the file as a new start would, apart from the app's
        // own instance; the callback through RH.mt stores the list.
        new AccountsLiveData().initialize(RH.mt((list, e) -> loaded.set(list)));
        // Waits until the list arrives, for at most ten seconds.
        settleUntil(() -> loaded.get() != null);
        return loaded.get();
    }

    /** Writes what the top activity shows to a PNG file. */
    public void screenshot(File file) throws IOException {
        View view = top().getWindow().getDecorView().getRootView();
        // createBitmap rejects a zero size, so a view that has not been laid out gives a 1x1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Missing parent directories are created, and try-with-resources closes the stream even if
        // compressing fails.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
