// Stand-in for Minecraft's dedicated server, doing the host's part: it loads the mods in ./mods as Fabric does,
// fires the command registration and server events, and runs console commands read from standard input.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

public class MinecraftServer {
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));

    /** Runs the task on the server thread. */
    public void execute(Runnable task) {
        // Every task is queued here, even one submitted from the server thread itself, whereas
        // Minecraft's server runs such a task at once instead of queuing it.
        serverThread.execute(task);
    }

    public static void main(String[] args) throws Exception {
        var jars = new File("mods").listFiles((dir, name) -> name.endsWith(".jar"));
        for (var jar : jars == null ? new File[0] : jars) {
            try (var file = new JarFile(jar)) {
                var modJson = file.getEntry("fabric.mod.json");
                if (modJson == null) continue;
                var json = JsonParser.parseReader(new InputStreamReader(file.getInputStream(modJson), StandardCharsets.UTF_8)).getAsJsonObject();
                // Each jar gets its own class loader, so one mod cannot see another mod's classes,
                // unlike Fabric, which loads all mods through one shared loader.
                var loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, MinecraftServer.class.getClassLoader());
                System.out.println("Loading " + json.get("id").getAsString() + " from " + jar);
                for (var entrypoint : json.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    ((ModInitializer) loader.loadClass(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
                }
            }
        }

        var server = new MinecraftServer();
        var dispatcher = new CommandDispatcher<class_2168>();
        var console = new class_2168(server, message -> System.out.println(message.getString()));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() { }, class_2170.class_5364.DEDICATED);
        server.execute(() -> ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server));
        server.execute(() -> System.out.println("Done! Type a command, a command followed by Tab to complete it, or stop."));

        var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            String command = line.startsWith("/") ? line.substring(1) : line;
            server.execute(() -> {
                try {
                    if (command.endsWith("\t")) {
                        var completions = dispatcher.getCompletionSuggestions(command.substring(0, command.length() - 1), console);
                        System.out.println(String.join("  ", completions.join().getList()));
                    } else {
                        dispatcher.execute(command.strip(), console);
                    }
                } catch (CommandSyntaxException e) {
                    System.out.println(e.getMessage());
                }
            });
        }
        server.execute(() -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server));
        server.serverThread.shutdown();
        server.serverThread.awaitTermination(1, TimeUnit.MINUTES);
        System.exit(0);
    }
}
