package com.quatedex;

import com.quatedex.fabric.LlamaFabricConfig;

/**
 * The settings in use, read from and saved to config/quatedex.json by LlamaFabricConfig. The
 * defaults are those of the config file.
 */
public class LlamaConfig {

    public static String modelPath = "";
    public static int contextSize = 2048;
    public static int gpuLayers = 0;
    public static int maxTokens = 256;
    public static double temperature = 0.7;
    public static String systemPrompt = "";
    public static String gpuBackend = "AUTO";

    public static void setSystemPrompt(String prompt) {
        systemPrompt = prompt;
        LlamaFabricConfig.save();
    }
}
