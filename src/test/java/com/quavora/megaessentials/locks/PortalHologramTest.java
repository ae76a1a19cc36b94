package com.quavora.megaessentials.locks;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Main;

// Issue 15: the holograms of a portal lit while a dimension is locked.
class PortalHologramTest {
    @TempDir File dir;
    Main s;

    @AfterEach void down() { if (s != null) s.stop(); }

    // nether locked (and the end when asked) for 2h, the tick every 5 s; Alice lights a nether portal at 3 65 3
    void boot(boolean endToo) throws Exception {
        File f = new File(dir, "plugins/MegaEssentialsLite/config.yml");
        f.getParentFile().mkdirs();
        // The config is written before start so the first load reads it; the YAML indentation sets
        // the nesting.
        Files.writeString(f.toPath(), "dimension-locks:\n  update-seconds: 5\n  nether:\n    enabled: true\n    duration-hours: 2\n"
                + "  end:\n    enabled: " + endToo + "\n    duration-hours: 2\n");
        s = Main.start(dir);
        s.run("join Alice");
        s.run("place Alice 3 65 3 NETHER_PORTAL");
    }

    // the lines shown at x (the portal's at 3.5, the fixed holograms' at 0), top first
    List<String> lines(double x) {
        // Exact double equality works because the portal's holograms sit at 3.5 and the fixed ones
        // at 0.
        return Bukkit.getWorld("world").getEntitiesByClass(TextDisplay.class).stream().filter(t -> t.getLocation().getX() == x)
                .sorted(Comparator.comparingDouble(t -> -t.getLocation().getY()))
                .map(t -> PlainTextComponentSerializer.plainText().serialize(t.text())).toList();
    }

    @Test void aNetherPortalShowsOnlyTheNetherLinesFirstOnTop() throws Exception {
        boot(true);
        List<String> portal = lines(3.5);
        // The end is locked too, yet the nether portal shows only the two nether lines.
        assertEquals(2, portal.size(), portal.toString());
        assertEquals("The Nether is locked", portal.get(0));
        // A 2h lock read just after boot shows 1h 59m.
        assertTrue(portal.get(1).startsWith("Opens in 1h 59m"), portal.toString());
    }

    @Test void thePortalLinesFollowTheLockAndGoWithIt() throws Exception {
        boot(false);
        s.run("/dimensionlock nether until 2099-01-01 00:00");
        // Six seconds passes the 5-second update tick, so the holograms have refreshed.
        s.run("wait 6");
        // The portal's countdown line must match the fixed hologram's countdown line.
        assertEquals(lines(0).get(1), lines(3.5).get(1));
        s.run("/dimensionlock nether off");
        s.run("wait 6");
        // Turning the lock off removes both sets of holograms.
        assertEquals(List.of(), lines(0));
        assertEquals(List.of(), lines(3.5));
    }
}
