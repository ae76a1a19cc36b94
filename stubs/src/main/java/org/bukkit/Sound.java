// Stand-in of the Paper API (org.bukkit.Sound), written from this plug-in's calls.
package org.bukkit;

public interface Sound {
    Sound ENTITY_EXPERIENCE_ORB_PICKUP = () -> "ENTITY_EXPERIENCE_ORB_PICKUP";
    Sound ENTITY_PLAYER_LEVELUP = () -> "ENTITY_PLAYER_LEVELUP";
    Sound BLOCK_NOTE_BLOCK_PLING = () -> "BLOCK_NOTE_BLOCK_PLING";
    Sound BLOCK_NOTE_BLOCK_BELL = () -> "BLOCK_NOTE_BLOCK_BELL";
    Sound UI_BUTTON_CLICK = () -> "UI_BUTTON_CLICK";
    Sound ENTITY_ENDERMAN_TELEPORT = () -> "ENTITY_ENDERMAN_TELEPORT";
    Sound ENTITY_VILLAGER_NO = () -> "ENTITY_VILLAGER_NO";

    @Deprecated
    String name();

    @Deprecated
    static Sound valueOf(String name) {
        try {
            // Only the seven names declared here resolve; the real API knows every game sound.
            return (Sound) Sound.class.getField(name).get(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalArgumentException("No sound named " + name);
        }
    }
}
