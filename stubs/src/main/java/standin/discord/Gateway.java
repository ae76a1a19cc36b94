// Stand-in of Discord's gateway (WebSocket, JSON, zlib-stream): HELLO, IDENTIFY/READY/GUILD_CREATE, heartbeats, presence, dispatches.
package standin.discord;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.Deflater;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class Gateway extends WebSocketServer {
    /** One connection: its zlib-stream (null: plain text frames), sequence, intents and whether it identified. */
    private static final class Session {
        final Deflater zlib;
        int seq;
        long intents;
        boolean ready;

        Session(boolean compress) {
            zlib = compress ? new Deflater() : null;
        }
    }

    private final Main main;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private String presence = "";

    Gateway(Main main, String host) {
        super(new InetSocketAddress(host, 0));
        this.main = main;
        setReuseAddr(true);
    }

    void begin() throws InterruptedException {
        start();
        started.await();
    }

    void end() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    String url() {
        return "ws://" + getAddress().getHostString() + ":" + getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session s = new Session(handshake.getResourceDescriptor().contains("compress=zlib-stream"));
        sessions.put(conn, s);
        send(conn, s, DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)));
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session s = sessions.get(conn);
        DataObject msg = DataObject.fromJson(text);
        switch (msg.getInt("op", -1)) {
            case 1 -> send(conn, s, DataObject.empty().put("op", 11));
            case 2 -> identify(conn, s, msg.getObject("d"));
            case 3 -> presence(msg.getObject("d"));
            // A RESUME is always answered with Invalid Session (op 9, d false), so the client has
            // to identify again; Discord instead replays the missed events and sends RESUMED.
            case 6 -> send(conn, s, DataObject.empty().put("op", 9).put("d", false));
            // Unknown opcodes are silently ignored here, whereas Discord closes the connection
            // with code 4001.
            default -> { }
        }
    }

    private void identify(WebSocket conn, Session s, DataObject d) {
        Api api = main.api;
        d.optObject("presence").ifPresent(this::presence);
        synchronized (api) {
            // The IDENTIFY token is never read, so any token logs in as MegaBot; Discord closes
            // the connection with code 4004 when authentication fails.
            s.intents = d.getLong("intents", 0);
            DataObject ready = DataObject.empty().put("v", 10).put("user", api.json(api.users.get("MegaBot")).put("verified", true).put("mfa_enabled", false))
                    .put("guilds", DataArray.empty().add(DataObject.empty().put("id", Long.toUnsignedString(api.guildId)).put("unavailable", true)))
                    .put("session_id", Long.toHexString(api.snowflake())).put("resume_gateway_url", url()).put("private_channels", DataArray.empty())
                    .put("relationships", DataArray.empty()).put("presences", DataArray.empty()).put("shard", DataArray.empty().add(0).add(1))
                    .put("application", DataObject.empty().put("id", Long.toUnsignedString(api.appId)).put("flags", 0));
            send(conn, s, DataObject.empty().put("op", 0).put("t", "READY").put("d", ready));
            s.ready = true;
            main.print("[gateway] MegaBot logged in (intents " + s.intents + ")");
            if ((s.intents & Api.GUILDS) != 0) send(conn, s, DataObject.empty().put("op", 0).put("t", "GUILD_CREATE").put("d", api.guild()));
        }
    }

    private void presence(DataObject d) {
        StringBuilder b = new StringBuilder(d.getString("status", "online"));
        DataArray acts = d.optArray("activities").orElseGet(DataArray::empty);
        String[] kinds = {"playing", "streaming", "listening to", "watching", "custom", "competing in"};
        for (int i = 0; i < acts.length(); i++) {
            int type = acts.getObject(i).getInt("type", 0);
            b.append(", ").append(type >= 0 && type < kinds.length ? kinds[type] : "type " + type).append(" \"").append(acts.getObject(i).getString("name", "")).append('"');
        }
        synchronized (this) {
            if (b.toString().equals(presence)) return;
            presence = b.toString();
        }
        main.print("[presence] " + presence);
    }

    /** Sends an event to every identified session that asked for intent (0: always); content stays only with MESSAGE_CONTENT when privileged. */
    void dispatch(String type, DataObject d, int intent, boolean privileged) {
        sessions.forEach((conn, s) -> {
            if (!s.ready || intent != 0 && (s.intents & intent) == 0) return;
            DataObject copy = privileged && (s.intents & Api.MESSAGE_CONTENT) == 0 ? DataObject.fromJson(d.toJson()).put("content", "") : d;
            send(conn, s, DataObject.empty().put("op", 0).put("t", type).put("d", copy));
        });
    }

    private void send(WebSocket conn, Session s, DataObject payload) {
        synchronized (s) {
            if (payload.getInt("op") == 0) payload.put("s", ++s.seq);
            byte[] json = payload.toJson();
            if (!conn.isOpen()) return;
            if (s.zlib == null) {
                conn.send(new String(json, java.nio.charset.StandardCharsets.UTF_8));
                return;
            }
            s.zlib.setInput(json);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            do {
                n = s.zlib.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
                out.write(buf, 0, n);
            } while (n == buf.length);
            conn.send(out.toByteArray());
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = sessions.remove(conn);
        if (s != null && s.zlib != null) synchronized (s) { s.zlib.end(); }
        if (s != null && s.ready) main.print("[gateway] MegaBot disconnected (" + code + ")");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) started.countDown();
        main.print("[gateway] error: " + ex);
    }
}
