// Stand-in of Discord's REST API and state (one guild, its channels, roles, members, messages, DMs, commands, interactions).
package standin.discord;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

/**
 * Serves an in-process imitation of Discord's REST API under /api/v10/ for one guild with a fixed
 * set of roles, users and text channels, and feeds events to the gateway; the console actions say,
 * slash, click and modal play the part of the human users. Only the routes listed in route are
 * served, and there is no rate limiting.
 */
final class Api {
    static final String GUILD_NAME = "MegaSMP";
    static final long EPOCH = 1420070400000L, SEED = (1704067200000L - EPOCH) << 22, ADMINISTRATOR = 8, ALL = (1L << 51) - 1;
    /** @everyone: add reactions, view channel, send messages, embed links, attach files, read history, use commands. */
    static final long EVERYONE = (1 << 6) | (1 << 10) | (1 << 11) | (1 << 14) | (1 << 15) | (1 << 16) | (1L << 31);
    static final int GUILDS = 1, GUILD_MESSAGES = 1 << 9, DIRECT_MESSAGES = 1 << 12, MESSAGE_CONTENT = 1 << 15;

    record User(long id, String name, String global, boolean bot, List<Long> roles) {}
    record Role(long id, String name, int position, long perms) {}
    record Channel(long id, String name, long dmUser) {}
    record Interaction(long id, int type, String token, User user, Channel channel, boolean[] answered) {}
    record OpenModal(DataObject modal, Channel channel) {}

    private final Main main;
    private final Gateway gateway;
    private final HttpServer http;
    private long counter;
    final long guildId = SEED, appId;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Long, Role> roles = new LinkedHashMap<>();
    final Map<Long, Channel> channels = new LinkedHashMap<>();
    private final Map<Long, List<DataObject>> messages = new HashMap<>();
    private final Map<String, DataObject> commands = new LinkedHashMap<>();
    private final Map<Long, Interaction> interactions = new HashMap<>();
    private final Map<Long, OpenModal> modals = new HashMap<>();
    private final User bot, owner;

    Api(Main main, Gateway gateway, String host, int port) throws IOException {
        this.main = main;
        this.gateway = gateway;
        long n = SEED;
        roles.put(guildId, new Role(guildId, "@everyone", 0, EVERYONE));
        long admin = ++n;
        roles.put(admin, new Role(admin, "Admin", 1, ADMINISTRATOR));
        bot = new User(++n, "MegaBot", null, true, List.of());
        appId = bot.id();
        owner = new User(++n, "alice", "Alice", false, List.of(admin));
        for (User u : List.of(bot, owner, new User(++n, "bob", "Bob", false, List.of()))) users.put(u.name(), u);
        for (String name : List.of("chat", "logs")) {
            Channel c = new Channel(++n, name, 0);
            channels.put(c.id(), c);
        }
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/api/v10/", this::handle);
    }

    void begin() {
        http.start();
    }

    void end() {
        http.stop(0);
    }

    String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/api/v10";
    }

    synchronized long snowflake() {
        return ((System.currentTimeMillis() - EPOCH) << 22) | (counter++ & 0xFFF);
    }

    Channel channel(String name) {
        return channels.values().stream().filter(c -> c.dmUser() == 0 && c.name().equals(name)).findFirst().orElse(null);
    }

    private User user(long id) {
        return users.values().stream().filter(u -> u.id() == id).findFirst().orElse(null);
    }

    private User named(String name) {
        User u = users.get(name);
        if (u == null || u.bot()) throw new IllegalArgumentException("no such user: " + name + " (users: alice, bob)");
        return u;
    }

    long perms(User u) {
        long p = EVERYONE;
        for (long r : u.roles()) p |= roles.get(r).perms();
        return u == owner || (p & ADMINISTRATOR) != 0 ? ALL : p;
    }

    private Channel dm(User u) {
        for (Channel c : channels.values()) if (c.dmUser() == u.id()) return c;
        Channel c = new Channel(snowflake(), "DM " + u.name(), u.id());
        channels.put(c.id(), c);
        return c;
    }

    // ---- JSON shapes ----

    static String time(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC).toString();
    }

    DataObject json(User u) {
        return DataObject.empty().put("id", Long.toUnsignedString(u.id())).put("username", u.name()).put("global_name", u.global())
                .put("discriminator", "0").put("avatar", null).put("bot", u.bot()).put("system", false).put("public_flags", 0).put("flags", 0);
    }

    private DataObject member(User u) {
        DataArray r = DataArray.empty();
        u.roles().forEach(id -> r.add(Long.toUnsignedString(id)));
        return DataObject.empty().put("user", json(u)).put("nick", null).put("roles", r).put("joined_at", time(1704067200000L))
                .put("deaf", false).put("mute", false).put("pending", false).put("flags", 0).put("avatar", null)
                .put("premium_since", null).put("communication_disabled_until", null);
    }

    private DataObject json(Channel c) {
        List<DataObject> kept = messages.getOrDefault(c.id(), List.of());
        Object last = kept.isEmpty() ? null : kept.get(kept.size() - 1).getString("id");
        DataObject o = DataObject.empty().put("id", Long.toUnsignedString(c.id())).put("last_message_id", last).put("flags", 0);
        if (c.dmUser() != 0) return o.put("type", 1).put("recipients", DataArray.empty().add(json(user(c.dmUser()))));
        return o.put("type", 0).put("guild_id", Long.toUnsignedString(guildId)).put("name", c.name()).put("position", (int) (c.id() - guildId))
                .put("permission_overwrites", DataArray.empty()).put("topic", null).put("nsfw", false).put("rate_limit_per_user", 0).put("parent_id", null);
    }

    DataObject guild() {
        DataArray r = DataArray.empty(), ch = DataArray.empty(), m = DataArray.empty();
        for (Role role : roles.values()) r.add(DataObject.empty().put("id", Long.toUnsignedString(role.id())).put("name", role.name()).put("color", 0).put("colors",
                DataObject.empty().put("primary_color", 0).put("secondary_color", null).put("tertiary_color", null)).put("hoist", false).put("position", role.position()).put("permissions", Long.toString(role.perms())).put("managed", false)
                .put("mentionable", false).put("icon", null).put("unicode_emoji", null).put("flags", 0));
        for (Channel c : channels.values()) if (c.dmUser() == 0) ch.add(json(c));
        for (User u : users.values()) m.add(member(u));
        return DataObject.empty().put("id", Long.toUnsignedString(guildId)).put("name", GUILD_NAME).put("icon", null).put("splash", null)
                .put("banner", null).put("description", null).put("owner_id", Long.toUnsignedString(owner.id())).put("afk_channel_id", null)
                .put("afk_timeout", 300).put("verification_level", 0).put("default_message_notifications", 0).put("explicit_content_filter", 0)
                .put("mfa_level", 0).put("nsfw_level", 0).put("premium_tier", 0).put("premium_subscription_count", 0).put("system_channel_id", null)
                .put("system_channel_flags", 0).put("rules_channel_id", null).put("public_updates_channel_id", null).put("safety_alerts_channel_id", null)
                .put("vanity_url_code", null).put("preferred_locale", "en-US").put("features", DataArray.empty()).put("roles", r)
                .put("emojis", DataArray.empty()).put("stickers", DataArray.empty()).put("channels", ch).put("threads", DataArray.empty())
                .put("members", m).put("member_count", users.size()).put("voice_states", DataArray.empty()).put("presences", DataArray.empty())
                .put("stage_instances", DataArray.empty()).put("guild_scheduled_events", DataArray.empty()).put("soundboard_sounds", DataArray.empty())
                .put("joined_at", time(1704067200000L)).put("large", false).put("unavailable", false).put("max_members", 500000)
                .put("premium_progress_bar_enabled", false).put("application_id", null);
    }

    /** All components, nested ones too, flattened into out. */
    static List<DataObject> components(DataArray list, List<DataObject> out) {
        for (int i = 0; i < list.length(); i++) {
            DataObject c = list.getObject(i);
            out.add(c);
            c.optArray("components").ifPresent(sub -> components(sub, out));
            c.optObject("component").ifPresent(sub -> components(DataArray.empty().add(sub), out));
        }
        return out;
    }

    /** Gives components without an id the next free number, as Discord does. */
    private static void numbered(DataArray comps) {
        int n = 0;
        for (DataObject comp : components(comps, new ArrayList<>())) n = Math.max(n, comp.getInt("id", 0));
        for (DataObject comp : components(comps, new ArrayList<>())) if (!comp.hasKey("id")) comp.put("id", ++n);
    }

    /** Stores a new message in c and tells the gateway; components get their numeric ids as Discord gives them. */
    private DataObject post(Channel c, User author, DataObject body, int type) {
        DataArray embeds = body.optArray("embeds").orElseGet(DataArray::empty), comps = body.optArray("components").orElseGet(DataArray::empty);
        // Content longer than 2000 characters is stored as sent; Discord rejects it with a 400.
        String content = body.getString("content", "");
        if (content.isEmpty() && embeds.isEmpty() && comps.isEmpty()) throw new Fail(400, 50006, "Cannot send an empty message");
        numbered(comps);
        for (int i = 0; i < embeds.length(); i++) embeds.getObject(i).put("type", "rich");
        long id = snowflake();
        DataObject msg = DataObject.empty().put("id", Long.toUnsignedString(id)).put("type", type).put("channel_id", Long.toUnsignedString(c.id()))
                .put("author", json(author)).put("content", content).put("timestamp", time((id >>> 22) + EPOCH)).put("edited_timestamp", null)
                .put("tts", false).put("mention_everyone", false).put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty())
                .put("attachments", DataArray.empty()).put("embeds", embeds).put("components", comps).put("pinned", false)
                .put("flags", body.getInt("flags", 0));
        if ((body.getInt("flags", 0) & 64) != 0) return msg;
        messages.computeIfAbsent(c.id(), k -> new ArrayList<>()).add(msg);
        if (type != 20) main.print("[" + (c.dmUser() != 0 ? c.name() : "#" + c.name()) + "] " + author.name() + ": " + Main.describe(msg));
        DataObject event = DataObject.fromJson(msg.toJson());
        if (c.dmUser() == 0) event.put("guild_id", Long.toUnsignedString(guildId)).put("member", member(author).remove("user"));
        gateway.dispatch("MESSAGE_CREATE", event, c.dmUser() == 0 ? GUILD_MESSAGES : DIRECT_MESSAGES, c.dmUser() == 0 && author != bot);
        return msg;
    }

    // ---- console actions ----

    void say(String userName, String channelName, String text) {
        User u = named(userName);
        Channel c = channelName.equals("dm") ? dm(u) : channel(channelName);
        if (c == null) throw new IllegalArgumentException("no such channel: " + channelName + " (chat, logs, dm)");
        post(c, u, DataObject.empty().put("content", text), 0);
    }

    void slash(String userName, String name, List<String> args) {
        User u = named(userName);
        DataObject cmd = commands.get(name);
        if (cmd == null) throw new IllegalArgumentException("no command /" + name + " is registered (" + String.join(", ", commands.keySet()) + ")");
        Map<String, String> given = new LinkedHashMap<>();
        String last = null;
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) given.put(last = a.substring(0, eq), a.substring(eq + 1));
            else if (last != null) given.put(last, given.get(last) + " " + a);
            else throw new IllegalArgumentException("options are name=value: " + a);
        }
        DataArray defs = cmd.optArray("options").orElseGet(DataArray::empty), opts = DataArray.empty();
        for (int i = 0; i < defs.length(); i++) {
            DataObject def = defs.getObject(i);
            String key = def.getString("name"), value = given.remove(key);
            if (value == null) {
                if (def.getBoolean("required")) throw new IllegalArgumentException("/" + name + " needs " + key + "=...");
                continue;
            }
            int type = def.getInt("type");
            Object v = value;
            try {
                if (type == 4) v = Long.parseLong(value);
                else if (type == 10) v = Double.parseDouble(value);
                else if (type == 5) v = Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(key + " must be a number");
            }
            opts.add(DataObject.empty().put("name", key).put("type", type).put("value", v));
        }
        if (!given.isEmpty()) throw new IllegalArgumentException("/" + name + " has no option " + given.keySet());
        main.print("[#chat] " + u.name() + " used /" + name + " " + String.join(" ", args));
        interact(2, u, channel("chat"), DataObject.empty().put("id", cmd.getString("id")).put("name", name).put("type", 1)
                .put("guild_id", Long.toUnsignedString(guildId)).put("options", opts), null);
    }

    void click(String userName, String customId) {
        User u = named(userName);
        for (Channel c : List.of(dm(u), channel("chat"), channel("logs"))) {
            List<DataObject> kept = messages.getOrDefault(c.id(), List.of());
            for (int i = kept.size() - 1; i >= 0; i--) {
                for (DataObject comp : components(kept.get(i).getArray("components"), new ArrayList<>())) {
                    if (comp.getInt("type") != 2 || !customId.equals(comp.getString("custom_id", null))) continue;
                    if (comp.getBoolean("disabled")) throw new IllegalArgumentException("that button is disabled");
                    main.print("[" + (c.dmUser() != 0 ? c.name() : "#" + c.name()) + "] " + u.name() + " clicked " + customId);
                    interact(3, u, c, DataObject.empty().put("custom_id", customId).put("component_type", 2).put("id", comp.getInt("id")), kept.get(i));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no button " + customId + " in a message " + userName + " can see");
    }

    void modal(String userName, String customId, List<String> fields) {
        User u = named(userName);
        OpenModal open = modals.get(u.id());
        if (open == null || !open.modal().getString("custom_id").equals(customId)) throw new IllegalArgumentException("no modal " + customId + " is open for " + userName);
        Map<String, String> values = new HashMap<>();
        for (String f : fields) values.put(f.substring(0, Math.max(0, f.indexOf('='))), f.substring(f.indexOf('=') + 1));
        DataArray comps = DataArray.fromJson(open.modal().getArray("components").toString());
        for (DataObject c : components(comps, new ArrayList<>())) {
            if (c.getInt("type") != 4) continue;
            String key = c.getString("custom_id"), v = values.getOrDefault(key, "");
            if (v.isEmpty() && c.getBoolean("required", true) || v.length() < c.getInt("min_length", 0) || v.length() > c.getInt("max_length", 4000))
                throw new IllegalArgumentException("the field " + key + " takes " + c.getInt("min_length", 0) + "-" + c.getInt("max_length", 4000) + " characters");
            c.put("value", v);
        }
        modals.remove(u.id());
        main.print("[" + (open.channel().dmUser() != 0 ? open.channel().name() : "#" + open.channel().name()) + "] " + u.name() + " submitted " + customId + " " + String.join(" ", fields));
        interact(5, u, open.channel(), DataObject.empty().put("custom_id", customId).put("components", comps), null);
    }

    private void interact(int type, User u, Channel c, DataObject data, DataObject message) {
        Interaction it = new Interaction(snowflake(), type, "standin." + UUID.randomUUID(), u, c, new boolean[1]);
        interactions.put(it.id(), it);
        DataObject o = DataObject.empty().put("id", Long.toUnsignedString(it.id())).put("application_id", Long.toUnsignedString(appId)).put("type", type)
                .put("data", data).put("token", it.token()).put("version", 1).put("locale", "en-US").put("entitlements", DataArray.empty())
                .put("attachment_size_limit", 10485760).put("app_permissions", Long.toString(perms(bot))).put("channel_id", Long.toUnsignedString(c.id()))
                .put("channel", json(c)).put("authorizing_integration_owners", DataObject.empty().put("0", c.dmUser() == 0 ? Long.toUnsignedString(guildId) : "0"));
        if (message != null) o.put("message", message);
        if (c.dmUser() != 0) o.put("user", json(u)).put("context", 1);
        else o.put("guild_id", Long.toUnsignedString(guildId)).put("guild_locale", "en-US").put("context", 0)
                .put("guild", DataObject.empty().put("id", Long.toUnsignedString(guildId)).put("locale", "en-US").put("features", DataArray.empty()))
                .put("member", member(u).put("permissions", Long.toString(perms(u))));
        gateway.dispatch("INTERACTION_CREATE", o, 0, false);
    }

    // ---- REST ----

    static final class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization"), path = ex.getRequestURI().getPath().substring("/api/v10/".length());
            // Any header that starts with "Bot " and is longer than that prefix is accepted
            // without checking the token, where Discord answers 401 to an invalid one.
            if (!path.equals("gateway") && (auth == null || !auth.startsWith("Bot ") || auth.length() < 5)) throw new Fail(401, 0, "401: Unauthorized");
            byte[] in = ex.getRequestBody().readAllBytes();
            String[] p = path.split("/");
            synchronized (this) {
                out = route(ex.getRequestMethod() + " " + p[0], p, in);
            }
            if (out == null) status = 204;
        } catch (Fail f) {
            status = f.status;
            out = DataObject.empty().put("message", f.getMessage()).put("code", f.code);
        } catch (RuntimeException e) {
            status = 400;
            out = DataObject.empty().put("message", "Invalid Form Body: " + e.getMessage()).put("code", 50035);
        }
        byte[] body = out == null ? new byte[0] : out.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // No X-RateLimit headers are sent and never a 429, unlike Discord, which returns both when
        // a bucket is exhausted.
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, status == 204 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Object route(String route, String[] p, byte[] in) {
        int n = p.length;
        switch (route) {
            case "GET gateway" -> {
                if (n == 1) return DataObject.empty().put("url", gateway.url());
            }
            case "GET users" -> {
                if (n == 2 && p[1].equals("@me")) return json(bot).put("verified", true).put("mfa_enabled", false).put("locale", "en-US");
                User u = n == 2 ? user(parse(p[1])) : null;
                if (u == null) throw new Fail(404, 10013, "Unknown User");
                return json(u);
            }
            case "POST users" -> {
                if (n == 3 && p[1].equals("@me") && p[2].equals("channels")) {
                    User u = user(parse(DataObject.fromJson(in).getString("recipient_id")));
                    if (u == null || u.bot()) throw new Fail(400, 50007, "Cannot send messages to this user");
                    return json(dm(u));
                }
            }
            case "POST channels" -> {
                if (n == 3 && p[2].equals("messages")) {
                    Channel c = channels.get(parse(p[1]));
                    if (c == null) throw new Fail(404, 10003, "Unknown Channel");
                    // The body is parsed as JSON only, so a multipart/form-data upload with
                    // attachments ends as a 400 here, while Discord accepts it.
                    return post(c, bot, DataObject.fromJson(in), 0);
                }
            }
            case "GET applications", "PUT applications", "DELETE applications" -> {
                if (n >= 5 && p[2].equals("guilds") && p[4].equals("commands")) {
                    if (parse(p[1]) != appId || parse(p[3]) != guildId) throw new Fail(403, 50001, "Missing Access");
                    return commands(route.substring(0, route.indexOf(' ')), n == 6 ? p[5] : null, in);
                }
            }
            case "POST interactions" -> {
                if (n == 4 && p[3].equals("callback")) return callback(p[1], p[2], DataObject.fromJson(in));
            }
            default -> { }
        }
        // Every other method and path, for example editing or deleting a message, gets 404 here
        // although Discord serves it.
        throw new Fail(404, 0, "404: Not Found");
    }

    private static long parse(String id) {
        try {
            return Long.parseUnsignedLong(id);
        } catch (NumberFormatException e) {
            throw new Fail(404, 0, "404: Not Found");
        }
    }

    private Object commands(String method, String id, byte[] in) {
        if (method.equals("PUT") && id == null) {
            DataArray list = DataArray.fromJson(new String(in, java.nio.charset.StandardCharsets.UTF_8));
            Map<String, DataObject> next = new LinkedHashMap<>();
            // Names and options are taken without Discord's validation, such as lowercase names of
            // 1 to 32 characters, so a definition Discord would reject with 400 is accepted.
            for (int i = 0; i < list.length(); i++) {
                DataObject c = list.getObject(i), old = commands.get(c.getString("name"));
                next.put(c.getString("name"), c.put("id", old != null ? old.getString("id") : Long.toUnsignedString(snowflake()))
                        .put("application_id", Long.toUnsignedString(appId)).put("guild_id", Long.toUnsignedString(guildId))
                        .put("version", Long.toUnsignedString(snowflake())).put("type", c.getInt("type", 1)).put("nsfw", c.getBoolean("nsfw")));
            }
            commands.clear();
            commands.putAll(next);
            main.print("[commands] " + GUILD_NAME + " has " + commands.size() + ": /" + String.join(" /", commands.keySet()));
        } else if (method.equals("DELETE") && id != null) {
            DataObject c = commands.values().stream().filter(x -> x.getString("id").equals(id)).findFirst().orElseThrow(() -> new Fail(404, 10063, "Unknown application command"));
            commands.remove(c.getString("name"));
            main.print("[commands] deleted /" + c.getString("name"));
            return null;
        } else if (!method.equals("GET") || id != null) {
            throw new Fail(405, 0, "405: Method Not Allowed");
        }
        DataArray all = DataArray.empty();
        commands.values().forEach(all::add);
        return all;
    }

    private Object callback(String id, String token, DataObject body) {
        Interaction it = interactions.get(parse(id));
        if (it == null || !it.token().equals(token)) throw new Fail(404, 10062, "Unknown interaction");
        // Interactions never expire here; Discord drops the token if the first response comes
        // later than three seconds.
        if (it.answered()[0]) throw new Fail(400, 40060, "Interaction has already been acknowledged.");
        int type = body.getInt("type");
        DataObject data = body.optObject("data").orElseGet(DataObject::empty), resource = DataObject.empty().put("type", type);
        boolean ephemeral = (data.getInt("flags", 0) & 64) != 0;
        String who = it.user().name();
        if (type == 4) {
            DataObject msg = post(it.channel(), bot, data, 20);
            main.print("[reply to " + who + (ephemeral ? ", ephemeral] " : "] ") + Main.describe(msg));
            resource.put("message", msg);
        } else if (type == 9) {
            numbered(data.getArray("components"));
            modals.put(it.user().id(), new OpenModal(data, it.channel()));
            StringBuilder fields = new StringBuilder();
            for (DataObject c : components(data.getArray("components"), new ArrayList<>())) if (c.getInt("type") == 4) fields.append(' ').append(c.getString("custom_id"));
            main.print("[modal to " + who + "] " + data.getString("custom_id") + " \"" + data.getString("title") + "\" fields:" + fields);
        } else {
            // Deferred replies (type 5), deferred updates (type 6) and message updates (type 7),
            // which Discord accepts, are refused here.
            throw new Fail(400, 50035, "Invalid Form Body: callback type " + type + " is not served by this stand-in");
        }
        it.answered()[0] = true;
        return DataObject.empty().put("interaction", DataObject.empty().put("id", id).put("type", it.type()).put("response_message_ephemeral", ephemeral)
                .put("response_message_loading", false).put("response_message_id", resource.optObject("message").map(m -> m.getString("id")).orElse(null)))
                .put("resource", resource);
    }
}
