/*
 * Robolectric tests that boot the game on a simulated device and check four of its services: the
 * A/B test defaults, the engine's HTTP GET callbacks, storage shared between the publisher's apps,
 * and the advertising-id stats ping. Every test starts from boot(), which resets the static server
 * record and the shared-storage singleton before booting, so nothing from an earlier test leaks
 * through static state. Assertions read two records: Servers.hits for what reached the test
 * server, and Engine.calls or Engine.callsOf for what the app sent back to the native engine.
 * Asynchronous work is waited on with Device.await, which idles the main looper repeatedly until a
 * condition holds or the timeout passes.
 */
package hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.SystemClock;

import com.quanevo.abtests.abtestsClass;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.server.AndroidServerHelper;
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorage;
import com.quanevo.bfg.placeholder.sharedStorage.SharedStorageProvider;

import device.Device;
import device.Servers;
import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    private GameActivity game;

    /**
     * The resets must come before Device.boot: the stats ping checked at the end is sent during
     * boot with no further action, so clearing hits after booting could lose it.
     */
    @Before
    public void boot() throws Exception
    {
        Servers.start();
        // Set back to true because a test may take the server down, as the error test does, and
        // the flag is static.
        Servers.up = true;
        Servers.hits.clear();
        forgetSharedStorage();
        game = Device.boot(true);
    }

    // --- A/B tests

    @Test
    public void abTestDefaultsAreSetAndTheGameGoesOnAfterTheFetch()
    {
        // The group is already "A" right after boot, and a billing service exists, which shows
        // that startup carried on past the A/B fetch.
        assertEquals("A", abtestsClass.getValue("AB_TEST_GROUP"));
        assertNotNull(game.getBillingService());
    }

    // --- the engine's HTTP GET

    @Test
    public void engineGetReachesOnRequestCompleteWithItsAddress() throws Exception
    {
        // The second argument is the engine address reported on success (11 below), and the third
        // is the address reported on error, as the next test shows with 22.
        AndroidServerHelper.getRequest("https://stats.example/game/config?v=1", 11, 12);

        assertTrue(Device.await(() -> !Engine.callsOf("onRequestComplete").isEmpty(), 10000));
        assertEquals("[onRequestComplete(11, ok)]", Engine.callsOf("onRequestComplete").toString());
        // Each hit records the method, host, path and query parameters apart, as in "GET
        // stats.example/game/config {v=1}".
        assertTrue(Servers.hits.toString().contains("GET stats.example/game/config {v=1}"));
    }

    @Test
    public void engineGetErrorReachesOnRequestError() throws Exception
    {
        Servers.up = false;
        AndroidServerHelper.getRequest("http://stats.example/game/config", 21, 22);

        assertTrue(Device.await(() -> !Engine.callsOf("onRequestError").isEmpty(), 10000));
        // Only the first 19 characters, "onRequestError(22, ", are compared, because the rest of
        // the call carries error details that are not fixed.
        assertEquals("onRequestError(22, ", Engine.callsOf("onRequestError").get(0).substring(0, 19));
        assertTrue(Engine.callsOf("onRequestComplete").isEmpty());
    }

    @Test
    public void engineGetWithZeroAddressesCallsNothing() throws Exception
    {
        // The thread count is taken before the two requests, so that threads left by earlier
        // queues are not counted.
        long dispatchers = Device.volleyThreads();
        // Worked case: this request succeeds but its success address is 0, and the next one is
        // refused on port 1 with error address 0, so neither may call the engine.
        AndroidServerHelper.getRequest("http://stats.example/zero", 0, 31);
        AndroidServerHelper.getRequest("http://stats.example:1/refused", 32, 0);
        assertTrue(Device.volleyThreads() - dispatchers <= 4);   // at most one queue's threads: the requests share one

        assertTrue(Device.await(() -> Servers.hits.toString().contains("/zero"), 10000));
        // A condition that never holds makes this a plain 700 ms wait with the looper idling,
        // giving any late callback time to arrive before its absence is asserted.
        Device.await(() -> false, 700);
        assertFalse(Engine.calls.toString().contains("onRequest"));
    }

    // --- shared storage between the publisher's apps

    @Test
    public void sharedValueIsStoredAndReadAgainAfterARelaunch() throws Exception
    {
        SharedStorage.setValue(game, "level", "7");
        assertTrue(SharedStorage.hasKey(game, "level"));

        // Dropping the singleton stands for a relaunch, so the value below must be read back from
        // the providers and not from memory.
        forgetSharedStorage();

        assertTrue(SharedStorage.hasKey(game, "level"));
        assertEquals("7", SharedStorage.getValue(game, "level"));
        assertFalse(SharedStorage.hasKey(game, "coins"));
    }

    @Test
    public void ofTwoAppsRecordsUnderOneKeyTheNewerWins() throws Exception
    {
        // The clock is set to a whole second so that this app's writes and the other app's
        // records, stamped in seconds at now plus or minus 100, compare on one scale.
        long now = System.currentTimeMillis() / 1000;
        SystemClock.setCurrentTimeMillis(now * 1000);
        SharedStorage.setValue(game, "coins", "mine");
        SharedStorage.setValue(game, "level", "mine");
        // installOtherGame returns the club provider first and the shared-storage provider second,
        // hence index 1.
        SharedStorageProvider other = (SharedStorageProvider) Device.installOtherGame("com.quanevo.other")[1];
        // Worked: coins is theirs at now+100 against mine at now, so theirs wins; level is theirs
        // at now-100, so mine stays; gems exists only in the other app, so theirs is read.
        other.insert(SharedStorageProvider.Companion.getCONTENT_URI(), record("coins", "theirs", now + 100));
        other.insert(SharedStorageProvider.Companion.getCONTENT_URI(), record("level", "theirs", now - 100));
        other.insert(SharedStorageProvider.Companion.getCONTENT_URI(), record("gems", "theirs", now));

        forgetSharedStorage();

        assertEquals("theirs", SharedStorage.getValue(game, "coins"));
        assertEquals("mine", SharedStorage.getValue(game, "level"));
        assertEquals("theirs", SharedStorage.getValue(game, "gems"));
    }

    // --- GAID stats ping

    @Test
    public void startSendsTheAdvertisingIdToTheStatsServer() throws Exception
    {
        assertTrue(Device.await(() -> Servers.hits.toString().contains("idfa_counter"), 10000));
        Servers.Hit ping = Servers.hits.stream().filter(hit -> hit.params.containsKey("idfa_counter")).findFirst().get();
        assertEquals("stats.example/dev/index.php", ping.host + ping.path);
        assertEquals("false", ping.params.get("idfa_counter"));
        assertEquals("google", ping.params.get("idfa_platform"));
    }

    /** The app's process ends: SharedStorage reads the providers again when next asked. */
    private static void forgetSharedStorage() throws Exception
    {
        // If the private field is renamed, getDeclaredField throws, and every test fails in
        // boot().
        Field instance = SharedStorage.class.getDeclaredField("m_instance");
        instance.setAccessible(true);
        // The target is null because the field is static.
        instance.set(null, null);
    }

    /**
     * Builds a row with the column names the provider's insert reads, with the update time in
     * seconds like now in the test above.
     */
    private static ContentValues record(String key, String value, long updated)
    {
        ContentValues values = new ContentValues();
        values.put("_key", key);
        values.put("_value", value);
        values.put("_updated", updated);
        return values;
    }
}
