// Stand-in of the Paper plug-in manager, services manager and plug-in messenger: plugin.yml loading, events by reflection, permissions.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

public final class SPlugins implements PluginManager, ServicesManager, Messenger {
    // The description of the plug-in being constructed (read by JavaPlugin's constructor).
    public static PluginDescriptionFile loading;
    private final SServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();
    private final Map<String, Set<Plugin>> outgoing = new HashMap<>();
    private final List<PluginMessageListenerRegistration> incoming = new CopyOnWriteArrayList<>();
    private final Map<String, Perm> perms = new HashMap<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info, Class<?> list) {}
    private record Service(Class<?> type, Object provider, Plugin plugin, ServicePriority priority) {}
    private record Perm(String def, Map<String, Boolean> children) {}

    SPlugins(SServer server) { this.server = server; }

    // Loads a plug-in from its plugin.yml map: creates the main class, registers its commands and permissions.
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(Map<String, Object> yml) throws ReflectiveOperationException {
        loading = new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version")), (String) yml.get("main"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(loading.getMain()).getDeclaredConstructor().newInstance();
        plugins.put(loading.getName(), plugin);
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        var ctor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        ctor.setAccessible(true);
        for (var e : cmds.entrySet()) {
            PluginCommand c = ctor.newInstance(e.getKey(), plugin);
            Map<String, Object> v = e.getValue() == null ? Map.of() : e.getValue();
            if (v.get("description") != null) c.setDescription(v.get("description").toString());
            if (v.get("usage") != null) c.setUsage(v.get("usage").toString());
            Object al = v.get("aliases");
            List<String> aliases = al instanceof List<?> l ? (List<String>) l : al != null ? List.of(al.toString()) : List.of();
            c.setAliases(aliases);
            String name = e.getKey().toLowerCase(Locale.ROOT);
            server.commands.put(name, c);
            server.commands.put(loading.getName().toLowerCase(Locale.ROOT) + ":" + name, c);
            for (String a : aliases) server.commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
        }
        Map<String, Map<String, Object>> ps = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        for (var e : ps.entrySet()) {
            Map<String, Object> v = e.getValue() == null ? Map.of() : e.getValue();
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object ch = v.get("children");
            if (ch instanceof Map<?, ?> m) m.forEach((k, b) -> children.put(k.toString(), !Boolean.FALSE.equals(b)));
            if (ch instanceof List<?> l) l.forEach(k -> children.put(k.toString(), true));
            perms.put(e.getKey().toLowerCase(Locale.ROOT), new Perm(String.valueOf(v.getOrDefault("default", "op")).toLowerCase(Locale.ROOT), children));
        }
        plugin.onLoad();
        return plugin;
    }

    void enable(Plugin p) {
        server.log().info("Enabling " + p.getDescription().getFullName());
        try {
            Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            m.setAccessible(true);
            m.invoke(p, true);
        } catch (InvocationTargetException ex) {
            server.log().log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName() + " (Is it up to date?)", ex.getCause());
            disablePlugin(p);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void disablePlugin(Plugin p) {
        if (!p.isEnabled()) return;
        server.log().info("Disabling " + p.getDescription().getFullName());
        try {
            Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
            m.setAccessible(true);
            m.invoke(p, false);
        } catch (InvocationTargetException ex) {
            server.log().log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        server.scheduler.cancelTasks(p);
        unregisterAll(p);
        unregisterIncomingPluginChannel(p);
        unregisterOutgoingPluginChannel(p);
        handlers.removeIf(h -> h.plugin == p);
    }

    List<Plugin> all() { return new ArrayList<>(plugins.values()); }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    // ----- events -----
    private static Class<?> handlerList(Class<?> c) {
        for (Class<?> k = c; k != null && k != Event.class; k = k.getSuperclass()) {
            try {
                k.getDeclaredMethod("getHandlerList");
                return k;
            } catch (NoSuchMethodException ignored) {
            }
        }
        // An event class with no static getHandlerList falls back to its own class here, unlike
        // Bukkit, which refuses to register such a handler and throws
        // IllegalPluginAccessException.
        return c;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // A disabled plug-in gets an IllegalStateException here, where Bukkit throws
        // IllegalPluginAccessException with this same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic() || Modifier.isStatic(m.getModifiers())) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.log().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + m + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, eh, handlerList(m.getParameterTypes()[0])));
        }
    }

    @Override
    public void callEvent(Event event) {
        // Any thread may fire any event here, unlike Paper, which throws IllegalStateException
        // when a synchronous event is fired off the main thread.
        Class<?> list = handlerList(event.getClass());
        List<Handler> hs = new ArrayList<>();
        for (Handler h : handlers) if (h.list == list && h.method.getParameterTypes()[0].isInstance(event)) hs.add(h);
        hs.sort(Comparator.comparing(h -> h.info.priority()));
        for (Handler h : hs) {
            if (!h.plugin.isEnabled()) continue;
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException ex) {
                server.log().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getDescription().getFullName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    // ----- permissions: granted nodes, then plugin.yml defaults (true/false/op/not op), undeclared nodes are op-only -----
    boolean has(SOffline who, String node) {
        Map<String, Boolean> eff = new HashMap<>();
        perms.forEach((n, p) -> {
            boolean on = switch (p.def) {
                case "true" -> true;
                case "op" -> who.op;
                case "not op", "!op", "notop" -> !who.op;
                default -> false;
            };
            if (on) apply(eff, n, true, new HashSet<>());
        });
        who.granted.forEach((n, v) -> apply(eff, n.toLowerCase(Locale.ROOT), v, new HashSet<>()));
        Boolean v = eff.get(node.toLowerCase(Locale.ROOT));
        return v != null ? v : !perms.containsKey(node.toLowerCase(Locale.ROOT)) && who.op;
    }

    private void apply(Map<String, Boolean> eff, String node, boolean value, Set<String> seen) {
        eff.put(node, value);
        Perm p = perms.get(node);
        if (p == null || !seen.add(node)) return;
        p.children.forEach((c, v) -> apply(eff, c.toLowerCase(Locale.ROOT), v == value, seen));
    }

    // ----- services -----
    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, unlike Bukkit, which announces each new provider
        // to listeners; unregisterAll likewise fires no ServiceUnregisterEvent.
        services.add(new Service(service, provider, plugin, priority));
    }

    void unregisterAll(Plugin plugin) { services.removeIf(s -> s.plugin == plugin); }

    @Override
    public <T> T load(Class<T> service) {
        Service best = null;
        for (Service s : services) if (s.type == service && (best == null || s.priority.compareTo(best.priority) > 0)) best = s;
        return best == null ? null : service.cast(best.provider);
    }

    // ----- plug-in messaging -----
    private void validate(String channel) {
        // A reserved name throws IllegalArgumentException here, where Bukkit throws
        // ReservedChannelException.
        if (isReservedChannel(channel)) throw new IllegalArgumentException("Channel name '" + channel + "' is reserved");
        // "BungeeCord" is kept as it is, unlike Bukkit, which turns it into bungeecord:main before
        // storing or checking it.
        if (!channel.equals("BungeeCord") && !channel.matches("[a-z0-9._-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Channel must contain : separator (attempted to use " + channel + ")");
        }
    }

    private static boolean isReservedChannel(String channel) { return channel.equals("minecraft:register") || channel.equals("minecraft:unregister"); }

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        validate(channel);
        outgoing.computeIfAbsent(channel, k -> new HashSet<>()).add(plugin);
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<Plugin> s = outgoing.get(channel);
        if (s != null) s.remove(plugin);
    }

    @Override public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.values().forEach(s -> s.remove(plugin)); }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        validate(channel);
        PluginMessageListenerRegistration r = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        incoming.add(r);
        return r;
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(r -> r.getPlugin() == plugin && r.getChannel().equals(channel) && r.getListener() == listener);
    }

    @Override public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(r -> r.getPlugin() == plugin); }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<Plugin> s = outgoing.get(channel);
        return s != null && s.contains(plugin);
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListenerRegistration r : incoming) {
            if (!r.getChannel().equals(channel)) continue;
            try {
                r.getListener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable t) {
                server.log().log(Level.WARNING, "Could not pass incoming plugin message to " + r.getPlugin(), t);
            }
        }
    }
}
