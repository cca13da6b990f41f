package com.caldalor.acid.pro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens MainActivity from the manifest's launcher entry, as a phone's launcher does, and prints
 * what the screen shows. Run with `mvn test -Dtest=AppLauncher`; its name keeps it out of the plain `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.deliver();
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.tvOut)).getText());
        int[] controls = {R.id.startButton, R.id.pauseButton, R.id.resetButton, R.id.recordButton, R.id.muteButton,
                R.id.bpmBar, R.id.tvBpmOut, R.id.efLogoOnScreen, R.id.smileImage, R.id.settingLayout};
        for (int id : controls) {
            View view = activity.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
    }
}
