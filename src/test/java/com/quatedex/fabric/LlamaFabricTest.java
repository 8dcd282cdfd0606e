/*
 * Drives the mod end to end the way the host does, on the stubbed Fabric and Minecraft classes.
 * The mod is initialised, its commands are registered, the server start fires, and then commands
 * are typed into a dispatcher whose replies are collected as plain text. Setup removes the config
 * and the models folder so the mod writes its defaults, then adds a small generated GGUF model, a
 * .gguf file that is not a model and a .txt file. The model and the settings are shared,
 * process-wide state, so each test loads the tiny model when it needs one and restores the
 * settings it changes. Replies from background tasks are polled for by their prefix.
 */
package com.quatedex.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.quatedex.LlamaConfig;
import com.quatedex.QuateDex;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each job, through the mod as the host starts it; the game folder is target/. */
class LlamaFabricTest {

    static final Path config = Path.of("config", "quatedex.json");
    static final Path models = Path.of("models");
    /**
     * Replies from loads and generations arrive from pool threads while the test thread reads this
     * list, hence a thread-safe list.
     */
    static final List<String> messages = new CopyOnWriteArrayList<>();
    static final MinecraftServer server = new MinecraftServer();
    /**
     * Every message sent to this source ends up in messages as plain text.
     */
    static final class_2168 source = new class_2168(server, message -> messages.add(message.getString()));
    /**
     * Replaced by each startMod, so commands go to the trees from the latest start.
     */
    static CommandDispatcher<class_2168> dispatcher;
    /**
     * Read before any test file is added, so it holds exactly what the mod wrote when no config
     * existed.
     */
    static String configWrittenAtStart;

    @BeforeAll
    static void start() throws Exception {
        // The config must be absent so that the mod writes its defaults. listFiles gives null when
        // the folder is missing, and the folder is emptied first because deleteIfExists fails on a
        // non-empty directory.
        Files.deleteIfExists(config);
        var left = models.toFile().listFiles();
        for (var file : left == null ? new File[0] : left) file.delete();
        Files.deleteIfExists(models);
        // Nothing here creates models/ before the files are written, so starting the mod must
        // create it.
        startMod();
        configWrittenAtStart = Files.readString(config);
        writeTinyModel(models.resolve("tiny.gguf"));
        // This text is 11 bytes long, which is the size the list test expects.
        Files.writeString(models.resolve("bad.gguf"), "not a model");
        Files.writeString(models.resolve("notes.txt"), "not a model either");
    }

    /** Starts the mod as the host does: its entrypoint, a fresh dispatcher, then the server start. */
    static void startMod() {
        new LlamaFabric().onInitialize();
        dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, class_2170.class_5364.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }

    static String run(String command) throws Exception {
        // Cleared first so the returned text holds only this command's direct replies. A
        // background reply that comes later stays in the list for await to find.
        messages.clear();
        dispatcher.execute(command, source);
        return String.join("\n", messages);
    }

    /** Waits for the message that a background task sends back, and returns it. */
    static String await(String prefix) throws InterruptedException {
        // 600 polls of 100 ms give a background task about a minute.
        for (int i = 0; i < 600; i++) {
            // Any message in the list counts, including one that arrived before the wait began.
            for (var message : messages) if (message.startsWith(prefix)) return message;
            Thread.sleep(100);
        }
        // fail always throws; its generic return type lets this line be a return.
        return fail("No message starting with " + prefix + " in " + messages);
    }

    static void loadTiny() throws Exception {
        // Loads only when needed, because an earlier test may have left the model loaded or
        // unloaded it.
        if (!QuateDex.isModelLoaded()) {
            run("model load tiny.gguf");
            await("✅ Model loaded: tiny.gguf");
        }
    }

    @Test
    void startWritesTheDefaultConfigAndReadsAPresentOne() throws Exception {
        var defaults = JsonParser.parseString(configWrittenAtStart).getAsJsonObject();
        assertEquals("", defaults.get("modelPath").getAsString());
        assertEquals(2048, defaults.get("contextSize").getAsInt());
        assertEquals(0, defaults.get("gpuLayers").getAsInt());
        assertEquals(256, defaults.get("maxTokens").getAsInt());
        assertEquals(0.7, defaults.get("temperature").getAsDouble());
        assertEquals("", defaults.get("systemPrompt").getAsString());
        assertEquals("AUTO", defaults.get("gpuBackend").getAsString());

        // A partial file: the keys it names are read, and a null systemPrompt reads back as an
        // empty string.
        Files.writeString(config, "{\"contextSize\": 512, \"temperature\": 0.2, \"systemPrompt\": null}");
        startMod();
        assertEquals(512, LlamaConfig.contextSize);
        assertEquals(0.2, LlamaConfig.temperature);
        assertEquals("", LlamaConfig.systemPrompt);
        // Resets the file and restarts so that the values written above are not what later starts
        // read.
        Files.writeString(config, "{}");
        startMod();
    }

    @Test
    void modelListShowsTheGgufFilesOrSaysThereAreNone() throws Exception {
        var list = run("model list");
        // bad.gguf shows its 11 bytes. notes.txt must not appear, because only .gguf names are
        // listed.
        assertTrue(list.contains("🦙 bad.gguf (11 B)"), list);
        assertTrue(list.contains("🦙 tiny.gguf ("), list);
        assertFalse(list.contains("notes.txt"), list);
        assertEquals(list, run("model"));

        var moved = Path.of("models.moved");
        // Puts an empty folder in place of the real one. The finally block restores the real one
        // so that later tests still find the files.
        Files.move(models, moved);
        try {
            Files.createDirectory(models);
            assertTrue(run("model").contains("No .gguf files found!"));
        } finally {
            Files.delete(models);
            Files.move(moved, models);
        }
    }

    @Test
    void modelLoadRefusesOtherFilesReportsFailuresAndLoads() throws Exception {
        // Refusals come back at once in run's output. A real load attempt answers later from a
        // background task, hence await.
        assertTrue(run("model load notes.txt").contains("❌ Only .gguf model files are supported!"));
        assertTrue(run("model load missing.gguf").contains("❌ Model not found: missing.gguf"));
        // bad.gguf passes the name and existence checks and fails only when the model loads.
        run("model load bad.gguf");
        await("❌ Failed: ");
        assertFalse(QuateDex.isModelLoaded());
        run("model load tiny.gguf");
        await("✅ Model loaded: tiny.gguf");
        assertTrue(QuateDex.isModelLoaded());
    }

    @Test
    void modelLoadCompletesTheMatchingGgufNames() throws Exception {
        // Of the three files only tiny.gguf starts with "ti".
        assertEquals(List.of("tiny.gguf"), dispatcher.getCompletionSuggestions("model load ti", source).join().getList());
    }

    @Test
    void modelUnloadFreesTheModelOrWarns() throws Exception {
        loadTiny();
        assertTrue(run("model unload").contains("✅ Model unloaded."));
        assertFalse(QuateDex.isModelLoaded());
        // The second unload finds no model and takes the warning branch.
        assertTrue(run("model unload").contains("⚠ No model is currently loaded."));
    }

    @Test
    void modelStatusShowsTheModelAndTheConfig() throws Exception {
        loadTiny();
        var status = run("model status");
        for (var line : List.of("Model loaded: Yes ✅", "Active model: tiny.gguf", "Context size: " + LlamaConfig.contextSize,
                "GPU layers: 0", "Max tokens: " + LlamaConfig.maxTokens, "Temperature: " + LlamaConfig.temperature, "Models in folder: 2")) {
            assertTrue(status.contains(line), status);
        }
    }

    @Test
    void askRepliesWithinMaxTokensOrReportsFailuresOrRefusesWithoutAModel() throws Exception {
        loadTiny();
        // Shared static state, so it is restored in finally. The length check below relies on each
        // token decoding to at most one character, as in the single-character vocabulary written
        // below.
        LlamaConfig.maxTokens = 8;
        try {
            run("llama ask hello");
            var reply = await("🦙 Llama: ").substring("🦙 Llama: ".length());
            assertTrue(reply.length() <= 8, reply);
        } finally {
            LlamaConfig.maxTokens = 256;
        }

        // Holding the QuateDex lock makes the generation task wait behind the unload, which
        // re-enters the lock on this thread. When the task finally gets the lock the model is
        // gone, so it reports the "No model loaded" failure.
        synchronized (QuateDex.class) {
            run("llama ask hello");
            run("model unload");
        }
        assertEquals("❌ Failed: No model loaded", await("❌ Failed: "));
        // With no model the command refuses at once, before any task starts.
        assertTrue(run("llama ask hello").contains("❌ No model loaded! Use /model load <filename> first."));
    }

    @Test
    void chatRepliesWithASystemPromptSetOrReportsFailures() throws Exception {
        loadTiny();
        run("llama system Be brief");
        run("llama chat hi");
        await("🦙 Llama: ");
        synchronized (QuateDex.class) {
            run("llama chat hi");
            run("model unload");
        }
        assertEquals("❌ Failed: No model loaded", await("❌ Failed: "));
    }

    @Test
    void systemPromptIsShownSetAndKeptAcrossARestart() throws Exception {
        // Cleared in memory only; the config file is left as it is.
        LlamaConfig.systemPrompt = "";
        assertTrue(run("llama system").contains("ℹ System prompt is currently empty."));
        assertTrue(run("llama system Be brief").contains("✅ System prompt updated to: Be brief"));
        // Cleared in memory again, so after the restart "Be brief" can only come from the config
        // file that the set command saved.
        LlamaConfig.systemPrompt = "";
        startMod();
        assertTrue(run("llama system").contains("ℹ Current system prompt: Be brief"));
    }

    @Test
    void llamaAndLlamaHelpListTheCommands() throws Exception {
        var help = run("llama help");
        assertTrue(help.contains("/llama ask <prompt> - Raw prompt (no system prompt)"), help);
        assertEquals(help, run("llama"));
    }

    @Test
    void serverStartLoadsTheConfiguredModelAndServerStopUnloadsIt() throws Exception {
        // Frees any model first, because the start hook skips loading when a model is already
        // loaded.
        run("model unload");
        // The path is relative to the working directory, which is the game folder.
        Files.writeString(config, "{\"modelPath\": \"models/tiny.gguf\"}");
        startMod();
        assertEquals("tiny.gguf", QuateDex.getLoadedModelName());
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        assertFalse(QuateDex.isModelLoaded());
        // Resets the config so that later starts do not load a model on their own.
        Files.writeString(config, "{}");
        startMod();
    }

    /** Writes a tiny random-weight llama model in GGUF: header, keys, tensor infos, then the F32 data, aligned to 32 bytes. */
    static void writeTinyModel(Path file) throws Exception {
        // Five special and byte tokens, then the characters 33 to 126: n = 5 + 94 = 99.
        var vocab = new ArrayList<>(List.of("<unk>", "<s>", "</s>", "<0x0A>", "\u2581"));
        for (char c = 33; c < 127; c++) vocab.add(String.valueOf(c));
        int n = vocab.size();
        var b = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        // The header: magic, version 3, 12 tensors and 13 key-value pairs. The 13 pairs are the 7
        // integer keys, 2 strings, 1 float and 3 arrays written below.
        b.put("GGUF".getBytes(StandardCharsets.US_ASCII)).putInt(3).putLong(12).putLong(13);
        String[] intKeys = {"llama.context_length", "llama.embedding_length", "llama.block_count", "llama.feed_forward_length",
            "llama.attention.head_count", "tokenizer.ggml.bos_token_id", "tokenizer.ggml.eos_token_id"};
        int[] intValues = {256, 16, 1, 32, 2, 1, 2};
        // Each pair is a length-prefixed key, value type 4 (GGUF UINT32) and the value.
        for (int i = 0; i < intKeys.length; i++) string(b, intKeys[i]).putInt(4).putInt(intValues[i]);
        // Value type 8 is a GGUF string.
        string(string(b, "general.architecture").putInt(8), "llama");
        string(string(b, "tokenizer.ggml.model").putInt(8), "llama");
        // Value type 6 is FLOAT32.
        string(b, "llama.attention.layer_norm_rms_epsilon").putInt(6).putFloat(1e-5f);
        // An array is type 9, then its element type (8 string here, 6 float and 5 int32 below) and
        // a 64-bit count of n.
        string(b, "tokenizer.ggml.tokens").putInt(9).putInt(8).putLong(n);
        vocab.forEach(token -> string(b, token));
        string(b, "tokenizer.ggml.scores").putInt(9).putInt(6).putLong(n);
        for (int i = 0; i < n; i++) b.putFloat(-i);
        string(b, "tokenizer.ggml.token_type").putInt(9).putInt(5).putLong(n);
        // llama.cpp token types: 2 unknown for <unk>, 3 control for <s> and </s>, 6 byte for
        // <0x0A>, and 1 normal for the rest.
        for (int i = 0; i < n; i++) b.putInt(i == 0 ? 2 : i < 3 ? 3 : i == 3 ? 6 : 1);

        String[] names = {"token_embd", "output_norm", "output", "blk.0.attn_norm", "blk.0.attn_q", "blk.0.attn_k", "blk.0.attn_v",
            "blk.0.attn_output", "blk.0.ffn_norm", "blk.0.ffn_gate", "blk.0.ffn_down", "blk.0.ffn_up"};
        // Sizes are listed innermost first, as GGUF stores them; token_embd {16, n} is n rows of
        // 16. The embedding width is 16, the feed-forward width 32 and the vocabulary size n.
        int[][] dims = {{16, n}, {16}, {16, n}, {16}, {16, 16}, {16, 16}, {16, 16}, {16, 16}, {16}, {16, 32}, {32, 16}, {16, 32}};
        long offset = 0;
        for (int i = 0; i < names.length; i++) {
            string(b, names[i] + ".weight").putInt(dims[i].length);
            for (int d : dims[i]) b.putLong(d);
            // Tensor type 0 is F32. The offset counts from the start of the aligned data section.
            b.putInt(0).putLong(offset);
            // token_embd takes 4 × 16 × 99 = 6336 bytes, which is 198 × 32, so the next tensor
            // starts at 6336.
            offset += 4L * Arrays.stream(dims[i]).reduce(1, (x, y) -> x * y); // a multiple of 32 for each of these
        }
        // Rounds up to the next multiple of 32, GGUF's default alignment. The skipped bytes stay
        // zero because allocate zero-fills the buffer.
        b.position((b.position() + 31) / 32 * 32);
        // A fixed seed makes the file the same on every run.
        var random = new Random(1);
        for (int[] d : dims) {
            // One-dimensional tensors are the norm weights, set to 1; matrices get Gaussian
            // values. This loop must follow the same order as the tensor infos, because their
            // offsets assume it.
            for (int i = Arrays.stream(d).reduce(1, (x, y) -> x * y); i > 0; i--) b.putFloat(d.length == 1 ? 1 : (float) random.nextGaussian());
        }
        // Only the part of the 1 MiB buffer that was written goes to the file.
        Files.write(file, Arrays.copyOf(b.array(), b.position()));
    }

    static ByteBuffer string(ByteBuffer b, String s) {
        var bytes = s.getBytes(StandardCharsets.UTF_8);
        // A GGUF string is a 64-bit byte length followed by the UTF-8 bytes, with no terminator.
        // Returning the buffer lets calls chain.
        return b.putLong(bytes.length).put(bytes);
    }
}
