/*
 * Stores the shared LlamaConfig settings as pretty-printed JSON in config/quatedex.json under the
 * game directory. load copies the file's values into LlamaConfig, or creates the file from
 * LlamaConfig's current values when it does not exist. save copies LlamaConfig into a ConfigData
 * and writes it out. load sets configFile, which save reuses; save rebuilds the same path if it
 * runs first.
 */
package com.quatedex.fabric;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quatedex.LlamaConfig;
import com.quatedex.QuateDex;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class LlamaFabricConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Set by load; save falls back to the same path while this is still null.
     */
    private static File configFile;

    /**
     * Gson creates this through its no-argument constructor, so a key missing from the file keeps
     * the default shown here.
     */
    private static class ConfigData {
        String modelPath = "";
        int contextSize = 2048;
        int gpuLayers = 0;
        int maxTokens = 256;
        double temperature = 0.7;
        String systemPrompt = "";
        String gpuBackend = "AUTO";
    }

    public static void load() {
        File configDir = new File(QuateDex.getGameDir(), "config");
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        configFile = new File(configDir, "quatedex.json");

        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                ConfigData data = GSON.fromJson(reader, ConfigData.class);
                // fromJson returns null for an empty file, which leaves LlamaConfig unchanged.
                if (data != null) {
                    // An explicit JSON null on a string key would replace the default, so it is
                    // mapped back here; the numeric fields cannot be null.
                    LlamaConfig.modelPath = data.modelPath != null ? data.modelPath : "";
                    LlamaConfig.contextSize = data.contextSize;
                    LlamaConfig.gpuLayers = data.gpuLayers;
                    LlamaConfig.maxTokens = data.maxTokens;
                    LlamaConfig.temperature = data.temperature;
                    LlamaConfig.systemPrompt = data.systemPrompt != null ? data.systemPrompt : "";
                    LlamaConfig.gpuBackend = data.gpuBackend != null ? data.gpuBackend : "AUTO";
                }
            } catch (Exception e) {
                // A malformed or unreadable file is only logged, LlamaConfig keeps its earlier
                // values and the file is not rewritten.
                System.err.println("[Llama.jar] Failed to load config: " + e.getMessage());
            }
        } else {
            // First run: writes the current LlamaConfig values so a file exists to edit.
            save();
        }
    }

    public static void save() {
        if (configFile == null) {
            File configDir = new File(QuateDex.getGameDir(), "config");
            configFile = new File(configDir, "quatedex.json");
        }

        ConfigData data = new ConfigData();
        data.modelPath = LlamaConfig.modelPath;
        data.contextSize = LlamaConfig.contextSize;
        data.gpuLayers = LlamaConfig.gpuLayers;
        data.maxTokens = LlamaConfig.maxTokens;
        data.temperature = LlamaConfig.temperature;
        data.systemPrompt = LlamaConfig.systemPrompt;
        data.gpuBackend = LlamaConfig.gpuBackend;

        try (FileWriter writer = new FileWriter(configFile)) {
            GSON.toJson(data, writer);
        } catch (Exception e) {
            System.err.println("[Llama.jar] Failed to save config: " + e.getMessage());
        }
    }
}
