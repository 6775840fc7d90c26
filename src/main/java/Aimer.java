/**
 * One dot of the aiming path: step px from (originX, originY), in fixed point, along angle in
 * fixed-point radians. state picks one of the two dot images, and frame counts toward the swap.
 */
public class Aimer {
	/** Shared creep counter: all dots fall back together when it reaches 10. */
	public static int tick = 0;

	public int originX, originY;
	public int step;
	public int angle;
	public byte state;
	public byte frame;
}
