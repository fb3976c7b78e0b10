package example;

import android.Manifest;
import android.app.Activity;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Plays the game's part: its activity starts the plugins as the Unity game does, then shows what
 * they answer.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The device grants the install-time permission that the Adjust SDK needs to start.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);

        TTPServiceManager serviceManager = new TTPServiceManager();
        serviceManager.setup(activity, false);

        System.out.println("Package info:\n" + serviceManager.getPackageInfo());
        System.out.println("Service version: " + serviceManager.getServiceVersion());
        System.out.println("Session: " + serviceManager.getSessionMgr().getSessionId()
                + ", number " + serviceManager.getSessionMgr().getSessionNumber());
        System.out.println("Messages the game received:");
        for (String message : UnityPlayer.sentMessages()) {
            System.out.println("  " + message);
        }
    }
}
