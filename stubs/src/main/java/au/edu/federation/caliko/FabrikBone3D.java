// Stand-in for Caliko (au.edu.federation, not served here): one bone of a chain: a start and an end point.
package au.edu.federation.caliko;

import au.edu.federation.utils.Vec3f;

public class FabrikBone3D {
    private Vec3f startLocation = new Vec3f();
    private Vec3f endLocation = new Vec3f();
    private String name = "";

    public FabrikBone3D() {
    }

    public FabrikBone3D(Vec3f startLocation, Vec3f endLocation) {
        this.startLocation = new Vec3f(startLocation);
        this.endLocation = new Vec3f(endLocation);
    }

    public FabrikBone3D(Vec3f startLocation, Vec3f directionUV, float length) {
        this.startLocation = new Vec3f(startLocation);
        this.endLocation = startLocation.plus(directionUV.normalised().times(length));
    }

    public FabrikBone3D(Vec3f startLocation, Vec3f endLocation, String name) {
        this(startLocation, endLocation);
        this.name = name;
    }

    public Vec3f getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Vec3f location) {
        startLocation = new Vec3f(location);
    }

    public Vec3f getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(Vec3f location) {
        endLocation = new Vec3f(location);
    }

    /**
     * Unlike Caliko, whose bone returns the length stored when it was built, this stub measures
     * the current distance between start and end.
     */
    public float length() {
        return Vec3f.distanceBetween(startLocation, endLocation);
    }

    public Vec3f getDirectionUV() {
        return Vec3f.getDirectionUV(startLocation, endLocation);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
