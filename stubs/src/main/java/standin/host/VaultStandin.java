// Stand-in of the Vault plug-in: the `vault` console line uses the registered Economy service as another plug-in would.
package standin.host;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;
import standin.Main;
import standin.SServer;

public final class VaultStandin extends JavaPlugin {
    @Override
    public void onEnable() {
        // vault <name> balance|deposit|withdraw [amount]
        Main.HOST_LINES.put("vault", a -> {
            Economy eco = Bukkit.getServicesManager().load(Economy.class);
            if (eco == null) { SServer.get().out("[Vault] No economy service is registered."); return; }
            OfflinePlayer p = Bukkit.getOfflinePlayer(a[1]);
            double amount = a.length > 3 ? Double.parseDouble(a[3]) : 0;
            EconomyResponse r = switch (a[2].toLowerCase()) {
                case "balance" -> null;
                case "deposit" -> eco.depositPlayer(p, amount);
                case "withdraw" -> eco.withdrawPlayer(p, amount);
                default -> throw new IllegalArgumentException("vault <name> balance|deposit|withdraw [amount]");
            };
            SServer.get().out("[Vault] " + eco.getName() + " " + p.getName() + ": "
                    + (r == null ? "balance " : r.type + (r.errorMessage == null || r.errorMessage.isEmpty() ? "" : " (" + r.errorMessage + ")")
                    + ", amount " + eco.format(r.amount) + ", balance ") + eco.format(eco.getBalance(p)));
        });
    }
}
