// Stand-in of the Paper server's ban list (org.bukkit.BanList / BanEntry); the server keeps the NAME list in banned-players.yml.
package standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

final class SBanList implements BanList<Object> {
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Runnable changed;

    SBanList(Runnable changed) { this.changed = changed; }

    /**
     * Bukkit's BanEntry also offers getTarget, setters for the reason, source and expiry, and
     * public save and remove, while entries here offer only the getters below.
     */
    final class Entry implements BanEntry<Object> {
        private final String target;
        private final Date created;
        private Date expires;
        private String reason;
        private final String source;

        Entry(String target, String reason, Date created, Date expires, String source) {
            this.target = target;
            this.created = created;
            this.reason = reason == null ? "Banned by an operator." : reason;
            this.expires = expires;
            this.source = source == null ? "(Unknown)" : source;
        }

        @Override public Date getCreated() { return (Date) created.clone(); }
        @Override public Date getExpiration() { return expires == null ? null : (Date) expires.clone(); }
        @Override public String getReason() { return reason; }
        @Override public String getSource() { return source; }
        void save() {
            entries.put(target.toLowerCase(Locale.ROOT), this);
            changed.run();
        }
        boolean expired() { return expires != null && expires.before(new Date()); }
    }

    @Override
    public BanEntry<Object> getBanEntry(String target) {
        Entry e = entries.get(target.toLowerCase(Locale.ROOT));
        if (e != null && e.expired()) {
            entries.remove(target.toLowerCase(Locale.ROOT));
            return null;
        }
        return e;
    }

    @Override
    public BanEntry<Object> addBan(String target, String reason, Date expires, String source) {
        Entry e = new Entry(target, reason, new Date(), expires, source);
        e.save();
        return e;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Set<BanEntry> getBanEntries() {
        entries.values().removeIf(Entry::expired);
        return new HashSet<>(entries.values());
    }

    @Override public void pardon(String target) { if (entries.remove(target.toLowerCase(Locale.ROOT)) != null) changed.run(); }

    // The entries as banned-players.yml holds them (name, created, source, expires, reason), and back.
    List<Map<String, Object>> dump() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Entry e : entries.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", e.target);
            m.put("created", e.created);
            m.put("source", e.source);
            m.put("expires", e.expires);
            m.put("reason", e.reason);
            l.add(m);
        }
        return l;
    }

    void load(List<Map<String, Object>> l) {
        for (Map<String, Object> m : l) {
            Entry e = new Entry((String) m.get("name"), (String) m.get("reason"), (Date) m.get("created"), (Date) m.get("expires"), (String) m.get("source"));
            entries.put(e.target.toLowerCase(Locale.ROOT), e);
        }
    }
}
