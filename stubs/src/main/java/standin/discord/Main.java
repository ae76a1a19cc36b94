// Stand-in of Discord's API (REST + gateway) on loopback for this project's JDA bot; a console plays the Discord users.
package standin.discord;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

/** The program: {@code mvn -q compile exec:java -Dexec.mainClass=standin.discord.Main -Dexec.args="127.0.0.1 8090"}. */
public final class Main {
    private final List<String> log = new ArrayList<>(), unfound = new ArrayList<>();
    final Api api;
    final Gateway gateway;

    private Main(String host, int port) throws Exception {
        if (!InetAddress.getByName(host).isLoopbackAddress()) throw new IllegalArgumentException("loopback addresses only: " + host);
        gateway = new Gateway(this, host);
        api = new Api(this, gateway, host, port);
    }

    /** Starts REST on host:port (0: a free port) and the gateway on a free port; prints the ids for config.yml. */
    public static Main start(String host, int port) throws Exception {
        Main m = new Main(host, port);
        m.gateway.begin();
        m.api.begin();
        m.print("[discord] REST " + m.apiUrl() + "  gateway " + m.gateway.url());
        m.print("[discord] guild " + Api.GUILD_NAME + " " + m.id("guild"));
        for (Api.Channel c : m.api.channels.values()) if (c.dmUser() == 0) m.print("[discord] channel #" + c.name() + " " + c.id());
        for (Api.User u : m.api.users.values()) m.print("[discord] " + (u.bot() ? "bot " : "user ") + u.name() + " " + u.id() + (!u.bot() && (m.api.perms(u) & Api.ADMINISTRATOR) != 0 ? " (ADMINISTRATOR)" : ""));
        m.print("[discord] config.yml: discord: {enabled: true, bot-token: any, api-url: \"" + m.apiUrl() + "\", guild-id: " + m.id("guild")
                + ", channels: {chat: " + m.id("chat") + ", logs: {" + String.join(", ", List.of("server", "joins", "leaves", "moderation",
                "maintenance", "commands", "deaths").stream().map(k -> k + ": " + m.id("logs")).toList()) + "}}}");
        return m;
    }

    public static void main(String[] args) throws Exception {
        Main m = start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) m.run(line);
        m.stop();
        System.exit(0);
    }

    public String apiUrl() {
        return api.url();
    }

    /** Id of "guild", a channel ("chat", "logs") or a user ("alice", "bob", "MegaBot"). */
    public long id(String name) {
        if (name.equals("guild")) return api.guildId;
        Api.Channel c = api.channel(name);
        return c != null ? c.id() : api.users.get(name).id();
    }

    /** One console action, as a Discord user would act; returns what it printed at once. */
    public String run(String line) {
        int from;
        synchronized (this) { from = log.size(); }
        String[] w = line.trim().split("\\s+");
        try {
            synchronized (api) {
                switch (w[0]) {
                    case "say" -> api.say(w[1], w[2], line.trim().split("\\s+", 4)[3]);
                    case "slash" -> api.slash(w[1], w[2], Arrays.asList(w).subList(3, w.length));
                    case "click" -> api.click(w[1], w[2]);
                    case "modal" -> api.modal(w[1], w[2], Arrays.asList(w).subList(3, w.length));
                    case "" -> { }
                    default -> print("[discord] actions: say <user> <channel|dm> <text> | slash <user> <command> [option=value ...] | click <user> <custom-id> | modal <user> <custom-id> <field>=<value> ...");
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("[discord] missing arguments: " + line);
        } catch (IllegalArgumentException e) {
            print("[discord] " + e.getMessage());
        }
        synchronized (this) { return String.join("\n", log.subList(from, log.size())); }
    }

    /** The first printed line containing text that no earlier find returned, or null (never waits). */
    public synchronized String find(String text) {
        for (int i = 0; i < unfound.size(); i++) if (unfound.get(i).contains(text)) return unfound.remove(i);
        return null;
    }

    public void stop() {
        api.end();
        gateway.end();
    }

    synchronized void print(String line) {
        log.add(line);
        unfound.add(line);
        System.out.println(line);
    }

    /** A message on one line: content, embeds (title, description, fields, footer) and buttons. */
    static String describe(DataObject msg) {
        StringBuilder b = new StringBuilder(msg.getString("content", ""));
        DataArray embeds = msg.optArray("embeds").orElseGet(DataArray::empty);
        for (int i = 0; i < embeds.length(); i++) {
            DataObject e = embeds.getObject(i);
            b.append(" [embed] ").append(e.getString("title", "")).append(" — ").append(e.getString("description", ""));
            DataArray fields = e.optArray("fields").orElseGet(DataArray::empty);
            for (int f = 0; f < fields.length(); f++) b.append(" | ").append(fields.getObject(f).getString("name", "")).append(": ").append(fields.getObject(f).getString("value", ""));
            e.optObject("footer").ifPresent(f -> b.append(" (").append(f.getString("text", "")).append(")"));
        }
        for (DataObject c : Api.components(msg.optArray("components").orElseGet(DataArray::empty), new ArrayList<>())) {
            if (c.getInt("type", 0) == 2) b.append(" [button ").append(c.getString("custom_id", c.getString("url", ""))).append(" \"").append(c.getString("label", "")).append("\"]");
        }
        return b.toString().trim().replace("\r", "").replace("\n", " / ");
    }
}
