import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A named pack of resources inside the MIDlet jar. The jar is already an archive, so a pack is a
 * folder of it: entry "/mo.png" of pack "/ma.pak" is the resource "/ma.pak/mo.png".
 */
public final class PakFile {
	/**
	 * Joined to each entry with no separator, so every entry name must carry its own leading '/'.
	 */
	private final String name;

	/**
	 * Every caller passes true; a pack kept as a folder of the jar has nothing to choose with the
	 * flag, so it changes nothing.
	 */
	public PakFile(String name, boolean flag) {
		this.name = name;
	}

	/**
	 * Called once before the first pack opens; folders need nothing prepared.
	 */
	public static void init() {
	}

	/**
	 * Returns 0 when the pack holds the entry and -1 when it does not.
	 */
	public int indexOfEntry(String entry) {
		InputStream in = getClass().getResourceAsStream(name + entry);
		// getResourceAsStream gives null for a missing resource rather than throwing.
		if (in == null) {
			return -1;
		}
		try {
			// The open stream only proves the entry exists. A failed close still counts as found.
			in.close();
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * Returns the bytes of an entry, or null when it cannot be read.
	 */
	public byte[] loadData(String entry) {
		try {
			// A missing entry gives a null stream, so the read below throws into the catch and the
			// caller gets null.
			InputStream in = getClass().getResourceAsStream(name + entry);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int count;
			// read returns -1 at the end of the stream, which stops the loop.
			while ((count = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, count);
			}
			in.close();
			return buffer.toByteArray();
		} catch (Exception ex) {
			System.out.println(new StringBuffer().append("Can't read ").append(name).append(entry).toString());
			return null;
		}
	}

	/**
	 * Returns a UTF-8 text entry.
	 */
	public String loadText(String entry) {
		try {
			// A null from loadData makes this constructor throw, so an unreadable entry gives ""
			// rather than null.
			return new String(loadData(entry), "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}

	public Image loadImage(String entry) {
		return loadImage(entry, false);
	}

	/**
	 * Each call reads the entry anew, so reloading changes nothing here.
	 */
	public Image loadImage(String entry, boolean reloading) {
		byte[] data = loadData(entry);
		if (data == null) {
			return null;
		}
		// A buffer that is not a supported image makes createImage throw to the caller.
		return Image.createImage(data, 0, data.length);
	}
}
