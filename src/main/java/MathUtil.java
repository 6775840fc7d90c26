/**
 * 16.16 fixed-point arithmetic for the shot path and the aiming dots. Angles are in fixed-point
 * radians.
 */
public final class MathUtil {
	public static final int piFixed = 205887;

	private static final double ONE = 65536.0;

	public static int toFixed(int value) {
		return value << 16;
	}

	/**
	 * Rounds toward negative infinity, like a shift.
	 */
	public static int toInt(int fixed) {
		return fixed >> 16;
	}

	public static int multiply(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	public static int divide(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	public static int sin(int angle) {
		return (int) (Math.sin(angle / ONE) * ONE);
	}

	public static int cos(int angle) {
		return (int) (Math.cos(angle / ONE) * ONE);
	}
}
