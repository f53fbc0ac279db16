package com.norvolin.taptap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.SignalInfo;
import org.robolectric.Robolectric;

/** Does the Godot engine's part: creates the plugin and connects GDScript handlers to every declared signal. */
final class GodotHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final TapTapBridge bridge = new TapTapBridge(new Godot(activity));
    private final List<Object[]> signals = new CopyOnWriteArrayList<>();

    GodotHost(boolean print) {
        for (SignalInfo info : bridge.getPluginSignals()) {
            String name = info.getName();
            bridge.connectSignal(name, args -> {
                Object[] signal = new Object[args.length + 1];
                signal[0] = name;
                System.arraycopy(args, 0, signal, 1, args.length);
                signals.add(signal);
                if (print) {
                    System.out.println(name + "(" + Arrays.stream(args).map(String::valueOf)
                            .collect(Collectors.joining(", ")) + ")");
                }
            });
        }
    }

    /** Runs the main looper until the signal has come, takes it off the list and gives its arguments. */
    Object[] await(String name) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] signal : signals) {
                if (signal[0].equals(name)) {
                    signals.remove(signal);
                    return Arrays.copyOfRange(signal, 1, signal.length);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " among " + Arrays.deepToString(signals.toArray()));
    }

    /** Whether the signal came (and is not taken yet). */
    boolean has(String name) {
        shadowOf(Looper.getMainLooper()).idle();
        return signals.stream().anyMatch(s -> s[0].equals(name));
    }
}
