// Part of the device stand-in: an activity as a phone runs it. Robolectric's ShadowActivity answers getCurrentFocus
// with a field that only a test sets; a phone answers with the view that holds the focus in the activity's window.
package device;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class PhoneActivity extends ShadowActivity
{
    @RealObject Activity activity;

    @Implementation
    protected View getCurrentFocus()
    {
        return activity.getWindow() == null ? null : activity.getWindow().getCurrentFocus();
    }
}
