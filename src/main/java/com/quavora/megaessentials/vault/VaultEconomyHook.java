/*
 * Implements Vault's Economy interface on top of EconomyService, so plug-ins that use Vault read
 * and change this plug-in's balances. Amounts arrive as doubles and are rounded to whole cents by
 * cents(). World overloads ignore the world, and name overloads resolve the name through
 * EconomyService, so every call ends in the OfflinePlayer methods. Every bank operation is refused
 * as not implemented.
 */
package com.quavora.megaessentials.vault;

import com.quavora.megaessentials.MegaEssentialsLite;
import com.quavora.megaessentials.economy.EconomyService;

import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

/** Vault's Economy over EconomyService: balances are cents there, doubles here; every change is a ledger row by "Vault". */
public final class VaultEconomyHook implements Economy {

    private final MegaEssentialsLite plugin;

    public VaultEconomyHook(MegaEssentialsLite plugin) {
        this.plugin = plugin;
    }

    /**
     * Looked up on every call rather than stored, so the hook always uses the EconomyService the
     * plug-in holds at that moment.
     */
    private EconomyService eco() {
        return plugin.getEconomy();
    }

    /**
     * A name EconomyService cannot find gives null. The methods below turn that null into false, 0
     * or a failure response.
     */
    private OfflinePlayer byName(String name) {
        return eco().findOfflinePlayerByName(name);
    }

    /**
     * Rounds to the nearest cent: 19.999 gives 2000 and 0.004 gives 0, so amounts below half a
     * cent vanish.
     */
    private static long cents(double amount) {
        return Math.round(amount * 100.0D);
    }

    /**
     * The balance is read again when the response is built, so it already includes the change. It
     * is 0 when player is null.
     */
    private EconomyResponse response(OfflinePlayer player, double amount, ResponseType type, String error) {
        return new EconomyResponse(amount, getBalance(player), type, error);
    }

    /**
     * Every bank method returns this NOT_IMPLEMENTED response with zero amount and zero balance.
     */
    private static EconomyResponse noBank() {
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, "MegaEssentialsLite does not support bank accounts!");
    }

    /**
     * Reports disabled whenever economy.enabled is false in config, even while the plug-in runs. A
     * missing key counts as enabled.
     */
    @Override public boolean isEnabled() { return plugin.isEnabled() && plugin.getConfig().getBoolean("economy.enabled", true); }
    @Override public String getName() { return "MegaEssentialsLite"; }
    @Override public boolean hasBankSupport() { return false; }
    @Override public int fractionalDigits() { return 2; }
    /**
     * Converts to cents first, so formatting shares the rounding of cents().
     */
    @Override public String format(double amount) { return eco().formatCents(cents(amount)); }
    @Override public String currencyNamePlural() { return plugin.getConfig().getString("economy.currency.name-plural", "Dollars"); }
    @Override public String currencyNameSingular() { return plugin.getConfig().getString("economy.currency.name-singular", "Dollar"); }

    /**
     * An account counts as existing only when the player has a name and EconomyService finds an
     * offline player by it. The UUID passed in is not compared.
     */
    @Override public boolean hasAccount(OfflinePlayer player) { return player != null && player.getName() != null && byName(player.getName()) != null; }
    @Override public boolean hasAccount(String playerName) { return hasAccount(byName(playerName)); }
    @Override public boolean hasAccount(String playerName, String worldName) { return hasAccount(playerName); }
    @Override public boolean hasAccount(OfflinePlayer player, String worldName) { return hasAccount(player); }

    /**
     * Whole cents are divided by 100.0, so a stored 1050 reads as 10.5.
     */
    @Override public double getBalance(OfflinePlayer player) { return player == null ? 0 : eco().getBalanceCents(player.getUniqueId()) / 100.0D; }
    @Override public double getBalance(String playerName) { return getBalance(byName(playerName)); }
    @Override public double getBalance(String playerName, String world) { return getBalance(playerName); }
    @Override public double getBalance(OfflinePlayer player, String world) { return getBalance(player); }

    /**
     * The comparison is in cents, so has(p, 10.004) is true with a balance of exactly 1000 cents.
     */
    @Override public boolean has(OfflinePlayer player, double amount) { return player != null && eco().getBalanceCents(player.getUniqueId()) >= cents(amount); }
    @Override public boolean has(String playerName, double amount) { return has(byName(playerName), amount); }
    @Override public boolean has(String playerName, String worldName, double amount) { return has(playerName, amount); }
    @Override public boolean has(OfflinePlayer player, String worldName, double amount) { return has(player, amount); }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (player == null) return response(null, amount, ResponseType.FAILURE, "Player not found");
        // This is checked before EconomyService is called, because a negative amount would turn
        // the negated cents below into a deposit.
        if (amount < 0) return response(player, amount, ResponseType.FAILURE, "Cannot withdraw negative funds");
        // Any false result from addBalance is reported as insufficient funds, whatever its cause.
        if (!eco().addBalance(player.getUniqueId(), player.getName(), -cents(amount), "Vault", "Vault withdraw")) {
            return response(player, amount, ResponseType.FAILURE, "Insufficient funds");
        }
        return response(player, amount, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (player == null) return response(null, amount, ResponseType.FAILURE, "Player not found");
        if (amount < 0) return response(player, amount, ResponseType.FAILURE, "Cannot deposit negative funds");
        eco().addBalance(player.getUniqueId(), player.getName(), cents(amount), "Vault", "Vault deposit");
        return response(player, amount, ResponseType.SUCCESS, null);
    }

    /**
     * A name that does not resolve reaches the OfflinePlayer version as null and gets the Player
     * not found failure.
     */
    @Override public EconomyResponse withdrawPlayer(String playerName, double amount) { return withdrawPlayer(byName(playerName), amount); }
    @Override public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) { return withdrawPlayer(playerName, amount); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) { return withdrawPlayer(player, amount); }
    @Override public EconomyResponse depositPlayer(String playerName, double amount) { return depositPlayer(byName(playerName), amount); }
    @Override public EconomyResponse depositPlayer(String playerName, String worldName, double amount) { return depositPlayer(playerName, amount); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) { return depositPlayer(player, amount); }

    @Override public EconomyResponse createBank(String name, String player) { return noBank(); }
    @Override public EconomyResponse createBank(String name, OfflinePlayer player) { return noBank(); }
    @Override public EconomyResponse deleteBank(String name) { return noBank(); }
    @Override public EconomyResponse bankBalance(String name) { return noBank(); }
    @Override public EconomyResponse bankHas(String name, double amount) { return noBank(); }
    @Override public EconomyResponse bankWithdraw(String name, double amount) { return noBank(); }
    @Override public EconomyResponse bankDeposit(String name, double amount) { return noBank(); }
    @Override public EconomyResponse isBankOwner(String name, String playerName) { return noBank(); }
    @Override public EconomyResponse isBankOwner(String name, OfflinePlayer player) { return noBank(); }
    @Override public EconomyResponse isBankMember(String name, String playerName) { return noBank(); }
    @Override public EconomyResponse isBankMember(String name, OfflinePlayer player) { return noBank(); }
    @Override public List<String> getBanks() { return List.of(); }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        // A null player, as from an unresolved name, gives false. Otherwise true follows the
        // ensureAccount call.
        if (player == null) return false;
        eco().ensureAccount(player.getUniqueId(), player.getName());
        return true;
    }

    /**
     * The name must resolve through EconomyService first, so a player it cannot find gets no
     * account and false.
     */
    @Override public boolean createPlayerAccount(String playerName) { return createPlayerAccount(byName(playerName)); }
    @Override public boolean createPlayerAccount(String playerName, String worldName) { return createPlayerAccount(playerName); }
    @Override public boolean createPlayerAccount(OfflinePlayer player, String worldName) { return createPlayerAccount(player); }
}
