package net.fenrirel.android.cip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fenrirel.android.cip.config.ConfigStore;
import net.fenrirel.android.cip.stubs.ServiceBindingStandIn;
import net.fenrirel.android.cip.stubs.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: starts the app in Robolectric the way the launcher does and prints what its screens
 * show (README, "Start"):
 * {@code mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 * Its name is outside surefire's default includes, so a plain {@code mvn test} does not run it.
 * It runs with the stand-ins of stubs/robolectric (StandIns.install and the shadows of
 * robolectric.properties): the services the app starts are created and started, and those it binds
 * are bound, as the system would; the disclosure is
 * accepted with its Continue button and every permission asked for is allowed.
 * Options: {@code -Dstart.config=FILE} puts FILE in place as files/config.xml before the start
 * (the home tab instead of the "not configured" one), {@code -Dapplog=true} prints the app's log
 * to stderr.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("applog")) {
            ShadowLog.stream = System.err;
        }
        // The device's key stores and other parts that the JVM lacks.
        StandIns.install();
        String config = System.getProperty("start.config", "");
        if (!config.isEmpty()) {
            // As if a configuration had been imported before: the file becomes files/config.xml.
            Files.copy(new File(config).toPath(), new File(app.getFilesDir(), "config.xml").toPath());
            ConfigStore.reload(app);
            System.out.println("== files/config.xml from " + config);
        }
        // The launcher's intent: MAIN/LAUNCHER, resolved through the manifest.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, info.activityInfo.name);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        System.out.println("== start " + info.activityInfo.name);

        ActivityController<? extends Activity> main =
                Robolectric.buildActivity(activityClass(info.activityInfo.name), launch).setup();
        runStartedServices();

        // Activities the main screen started over itself (the disclosure until it is accepted).
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // the system's permission dialogs, answered in showAndAccept
            }
            main.pause().stop();
            showAndAccept(next);
            main.restart().resume();
            runStartedServices();
        }
        idle();
        print(main.get());
    }

    /** Shows a screen started over the main one; the disclosure is accepted like a user would. */
    private void showAndAccept(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(name), intent).setup();
        idle();
        print(c.get());
        if (c.get().isFinishing()) {
            return;
        }
        View button = findButton(c.get().getWindow().getDecorView(), "Continue");
        if (button == null) {
            return;
        }
        System.out.println("-- click \"Continue\"");
        button.performClick();
        // The system's permission dialog: the user allows every permission asked for.
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(c.get()).getNextStartedActivityForResult()) != null) {
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (names == null) {
                continue;
            }
            System.out.println("-- allow " + String.join(", ", names));
            shadowOf(app).grantPermissions(names);
            Intent result = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]);
            shadowOf(c.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
            idle();
        }
        idle();
        System.out.println("-- " + name.substring(name.lastIndexOf('.') + 1)
                + (c.get().isFinishing() ? " finished" : " still open"));
        c.pause().stop().destroy();
    }

    /** Creates and starts the services the app asked for, as the system would. */
    private void runStartedServices() {
        Intent intent;
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("-- service " + intent.getComponent().getClassName() + " started, " + intent.getAction());
            ServiceBindingStandIn.get().start(intent);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(Activity activity) {
        System.out.println("== screen " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity instanceof AppCompatActivity
                && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            CharSequence title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
            System.out.println("  [toolbar] " + title);
        }
        printTexts(activity.getWindow().getDecorView(), "  ");
        NavigationView nav = findNav(activity.getWindow().getDecorView());
        if (nav != null) {
            Menu menu = nav.getMenu();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.isVisible()) {
                    items.add(String.valueOf(item.getTitle()));
                }
            }
            System.out.println("  [drawer] " + String.join(" | ", items));
        }
    }

    private static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE || v instanceof NavigationView) {
            return;
        }
        if (v instanceof Toolbar) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) {
                String kind = v instanceof android.widget.CompoundButton ? "[" + v.getClass().getSimpleName() + "] "
                        : v instanceof android.widget.Button ? "[button] " : "";
                System.out.println(indent + kind + text.toString().replaceAll("\\s+$", "").replace("\n", "\n" + indent));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i), indent);
            }
        }
    }

    private static NavigationView findNav(View v) {
        if (v instanceof NavigationView) {
            return (NavigationView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                NavigationView n = findNav(((ViewGroup) v).getChildAt(i));
                if (n != null) {
                    return n;
                }
            }
        }
        return null;
    }

    private static View findButton(View v, String text) {
        if (v instanceof android.widget.Button && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(name);
    }
}
