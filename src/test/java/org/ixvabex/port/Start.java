/*
 * Finds the launch intent the manifest declares, builds that activity and walks its views
 * depth-first, collecting their texts in order. LauncherTest reuses screen() to check the whole
 * start screen.
 */
package org.ixvabex.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start (mvn test -Dtest=Start): resolves the launch intent as Android's launcher does,
 * builds that activity under Robolectric and prints the texts of its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        System.out.print(screen());
    }

    /** The texts of the launched activity's screen, buttons in brackets. */
    static String screen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return texts(Robolectric.buildActivity(type, intent).setup().get().findViewById(android.R.id.content), new StringBuilder()).toString();
    }

    /**
     * Button is tested first because it is a TextView; empty TextViews are skipped, and children
     * are visited after their parent, in order.
     */
    static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof Button) out.append("[ ").append(((Button) view).getText()).append(" ]\n");
        else if (view instanceof TextView && ((TextView) view).length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
