/*
 * Reads one handset's settings resource whole as UTF-8 text, splits it into lines, and stores each
 * key=value pair in a Hashtable with its value unescaped. All parsing happens in the constructor.
 * The public getters only look a key up by its own name and convert the text to an int or boolean
 * where needed.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The game's settings for one handset: the UTF-8 resource dir/handset, one key=value a line, each
 * key named as its method. A \n in a value stands for a line break.
 */
public class GameConfig {
	private Hashtable values = new Hashtable();

	public GameConfig(String dir, String handset) {
		// The resource path is dir, a slash, then handset, so ("/cfg", "a") reads "/cfg/a".
		InputStream in = GameConfig.class.getResourceAsStream(dir + "/" + handset);
		StringBuffer sb = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			int ch;
			while ((ch = reader.read()) != -1) {
				sb.append((char) ch);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String content = sb.toString();
		int start = 0;
		while (start < content.length()) {
			// A line ends at the next '\n', or at the end of the text for the last line. trim()
			// then drops a '\r' before it and any surrounding spaces, and start = end + 1 steps
			// past the break.
			int end = content.indexOf('\n', start);
			if (end == -1) {
				end = content.length();
			}
			String line = content.substring(start, end).trim();
			int eq = line.indexOf('=');
			// eq > 0 skips lines with no '=' and lines that begin with '=', whose key would be
			// empty. Only the first '=' splits, so "a=b=c" stores "b=c" under "a". A later
			// duplicate key replaces the earlier one.
			if (eq > 0) {
				values.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
			}
			start = end + 1;
		}
	}

	private static String unescape(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only a backslash followed by 'n' becomes a line break, and i++ skips the 'n'; any
			// other backslash, including a trailing one, is kept as it is.
			if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String get(String key) {
		return (String) values.get(key);
	}

	private int getInt(String key) {
		// parseInt throws NumberFormatException when the key is absent, since get then returns
		// null, or when the text is not a number.
		return Integer.parseInt(get(key));
	}

	public int unitPrice() {
		return getInt("unitPrice");
	}

	public int totalPrice() {
		return getInt("totalPrice");
	}

	public int channelKind() {
		return getInt("channelKind");
	}

	public boolean freeTrial() {
		// The match is case sensitive, so only exactly "true" gives true; an absent key makes get
		// return null and this call throw NullPointerException.
		return get("freeTrial").equals("true");
	}

	public boolean freeMode() {
		return get("freeMode").equals("true");
	}

	public boolean retryOnFail() {
		return get("retryOnFail").equals("true");
	}

	public String text(int index) {
		return get("text" + index);
	}

	public String exitUrl() {
		return get("exitUrl");
	}

	public String exitMessage() {
		return get("exitMessage");
	}

	public String aboutText() {
		return get("aboutText");
	}
}
