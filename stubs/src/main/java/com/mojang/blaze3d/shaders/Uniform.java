// Stand-in for Minecraft's blaze3d (not served here): a shader uniform. The stand-in has no GL:
// the values set are kept and uploaded nowhere.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    private float[] floats = new float[0];
    private int[] ints = new int[0];

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public float[] getFloatBuffer() { return floats.clone(); }
    public int[] getIntBuffer() { return ints.clone(); }

    /**
     * Each set here replaces the stored array at the new length, while Minecraft's Uniform writes
     * into a buffer sized by its declared type.
     */
    public void set(float x) { floats = new float[]{x}; }
    public void set(float x, float y) { floats = new float[]{x, y}; }
    public void set(float x, float y, float z) { floats = new float[]{x, y, z}; }
    public void set(float x, float y, float z, float w) { floats = new float[]{x, y, z, w}; }
    public void set(int x) { ints = new int[]{x}; }
    public void set(int x, int y) { ints = new int[]{x, y}; }
    public void set(int x, int y, int z) { ints = new int[]{x, y, z}; }
    public void set(int x, int y, int z, int w) { ints = new int[]{x, y, z, w}; }
    public void set(float[] values) { floats = values.clone(); }
    public void set(Matrix4f matrix) { floats = matrix.get(new float[16]); }
}
