// Stand-in for Minecraft's ServerCommandSource (class_2168): who runs a command, and where its messages go.
package net.minecraft;

import java.util.function.Consumer;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final Consumer<class_2561> output;

    public class_2168(MinecraftServer server, Consumer<class_2561> output) {
        this.server = server;
        this.output = output;
    }

    public void method_45068(class_2561 message) {
        output.accept(message);
    }

    public MinecraftServer method_9211() {
        return server;
    }
}
