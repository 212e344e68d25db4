package com.torvetia.odm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.att.LocalVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start on the host: Robolectric plays Android's part only. It creates the application
 * the manifest names, starts the launcher activity, then starts each activity and service the app
 * asks for, as Android would, until nothing more is asked. It prints the activity on screen with
 * its visible texts and the foreground services with their notifications, and saves the window as
 * target/app-start.png.
 *
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // What every Android device has before an app starts: the runtime's http.agent and an
        // ANDROID_ID.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // -Dlogcat=true shows the app's log.
        if (Boolean.getBoolean("logcat")) {
            ShadowLog.stream = System.out;
        }

        Application app = RuntimeEnvironment.getApplication();
        // Android creates a service when it is bound: the VPN service the meter binds at its start.
        ServiceController<LocalVpnService> vpnService = Robolectric.buildService(LocalVpnService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVpnService.class),
                vpnService.get().onBind(new Intent(app, LocalVpnService.class)));
        System.out.println("application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());

        Activity onScreen = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // A service runs once, as the instance that is bound if it is; a further start of it is one
        // more start command.
        Map<String, ServiceController<? extends Service>> bound = Map.of(LocalVpnService.class.getName(), vpnService);
        Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
        for (int round = 0; round < 20; round++) {
            settle();
            Intent service = shadowOf(app).getNextStartedService();
            Intent activity = service == null ? shadowOf(app).getNextStartedActivity() : null;
            if (service != null && service.getComponent() == null) {
                continue;
            } else if (service != null) {
                ServiceController<? extends Service> controller = services.get(component(service).getClassName());
                if (controller == null) {
                    controller = bound.containsKey(component(service).getClassName()) ? bound.get(component(service).getClassName())
                            : Robolectric.buildService(serviceClass(service), service).create();
                    services.put(component(service).getClassName(), controller);
                    System.out.println("service started: " + component(service).getClassName());
                }
                controller.withIntent(service).startCommand(0, services.size());
            } else if (activity != null && activity.getComponent() != null) {
                onScreen = Robolectric.buildActivity(activityClass(activity), activity).setup().get();
                System.out.println("activity started: " + onScreen.getClass().getName());
            } else {
                break;
            }
        }
        settle();

        System.out.println("on screen: " + onScreen.getClass().getName());
        View window = onScreen.getWindow().getDecorView();
        printTexts(window);
        for (ServiceController<? extends Service> controller : services.values()) {
            Service service = controller.get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            if (notification != null) {
                System.out.println("foreground: " + service.getClass().getName() + " - notification: "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved: " + png.getAbsolutePath());
    }

    /** The main thread runs what was posted to it; work the app started on other threads gets a moment. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(component(intent).getClassName());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(component(intent).getClassName());
    }

    private static ComponentName component(Intent intent) {
        return intent.getComponent();
    }
}
