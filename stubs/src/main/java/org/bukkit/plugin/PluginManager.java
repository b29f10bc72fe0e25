// Stand-in for the Paper server API, written for this project from how LichdenTalk calls it; not the real API.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the Paper API's plugin manager: the loaded plugins, enabling and disabling them, and events. */
public class PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /** Takes a loaded plugin under its plugin.yml name; the server enables it later. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java) java.setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin java) java.setEnabled(false);
    }

    /** Registers every public method annotated {@link EventHandler} that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found in this stub, and a method with the wrong signature is
        // skipped silently; Bukkit also registers declared private handlers and logs the wrong
        // signatures. Bukkit also throws IllegalPluginAccessException when the plugin is not
        // enabled, which this stub never checks.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            registerEvent(type, listener, annotation.priority(), (l, event) -> {
                // A handler registered for a parent class sees only events it can take.
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    plugin.getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName() + " to "
                            + plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, plugin, annotation.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
            EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlerListOf(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    /** Calls the handlers of enabled plugins in priority order; one failing handler does not stop the rest. */
    public void callEvent(Event event) {
        for (RegisteredListener handler : event.getHandlers().getRegisteredListeners()) {
            if (!handler.getPlugin().isEnabled()) continue;
            try {
                handler.callEvent(event);
            } catch (RuntimeException e) {
                handler.getPlugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName()
                        + " to " + handler.getPlugin().getName(), e);
            }
        }
    }

    /** The static getHandlerList() of the event class or the nearest parent that has one. */
    private static HandlerList handlerListOf(Class<?> type) {
        for (Class<?> c = type; c != null && c != Event.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException e) {
                // look one class up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit throws IllegalPluginAccessException here instead of IllegalArgumentException.
        throw new IllegalArgumentException(type.getName() + " has no static getHandlerList()");
    }
}
