/**
 * One bubble on the board, in flight or falling. kind picks its image p0–p7. A shot flies from
 * (originX, originY), in fixed point, distance px along leftAngle (side 0) or rightAngle (side 1).
 */
public class Bubble {
	public byte kind;
	public int x, y;
	public int distance;
	public int side;
	public int leftAngle, rightAngle;
	public int posX, posY, originX, originY;
	/** Work flags of the drop search in run(). */
	public boolean attached, marked;

	public Bubble() {
	}

	public Bubble(byte kind, int x, int y) {
		this.kind = kind;
		this.x = x;
		this.y = y;
	}
}
