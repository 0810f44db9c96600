// Stand-in for the native club and server callbacks of libgamecore: the external functions of
// Helper, DCActivity, InviteEvent and AndroidServerHelper.
package engine;

import com.quanevo.bfg.placeholder.server.AndroidServerHelper;
import com.quanevo.dominiclub.DCActivity;
import com.quanevo.dominiclub.Helper;
import com.quanevo.dominiclub.InviteEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class ShadowClubNatives
{
    @Implements(Helper.staticFields.class)
    public static class ShadowHelper
    {
        @Implementation public void onInitDCClub() { Engine.call("onInitDCClub"); }
        @Implementation public void onDominiClubInfoUpdatedInternal() { Engine.call("onDominiClubInfoUpdatedInternal"); }
        @Implementation public void sendLocalBallanceCallback() { Engine.call("sendLocalBallanceCallback"); }
        @Implementation public void addResCallback() { Engine.call("addResCallback"); }
        @Implementation public void subResCallback() { Engine.call("subResCallback"); }
    }

    @Implements(DCActivity.class)
    public static class ShadowDCActivity extends ShadowActivity
    {
        @Implementation public void onDominiClubClosedCallback() { Engine.call("onDominiClubClosedCallback"); }
        @Implementation public void onLoginCallback() { Engine.call("onLoginCallback"); }
        @Implementation public void onRegistrationCallback(int signInType, boolean hasEmailConsent) { Engine.call("onRegistrationCallback", signInType, hasEmailConsent); }
        /**
         * Answers with Engine.cheatsOn, which is false unless a test sets it, rather than with the
         * native core's answer; the call is still recorded in Engine.calls.
         */
        @Implementation public boolean isCheatsOn() { Engine.call("isCheatsOn"); return Engine.cheatsOn; }
    }

    @Implements(InviteEvent.Companion.class)
    public static class ShadowInviteEvent
    {
        @Implementation public void onSendEventOnce(String uniqueKey, String eventName, String json) { Engine.call("onSendEventOnce", uniqueKey, eventName, json); }
    }

    @Implements(AndroidServerHelper.Companion.class)
    public static class ShadowAndroidServerHelper
    {
        @Implementation public void onRequestComplete(long callbackAddr, String response) { Engine.call("onRequestComplete", callbackAddr, response); }
        @Implementation public void onRequestError(long callbackAddr, String localizedMessage) { Engine.call("onRequestError", callbackAddr, localizedMessage); }
    }
}
