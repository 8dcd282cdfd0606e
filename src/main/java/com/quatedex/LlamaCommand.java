/*
 * Registers two command trees, /model and /llama, that manage a local GGUF model through QuateDex
 * and run text generation with settings read from LlamaConfig. /model lists, loads, unloads and
 * reports on the .gguf files in QuateDex.getModelsDir(). /llama sends prompts, optionally preceded
 * by the stored system prompt, and can show or change that prompt. Loading and generation run off
 * the calling thread, and their replies are handed back through source.method_9211().execute
 * before being sent. Replies are built from colored text pieces; if the click and hover events
 * cannot be built, the text is still sent without them.
 */
package com.quatedex;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import org.slf4j.Logger;

public class LlamaCommand {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Rescans the models folder on every suggestion request, so files added while running appear
     * without a restart; the sorted names from getAvailableModels become the completions for
     * /model load.
     */
    private static final SuggestionProvider<class_2168> GGUF_SUGGESTIONS = (ctx, builder) -> {
        List<String> models = getAvailableModels();
        return class_2172.method_9265(models, builder);
    };

    /**
     * Both roots end with their own executes, so a bare /model falls back to listModels and a bare
     * /llama to help. Every free-text argument uses greedyString, which takes the rest of the line
     * including spaces, so it must stay the last node on its branch; this is also what lets
     * filenames with spaces reach loadModel.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("model")
            .then(class_2170.method_9247("list")
                .executes(LlamaCommand::listModels))
            .then(class_2170.method_9247("load")
                .then(class_2170.method_9244("filename", StringArgumentType.greedyString())
                    .suggests(GGUF_SUGGESTIONS)
                    .executes(ctx -> loadModel(ctx, StringArgumentType.getString(ctx, "filename")))))
            .then(class_2170.method_9247("unload")
                .executes(LlamaCommand::unloadModel))
            .then(class_2170.method_9247("status")
                .executes(LlamaCommand::status))
            .executes(LlamaCommand::listModels));

        dispatcher.register(class_2170.method_9247("llama")
            .then(class_2170.method_9247("ask")
                .then(class_2170.method_9244("prompt", StringArgumentType.greedyString())
                    .executes(ctx -> ask(ctx, StringArgumentType.getString(ctx, "prompt")))))
            .then(class_2170.method_9247("chat")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                    .executes(ctx -> chat(ctx, StringArgumentType.getString(ctx, "message")))))
            .then(class_2170.method_9247("system")
                .then(class_2170.method_9244("prompt", StringArgumentType.greedyString())
                    .executes(ctx -> setSystemPrompt(ctx, StringArgumentType.getString(ctx, "prompt"))))
                .executes(LlamaCommand::viewSystemPrompt))
            .then(class_2170.method_9247("help")
                .executes(LlamaCommand::help))
            .executes(LlamaCommand::help));
    }

    /**
     * Returns 1 even when no models are found, since an empty folder is reported to the user
     * rather than treated as a command failure.
     */
    private static int listModels(CommandContext<class_2168> ctx) {
        var source = ctx.getSource();
        var modelsDir = QuateDex.getModelsDir();

        source.method_45068(styled("═══ Available GGUF Models ═══", class_124.field_1065));
        source.method_45068(styled("  📁 " + modelsDir.getAbsolutePath(), class_124.field_1063));
        source.method_45068(class_2561.method_43473());

        List<String> models = getAvailableModels();

        if (models.isEmpty()) {
            source.method_45068(styled("  No .gguf files found!", class_124.field_1061));
            source.method_45068(styled("  Place GGUF model files in:", class_124.field_1080));
            source.method_45068(styled("  " + modelsDir.getAbsolutePath(), class_124.field_1054));
        } else {
            for (String name : models) {
                // Sizes are read per entry from the file in the models folder, so a file removed
                // between the scan and this call reports a length of 0 and shows as "0 B".
                var f = new File(modelsDir, name);
                String size = humanFileSize(f.length());

                class_2583 modelStyle = class_2583.field_24360.method_10977(class_124.field_1075);
                var clickEvt = createSuggestCommandEvent("/model load " + name);
                // The create helpers return null when no event can be built; in that case the name
                // is still listed, just without the click or hover behavior.
                if (clickEvt != null) modelStyle = modelStyle.method_10958(clickEvt);
                var hoverEvt = createShowTextEvent(class_2561.method_43470("Click to load this model\nSize: " + size));
                if (hoverEvt != null) modelStyle = modelStyle.method_10949(hoverEvt);

                class_5250 entry = class_2561.method_43470("  🦙 ")
                    .method_10852(class_2561.method_43470(name).method_27696(modelStyle))
                    .method_10852(class_2561.method_43470(" (" + size + ")").method_27692(class_124.field_1063));
                source.method_45068(entry);
            }
            source.method_45068(class_2561.method_43473());
            source.method_45068(styled("  Click a model name or use /model load <filename>", class_124.field_1080));
        }
        source.method_45068(styled("═════════════════════════════", class_124.field_1065));
        return 1;
    }

    /**
     * Validates synchronously and returns 0 on a bad extension or a missing file, but returns 1 as
     * soon as the background load is started, before it is known whether loading succeeded. The
     * extension check is case-insensitive, so "Model.GGUF" passes.
     */
    private static int loadModel(CommandContext<class_2168> ctx, String filename) {
        var source = ctx.getSource();
        if (!filename.toLowerCase().endsWith(".gguf")) {
            source.method_45068(styled("❌ Only .gguf model files are supported!", class_124.field_1061));
            return 0;
        }
        var modelsDir = QuateDex.getModelsDir();
        var modelFile = new File(modelsDir, filename);
        if (!modelFile.exists()) {
            source.method_45068(styled("❌ Model not found: " + filename, class_124.field_1061));
            source.method_45068(styled("  Place .gguf files in: " + modelsDir.getAbsolutePath(), class_124.field_1080));
            source.method_45068(styled("  Use /model list to see available models.", class_124.field_1080));
            return 0;
        }

        String size = humanFileSize(modelFile.length());
        source.method_45068(styled("⏳ Loading " + filename + " (" + size + ")...", class_124.field_1054));

        // runAsync uses the common fork-join pool, so the possibly long QuateDex.loadModel call
        // does not block the thread that ran the command; both outcome messages are posted back
        // through method_9211().execute.
        CompletableFuture.runAsync(() -> {
            try {
                QuateDex.loadModel(modelFile.getAbsolutePath(), LlamaConfig.contextSize, LlamaConfig.gpuLayers);
                source.method_9211().execute(() -> {
                    source.method_45068(styled("✅ Model loaded: " + filename, class_124.field_1060));
                    source.method_45068(styled("  Use /llama chat <message> to start chatting!", class_124.field_1080));
                });
            } catch (Throwable e) {
                LOGGER.error("Failed to load model: {}", filename, e);
                source.method_9211().execute(() ->
                    source.method_45068(styled("❌ Failed: " + e.getMessage(), class_124.field_1061)));
            }
        });
        return 1;
    }

    /**
     * Returns 0 when nothing is loaded, so callers can tell a no-op unload from a real one.
     */
    private static int unloadModel(CommandContext<class_2168> ctx) {
        if (!QuateDex.isModelLoaded()) {
            ctx.getSource().method_45068(styled("⚠ No model is currently loaded.", class_124.field_1054));
            return 0;
        }
        QuateDex.unloadModel();
        ctx.getSource().method_45068(styled("✅ Model unloaded.", class_124.field_1060));
        return 1;
    }

    /**
     * Config values are printed as currently held in LlamaConfig; the model count comes from a
     * fresh folder scan, not from a cached list.
     */
    private static int status(CommandContext<class_2168> ctx) {
        var source = ctx.getSource();
        source.method_45068(styled("═══ Llama.jar Status ═══", class_124.field_1065));
        source.method_45068(styled("  Model loaded: ", class_124.field_1080)
            .method_10852(QuateDex.isModelLoaded()
                ? class_2561.method_43470("Yes ✅").method_27692(class_124.field_1060)
                : class_2561.method_43470("No ❌").method_27692(class_124.field_1061)));
        if (QuateDex.isModelLoaded()) {
            source.method_45068(styled("  Active model: ", class_124.field_1080)
                .method_10852(class_2561.method_43470(QuateDex.getLoadedModelName()).method_27692(class_124.field_1075)));
        }
        source.method_45068(styled("  Context size: ", class_124.field_1080)
            .method_10852(class_2561.method_43470(String.valueOf(LlamaConfig.contextSize)).method_27692(class_124.field_1068)));
        source.method_45068(styled("  GPU layers: ", class_124.field_1080)
            .method_10852(class_2561.method_43470(String.valueOf(LlamaConfig.gpuLayers)).method_27692(class_124.field_1068)));
        source.method_45068(styled("  Max tokens: ", class_124.field_1080)
            .method_10852(class_2561.method_43470(String.valueOf(LlamaConfig.maxTokens)).method_27692(class_124.field_1068)));
        source.method_45068(styled("  Temperature: ", class_124.field_1080)
            .method_10852(class_2561.method_43470(String.valueOf(LlamaConfig.temperature)).method_27692(class_124.field_1068)));
        List<String> models = getAvailableModels();
        source.method_45068(styled("  Models in folder: ", class_124.field_1080)
            .method_10852(class_2561.method_43470(String.valueOf(models.size())).method_27692(class_124.field_1068)));
        source.method_45068(styled("═══════════════════════", class_124.field_1065));
        return 1;
    }

    /**
     * Sends the prompt text unchanged, with no system prompt or role labels, and returns 1 once
     * generation has been queued, not when the reply arrives.
     */
    private static int ask(CommandContext<class_2168> ctx, String prompt) {
        var source = ctx.getSource();
        if (!QuateDex.isModelLoaded()) {
            source.method_45068(styled("❌ No model loaded! Use /model load <filename> first.", class_124.field_1061));
            return 0;
        }
        source.method_45068(styled("🦙 Thinking...", class_124.field_1075));
        // The reply and the echo of the prompt are sent together only after generation completes;
        // until then the user sees just the "Thinking..." line.
        QuateDex.generateAsync(prompt, LlamaConfig.maxTokens, (float) LlamaConfig.temperature)
            .thenAccept(response -> source.method_9211().execute(() -> {
                source.method_45068(class_2561.method_43473());
                source.method_45068(styled("📝 You: ", class_124.field_1080)
                    .method_10852(class_2561.method_43470(prompt).method_27692(class_124.field_1068)));
                source.method_45068(styled("🦙 Llama: ", class_124.field_1060)
                    .method_10852(class_2561.method_43470(response).method_27692(class_124.field_1068)));
            }))
            .exceptionally(e -> generationFailed(source, e));
        return 1;
    }

    /**
     * Same flow as ask, except the message is wrapped in role labels first. The echo shows the
     * user's original message, not the wrapped prompt sent to the model.
     */
    private static int chat(CommandContext<class_2168> ctx, String message) {
        var source = ctx.getSource();
        if (!QuateDex.isModelLoaded()) {
            source.method_45068(styled("❌ No model loaded! Use /model load <filename> first.", class_124.field_1061));
            return 0;
        }

        String fullPrompt;
        // A null, empty or whitespace-only system prompt selects the shorter form. For example,
        // system prompt " Be brief " and message "hi" give "System: Be brief\n\nUser:
        // hi\n\nAssistant:", while a blank one gives "User: hi\n\nAssistant:".
        if (LlamaConfig.systemPrompt != null && !LlamaConfig.systemPrompt.trim().isEmpty()) {
            fullPrompt = String.format("System: %s\n\nUser: %s\n\nAssistant:", LlamaConfig.systemPrompt.trim(), message);
        } else {
            fullPrompt = String.format("User: %s\n\nAssistant:", message);
        }

        source.method_45068(styled("🦙 Thinking...", class_124.field_1075));

        QuateDex.generateAsync(fullPrompt, LlamaConfig.maxTokens, (float) LlamaConfig.temperature)
            .thenAccept(response -> source.method_9211().execute(() -> {
                source.method_45068(class_2561.method_43473());
                source.method_45068(styled("💬 You: ", class_124.field_1080)
                    .method_10852(class_2561.method_43470(message).method_27692(class_124.field_1068)));
                source.method_45068(styled("🦙 Llama: ", class_124.field_1060)
                    .method_10852(class_2561.method_43470(response).method_27692(class_124.field_1068)));
            }))
            .exceptionally(e -> generationFailed(source, e));
        return 1;
    }

    /** Logs a failed ask or chat generation and tells the source, on the server thread. */
    private static Void generationFailed(class_2168 source, Throwable e) {
        // The text shown to the user comes from e's cause, while the full e, wrapper included,
        // goes to the log.
        LOGGER.error("Failed to generate a reply", e);
        source.method_9211().execute(() ->
            source.method_45068(styled("❌ Failed: " + e.getCause().getMessage(), class_124.field_1061)));
        // Returning null lets this method serve as the exceptionally handler, whose result type
        // here is Void.
        return null;
    }

    /**
     * Any text is accepted, including whitespace; a blank value later makes chat and
     * viewSystemPrompt behave as if no prompt were set.
     */
    private static int setSystemPrompt(CommandContext<class_2168> ctx, String prompt) {
        LlamaConfig.setSystemPrompt(prompt);
        ctx.getSource().method_45068(
            styled("✅ System prompt updated to: ", class_124.field_1060)
                .method_10852(class_2561.method_43470(prompt).method_27692(class_124.field_1068))
        );
        return 1;
    }

    private static int viewSystemPrompt(CommandContext<class_2168> ctx) {
        String prompt = LlamaConfig.systemPrompt;
        // Uses the same blank test as chat, so what this reports as empty matches what chat leaves
        // out of the prompt.
        if (prompt == null || prompt.trim().isEmpty()) {
            ctx.getSource().method_45068(
                styled("ℹ System prompt is currently empty.", class_124.field_1054)
            );
        } else {
            ctx.getSource().method_45068(
                styled("ℹ Current system prompt: ", class_124.field_1054)
                    .method_10852(class_2561.method_43470(prompt).method_27692(class_124.field_1068))
            );
        }
        return 1;
    }

    /**
     * Each command line comes from cmdHelp, so clicking it suggests the literal text shown,
     * placeholders included.
     */
    private static int help(CommandContext<class_2168> ctx) {
        var source = ctx.getSource();
        source.method_45068(styled("═══ Llama.jar Commands ═══", class_124.field_1065));
        source.method_45068(class_2561.method_43473());
        source.method_45068(styled("  Model Management:", class_124.field_1054));
        source.method_45068(cmdHelp("/model", "List available GGUF models"));
        source.method_45068(cmdHelp("/model load < file>", "Load a .gguf model"));
        source.method_45068(cmdHelp("/model unload", "Unload the current model"));
        source.method_45068(cmdHelp("/model status", "Show config & status"));
        source.method_45068(class_2561.method_43473());
        source.method_45068(styled("  Inference:", class_124.field_1054));
        source.method_45068(cmdHelp("/llama ask <prompt>", "Raw prompt (no system prompt)"));
        source.method_45068(cmdHelp("/llama chat <msg>", "Chat with system prompt"));
        source.method_45068(cmdHelp("/llama system [prompt]", "Get or set the current system prompt"));
        source.method_45068(class_2561.method_43473());
        source.method_45068(styled("  Models folder: .minecraft/models/", class_124.field_1063));
        source.method_45068(styled("══════════════════════════", class_124.field_1065));
        return 1;
    }

    /**
     * Returns an empty list instead of failing when the folder is missing, is not a directory, or
     * cannot be listed, which is when listFiles returns null. The filter ignores case, but the
     * sort is plain String order, so uppercase names come before lowercase ones.
     */
    private static List<String> getAvailableModels() {
        var modelsDir = QuateDex.getModelsDir();
        if (!modelsDir.exists() || !modelsDir.isDirectory()) return Collections.emptyList();
        File[] files = modelsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".gguf"));
        if (files == null) return Collections.emptyList();
        return Arrays.stream(files).map(File::getName).sorted().collect(Collectors.toList());
    }


    /**
     * Shared helper that turns a plain string into a styled text piece, so call sites can keep
     * chaining method_10852 onto the result.
     */
    private static class_5250 styled(String text, class_124 color) {
        return class_2561.method_43470(text).method_27692(color);
    }

    /**
     * Builds "  <cmd> - <desc>", with cmd styled separately so that only that part carries the
     * click event; the description keeps its own color.
     */
    private static class_5250 cmdHelp(String cmd, String desc) {
        class_2583 cmdStyle = class_2583.field_24360.method_10977(class_124.field_1075);
        var clickEvt = createSuggestCommandEvent(cmd);
        if (clickEvt != null) cmdStyle = cmdStyle.method_10958(clickEvt);
        return class_2561.method_43470("  ").method_10852(class_2561.method_43470(cmd).method_27696(cmdStyle))
            .method_10852(class_2561.method_43470(" - " + desc).method_27692(class_124.field_1080));
    }

    /**
     * Returns null rather than throwing, and callers must check for null before applying the
     * result.
     */
    private static class_2558 createSuggestCommandEvent(String command) {
        try {
            return new class_2558(class_2558.class_2559.field_11745, command);
        } catch (Throwable e) {
            // Fallback for versions where click events are nested record types
            try {
                for (var inner : class_2558.class.getDeclaredClasses()) {
                    String name = inner.getSimpleName();
                    // The equals test is already covered by the contains test, so the first nested
                    // class whose simple name contains "Suggest" is used, in whatever order
                    // getDeclaredClasses returns them.
                    if (name.equals("SuggestCommand") || name.contains("Suggest")) {
                        // Takes the first declared constructor and passes only the command string;
                        // if it needs other arguments, newInstance throws and the method falls
                        // through to the warning and null.
                        var ctor = inner.getDeclaredConstructors()[0];
                        ctor.setAccessible(true);
                        return (class_2558) ctor.newInstance(command);
                    }
                }
            } catch (Throwable e2) { }
            LOGGER.warn("Could not create ClickEvent - clickable text will be disabled");
            return null;
        }
    }

    /**
     * Mirrors createSuggestCommandEvent: returns null when both ways of building the event fail,
     * but it logs nothing in that case.
     */
    private static class_2568 createShowTextEvent(class_2561 text) {
        try {
            return new class_2568(class_2568.class_5247.field_24342, text);
        } catch (Throwable e) {
            // Fallback for versions where hover events are nested record types
            try {
                for (var inner : class_2568.class.getDeclaredClasses()) {
                    String name = inner.getSimpleName();
                    // Any nested class whose name contains "Text" qualifies, so the first match in
                    // declaration order is used, with the text as its single constructor argument.
                    if (name.equals("ShowText") || name.contains("Text")) {
                        var ctor = inner.getDeclaredConstructors()[0];
                        ctor.setAccessible(true);
                        return (class_2568) ctor.newInstance(text);
                    }
                }
            } catch (Throwable e2) { }
            return null;
        }
    }

    /**
     * Picks the largest power of 1024 that fits and prints one decimal. For example, 1536 bytes
     * gives exp 1, so the unit is the first letter, K, and the value is 1536 / 1024 = 1.5, giving
     * "1.5 KB"; 1023 bytes stays "1023 B".
     */
    private static String humanFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        // exp - 1 indexes the unit letters, so exp 1 is K and exp 6 is E; a long value cannot
        // exceed 1024^6 times 8, so exp stays within the six letters.
        String pre = "KMGTPE".charAt(exp - 1) + "B";
        return String.format("%.1f %s", bytes / Math.pow(1024, exp), pre);
    }
}
