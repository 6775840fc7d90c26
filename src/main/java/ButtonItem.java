/**
 * A paid item: count SMS units unlock it on its screen, which shows label. first counts the units
 * paid so far and last is the count.
 */
public class ButtonItem {
	public final String name;
	public final byte count;
	public final byte screen;
	public String[] label;
	public int first, last;

	public ButtonItem(String name, byte count, byte screen, String[] label) {
		this.name = name;
		this.count = count;
		this.screen = screen;
		this.label = label;
	}

	/**
	 * Sets the units still to send: none paid yet, count in all.
	 */
	public void layout() {
		first = 0;
		last = count;
	}

	/**
	 * Counts one more accepted unit and answers whether all are paid.
	 */
	public boolean isReady() {
		first++;
		return first >= last;
	}
}
