import javax.microedition.lcdui.Graphics;

public final class Drawer {
	/**
	 * Fills the rectangle with an ARGB colour blended by its top byte, one row at a time.
	 */
	public static void fillRect(Graphics g, int argb, int x, int y, int width, int height) {
		int[] row = new int[width];
		for (int i = 0; i < width; i++) {
			row[i] = argb;
		}
		for (int j = 0; j < height; j++) {
			g.drawRGB(row, 0, width, x, y + j, width, 1, true);
		}
	}
}
