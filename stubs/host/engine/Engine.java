// Stand-in for the native game core (libgamecore and the libs that GameCoreLib loads), which is not
// part of this repository: Robolectric shadows receive every native method that the Java and Kotlin
// files declare, print the call, keep it in calls, and answer a plain default (or the answer set here).
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Engine
{
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static boolean cheatsOn = false;
    public static boolean sendRevData = false;
    public static boolean printFrames = false;

    private Engine() {}

    public static void call(String name, Object... args)
    {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; ++i)
        {
            Object arg = args[i];
            text.append(i > 0 ? ", " : "").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
        }
        String line = text.append(')').toString();
        calls.add(line);
        if (printFrames || !name.equals("render"))
            System.out.println("[engine] " + line);
    }

    /** The calls of one name, in order. */
    public static List<String> callsOf(String name)
    {
        List<String> found = new ArrayList<>();
        synchronized (calls)
        {
            for (String line : calls)
                if (line.startsWith(name + "("))
                    found.add(line);
        }
        return found;
    }
}
