// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): a position or vector of a blueprint value.
package ltd.opens.mg.mc.core.blueprint.data;

public final class XYZ {
    public static final XYZ ZERO = new XYZ(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public XYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XYZ other && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return x + ", " + y + ", " + z;
    }
}
