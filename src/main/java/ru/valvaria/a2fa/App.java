/*
 * Application object that publishes itself through instance() and builds the app-wide services in
 * onCreate: thread pool, HTTP client, account data, app lock and push-processing information.
 * Other code reaches these through the getters, so instance() is only usable once onCreate has
 * run. Beyond that it keeps process-wide UI state (foreground flag, camera facing with a recreate
 * flag, dialog and click flags). It also holds one-shot first-start markers in shared preferences,
 * a single cancellable toast shared by info and error messages, and lazily built Room databases.
 */
package ru.valvaria.a2fa;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.room.Room;

import java.io.File;
import java.lang.ref.WeakReference;

import ru.valvaria.a2fa.AppLock.AppLock;
import ru.valvaria.a2fa.backup.tools.BackupMediaStore;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.http.CertDatabase;
import ru.valvaria.a2fa.http.HttpClient;
import ru.valvaria.a2fa.push.LogMessageDatabase;
import ru.valvaria.a2fa.push.PushProcessingInformation;
import ru.valvaria.a2fa.push.ServicesSetter;
import ru.valvaria.a2fa.tools.ThreadPool;

public class App extends Application
{
  private static final String FIRST_START_KEY = "firstStart";
  private static final String FIRST_START_ON_TIRAMISU_KEY = "firstStartOnTiramisu";

  /**
   * Assigned at the start of onCreate and null before it.
   */
  private static App m_instance;
  /**
   * Raised only through setInitialized and never cleared.
   */
  private boolean    m_initialized       = false;
  private boolean    m_appIsInForeground = false;

  public boolean     m_isConfirmDialogOpen = false;
  public boolean     m_avoidDoubleClick = false;

  public static final String GOOGLE_SERVICE = "Google services";
  public static final String HUAWEI_SERVICE = "HMS Core";
  public static final String NO_SERVICE     = "low api";
  /**
   * Filled from ServicesSetter in onCreate and compared with GOOGLE_SERVICE by
   * isGoogleServiceWorked.
   */
  private String m_serviceType      = null;


  /**
   * Starts true. setCameraFacing also raises m_recreateFlag.
   */
  private boolean m_cameraFacing = true;

  private boolean m_recreateFlag = false;

  private LayoutInflater     m_layoutInflater;
  private ThreadPool         m_threadPool;
  private HttpClient         m_httpClient;
  private AccountsLiveData   m_accountsLiveData;
  private AppLock            m_appLock;
  private PushProcessingInformation m_ppInfo;
  private File               m_profileDir;             // Внутренний каталог приложения.
  private File               m_externalProfileDir;     // Каталог приложения на внешнем носителе.
  private BackupMediaStore   m_backupStore;

  public static final String PREFERENCES_NAME = "A2FADefaultPreferences";

  /**
   * Holds the last toast weakly, so the next toast can cancel it without keeping it alive.
   */
  private WeakReference<Toast> m_infoToast = new WeakReference<>(null);

  private CertDatabase certDatabase;
  private LogMessageDatabase logMessageDB;

  @Override
  public void onCreate()
  {
    // The instance is published first, so the constructors called below can already use
    // App.instance().
    m_instance = this;

    m_layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    m_threadPool     = new ThreadPool();

    // Инициализируем параметры для работы с файлами приложения.
    m_profileDir = getFilesDir();

    // Путь с правами доступа к Backup/Restore.
    if(BackupMediaStore.isStorageAvailable())
    {
      // When storage is unavailable, both of these stay null, and getExternalProfileDir and
      // backupStore return null.
      m_externalProfileDir = Environment.getExternalStorageDirectory();
      m_backupStore = new BackupMediaStore();
    }

    m_httpClient      = new HttpClient();
    m_accountsLiveData = new AccountsLiveData();

    m_serviceType     = ServicesSetter.getServiceType();

    m_appLock = new AppLock();
    // The lock receives lifecycle events from every activity of the process.
    registerActivityLifecycleCallbacks(m_appLock.getActivityLifecycleCallbacks());

    m_ppInfo = new PushProcessingInformation(this);

    super.onCreate();
  }


  public static App instance() { return m_instance; }

  public boolean isInitialized() { return m_initialized; }

  public void setInitialized() { m_initialized = true; }

  public boolean isGoogleServiceWorked()
  {
    return m_serviceType.equals(GOOGLE_SERVICE);
  }


  public LayoutInflater layoutInflater() { return m_layoutInflater; }

  public File getProfilePath(boolean createIfNotExist, String subDir)
  {
    // For example, getProfilePath(true, "logs") gives files/logs and creates it if missing. If
    // mkdirs fails it returns null. With createIfNotExist false the path is returned even when it
    // does not exist.
    File res = (subDir == null) ? m_profileDir : new File(m_profileDir, subDir);
    if(createIfNotExist && !res.exists())
      return res.mkdirs() ? res : null;
    return res;
  }

  public File getProfilePath(boolean createIfNotExist) { return getProfilePath(createIfNotExist, null); }
  public File getExternalProfileDir() { return m_externalProfileDir; }

  public ThreadPool              threadPool()        { return m_threadPool;         }
  public HttpClient              httpClient()        { return m_httpClient;        }
  public AccountsLiveData        accountsLiveData()   { return m_accountsLiveData;    }
  public AppLock                 appLock()           { return m_appLock; }
  public BackupMediaStore        backupStore()       { return m_backupStore; }

  public boolean isFirstStart()
  {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // The key defaults to true and is written as false on the first read, so only the first call
    // ever returns true. The write uses apply and is asynchronous.
    boolean firstStart = sharedPreferences.getBoolean(FIRST_START_KEY, true);

    if (firstStart)
      sharedPreferences.edit().putBoolean(FIRST_START_KEY, false).apply();

    return firstStart;
  }

  public boolean isFirstStartOnTiramisu()
  {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // The same one-shot check under its own key, so it reports true once, independently of
    // isFirstStart.
    boolean firstStart = sharedPreferences.getBoolean(FIRST_START_ON_TIRAMISU_KEY, true);

    if (firstStart)
      sharedPreferences.edit().putBoolean(FIRST_START_ON_TIRAMISU_KEY, false).apply();

    return firstStart;
  }

  public void showInfoToast(String message)
  {
    // Toasts are created on the main thread. Cancelling the previous one keeps messages from
    // queuing up.
    threadPool().runOnMainThread(() ->
    {
      Toast prevToast = m_infoToast.get();
      if(prevToast != null)
        prevToast.cancel();
      Toast toast = Toast.makeText(App.this.getApplicationContext(), message, Toast.LENGTH_SHORT);
      toast.show();
      App.this.m_infoToast = new WeakReference<>(toast);
    });
  }

  public void showInfoToast(int resourceId)
  {
    // The string is resolved on the main thread, then showInfoToast posts again.
    threadPool().runOnMainThread(() -> showInfoToast(App.this.getResources().getString(resourceId)));
  }

  public void showErrorToast(String message, String title)
  {
    threadPool().runOnMainThread(() ->
    {
      // Error toasts share m_infoToast with info toasts, so each kind cancels the other.
      Toast prevToast = m_infoToast.get();
      if(prevToast != null)
        prevToast.cancel();
      View v = layoutInflater().inflate(R.layout.toast_error, null);
      ((TextView)v.findViewById(R.id.textToastError)).setText(message);
      if(title != null)
      {
        TextView titleTextView = v.findViewById(R.id.textToastErrorTitle);
        titleTextView.setText(title);
        titleTextView.setVisibility(View.VISIBLE);
      }

      ((ImageView)v.findViewById(R.id.imageToastError)).setImageResource(R.drawable.ic_error);
      Toast toast = new Toast(App.this.getApplicationContext());
      // The message text decides the duration: only the biometric message gets LENGTH_LONG.
      if (message.equals(getString(R.string.no_safe_biometric_found)))
        toast.setDuration(Toast.LENGTH_LONG);
      else
        toast.setDuration(Toast.LENGTH_SHORT);
      toast.setView(v);
      toast.show();
      App.this.m_infoToast = new WeakReference<>(toast);
    });
  }

  public PushProcessingInformation pushProcessingInfo() { return m_ppInfo;}

  public void appSwitchedToForeground() { m_appIsInForeground = true; }
  public void appSwitchedToBackground() { m_appIsInForeground = false; }

  public boolean getAppIsInForeground() { return m_appIsInForeground; }

  public boolean hasFrontCameraPresent()
  {
    CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);

    try
    {
      // Returns true at the first front-facing lens. Any exception, or having no such camera,
      // gives false.
      for (String cameraId : manager.getCameraIdList())
      {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT)
          return true;
      }
    }
    catch(Exception ignored)
    {
    }

    return false;
  }

  public boolean isCameraFacing()
  {
    return m_cameraFacing;
  }

  public void setCameraFacing(boolean front)
  {
    // Changing the facing always sets the recreate flag. Only cancelRecreateFlag clears it, and
    // isRecreate reads it.
    m_recreateFlag = true;
    m_cameraFacing = front;
  }

  public void cancelRecreateFlag()
  {
    m_recreateFlag = false;
  }

  public boolean isRecreate()
  {
    return m_recreateFlag;
  }

  /**
   * Synchronized, so concurrent first calls still build one database. Without migrations, any
   * schema change wipes the stored log messages.
   */
  public synchronized @NonNull LogMessageDatabase getLogDB()
  {
    if(logMessageDB == null)
    {
      logMessageDB = Room
              .databaseBuilder(App.instance(), LogMessageDatabase.class, "log_db")
              .fallbackToDestructiveMigration()
              .build();
    }

    return logMessageDB;
  }

  /**
   * Same lazy, single-instance creation. A schema change without a migration drops the stored
   * certificates.
   */
  public synchronized @NonNull CertDatabase getCertDB()
  {
    if(certDatabase == null)
    {
      // Moving from version 1 to 2 goes through MIGRATION_1_2 and keeps the data. Other version
      // changes fall back to the destructive rebuild.
      certDatabase = Room
              .databaseBuilder(App.instance(), CertDatabase.class, "cert_db")
              .addMigrations(CertDatabase.MIGRATION_1_2)
              .fallbackToDestructiveMigration()
              .build();
    }

    return certDatabase;
  }
}
