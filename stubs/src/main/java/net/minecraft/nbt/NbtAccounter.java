// Stand-in for Minecraft (the host, not served here): counts the bytes and depth read from NBT input and
// stops a read that goes over its quota.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, Tag.MAX_DEPTH); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH); }

    /**
     * Quota and depth failures throw a plain RuntimeException here, where Minecraft throws its
     * NbtAccounterException subclass.
     */
    public void accountBytes(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Tried to account NBT tag with negative size: " + bytes);
        if (usage + bytes > quota) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " + " + bytes + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    public void popDepth() {
        if (depth <= 0) throw new RuntimeException("NBT-Accounter tried to pop stack-depth at top-level");
        depth--;
    }

    public long getUsage() { return usage; }

    public int getDepth() { return depth; }
}
