// Stand-in of PlaceholderAPI's expansion registry and %identifier_params% resolution, for the `papi` console line.
package standin.inv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class Expansions {
    public static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private Expansions() {}

    // as PlaceholderAPI: a new registration replaces an older one with the same identifier
    public static boolean register(PlaceholderExpansion e) { REGISTERED.put(e.getIdentifier().toLowerCase(), e); return true; }
    public static boolean unregister(PlaceholderExpansion e) { return REGISTERED.remove(e.getIdentifier().toLowerCase(), e); }

    // replaces each %identifier_params% by the expansion's answer; unknown ones and null answers stay as typed
    public static String apply(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = REGISTERED.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        return m.appendTail(sb).toString();
    }
}
