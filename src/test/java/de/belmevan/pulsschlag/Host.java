package de.belmevan.pulsschlag;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part under Robolectric: launches an activity, starts each activity that it starts,
 * hands results back when one finishes, and loops the main looper while the backend answers.
 */
public class Host {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** Launches the app as the launcher does: PulsschlagActivity, then whatever it starts. */
    public static Host launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static Host launch(Intent intent) {
        Host host = new Host();
        host.start(PulsschlagActivity.class, intent);
        return host;
    }

    /** Starts one activity on top, as the app would with this intent. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.push(controller);
        settle();
        return controller.get();
    }

    public Activity top() {
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        settle();
        Activity top = top();
        if (!cls.isInstance(top)) {
            throw new AssertionError("showing " + top.getClass().getSimpleName() + ", not " + cls.getSimpleName());
        }
        return (T) top;
    }

    /** Idles the main looper until no activity is started or finished any more. */
    public void settle() {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            idle();
            changed = false;
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            Intent next = shadow.peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(top.getPackageName())) {
                shadow.getNextStartedActivity();
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.peek().pause().stop();
                    stack.push(Robolectric.buildActivity(cls, next).setup());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                changed = true;
            } else if (top.isFinishing()) {
                ActivityController<? extends Activity> finished = stack.pop();
                finished.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Activity below = top();
                    shadowOf(below).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                    stack.peek().restart().resume().postResume();
                }
                changed = true;
            }
        }
    }

    /** Re-creates the activity on top, as Android does on a rotation. */
    public void recreate() {
        stack.peek().recreate();
        settle();
    }

    /** Presses Back on the activity on top. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Loops the main looper until the condition holds (background HTTP calls answer meanwhile). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Like waitFor, with the main looper's clock going on 100 ms a turn, so that delayed posts run too. */
    public static void await(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Runs what is due on the main looper, giving background threads a moment to post more. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible TextViews (buttons and fields included) below a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add(hint.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
