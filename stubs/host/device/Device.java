// Stand-in for the phone ("device") that runs the app: boots App and GameActivity from the manifest in
// Robolectric, puts the main OBB where Google Play would have delivered it, and drives the GL surface and
// frames through the app's own GameViewRender (Robolectric has no GL thread).
package device;

import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.JProxy;
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorageProvider;
import com.quanevo.dominiclub.DCContentProvider;

import engine.Engine;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Device
{
    public static final int WIDTH = 1280, HEIGHT = 720;
    public static ActivityController<GameActivity> controller;

    /** Puts a main OBB file where Google Play delivers it. */
    public static void placeObb() throws IOException
    {
        File obb = new File(JProxy.getExternalResourcesPathMainObb());
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) { out.write(new byte[]{'P', 'K', 3, 4}); }
    }

    /** Creates the content providers of the manifest, as Android does when it starts the app's process. */
    public static void installProviders() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers)
            if (ShadowContentResolver.getProvider(Uri.parse("content://" + provider.authority)) == null)
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }

    /** Installs another of the publisher's games, with its own club and shared-storage providers and data. */
    public static ContentProvider[] installOtherGame(String packageName)
    {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), packageName);
        dir.mkdirs();
        Class<?>[] kinds = {DCContentProvider.class, SharedStorageProvider.class};
        PackageInfo other = new PackageInfo();
        other.packageName = packageName;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = packageName;
        other.providers = new ProviderInfo[kinds.length];
        ContentProvider[] providers = new ContentProvider[kinds.length];
        for (int i = 0; i < kinds.length; ++i)
        {
            ProviderInfo info = other.providers[i] = new ProviderInfo();
            info.authority = packageName + "." + kinds[i].getSimpleName();
            info.name = kinds[i].getName();
            info.packageName = packageName;
            providers[i] = i == 0 ? new DCContentProvider() : new SharedStorageProvider();
            // The other game's databases sit in a folder under this app's files, not in a data
            // directory of its own as on a phone.
            providers[i].attachInfo(new ContextWrapper(app) { @Override public File getDatabasePath(String name) { return new File(dir, name); } }, info);
            ShadowContentResolver.registerProviderInternal(info.authority, providers[i]);
        }
        shadowOf(app.getPackageManager()).installPackage(other);
        return providers;
    }

    /** Starts GameActivity as the launcher does, then creates its GL surface. */
    public static GameActivity boot(boolean withObb) throws Exception
    {
        return boot(withObb, new Intent(Intent.ACTION_MAIN));
    }

    /** Starts GameActivity with the launch intent (a link opens the app with its data). */
    public static GameActivity boot(boolean withObb, Intent launch) throws Exception
    {
        Engine.calls.clear();
        installProviders();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());   // the phone's clock is the wall clock
        // shared storage is mounted and, as on a phone, its names ignore case (Android/obb is android/obb)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "android").mkdirs();
        if (!new File(storage, "Android").exists())
            Files.createSymbolicLink(new File(storage, "Android").toPath(), Paths.get("android"));
        MediaStore.rows.clear();
        MediaStore.dir = new File(storage, "DCIM");
        MediaStore.dir.mkdirs();
        Robolectric.buildContentProvider(MediaStore.class).create(android.provider.MediaStore.AUTHORITY);
        if (withObb)
            placeObb();
        controller = Robolectric.buildActivity(GameActivity.class, launch.setClass(RuntimeEnvironment.getApplication(), GameActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        GameActivity game = controller.get();
        renderer(game).onSurfaceCreated(null, null);
        renderer(game).onSurfaceChanged(null, WIDTH, HEIGHT);
        return game;
    }

    public static GLSurfaceView.Renderer renderer(GameActivity game)
    {
        return game.mView.m_GameViewRender;
    }

    /** Runs the app's services that it started, as Android does (a running one gets the new start), and lets
     *  their clients bind to them; the names of those that began to run. */
    public static List<String> startServices() throws ClassNotFoundException
    {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            ServiceController<? extends Service> running = services.get(intent.getComponent().getClassName());
            if (running == null || running.get().getApplication() != RuntimeEnvironment.getApplication())
            {
                running = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                services.put(intent.getComponent().getClassName(), running);
                started.add(running.get().getClass().getSimpleName());
            }
            running.startCommand(0, 1);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), running.get().onBind(intent));
        }
        return started;
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Lets the main thread and the background work (AsyncTasks, network threads) run until done holds, or ms pass. */
    public static boolean await(BooleanSupplier done, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (true)
        {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }

    /** The app's Volley network threads now running (each request queue runs four). */
    public static long volleyThreads()
    {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof com.android.volley.NetworkDispatcher).count();
    }

    /** A finger touch as the screen reports it: one x, y pair per pointer (pointer i has id i). */
    public static MotionEvent touch(int action, float... xy)
    {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; ++i)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Draws n frames, letting the main thread run its queued work after each. */
    public static void frames(int n)
    {
        GameActivity game = GameActivity.getGameActivity();
        for (int i = 0; i < n; ++i)
        {
            renderer(game).onDrawFrame(null);
            ShadowLooper.idleMainLooper();
        }
    }
}
