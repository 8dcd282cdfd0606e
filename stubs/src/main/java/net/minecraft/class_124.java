// Stand-in for Minecraft's Formatting (class_124): the colours that the mod names.
package net.minecraft;

public enum class_124 {
    field_1065, // gold
    field_1063, // dark gray
    field_1061, // red
    field_1080, // gray
    field_1054, // yellow
    field_1075, // aqua
    field_1060, // green
    field_1068 // white
}
