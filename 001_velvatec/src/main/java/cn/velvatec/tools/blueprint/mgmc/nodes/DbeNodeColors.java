/*
 * Holds fixed ARGB colours for the blueprint node groups. Each one is a 24-bit RGB value with the
 * alpha byte forced to fully opaque.
 */
package cn.velvatec.tools.blueprint.mgmc.nodes;

public final class DbeNodeColors {
    /**
     * Alpha mask: OR-ing it sets the top byte to 0xFF and leaves the low 24 bits untouched.
     */
    private static final int OPAQUE = 0xFF_000000;

    /**
     * opaque() can be called from these static initializers because OPAQUE is a compile-time
     * constant, so it is inlined and never read before initialization.
     */
    public static final int STATE_TREE_STRUCTURE = opaque(0x3F6FD6);
    public static final int STATE_TREE_PAYLOAD = opaque(0x587CA6);
    public static final int STATE_TREE_DELAY = opaque(0x5279C8);

    public static final int NPC_ATTRIBUTE = opaque(0x3D9270);
    public static final int NPC_AI = opaque(0x4E7FB8);
    public static final int NPC_ACTION = opaque(0xB45F6B);
    public static final int NPC_FACTION_ATTRIBUTE = opaque(0x2F8F86);

    /**
     * Same RGB value as NPC_ACTION, so both groups draw in the same colour.
     */
    public static final int PLAYER_ACTION = opaque(0xB45F6B);
    public static final int PLAYER_EVENT = opaque(0xA85D8C);
    public static final int PLAYER_DATA = opaque(0x4F8793);

    public static final int OPERATION_DATA = opaque(0x9BAA3F);
    public static final int OPERATION_MATH = opaque(0x6DA443);
    public static final int OPERATION_LOGIC = opaque(0x7FA94E);

    public static final int WORLD_BASE = opaque(0xB8B6AE);
    public static final int WORLD_EVENT = opaque(0xBEBBB2);
    public static final int WORLD_ENTITY = opaque(0xC2C0B8);
    public static final int WORLD_ACTION = opaque(0xB4B8B0);
    public static final int WORLD_DATA = opaque(0xB6B4AA);
    public static final int WORLD_SPACE = opaque(0xAFB2AD);
    public static final int WORLD_BLOCK = opaque(0xC8C4BA);
    public static final int WORLD_TIME_WEATHER = opaque(0xBBC1B9);
    public static final int WORLD_EFFECT = opaque(0xB7BEC2);

    public static final int CLIENT = opaque(0x7B818A);

    private DbeNodeColors() {
    }

    /**
     * Whatever the top byte of rgb holds, the OR leaves it as 0xFF, so every result is fully
     * opaque.
     */
    private static int opaque(int rgb) {
        return OPAQUE | rgb;
    }
}
