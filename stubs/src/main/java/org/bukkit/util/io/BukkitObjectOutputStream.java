// Stand-in of Bukkit's BukkitObjectOutputStream: writes ConfigurationSerializable objects (ItemStacks) as maps.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        return obj instanceof ConfigurationSerializable cs && !(obj instanceof java.io.Serializable) ? new Wrapper(cs) : super.replaceObject(obj);
    }
}
