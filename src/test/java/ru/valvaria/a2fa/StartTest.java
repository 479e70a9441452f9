/*
 * Runs a fresh install from launch through PIN setup. It then reads the account file with a second
 * AccountsLiveData, as the next process start would, and checks that the PIN flag and an empty
 * account list were saved.
 */
package ru.valvaria.a2fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.valvaria.a2fa.AppLock.SetAppPinActivity;
import ru.valvaria.a2fa.data.Account;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.rh.RH;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallReachesPinSetupAndTheSavedFileLoadsOnTheNextStart() {
        AppHost host = new AppHost();
        host.launch();
        // the account file's key is made on a background thread first
        assertTrue(host.settleUntil(() -> host.top() instanceof SetAppPinActivity) instanceof SetAppPinActivity);

        // Grants the permission request before the PIN is typed.
        host.answerPermissions(true);
        host.typePin("2580");
        host.typePin("2580");
        // Closes the dialog that follows the PIN setup with its negative button.
        host.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(App.instance().accountsLiveData().isAppPinSet());

        // the next start of the process reads the file that this one wrote
        AccountsLiveData next = new AccountsLiveData();
        AtomicReference<List<Account>> loaded = new AtomicReference<>();
        next.initialize(RH.mt((list, e) -> loaded.set(list)));
        // The load reports back asynchronously, so the test settles until the callback has stored
        // the list.
        host.settleUntil(() -> loaded.get() != null);
        assertNotNull(loaded.get());
        assertTrue(next.isAppPinSet());
        // The install saved the PIN but no accounts.
        assertEquals(0, loaded.get().size());
    }
}
