/*
 * Draws and measures images named inside tag keys, caching each loaded Image against its key. The
 * image name is read from the key after the six characters of <img=" up to the closing quote.
 * draw, getWidth and getHeight try the last key, then the key table, then a fresh load, and fall
 * back to a 13-by-12 placeholder when all fail.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageTagRenderer
{
	CharStringTable tagKeys = new CharStringTable (8);
	/**
	 * Holds the Image for the key at the same index in tagKeys.
	 */
	Vector images = new Vector();
	char[] lastKey = { '!' };
	Image currentImage;

	public ImageTagRenderer ()
	{
	}

	/**
	 * Collects chars from start up to the next '"' or the end of the array; a key <img="pic.png">
	 * read from 6 gives "pic.png".
	 */
	private static String readQuoted (char [] text, int start)
	{
		String word = "";
		int j = start;

		while ((j < text.length) && (text [j] != '"'))
		{
			word = word + text [j];
			j++;
		}
		return word;
	}

	public final int draw (Graphics gc, char[] key, int x, int y)
	{
		if (!loadCached (key) && !loadNew (key))
		{
			if (gc != null)
			{
				int clr = gc.getColor();
				gc.setColor (0xa0a0a0);
				gc.drawRect (x, y, 12, 11);
				gc.setColor (0xFF0000);
				gc.drawLine (x + 2, y + 2, x + 9, y + 9);
				gc.drawLine (x + 3, y + 2, x + 10, y + 9);
				gc.drawLine (x + 2, y + 9, x + 9, y + 2);
				gc.drawLine (x + 3, y + 9, x + 10, y + 2);
				gc.setColor (clr);
			}
			// Placeholder advance: the 12-by-11 outline spans 13 pixels across.
			return 12 + 1;
		}

		if (gc != null)
			gc.drawImage (currentImage, x, y, 0);
		return currentImage.getWidth();
	}

	public final int getWidth (char[] key)
	{
		if (!loadCached (key) && !loadNew (key))
			return 12 + 1;

		return currentImage.getWidth();
	}

	public final int getHeight (char[] key)
	{
		if (!loadCached (key) && !loadNew (key))
			return 12;

		return currentImage.getHeight();
	}

	private boolean loadCached (char [] key)
	{
		if (RichText.equalsChars (lastKey, key))
			return true;

		int idx = tagKeys.indexOf(key);

		if (idx == -1)
			return false;

		lastKey = tagKeys.get(idx);
		currentImage = (Image) images.elementAt(idx);
		return true;
	}

	private boolean loadNew (char [] key)
	{
		boolean success = false;
		try {
			Image image = Image.createImage(ImageTagRenderer.readQuoted(key,
				 	"<img=\"".length()));
			images.addElement(image);
			tagKeys.add (key);
			lastKey = key;
			currentImage = image;
			success = true;
		}
		catch (Exception e) {
		}
		return success;
	}
}
