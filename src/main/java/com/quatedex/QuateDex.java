/*
 * Keeps one llama.cpp model, loaded through the java-llama.cpp binding, in static fields for the
 * whole process and runs text completion on it. Loading, unloading and each generation take the
 * class monitor, so a load waits for a running generation and a generation never sees a half-built
 * model. isModelLoaded and getLoadedModelName only read the volatile fields. The server-start hook
 * loads the model that LlamaConfig names and logs any failure, and the stop hook frees the model.
 */
package com.quatedex;

import com.mojang.logging.LogUtils;

import de.kherud.llama.InferenceParameters;
import de.kherud.llama.LlamaModel;
import de.kherud.llama.ModelParameters;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * The mod's shared logic: the game and models folders, and the one loaded GGUF model. Loading,
 * unloading and generating hold the class lock, so they never overlap on one model, while
 * isModelLoaded answers at once.
 */
public class QuateDex {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static volatile LlamaModel model;
    private static volatile String loadedModelName;

    /** The game runs in its folder, so that is the working directory. */
    public static File getGameDir() {
        // An empty path made absolute resolves against the user.dir property.
        return new File("").getAbsoluteFile();
    }

    public static File getModelsDir() {
        return new File(getGameDir(), "models");
    }

    public static void initialize() {
        // mkdirs returns false rather than throwing when the folder exists or cannot be made.
        getModelsDir().mkdirs();
    }

    public static synchronized void loadModel(String path, int contextSize, int gpuLayers) {
        // The lock is reentrant, so this runs under the lock already held. If the constructor
        // below throws, the old model is already closed and both fields stay null.
        unloadModel();
        model = new LlamaModel(new ModelParameters().setModel(path).setCtxSize(contextSize).setGpuLayers(gpuLayers));
        // Only the file name is kept, so models/tiny.gguf becomes tiny.gguf.
        loadedModelName = new File(path).getName();
    }

    public static boolean isModelLoaded() {
        return model != null;
    }

    public static String getLoadedModelName() {
        return loadedModelName;
    }

    public static synchronized void unloadModel() {
        if (model != null) {
            model.close();
            model = null;
            loadedModelName = null;
        }
    }

    public static CompletableFuture<String> generateAsync(String prompt, int maxTokens, float temperature) {
        // Runs on the common pool, so the caller returns at once. The model check happens only
        // after the task holds the lock, so a task queued behind an unload fails its future with
        // IllegalStateException.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (QuateDex.class) {
                if (model == null) throw new IllegalStateException("No model loaded");
                return model.complete(new InferenceParameters(prompt).setNPredict(maxTokens).setTemperature(temperature));
            }
        });
    }

    public static void onServerStarting() {
        // A repeat start keeps the model already in memory.
        if (LlamaConfig.modelPath.isEmpty() || isModelLoaded()) return;
        try {
            loadModel(LlamaConfig.modelPath, LlamaConfig.contextSize, LlamaConfig.gpuLayers);
            LOGGER.info("Loaded model {}", LlamaConfig.modelPath);
        } catch (Throwable e) {
            LOGGER.error("Failed to load model: {}", LlamaConfig.modelPath, e);
        }
    }

    public static void onServerStopping() {
        unloadModel();
    }
}
