/**
 * A bubble rising over the title; frame picks q0 or q1 and timer counts down to the swap.
 */
public class Sprite {
	public short x, y;
	public byte frame;
	public byte timer;
}
