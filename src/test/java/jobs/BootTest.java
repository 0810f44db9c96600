package jobs;

import static org.junit.Assert.assertEquals;

import com.quanevo.bfg.placeholder.App;
import com.quanevo.bfg.placeholder.GameActivity;

import device.Device;
import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest
{
    @Test
    public void gameBootsFromTheManifestToNativeInitAndFrames() throws Exception
    {
        GameActivity game = Device.boot(true);
        assertEquals(game.getApplication(), App.getApp());

        Device.frames(3);

        assertEquals("[init(com/quanevo/bfg/placeholder, com/quanevo/analytics, 1280, 720)]", Engine.callsOf("init").toString());
        assertEquals(3, Engine.callsOf("render").size());
    }
}
