// Stand-in for the phone's user and system around the app (part of the device stand-in): reads typed commands
// until the end of input and prints what the app does. Start it with build/start.sh (see README).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.TextView;

import com.quanevo.analytics.DominiFirebaseMessagingService;
import com.quanevo.bfg.placeholder.GameActivity;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the app as a Robolectric test. It boots the game, restoring kept data after a relaunch,
 * then reads one command per line from standard input and carries it out on the app. After each
 * command it settles the app: it idles the main looper, draws a frame, starts services and the
 * activities the top one started, and closes finished ones. Then it prints new permission
 * requests, toasts, dialogs and notifications. The back stack, the pending outside activity, the
 * chooser and the permission answers last across commands. A relaunch, or the app killing itself,
 * saves the data to the kept folder and exits.
 */
@RunWith(RobolectricTestRunner.class)
public class Shell
{
    static final String[] PACKAGES = {"com.quanevo.bfg.placeholder", "com.quanevo.bfg.placeholder.notifications",
        "com.quanevo.bfg.placeholder.server", "com.quanevo.bfg.placeholder.helpers", "com.quanevo.bfg.placeholder.sharedStorage",
        "com.quanevo.bfg.placeholder.utils", "com.quanevo.dominiclub", "com.quanevo.abtests", "com.quanevo.analytics.AppAnalytics"};
    /** Set by main before Robolectric loads this class again in its sandbox, hence system properties. */
    static final boolean withObb = !Boolean.getBoolean("device.noObb");
    /** Where the app's data is kept while it is relaunched in a new process (build/start.sh starts it again). */
    static final String kept = System.getProperty("device.kept", "target/device-data");
    static final int RELAUNCH = 3;

    /** An activity of the app on the back stack, with who started it for which result. */
    static class Screen
    {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;
        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) { this.controller = controller; this.caller = caller; this.intent = intent; this.requestCode = requestCode; }
        Activity activity() { return controller.get(); }
    }

    final List<Screen> stack = new ArrayList<>();
    /** An outside activity (store, browser, sign-in) started for a result, waiting for the `result` command. */
    ShadowActivity.IntentForResult pending;
    Intent chooser;
    Activity pendingCaller;
    int toasts;
    /** The notifications posted when last reported: one posted again under its id takes the old one's place. */
    List<Notification> notifications = new ArrayList<>();
    ShadowActivity.PermissionsRequest asked, answered;
    /** The user's answer on each permission that the app asked for: allowed, refused (the app may explain why it asks
     *  again) or denied for good (refused twice: as on Android 11 and later, a request for it is denied without
     *  asking). Android keeps it with the app, not with its process, so it is kept with the app's data. */
    static final java.util.Properties permissions = new java.util.Properties();
    static final String ALLOWED = "allowed", REFUSED = "refused", DENIED_FOR_GOOD = "denied for good";
    Dialog dialog;

    public static void main(String[] args)
    {
        System.setProperty("device.noObb", String.valueOf(Arrays.asList(args).contains("--no-obb")));
        System.setProperty("device.restore", String.valueOf(Arrays.asList(args).contains("--relaunched")));
        Result result = JUnitCore.runClasses(Shell.class);
        result.getFailures().forEach(failure -> System.out.println("[device] failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (Boolean.getBoolean("device.restore"))
        {
            keep(Paths.get(kept), false);
            if (Files.exists(Paths.get(kept, "link")))
                launch = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(Files.readString(Paths.get(kept, "link"))));
        }
        GameActivity game = Device.boot(withObb, launch);
        stack.add(new Screen(Device.controller, null, game.getIntent(), -1));
        say("booted; type help for the commands");
        settle();
        for (String line; (line = readLine()) != null; )
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            tick();
            try
            {
                command(words(line), line);
            }
            catch (Throwable e)
            {
                say("error: " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
            }
            settle();
        }
        say("end of input");
    }

    /** One line of standard input, read without reading ahead: after a relaunch the next process reads on. */
    static final java.io.InputStream stdin = new java.io.FileInputStream(java.io.FileDescriptor.in);

    static String readLine() throws java.io.IOException
    {
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        for (int c; (c = stdin.read()) != '\n'; line.write(c))
            if (c < 0)
                return line.size() > 0 ? line.toString() : null;
        return line.toString();
    }

    /** The words of a command; "quoted text" is one word. */
    static String[] words(String line)
    {
        List<String> words = new ArrayList<>();
        java.util.regex.Matcher word = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (word.find())
            words.add(word.group(1) != null ? word.group(1) : word.group(2));
        return words.toArray(new String[0]);
    }

    static void say(String text) { System.out.println("[device] " + text); }

    Activity top() { return stack.get(stack.size() - 1).activity(); }

    void command(String[] w, String line) throws Exception
    {
        String rest = w.length > 1 ? line.substring(line.indexOf(w[1], w[0].length())) : "";
        switch (w[0])
        {
            case "help": say(HELP); break;
            case "static": say("-> " + call(findClass(w[1]), null, w[2], Arrays.copyOfRange(w, 3, w.length))); break;
            case "game": say("-> " + call(GameActivity.class, GameActivity.getGameActivity(), w[1], Arrays.copyOfRange(w, 2, w.length))); break;
            case "frames": Engine.printFrames = true; Device.frames(Integer.parseInt(w[1])); Engine.printFrames = false; break;
            case "touch": touch(w); break;
            case "key": key(Integer.parseInt(w[2]), w[1]); break;
            case "back": key(KeyEvent.KEYCODE_BACK, "press"); break;
            case "type": type(rest); break;
            case "backspace": if (input() != null) input().deleteSurroundingText(1, 0); else key(KeyEvent.KEYCODE_DEL, "press"); break;
            case "enter": if (input() != null) input().performEditorAction(EditorInfo.IME_ACTION_DONE); else key(KeyEvent.KEYCODE_ENTER, "press"); break;
            case "focus": stack.get(stack.size() - 1).controller.windowFocusChanged(w[1].equals("on")); break;
            case "click": view(w[1]).performClick(); break;
            case "fill": ((TextView) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "result": result(w); break;
            case "later": later(Long.parseLong(w[1])); break;
            case "open": open(Integer.parseInt(w[1])); break;
            case "token": Robolectric.buildService(DominiFirebaseMessagingService.class).create().get().onNewToken(w[1]); break;
            case "relaunch": relaunch(w.length > 1 ? w[1] : null); break;
            case "wait": Device.await(() -> tick(), w.length > 1 ? Long.parseLong(w[1]) : 1000); break;
            case "engine": engine(w[1], w[2].equals("on")); break;
            case "server": new java.net.URL("http://stats.example/device/" + w[1]).openStream().close(); break;
            case "screen": screen(); break;
            case "permit": permit(w[1].equals("yes")); break;
            case "link": link((WebView) view(w[1]), w[2]); break;
            case "network": network(w[1].equals("on")); break;
            case "set": new java.net.URL("http://stats.example/device/set?" + w[1] + "=" + java.net.URLEncoder.encode(w[2], "UTF-8")).openStream().close(); break;
            case "install": Device.installOtherGame(w[1]); break;
            case "choose": choose(w[1]); break;
            default: say("unknown command; type help");
        }
    }

    static final String HELP = "commands:\n"
        + "  static <Class> <method> [args]   the engine calls a public static method (JProxy, Helper, ...)\n"
        + "  game <method> [args]             the engine calls a public method of the running GameActivity\n"
        + "  frames <n>                       draw n frames (one is drawn after each command anyway)\n"
        + "  touch down|move|up <x> <y> [pointer], key down|up|press <keycode>, back, focus on|off\n"
        + "  type <text>, backspace, enter    typing into the shown text field (or keys when there is none)\n"
        + "  click <id>, fill <id> <text>     a view of the top activity or dialog, by id name\n"
        + "  result ok|cancel [key=value...]  the outside activity started for a result returns (sign-in)\n"
        + "  later <seconds>                  time passes; due alarms fire\n"
        + "  open <n>                         open the n-th posted notification (from 0)\n"
        + "  token <token>                    a new push token arrives\n"
        + "  relaunch [link]                  close the app and start it again in a new process, its data kept (opened by a link)\n"
        + "  wait [ms]                        wait for background work\n"
        + "  engine cheats|revdata on|off     what the engine answers to isCheatsOn / shoudSendRevData\n"
        + "  server up|down                   the stand-in servers answer or fail\n"
        + "  screen                           the top activity and its visible texts\n"
        + "  permit yes|no                    answer the app's permission request (when none waits: switch it in the app's settings)\n"
        + "  link <id> <url>                  follow a link in the web view <id> of the top activity\n"
        + "  network on|off                   the phone's network\n"
        + "  set <key> <value>                a setting of the stand-in servers: the club's config, updated_at of the more-games page\n"
        + "  install <package>                another of the publisher's games is installed (its club and shared-storage providers)\n"
        + "  choose <package>                 the app picked in the share chooser\n"
        + "arguments: numbers, true/false, text (\"quoted\" with spaces), a;b for arrays, @file for bytes; a Context is the game's\n"
        + "activity (in a game call: the top activity)";

    static Class<?> findClass(String name) throws ClassNotFoundException
    {
        if (name.contains("."))
            return Class.forName(name);
        for (String pkg : PACKAGES)
        {
            try { return Class.forName(pkg + "." + name); }
            catch (ClassNotFoundException ignored) { }
        }
        throw new ClassNotFoundException(name);
    }

    /** Calls a method by name and typed arguments: a static method, or one of the class's Kotlin companion or object.
     *  Context parameters are the game's activity, the one the native core holds; in a call on an object, the top one. */
    Object call(Class<?> cls, Object target, String name, String[] args) throws Exception
    {
        List<Object> targets = new ArrayList<>();
        targets.add(target);
        for (Field field : cls.getFields())
            if (target == null && Modifier.isStatic(field.getModifiers()) && field.getType().getEnclosingClass() == cls || field.getName().equals("INSTANCE"))
                targets.add(field.get(null));
        for (Object on : targets)
            for (Method method : on == null ? cls.getMethods() : on.getClass().getMethods())
            {
                Class<?>[] types = method.getParameterTypes();
                long typed = Arrays.stream(types).filter(type -> !Context.class.isAssignableFrom(type)).count();
                if (method.getName().equals(name) && typed == args.length && (on != null || Modifier.isStatic(method.getModifiers())))
                {
                    Activity context = target == null ? GameActivity.getGameActivity() : top();
                    Object[] values = new Object[types.length];
                    for (int i = 0, next = 0; i < types.length; ++i)
                        values[i] = Context.class.isAssignableFrom(types[i]) ? context : value(types[i], args[next++]);
                    Object result = method.invoke(on, values);
                    return result instanceof Object[] ? Arrays.toString((Object[]) result) : result;
                }
            }
        throw new NoSuchMethodException(cls.getSimpleName() + "." + name + " with " + args.length + " arguments");
    }

    Object value(Class<?> type, String text) throws Exception
    {
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (type == float.class) return Float.parseFloat(text);
        if (type == double.class) return Double.parseDouble(text);
        if (type == byte[].class) return Files.readAllBytes(Paths.get(text.substring(1)));
        if (type.isArray())
        {
            String[] parts = text.split(";");
            Object array = Array.newInstance(type.getComponentType(), parts.length);
            for (int i = 0; i < parts.length; ++i)
                Array.set(array, i, value(type.getComponentType(), parts[i]));
            return array;
        }
        if (type.getName().startsWith("kotlin.jvm.functions.Function"))
            return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(text, args);
                say("callback " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                return kotlin.Unit.INSTANCE;
            });
        return text;
    }

    void touch(String[] w)
    {
        int action = w[1].equals("down") ? MotionEvent.ACTION_DOWN : w[1].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
        int pointer = w.length > 4 ? Integer.parseInt(w[4]) : 0;
        if (pointer > 0 && action != MotionEvent.ACTION_MOVE)
            action = (action == MotionEvent.ACTION_DOWN ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP) | (pointer << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        float[] xy = new float[2 * (pointer + 1)];
        // Only the last pointer is at the typed x. The others sit 10 px apart to its left at the
        // same y, unlike real fingers: pointer 2 at x 100 puts pointers at 80, 90 and 100.
        for (int i = 0; i <= pointer; ++i)
        {
            xy[2 * i] = Float.parseFloat(w[2]) + 10 * (i - pointer);
            xy[2 * i + 1] = Float.parseFloat(w[3]);
        }
        GameActivity.getGameActivity().mView.dispatchTouchEvent(Device.touch(action, xy));
    }

    void key(int code, String how)
    {
        if (!how.equals("up"))
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        if (!how.equals("down"))
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The input connection of the focused text field of the top activity, as the keyboard gets it. */
    InputConnection input()
    {
        View focus = top().getCurrentFocus();
        return focus != null && focus.isShown() && focus.onCheckIsTextEditor() ? focus.onCreateInputConnection(new EditorInfo()) : null;
    }

    void type(String text)
    {
        if (input() != null)
            input().commitText(text, 1);
        else
            for (KeyEvent event : android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
                top().dispatchKeyEvent(event);
    }

    View view(String name)
    {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0)
            id = activity.getResources().getIdentifier(name, "id", "android");
        Dialog shown = ShadowDialog.getLatestDialog();
        View view = shown != null && shown.isShowing() ? shown.findViewById(id) : null;
        if (view == null)
            view = activity.findViewById(id);
        if (view == null)
            throw new IllegalArgumentException("no view " + name + " in " + activity.getClass().getSimpleName());
        return view;
    }

    void result(String[] w) throws Exception
    {
        if (pending == null)
        {
            say("no activity waits for a result");
            return;
        }
        Intent data = new Intent();
        for (int i = 2; i < w.length; ++i)
            data.putExtra(w[i].substring(0, w[i].indexOf('=')), w[i].substring(w[i].indexOf('=') + 1));
        shadowOf(pendingCaller).receiveResult(pending.intent, w[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        pending = null;
        runServices();
        stack.get(stack.size() - 1).controller.resume().windowFocusChanged(true);
    }

    /** The phone's clock runs on in real time, as well as when `later` moves it; never done, for Device.await. */
    boolean tick()
    {
        long now = System.nanoTime();
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofNanos(now - ticked));
        ticked = now;
        return false;
    }

    long ticked = System.nanoTime();

    void later(long seconds) throws Exception
    {
        // Alarms fire only here, not as tick moves the clock, and only those with a PendingIntent;
        // listener alarms, which Android also fires, never do. A fired alarm is cancelled, so a
        // repeating alarm, which Android schedules again, fires once.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadow.getScheduledAlarms()))
        {
            long now = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now && alarm.operation != null)
            {
                say("alarm fires");
                alarms.cancel(alarm.operation);
                alarm.operation.send();
                Device.await(() -> false, 100);
            }
        }
    }

    void open(int n) throws Exception
    {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent leaves the notification posted, where Android removes one set
        // to cancel itself on a tap.
        shadowOf(manager).getAllNotifications().get(n).contentIntent.send();
    }

    void engine(String what, boolean on)
    {
        if (what.equals("cheats")) Engine.cheatsOn = on;
        else Engine.sendRevData = on;
    }

    /** Closes the app; its process ends and build/start.sh starts a new one on the same data and input. */
    void relaunch(String link) throws Exception
    {
        // Every activity is paused, stopped and destroyed before the exit, where Android ending a
        // process calls none of these.
        for (int i = stack.size() - 1; i >= 0; --i)
            stack.get(i).controller.pause().stop().destroy();
        keep(Paths.get(kept), true);
        Files.deleteIfExists(Paths.get(kept, "link"));
        if (link != null)
            Files.writeString(Paths.get(kept, "link"), link);
        say("the app's process ends; it is started again with its data");
        System.exit(RELAUNCH);
    }

    /** Copies the app's data, shared storage and permission answers to the kept folder (out) or back (in). */
    static void keep(java.nio.file.Path dir, boolean out) throws java.io.IOException
    {
        Context app = RuntimeEnvironment.getApplication();
        java.nio.file.Path answers = dir.resolve("permissions");
        if (out)
        {
            Files.createDirectories(dir);
            try (java.io.Writer writer = Files.newBufferedWriter(answers)) { permissions.store(writer, null); }
        }
        else if (Files.exists(answers))
            try (java.io.Reader reader = Files.newBufferedReader(answers))
            {
                permissions.load(reader);
                permissions.stringPropertyNames().forEach(name -> permission(name, permissions.getProperty(name)));
            }
        java.nio.file.Path[] places = {Paths.get(app.getApplicationInfo().dataDir), android.os.Environment.getExternalStorageDirectory().toPath()};
        for (int i = 0; i < places.length; ++i)
        {
            java.nio.file.Path from = out ? places[i] : dir.resolve("" + i), to = out ? dir.resolve("" + i) : places[i];
            if (out && Files.exists(to))
                try (java.util.stream.Stream<java.nio.file.Path> old = Files.walk(to)) { old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete()); }
            if (Files.exists(from))
                try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(from))
                {
                    for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) all::iterator)
                    {
                        java.nio.file.Path target = to.resolve(from.relativize(path).toString());
                        if (Files.isSymbolicLink(path) || Files.isDirectory(path))
                            target.toFile().mkdirs();
                        else
                            Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
        }
    }

    void permit(boolean yes) throws Exception
    {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == answered)   // no request waits: the user switches the permissions the app asked for in its settings
        {
            if (permissions.isEmpty())
                return;
            // Settings switch every permission the app has asked for at once; on Android each one
            // is switched by itself.
            permissions.stringPropertyNames().forEach(name -> permission(name, yes ? ALLOWED : REFUSED));
            say("permission " + (yes ? "allowed" : "denied") + " in the app's settings");
            return;
        }
        for (String permission : request.requestedPermissions)   // denied once, the app may explain why it asks again; a second time, for good
            permission(permission, yes ? ALLOWED : REFUSED.equals(permissions.getProperty(permission)) ? DENIED_FOR_GOOD : REFUSED);
        answer(request, yes);
        stack.get(stack.size() - 1).controller.resume().windowFocusChanged(true);   // the permission screen closes
    }

    /** The phone takes the user's answer on a permission: granted or not, and whether the app may explain why it asks again. */
    static void permission(String name, String answer)
    {
        permissions.setProperty(name, answer);
        if (answer.equals(ALLOWED))
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(name);
        else
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(name, answer.equals(REFUSED));
    }

    void answer(ShadowActivity.PermissionsRequest request, boolean yes) throws Exception
    {
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        runServices();
    }

    /** Runs the services that the app started, as Android does. */
    static void runServices() throws ClassNotFoundException
    {
        for (String service : Device.startServices())
            say("service started: " + service);
    }

    void network(boolean on)
    {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** The user picks an app in the share chooser: the chooser tells the app which one, as Android does. */
    void choose(String pkg) throws Exception
    {
        if (chooser == null)
        {
            say("no chooser is shown");
            return;
        }
        android.content.IntentSender sender = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER");
        if (sender == null)
            sender = chooser.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        if (sender != null)
            sender.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(pkg, pkg + ".Share")), null, null);
        chooser = null;
    }

    void link(WebView web, String url)
    {
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url))
            web.loadUrl(url);
    }

    void screen()
    {
        Activity activity = top();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        say("top: " + activity.getClass().getSimpleName() + texts);
    }

    static void collect(View view, StringBuilder texts)
    {
        if (view instanceof WebView)   // shown once its page has loaded
        {
            org.robolectric.shadows.ShadowWebView web = shadowOf((WebView) view);
            String data = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl();
            texts.append("\n  web: ").append(data == null ? "" : data.substring(0, Math.min(data.length(), 300)).replaceAll("\\s+", " "));
        }
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n  ").append(view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "text").append(": ").append(((TextView) view).getText());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); ++i)
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
    }

    /** After each command: runs the app's queued work, starts and closes its activities, prints what it shows. */
    void settle() throws Exception
    {
        ended();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();   // what the command queued (keys from the keyboard) comes before the frame
        if (top() == GameActivity.getGameActivity())
            Device.frames(1);
        for (int round = 0; round < 20; ++round)
        {
            Device.await(() -> true, 0);
            boolean changed = false;
            ShadowActivity.IntentForResult started;
            runServices();
            while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null)
            {
                changed = true;
                launch(started);
            }
            for (int i = stack.size() - 1; i > 0; --i)
            {
                Screen screen = stack.get(i);
                if (screen.activity().isFinishing() || screen.activity().isDestroyed())
                {
                    changed = true;
                    close(i);
                }
            }
            if (!changed)
                break;
        }
        report();
        ended();
    }

    void launch(ShadowActivity.IntentForResult started)
    {
        Intent intent = started.intent;
        Activity caller = top();
        ResolveInfo info = caller.getPackageManager().resolveActivity(intent, 0);
        ComponentName component = intent.getComponent();
        // No permission screen is started; report prints the request and `permit` answers it.
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()))
            return;   // reported by report()
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
        {
            chooser = intent;
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            say("chooser: " + intent.getStringExtra(Intent.EXTRA_TITLE) + ": " + shared + (shared != null && shared.getExtras() != null ? " " + shared.getExtras() : "") + " (pick with `choose <package>`)");
            return;
        }
        // An implicit intent or an activity of another package is not run at all, only printed,
        // where Android would resolve and start it.
        if (component == null || !component.getPackageName().equals(caller.getPackageName()))
        {
            say("started outside the app: " + intent + (intent.getExtras() != null ? " " + intent.getExtras() : "") + (started.requestCode >= 0 ? " (waits for a result: use `result`)" : ""));
            if (started.requestCode >= 0)
            {
                pending = started;
                pendingCaller = caller;
                stack.get(stack.size() - 1).controller.pause().windowFocusChanged(false);   // it covers the app until it returns
            }
            return;
        }
        say("activity started: " + component.getShortClassName() + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
        // A start of a class already on the stack reuses it only when it is a GameActivity: the
        // screens above it are closed and it gets the new intent, whatever the intent's flags or
        // the manifest's launch mode, which Android goes by. Any other class always gets a new
        // instance.
        for (int i = 0; i < stack.size(); ++i)
            if (stack.get(i).activity().getClass().getName().equals(component.getClassName()) && stack.get(i).activity() instanceof GameActivity)
            {
                while (stack.size() > i + 1)
                    close(stack.size() - 1);
                stack.get(i).controller.newIntent(intent).resume();
                return;
            }
        try
        {
            Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            stack.get(stack.size() - 1).controller.pause().windowFocusChanged(false);
            stack.add(new Screen(Robolectric.buildActivity(cls, intent).setup(), caller, intent, started.requestCode));
        }
        catch (ClassNotFoundException e)
        {
            say("no such activity: " + component.getClassName());
        }
    }

    void close(int index)
    {
        Screen screen = stack.remove(index);
        Activity activity = screen.activity();
        ShadowActivity shadow = shadowOf(activity);
        say("activity finished: " + activity.getClass().getSimpleName());
        if (!activity.isDestroyed())
            screen.controller.pause().stop().destroy();
        if (screen.requestCode >= 0 && screen.caller != null)
            shadowOf(screen.caller).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
        if (index == stack.size() && !stack.isEmpty())
            stack.get(stack.size() - 1).controller.resume().windowFocusChanged(true);
    }

    void report() throws Exception
    {
        ShadowActivity.PermissionsRequest request;
        for (int denied = 0; (request = shadowOf(top()).getLastRequestedPermission()) != null && request != asked; asked = request)
            if (!Arrays.stream(request.requestedPermissions).allMatch(name -> DENIED_FOR_GOOD.equals(permissions.getProperty(name))))
            {
                stack.get(stack.size() - 1).controller.pause().windowFocusChanged(false);   // the permission screen covers the app
                say("permission asked: " + Arrays.toString(request.requestedPermissions) + " (answer with `permit yes|no`)");
            }
            else if (denied++ < 10)
            {
                say("permission denied without asking (denied twice before): " + Arrays.toString(request.requestedPermissions));
                answer(request, false);
            }
            else
                say("the app asks again at once, without end; the device stops answering here");
        if (ShadowToast.shownToastCount() > toasts)
        {
            toasts = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog && latest.isShowing())
        {
            dialog = latest;
            android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            StringBuilder buttons = new StringBuilder();
            for (int i = 1; alert == latest && i <= 3; ++i)
                if (alert.getButton(-i).getVisibility() == View.VISIBLE)
                    buttons.append(" [button").append(i).append(": ").append(alert.getButton(-i).getText()).append(']');
            say("dialog: " + (alert == latest ? shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage() + buttons : latest.getClass().getSimpleName()));
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        for (int i = 0; i < posted.size(); ++i)
        {
            if (i < notifications.size() && posted.get(i) == notifications.get(i))
                continue;
            Bundle extras = posted.get(i).extras;
            say("notification " + i + ": " + extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = new ArrayList<>(posted);
    }

    /** The app killed its own process: nothing of it runs on, its data stays for a later start (--relaunched). */
    static void ended() throws java.io.IOException
    {
        if (!ShadowProcess.wasKilled(android.os.Process.myPid()))
            return;
        keep(Paths.get(kept), true);
        say("the app's process ended");
        System.exit(0);
    }
}
