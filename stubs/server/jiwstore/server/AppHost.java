// Starts the app in Robolectric, the host it runs in here: the backend stand-in on a loopback port
// (-Djiwstore.port, default 8080), then Splash, as a user would. It prints each screen it reaches
// (the activity, or an open dialog, with its visible texts) and writes a PNG of it to
// target/screens/. The language dialog is answered with -Djiwstore.language (fa or en, default
// fa); with -Djiwstore.phone it signs that user in through ActivityLogin and ActivityAuth with the
// code the stand-in sent, then starts the app once more, signed in.
package jiwstore.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleren.jiwstore.R;
import com.evleren.jiwstore.Splash;
import com.evleren.jiwstore.activities.ActivityAuth;
import com.evleren.jiwstore.activities.ActivityLogin;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private int screens = 0;
    private Object shown;

    @Test
    public void start() throws Exception {
        StoreServer server = StoreServer.start(Integer.getInteger("jiwstore.port", 8080));
        System.setProperty("jiwstore.server", server.url());
        System.out.println("backend stand-in at " + server.url());
        String phone = System.getProperty("jiwstore.phone", "");
        run(server, phone);
        if (!phone.isEmpty()) {
            System.out.println("== started again, signed in");
            run(server, phone);
        }
        server.stop();
    }

    private void run(StoreServer server, String phone) throws Exception {
        Deque<Activity> stack = new ArrayDeque<>();
        stack.push(Robolectric.buildActivity(Splash.class).setup().get());
        Activity typed = null;
        for (int step = 0; step < 80 && !stack.isEmpty(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
            Activity top = stack.peek();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show(dialog, dialog.getWindow().getDecorView(), "dialog");
                if (dialog instanceof AlertDialog)
                    shadowOf((AlertDialog) dialog).clickOnItem(System.getProperty("jiwstore.language", "fa").equals("en") ? 1 : 0);
                continue;
            }
            if (!top.isFinishing())
                show(top, top.getWindow().getDecorView(), top.getClass().getSimpleName());
            if (!phone.isEmpty() && typed != top && !top.isFinishing() && (top instanceof ActivityLogin || top instanceof ActivityAuth && server.codeFor(phone) != null)) {
                ((TextInputLayout) top.findViewById(R.id.input)).getEditText().setText(top instanceof ActivityLogin ? phone : server.codeFor(phone));
                top.findViewById(top instanceof ActivityLogin ? R.id.btn_login : R.id.btn_auth).performClick();
                typed = top;
                continue;
            }
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() == null) {
                System.out.println("   opens " + (started.intent.getData() != null ? started.intent.getData() : started.intent.getAction()));
            } else if (started != null) {
                Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(screen, started.intent).setup().get());
            } else if (top.isFinishing()) {
                stack.pop();
                if (!stack.isEmpty() && shadowOf(top).getResultCode() == Activity.RESULT_OK)
                    shadowOf(stack.peek()).receiveResult(top.getIntent(), Activity.RESULT_OK, shadowOf(top).getResultIntent());
            }
        }
    }

    private void show(Object screen, View view, String name) throws Exception {
        if (screen == shown)
            return;
        shown = screen;
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", (++screens) + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + file);
    }

    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }
}
