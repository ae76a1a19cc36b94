// Stand-in of the PlaceholderAPI plug-in: the `papi` console line resolves %identifier_params% through the registered expansions.
package standin.host;

import java.util.Arrays;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Main;
import standin.SServer;
import standin.inv.Expansions;

public final class PlaceholderApiStandin extends JavaPlugin {
    @Override
    public void onEnable() {
        Main.HOST_LINES.put("papi", a -> {
            OfflinePlayer p = Bukkit.getOfflinePlayer(a[1]);
            SServer.get().out("[PlaceholderAPI] " + Expansions.apply(p, String.join(" ", Arrays.copyOfRange(a, 2, a.length))));
        });
    }
}
