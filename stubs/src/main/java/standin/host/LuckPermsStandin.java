// Stand-in of the LuckPerms plug-in: serves the real LuckPerms API interface (a Proxy) with per-user prefix, suffix and meta.
package standin.host;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Main;
import standin.SServer;

public final class LuckPermsStandin extends JavaPlugin {
    // uuid -> "prefix", "suffix" and meta keys
    private final Map<UUID, Map<String, String>> data = new ConcurrentHashMap<>();
    private final List<Consumer<Object>> recalcSubscribers = new CopyOnWriteArrayList<>();
    private LuckPerms api;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        // Any API method a proxy does not answer throws UnsupportedOperationException, whereas
        // LuckPerms implements the whole API.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, args) -> switch (m.getName()) {
            case "equals" -> self == args[0];
            case "hashCode" -> System.identityHashCode(self);
            case "toString" -> type.getSimpleName() + " (LuckPerms stand-in)";
            default -> answer.apply(m.getName(), args);
        });
    }

    private User user(UUID uuid) {
        Map<String, String> d = data.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        // Cached meta here gives only prefix, suffix and a single meta value, read live from this
        // user's own map with no inheritance from groups, unlike LuckPerms, which resolves them
        // through the user's groups and contexts.
        CachedMetaData meta = proxy(CachedMetaData.class, (m, a) -> switch (m) {
            case "getPrefix" -> d.get("prefix");
            case "getSuffix" -> d.get("suffix");
            case "getMetaValue" -> d.get("meta." + a[0]);
            default -> throw new UnsupportedOperationException(m);
        });
        CachedDataManager cached = proxy(CachedDataManager.class, (m, a) -> {
            if (m.equals("getMetaData")) return meta;
            throw new UnsupportedOperationException(m);
        });
        return proxy(User.class, (m, a) -> switch (m) {
            case "getUniqueId" -> uuid;
            case "getUsername" -> Bukkit.getOfflinePlayer(uuid).getName();
            case "getCachedData" -> cached;
            default -> throw new UnsupportedOperationException(m);
        });
    }

    @Override
    public void onEnable() {
        UserManager users = proxy(UserManager.class, (m, a) -> {
            if (!m.equals("getUser")) throw new UnsupportedOperationException(m);
            UUID u = a[0] instanceof UUID id ? id : Bukkit.getOfflinePlayer((String) a[0]).getUniqueId();
            // as LuckPerms: users are loaded while online (or once their data was changed here)
            return Bukkit.getPlayer(u) != null || data.containsKey(u) ? user(u) : null;
        });
        EventBus bus = proxy(EventBus.class, (m, a) -> {
            // Only the three-argument subscribe for UserDataRecalculateEvent is accepted here;
            // LuckPerms also takes the two-argument form and any other event class.
            if (!m.equals("subscribe") || a.length != 3 || a[1] != UserDataRecalculateEvent.class) throw new UnsupportedOperationException(m);
            @SuppressWarnings("unchecked") Consumer<Object> handler = (Consumer<Object>) a[2];
            recalcSubscribers.add(handler);
            return proxy(EventSubscription.class, (m2, a2) -> switch (m2) {
                case "close" -> recalcSubscribers.remove(handler);
                case "isActive" -> recalcSubscribers.contains(handler);
                default -> throw new UnsupportedOperationException(m2);
            });
        });
        api = proxy(LuckPerms.class, (m, a) -> switch (m) {
            case "getUserManager" -> users;
            case "getEventBus" -> bus;
            default -> throw new UnsupportedOperationException(m);
        });
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        Main.HOST_LINES.put("lp", this::line);
    }

    // lp <name> prefix|suffix <text...> | lp <name> meta <key> <value>
    private void line(String[] a) {
        OfflinePlayer p = Bukkit.getOfflinePlayer(a[1]);
        Map<String, String> d = data.computeIfAbsent(p.getUniqueId(), k -> new ConcurrentHashMap<>());
        String what = a[2].toLowerCase();
        if (what.equals("meta")) d.put("meta." + a[3], String.join(" ", java.util.Arrays.copyOfRange(a, 4, a.length)));
        else if (what.equals("prefix") || what.equals("suffix")) d.put(what, String.join(" ", java.util.Arrays.copyOfRange(a, 3, a.length)));
        else throw new IllegalArgumentException("lp <name> prefix|suffix <text> | lp <name> meta <key> <value>");
        SServer.get().out("[LuckPerms] " + p.getName() + ": " + String.join(" ", java.util.Arrays.copyOfRange(a, 2, a.length)));
        User u = user(p.getUniqueId());
        UserDataRecalculateEvent event = proxy(UserDataRecalculateEvent.class, (m, x) -> switch (m) {
            case "getUser" -> u;
            case "getData" -> u.getCachedData();
            case "getLuckPerms" -> api;
            case "getEventType" -> UserDataRecalculateEvent.class;
            default -> throw new UnsupportedOperationException(m);
        });
        for (Consumer<Object> h : recalcSubscribers) h.accept(event);
    }
}
