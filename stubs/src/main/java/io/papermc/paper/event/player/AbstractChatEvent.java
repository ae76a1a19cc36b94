// Stand-in of Paper's AbstractChatEvent, from this plug-in's calls.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;
import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.chat.SignedMessage;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    public boolean isCancelled() { return cancel; }
    public void setCancelled(boolean cancel) { this.cancel = cancel; }
    private final Set<Audience> viewers;
    private ChatRenderer renderer;
    private Component message;
    /**
     * The original and signed messages are stored but cannot be read back. Paper's
     * AbstractChatEvent returns them from originalMessage() and signedMessage().
     */
    private final Component originalMessage;
    private final SignedMessage signedMessage;

    AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer, Component message, Component originalMessage, SignedMessage signedMessage) {
        super(player, async);
        this.viewers = viewers; this.renderer = renderer; this.message = message; this.originalMessage = originalMessage; this.signedMessage = signedMessage;
    }

    public final Set<Audience> viewers() { return viewers; }
    public final void renderer(ChatRenderer renderer) { this.renderer = renderer; }
    public final ChatRenderer renderer() { return renderer; }
    public final Component message() { return message; }
    public final void message(Component message) { this.message = message; }
}
