// Stand-in for Brigadier's LiteralCommandNode, what CommandDispatcher.register returns; the tree stays in the builders here.
package com.mojang.brigadier.tree;

public class LiteralCommandNode<S> {
}
