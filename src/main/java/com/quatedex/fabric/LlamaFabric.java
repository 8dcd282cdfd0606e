package com.quatedex.fabric;

import com.quatedex.LlamaCommand;
import com.quatedex.QuateDex;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public class LlamaFabric implements ModInitializer {

    /**
     * Config is loaded first so LlamaConfig already holds the file's values when
     * QuateDex.initialize runs.
     */
    @Override
    public void onInitialize() {
        // Load config
        LlamaFabricConfig.load();

        // Initialize shared mod logic
        QuateDex.initialize();

        // Command registration
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Fabric may fire this callback more than once, handing over a fresh dispatcher each
            // time.
            LlamaCommand.register(dispatcher);
        });

        // Notify shared logic on server start
        ServerLifecycleEvents.SERVER_STARTING.register(server -> QuateDex.onServerStarting());

        // Notify shared logic on server stop
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> QuateDex.onServerStopping());
    }
}
