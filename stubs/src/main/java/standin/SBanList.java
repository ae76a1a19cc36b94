// Stand-in of the Paper server's ban list (org.bukkit.BanList / BanEntry), kept in memory.
package standin;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

final class SBanList implements BanList<Object> {
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    final class Entry implements BanEntry<Object> {
        private final String target;
        private final Date created = new Date();
        private Date expires;
        private String reason;
        private final String source;

        Entry(String target, String reason, Date expires, String source) {
            this.target = target;
            this.reason = reason == null ? "Banned by an operator." : reason;
            this.expires = expires;
            this.source = source == null ? "(Unknown)" : source;
        }

        @Override public Date getCreated() { return (Date) created.clone(); }
        @Override public Date getExpiration() { return expires == null ? null : (Date) expires.clone(); }
        @Override public String getReason() { return reason; }
        @Override public String getSource() { return source; }
        void save() { entries.put(target.toLowerCase(Locale.ROOT), this); }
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
        Entry e = new Entry(target, reason, expires, source);
        e.save();
        return e;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Set<BanEntry> getBanEntries() {
        entries.values().removeIf(Entry::expired);
        return new HashSet<>(entries.values());
    }

    @Override public void pardon(String target) { entries.remove(target.toLowerCase(Locale.ROOT)); }
}
