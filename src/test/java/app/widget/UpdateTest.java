/*
 * Drives the app.syvavo/update method channel of a real MainActivity under Robolectric and checks
 * what each call leaves behind: the APK under files/updates, the cached version and path in
 * preferences, the ready notification with its install action, and any activity started. call()
 * sends a MethodCall on the engine's messenger and returns its ChannelResult. prepare() stages an
 * APK as the shared first step.
 */
package app.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import app.syvavo.syvavo.MainActivity;
import app.syvavo.syvavo.SyvavoInstallActionReceiver;

import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Application app;
    MainActivity activity;
    File dir;
    SharedPreferences prefs;
    ShadowNotificationManager notes;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its parsed path mappings in a static cache that outlives each test's
        // Application, so clearing it first makes content URIs resolve against this test's
        // directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        // setup() runs onCreate, which builds the engine and calls configureEngine; handlers must
        // be registered there, or send() answers every call with notImplemented.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dir = new File(app.getFilesDir(), "updates");
        prefs = app.getSharedPreferences("syvavo_update_cache", 0);
        notes = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    ChannelResult call(String method, String... kv) {
        Map<String, Object> args = new HashMap<>();
        // kv alternates key and value, so an odd count runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) args.put(kv[i], kv[i + 1]);
        ChannelResult r = new ChannelResult();
        // The result is read as soon as send returns, so these tests rely on the handler answering
        // within that call.
        activity.getFlutterEngine().getDartExecutor().send("app.syvavo/update", new MethodCall(method, args), r);
        return r;
    }

    static File write(File parent, String name, String text) throws Exception {
        parent.mkdirs();
        File f = new File(parent, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    String prepare(String version) throws Exception {
        // Stages a fresh three-byte file named dl in the cache directory and returns the path the
        // handler reports, which is where the APK ends up.
        return (String) call("prepareUpdateInstall", "path", write(app.getCacheDir(), "dl", "apk").getPath(), "version", version).value;
    }

    @Test
    public void prepareUpdateInstallMovesApkUnderSafeNameStoresPointerAndPostsReadyNotification() throws Exception {
        File temp = write(app.getCacheDir(), "dl", "apk");
        ChannelResult r = call("prepareUpdateInstall", "path", temp.getPath(), "version", "1.4.0 beta/2");
        // Space and slash in the version both become underscores: "1.4.0 beta/2" gives
        // syvavo-1.4.0_beta_2.apk.
        File target = new File(dir, "syvavo-1.4.0_beta_2.apk");
        assertEquals(target.getAbsolutePath(), r.value);
        assertFalse(temp.exists());
        assertEquals("apk", new String(Files.readAllBytes(target.toPath())));
        assertEquals("1.4.0 beta/2", prefs.getString("cached_version", null));
        assertEquals(target.getAbsolutePath(), prefs.getString("cached_path", null));
        Notification n = notes.getNotification(998000);
        assertEquals("Установить", n.actions[0].title.toString());
        Intent action = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(SyvavoInstallActionReceiver.class.getName(), action.getComponent().getClassName());
        assertEquals(target.getAbsolutePath(), action.getStringExtra("syvavo_install_path"));
        // A call missing either version or path is rejected as invalid_args; both cases are
        // checked.
        assertEquals("invalid_args", call("prepareUpdateInstall", "path", temp.getPath()).error);
        assertEquals("invalid_args", call("prepareUpdateInstall", "version", "2").error);
    }

    @Test
    public void prepareKeepsOnlyTheNewApkAndRePreparingItInPlaceKeepsIt() throws Exception {
        write(dir, "syvavo-1.3.apk", "old");
        write(dir, "syvavo-1.4.apk.part", "x");
        String path = prepare("1.4");
        // The older APK and the leftover .part file are both gone, leaving a single entry.
        assertArrayEquals(new String[] {"syvavo-1.4.apk"}, dir.list());
        // Passing the already placed file back as the source returns the same path and leaves its
        // three bytes intact.
        assertEquals(path, call("prepareUpdateInstall", "path", path, "version", "1.4").value);
        assertEquals(3, new File(path).length());
    }

    @Test
    public void cachedUpdateApkAnswersOnlyTheExactVersionWhileTheFileIsThere() throws Exception {
        String path = prepare("2.0");
        assertEquals(path, call("cachedUpdateApk", "version", "2.0").value);
        assertNull(call("cachedUpdateApk", "version", "2.0.1").value);
        assertEquals(path, prefs.getString("cached_path", null));
        assertEquals("invalid_args", call("cachedUpdateApk", "version", " ").error);
        // An empty file at the cached path counts as no cache: the answer is null with no error,
        // and both preference keys are dropped.
        write(dir, "syvavo-2.0.apk", "");
        ChannelResult empty = call("cachedUpdateApk", "version", "2.0");
        assertNull(empty.value);
        assertNull(empty.error);
        assertFalse(prefs.contains("cached_version") || prefs.contains("cached_path"));
        prepare("2.0");
        // Deleting the file after a fresh prepare also gives null and removes the stored path.
        new File(path).delete();
        assertNull(call("cachedUpdateApk", "version", "2.0").value);
        assertFalse(prefs.contains("cached_path"));
    }

    @Test
    public void installUpdateApkStartsInstallerOnFileProviderUri() throws Exception {
        ChannelResult r = call("installUpdateApk", "path", prepare("3"));
        assertEquals(true, r.value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The installer gets a FileProvider content URI under the app.syvavo.syvavo.updates
        // authority, not a file path, with read access granted through the flag checked below.
        assertEquals("content://app.syvavo.syvavo.updates/updates/syvavo-3.apk", started.getDataString());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("invalid_args", call("installUpdateApk", "path", "").error);
    }

    @Test
    public void canInstallPackagesAndOpenInstallSettings() {
        // canInstallPackages follows the shadowed package manager both ways; openInstallSettings
        // opens the unknown-sources screen for this package.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, call("canInstallPackages").value);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals(false, call("canInstallPackages").value);
        call("openInstallSettings");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        assertEquals("package:app.syvavo.syvavo", started.getDataString());
    }

    @Test
    public void dismissUpdateNotificationKeepsTheApkAndClearUpdateCacheDropsAll() throws Exception {
        String path = prepare("4");
        // Dismissing only cancels the notification; the APK and its cache entry still answer
        // cachedUpdateApk.
        call("dismissUpdateNotification");
        assertNull(notes.getNotification(998000));
        assertEquals(path, call("cachedUpdateApk", "version", "4").value);
        // Preparing again brings the notification back, so clearUpdateCache is seen to cancel it
        // as well as delete the file and every preference.
        prepare("4");
        ChannelResult r = call("clearUpdateCache");
        assertNull(r.error);
        assertNull(notes.getNotification(998000));
        assertFalse(new File(path).exists());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void installActionFromTheReadyNotificationStartsInstaller() throws Exception {
        prepare("5");
        notes.getNotification(998000).actions[0].actionIntent.send();
        // The receiver runs on the main looper, so the looper is idled before checking; the
        // installer is started from the application context, hence shadowOf(app).
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("content://app.syvavo.syvavo.updates/updates/syvavo-5.apk", started.getDataString());
    }

    @Test
    public void installActionIgnoresNoPathAndClearsCacheForMissingFile() throws Exception {
        String path = prepare("6");
        Intent action = new Intent(app, SyvavoInstallActionReceiver.class);
        // Without the path extra, the broadcast starts nothing and leaves the cache as it was.
        app.sendBroadcast(action);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("6", prefs.getString("cached_version", null));
        new File(path).delete();
        // With a path whose file is gone, nothing starts; the receiver clears all cached
        // preferences and cancels the ready notification.
        app.sendBroadcast(action.putExtra("syvavo_install_path", path));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(prefs.getAll().isEmpty());
        assertNull(notes.getNotification(998000));
    }
}
