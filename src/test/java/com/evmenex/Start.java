package com.evmenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start (README): under Robolectric, the Application first, then the launcher activity that the
 * manifest names, as Android starts them, and the services the launcher starts. The dialogs the launcher shows on a
 * first start are answered in turn as a user would (OK on each; the system screens it opens are left at once, the
 * permissions it asks for are granted) and their texts printed. Then it writes a PNG of the launcher's window to
 * target/start.png and prints the texts the window shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        Matcher m = Pattern.compile("<activity android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*"
                + "<action android:name=\"android.intent.action.MAIN\" />\\s*"
                + "<category android:name=\"android.intent.category.LAUNCHER\" />").matcher(manifest);
        if (!m.find()) throw new AssertionError("the manifest names no launcher activity");
        Class<? extends Activity> launcher = Class.forName(m.group(1)).asSubclass(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application " + app.getClass().getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher).setup();
        Activity activity = controller.get();
        startServices(app);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        answerDialogs(app, activity);
        // the launcher refreshes its status block from a timer every 2 s (real time)
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("started " + launcher.getName() + ", window saved to " + png.getAbsolutePath());
        printTexts(root, "text: ");
        controller.pause().stop().destroy();
    }

    /** Android starts the services that were asked for: each one the app started is created and given its start. */
    private static void startServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null || info.serviceInfo == null) {
                System.out.println("no service takes " + intent);
                continue;
            }
            Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            System.out.println("service started: " + cls.getName());
        }
    }

    /**
     * Answers the launcher's dialogs in turn: OK on the one showing; a system screen it opened for a result is left
     * (the user comes back); permissions it asked for are granted.
     */
    private static void answerDialogs(Application app, Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        Set<Dialog> answered = new HashSet<Dialog>();
        String lastToast = null;
        ShadowActivity.PermissionsRequest lastRequest = null;
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                System.out.println("toast: " + toast);
                lastToast = toast;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && answered.add(dialog)) {
                printTexts(dialog.getWindow().getDecorView(), "dialog: ");
                Button ok = (Button) dialog.getClass().getMethod("getButton", int.class)
                        .invoke(dialog, DialogInterface.BUTTON_POSITIVE);
                System.out.println("  answered: " + ok.getText());
                ok.performClick();
                continue;
            }
            ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
            if (forResult != null) {
                System.out.println("system screen opened and left: " + forResult.intent.getAction());
                shadow.receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != lastRequest) {
                lastRequest = request;
                System.out.println("permissions granted: " + Arrays.toString(request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            return;
        }
    }

    private static void printTexts(View view, String prefix) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(prefix + text.toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), prefix);
        }
    }
}
