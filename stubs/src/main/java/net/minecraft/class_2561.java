// Stand-in for Minecraft's Text (class_2561).
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43473() {
        return new class_5250("");
    }

    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The plain text, appended texts included. */
    String getString();
}
