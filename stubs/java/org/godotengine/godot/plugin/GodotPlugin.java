// Stand-in for Godot's Android plugin base class. emitSignal checks, as the engine does, that the signal was
// declared in getPluginSignals() with that argument count and those types, then hands it to what the host
// connected with connectSignal (the GDScript side).
package org.godotengine.godot.plugin;

import android.app.Activity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
    private final Godot godot;
    private final Map<String, List<Consumer<Object[]>>> connections = new ConcurrentHashMap<>();

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public Activity getActivity() {
        return godot.getActivity();
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public void onMainDestroy() {
    }

    /** What GDScript's connect() does: the handler gets the arguments of each emission. */
    public void connectSignal(String signalName, Consumer<Object[]> handler) {
        declared(signalName);
        connections.computeIfAbsent(signalName, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        Class<?>[] types = declared(signalName).getParamTypes();
        if (types.length != signalArgs.length) {
            throw new IllegalArgumentException(signalName + " takes " + types.length + " arguments, got " + signalArgs.length);
        }
        for (int i = 0; i < types.length; i++) {
            if (!types[i].isInstance(signalArgs[i])) {
                throw new IllegalArgumentException(signalName + " argument " + i + " must be " + types[i].getSimpleName());
            }
        }
        for (Consumer<Object[]> handler : connections.getOrDefault(signalName, Collections.emptyList())) {
            handler.accept(signalArgs);
        }
    }

    private SignalInfo declared(String signalName) {
        for (SignalInfo info : getPluginSignals()) {
            if (info.getName().equals(signalName)) return info;
        }
        throw new IllegalArgumentException("signal not declared by " + getPluginName() + ": " + signalName);
    }
}
