// Stand-in for Caliko (au.edu.federation, not served here): a chain of bones solved toward a target with FABRIK (forward and backward reaching passes).
package au.edu.federation.caliko;

import au.edu.federation.utils.Vec3f;
import java.util.ArrayList;
import java.util.List;

public class FabrikChain3D {
    private final List<FabrikBone3D> bones = new ArrayList<>();
    private final List<Float> lengths = new ArrayList<>();
    private String name = "";
    private Vec3f baseLocation = new Vec3f();
    private boolean fixedBaseMode = true;
    private int maxIterationAttempts = 20;
    private float solveDistanceThreshold = 1.0f;
    private float minIterationChange = 0.01f;
    private float chainLength;
    private Vec3f lastTargetLocation = new Vec3f(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);

    public FabrikChain3D() {
    }

    public FabrikChain3D(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Adds a bone; the first bone fixes the base location. Its length is kept as the bone's solve length. */
    public void addBone(FabrikBone3D bone) {
        if (bones.isEmpty()) {
            baseLocation = new Vec3f(bone.getStartLocation());
        }
        bones.add(bone);
        lengths.add(bone.length());
        chainLength += bone.length();
    }

    /** Adds a bone starting at the end of the last one, along the given direction. */
    public void addConsecutiveBone(Vec3f directionUV, float length) {
        if (bones.isEmpty()) {
            throw new IllegalStateException("The chain has no bone to continue from");
        }
        addBone(new FabrikBone3D(bones.get(bones.size() - 1).getEndLocation(), directionUV, length));
    }

    public FabrikBone3D getBone(int index) {
        return bones.get(index);
    }

    public List<FabrikBone3D> getChain() {
        return bones;
    }

    public int getNumBones() {
        return bones.size();
    }

    /** Sum of the bone lengths as they were when added. */
    public float getChainLength() {
        return chainLength;
    }

    public Vec3f getBaseLocation() {
        return baseLocation;
    }

    public void setBaseLocation(Vec3f location) {
        baseLocation = new Vec3f(location);
    }

    public void setFixedBaseMode(boolean fixed) {
        fixedBaseMode = fixed;
    }

    public boolean getFixedBaseMode() {
        return fixedBaseMode;
    }

    public int getMaxIterationAttempts() {
        return maxIterationAttempts;
    }

    public void setMaxIterationAttempts(int attempts) {
        maxIterationAttempts = attempts;
    }

    public float getSolveDistanceThreshold() {
        return solveDistanceThreshold;
    }

    public void setSolveDistanceThreshold(float threshold) {
        solveDistanceThreshold = threshold;
    }

    public float getMinIterationChange() {
        return minIterationChange;
    }

    public void setMinIterationChange(float change) {
        minIterationChange = change;
    }

    public Vec3f getEffectorLocation() {
        return bones.get(bones.size() - 1).getEndLocation();
    }

    public Vec3f getLastTargetLocation() {
        return lastTargetLocation;
    }

    /**
     * Moves the bones so the end effector reaches toward the target, keeping each bone's length, and returns the
     * distance left between the end effector and the target.
     */
    public float solveForTarget(Vec3f target) {
        // This solves on every call and applies no joint constraints, unlike Caliko, which returns
        // the last distance when the target and base are unchanged and keeps each bone within its
        // constraint.
        if (bones.isEmpty()) {
            return Vec3f.distanceBetween(baseLocation, target);
        }
        lastTargetLocation = new Vec3f(target);
        Vec3f base = fixedBaseMode ? new Vec3f(baseLocation) : new Vec3f(bones.get(0).getStartLocation());
        int count = bones.size();
        Vec3f[] joints = new Vec3f[count + 1];
        joints[0] = new Vec3f(bones.get(0).getStartLocation());
        for (int i = 0; i < count; i++) {
            joints[i + 1] = new Vec3f(bones.get(i).getEndLocation());
        }
        float best = Vec3f.distanceBetween(joints[count], target);
        Vec3f[] bestJoints = copy(joints);
        float previous = Float.MAX_VALUE;
        for (int iteration = 0; iteration < maxIterationAttempts; iteration++) {
            // Backward pass: the end goes onto the target, each joint is pulled toward the one after it.
            joints[count] = new Vec3f(target);
            for (int i = count - 1; i >= 0; i--) {
                joints[i] = place(joints[i + 1], joints[i], lengths.get(i));
            }
            // Forward pass: the base goes back onto its fixed place, each joint follows the one before it.
            if (fixedBaseMode) {
                joints[0] = new Vec3f(base);
            }
            for (int i = 0; i < count; i++) {
                joints[i + 1] = place(joints[i], joints[i + 1], lengths.get(i));
            }
            float distance = Vec3f.distanceBetween(joints[count], target);
            if (distance < best) {
                best = distance;
                bestJoints = copy(joints);
            }
            if (distance <= solveDistanceThreshold || Math.abs(previous - distance) < minIterationChange) {
                break;
            }
            previous = distance;
        }
        for (int i = 0; i < count; i++) {
            bones.get(i).setStartLocation(bestJoints[i]);
            bones.get(i).setEndLocation(bestJoints[i + 1]);
        }
        return best;
    }

    /** The point at the given distance from anchor, in the direction of toward. */
    private static Vec3f place(Vec3f anchor, Vec3f toward, float length) {
        Vec3f direction = toward.minus(anchor);
        if (direction.length() < 1.0e-7f) {
            direction = new Vec3f(0f, 1f, 0f);
        }
        return anchor.plus(direction.normalise().times(length));
    }

    private static Vec3f[] copy(Vec3f[] joints) {
        Vec3f[] result = new Vec3f[joints.length];
        for (int i = 0; i < joints.length; i++) {
            result[i] = new Vec3f(joints[i]);
        }
        return result;
    }
}
