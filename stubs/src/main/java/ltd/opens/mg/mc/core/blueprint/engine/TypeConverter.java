// Stand-in for the MGMC blueprint mod (ltd.opens.mg, not served here): turns blueprint values into the types nodes read.
package ltd.opens.mg.mc.core.blueprint.engine;

import java.util.List;
import java.util.Map;
import ltd.opens.mg.mc.core.blueprint.data.XYZ;
import net.minecraft.world.entity.Entity;

public final class TypeConverter {
    private TypeConverter() {
    }

    public static String toString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double d && d == Math.rint(d) && !Double.isInfinite(d)) {
            return String.valueOf(d.longValue());
        }
        return String.valueOf(value);
    }

    public static String toString(Object value, NodeContext ctx) {
        if (value instanceof Entity entity) {
            return entity.getUUID().toString();
        }
        return toString(value);
    }

    public static double toDouble(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        if (value instanceof Boolean b) {
            return b ? 1 : 0;
        }
        if (value instanceof String text) {
            try {
                return Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static int toInt(Object value) {
        return (int) toDouble(value);
    }

    public static long toLong(Object value) {
        if (value instanceof Number number && !(value instanceof Double) && !(value instanceof Float)) {
            return number.longValue();
        }
        return (long) toDouble(value);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number number) {
            return number.doubleValue() != 0;
        }
        if (value instanceof String text) {
            return Boolean.parseBoolean(text.trim());
        }
        return value != null;
    }

    /** An XYZ from an XYZ, a list of three numbers, a map with x/y/z, or a "x, y, z" text; else zero. */
    public static XYZ toXYZ(Object value) {
        if (value instanceof XYZ xyz) {
            return xyz;
        }
        if (value instanceof List<?> list && list.size() >= 3) {
            return new XYZ(toDouble(list.get(0)), toDouble(list.get(1)), toDouble(list.get(2)));
        }
        if (value instanceof Map<?, ?> map) {
            return new XYZ(toDouble(map.get("x")), toDouble(map.get("y")), toDouble(map.get("z")));
        }
        if (value instanceof String text) {
            String[] parts = text.split("[,\\s]+");
            if (parts.length >= 3) {
                return new XYZ(toDouble(parts[0]), toDouble(parts[1]), toDouble(parts[2]));
            }
        }
        return XYZ.ZERO;
    }
}
