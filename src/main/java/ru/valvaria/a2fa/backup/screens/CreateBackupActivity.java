/*
 * Hosts the backup-creation screen: it inflates its view binding, installs the binding's toolbar,
 * sets FLAG_SECURE so the window's content is kept out of screenshots and non-secure displays,
 * then calls the app lock's enable with the flags true, false, true.
 */
package ru.valvaria.a2fa.backup.screens;

import android.os.Bundle;
import android.view.WindowManager;

import ru.valvaria.a2fa.App;
import ru.valvaria.a2fa.BaseAppCompatActivity;
import ru.valvaria.a2fa.databinding.ActivityCreateBackupBinding;

public class CreateBackupActivity extends BaseAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActivityCreateBackupBinding binding = ActivityCreateBackupBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setToolbar(binding.toolbar);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        App.instance().appLock().enable(true, false, true);
    }
}
