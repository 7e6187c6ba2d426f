package de.rallezo.AndroidSensorFusion;

/**
 * Rotation quaternion x·i + y·j + z·k + w, as used by AndroidSensorFusion.
 */
public class Quaternion {
    protected final double x, y, z, w;

    protected Quaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** @param v Game rotation vector sample [x·sin(θ/2), y·sin(θ/2), z·sin(θ/2), cos(θ/2)] */
    public Quaternion(float[] v) {
        this(v[0], v[1], v[2], v[3]);
    }

    /** Rotation by angle × |axis| radians about the direction of axis; a zero axis gives the identity. */
    public static Quaternion AxisAngle(double angle, float[] axis) {
        double n = Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        // A zero axis would otherwise divide 0 by 0 and give NaN.
        if (n == 0) return new Quaternion(0, 0, 0, 1);
        // Dividing by n turns axis into a unit direction, so the rotation is angle × n; axis (0,
        // 0, 2) at angle 0.1 gives z = sin(0.1), w = cos(0.1).
        double s = Math.sin(angle * n / 2) / n;
        return new Quaternion(axis[0] * s, axis[1] * s, axis[2] * s, Math.cos(angle * n / 2));
    }

    /** Hamilton product this·b */
    public Quaternion mul(Quaternion b) {
        // The product does not commute: this·b first applies b, then this.
        return new Quaternion(
                w * b.x + x * b.w + y * b.z - z * b.y,
                w * b.y - x * b.z + y * b.w + z * b.x,
                w * b.z + x * b.y - y * b.x + z * b.w,
                w * b.w - x * b.x - y * b.y - z * b.z);
    }

    /** Spherical interpolation from a (t = 0) to b (t = 1) along the shorter arc. */
    public static Quaternion interpolate(Quaternion a, Quaternion b, float t) {
        double dot = a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w;
        // q and -q are the same rotation: turn b to a's side
        double sign = dot < 0 ? -1 : 1;
        // Rounding can push the dot product just above 1, where acos gives NaN.
        double theta = Math.acos(Math.min(sign * dot, 1));
        double sa = 1.0 - t, sb = t;
        // Near theta = 0, sin(theta) nears zero, so the linear weights 1 - t and t stand instead.
        if (theta > 1e-6) {
            sa = Math.sin(sa * theta) / Math.sin(theta);
            sb = Math.sin(sb * theta) / Math.sin(theta);
        }
        sb *= sign;
        return new Quaternion(sa * a.x + sb * b.x, sa * a.y + sb * b.y, sa * a.z + sb * b.z, sa * a.w + sb * b.w);
    }

    /** @return [x, y, z, w], the layout of the game rotation vector */
    public double[] getValues() {
        return new double[]{x, y, z, w};
    }
}
