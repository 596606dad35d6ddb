// Stand-in for Minecraft (the host, not served here): an immutable block position.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /** Sends a position as its packed long. */
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, BlockPos> STREAM_CODEC =
        new net.minecraft.network.codec.StreamCodec<>() {
            @Override public BlockPos decode(io.netty.buffer.ByteBuf buffer) { return BlockPos.of(buffer.readLong()); }
            @Override public void encode(io.netty.buffer.ByteBuf buffer, BlockPos value) { buffer.writeLong(value.asLong()); }
        };

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i pos) {
        this(pos.getX(), pos.getY(), pos.getZ());
    }

    public static BlockPos containing(double x, double y, double z) { return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
    public static BlockPos containing(Vec3 pos) { return containing(pos.x, pos.y, pos.z); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) y & 0xFFFL) | ((long) z & 0x3FFFFFFL) << 12;
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed << 0 >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    @Override public BlockPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    @Override public BlockPos offset(Vec3i other) { return offset(other.getX(), other.getY(), other.getZ()); }
    public BlockPos subtract(Vec3i other) { return offset(-other.getX(), -other.getY(), -other.getZ()); }
    /**
     * Always a new position here; the game returns the same object for factor 1 and ZERO for
     * factor 0.
     */
    @Override public BlockPos multiply(int factor) { return new BlockPos(getX() * factor, getY() * factor, getZ() * factor); }

    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos above(int n) { return relative(Direction.UP, n); }
    public BlockPos below() { return relative(Direction.DOWN); }
    public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    public BlockPos north() { return relative(Direction.NORTH); }
    public BlockPos north(int n) { return relative(Direction.NORTH, n); }
    public BlockPos south() { return relative(Direction.SOUTH); }
    public BlockPos south(int n) { return relative(Direction.SOUTH, n); }
    public BlockPos west() { return relative(Direction.WEST); }
    public BlockPos west(int n) { return relative(Direction.WEST, n); }
    public BlockPos east() { return relative(Direction.EAST); }
    public BlockPos east(int n) { return relative(Direction.EAST, n); }
    public BlockPos relative(Direction direction) { return relative(direction, 1); }

    public BlockPos relative(Direction direction, int n) {
        return offset(direction.getStepX() * n, direction.getStepY() * n, direction.getStepZ() * n);
    }

    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }
    public Vec3 getCenter() { return Vec3.atCenterOf(this); }
    public Vec3 getBottomCenter() { return Vec3.atBottomCenterOf(this); }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos(double x, double y, double z) { this(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        public MutableBlockPos set(int x, int y, int z) {
            setX(x);
            setY(y);
            setZ(z);
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }
        public MutableBlockPos set(Vec3i pos) { return set(pos.getX(), pos.getY(), pos.getZ()); }
        public MutableBlockPos move(Direction direction) { return move(direction, 1); }
        public MutableBlockPos move(Direction direction, int n) { return set(getX() + direction.getStepX() * n, getY() + direction.getStepY() * n, getZ() + direction.getStepZ() * n); }
        public MutableBlockPos move(int dx, int dy, int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }
        @Override public MutableBlockPos setX(int x) { super.setX(x); return this; }
        @Override public MutableBlockPos setY(int y) { super.setY(y); return this; }
        @Override public MutableBlockPos setZ(int z) { super.setZ(z); return this; }
        @Override public BlockPos immutable() { return new BlockPos(this); }
    }
}
