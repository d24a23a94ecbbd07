/*
 * Reads text lines from a byte stream in one of four encodings: two-byte little-endian Unicode
 * (0), single-byte ANSI (1), a single-byte code page mapped through a loaded table (2) or UTF-8
 * (3). setEncoding picks the mode, and readLineInto decodes bytes until a line feed.
 * remaining_bytes, refreshed from available(), drives both the read loop and getProgress.
 */
import java.io.DataInputStream;

final class TextReader
{
	DataInputStream input;
	int total_bytes, remaining_bytes;
	public int encoding = 0;
	String char_table = "unicode";

	public final void setEncoding (String value)
	{
		value = value.toLowerCase();
		if (value.compareTo ("unicode") == 0)
			encoding = 0;
		else if (value.compareTo ("ansi") == 0)
			encoding = 1;
		else if (value.compareTo ("utf-8") == 0)
			encoding = 3;
		else
		{ // value is a char_table name
			encoding = 2;
			// The table resource is loaded only when the name differs from the current one.
			if (char_table.compareTo (value) != 0)
			{
				char_table = value;
				loadCharTable ("/" + value);
			}
		}
	}

	private void loadCharTable (String url)
	{
		char_table = "";
		try
		{
			StringBuffer table = new StringBuffer (256);
			DataInputStream input = new DataInputStream (getClass().getResourceAsStream (url));
			while (input.available() > 0)
			{
				int a = input.readByte();
				int b = input.readByte();
				// The resource holds two-byte little-endian chars; entry n maps byte n+32, with CR
				// and LF skipped.
				int c = (b << 8) + (a & 255);
				if (c != 10 && c != 13)
					table.append ((char) c);
			}
			input.close();
			char_table = table.toString();
			encoding = 2;
		}
		catch (Exception e)
		{
		}
	}

	public final void close()
	{
		try
		{
			input.close();
		}
		catch (Exception e) {}
		input = null;
		char_table = null;
		System.gc();
	}

	public TextReader (DataInputStream stream)
	{
		try
		{
			input = stream;
			total_bytes = input.available();
			remaining_bytes = total_bytes;
		}
		catch (Exception e)
		{
		}
	}

	public final void readLineInto(StringBuffer sb)
	{
		boolean readingLine = true;
		char c = ' ';

		try
		{
			int a, b;
			while (readingLine && remaining_bytes > 0) {
				a = input.readByte();
				b = a & 255;
				switch (encoding)
				{
					case 0:
						b = input.readByte();
						b = (b << 8) + (a & 255);
						// Bytes FF FE, the UTF-16 little-endian byte order mark, combine to -257
						// and are turned into 13 so the switch below drops them.
						if (b == -257) b = 13;
					// Case 0 falls through to reuse this assignment.
					case 1: c = (char) b; break;
					case 2:
						// Codes below 32 pass unchanged; a byte past the table's end becomes a
						// space.
						if (b < 32)
							c = (char) b;
						else
						{
							b -= 32;
							if (b < char_table.length())
								c = char_table.charAt (b);
							else
							{
								c = ' ';
								b = 32;
							}
							b += 32;
						}
						break;
					case 3:
						c = (char) b;
						if ((b & 0x7F) == 0) { }
						else if ((b & 0xE0) == 0xC0)
							c = (char) (((b & 0x1F) << 6) | (input.readByte() & 0x3F));
						else if ((b & 0xF0) == 0xE0)
							c = (char) (((b & 0x0F) << 12) | ((input.readByte() & 0x3F) << 6) | (input.readByte() & 0x3F));
						break;
				}
				switch (b)
				{
					case 10: readingLine = false; break;
					case 13: break;
					default: sb.append (c);
				}
				remaining_bytes = input.available();
			}
		}
		catch (Exception e) { remaining_bytes = 0; }
	}

	public final String readLine()
	{
		StringBuffer sb = new StringBuffer ();
		readLineInto (sb);
		return sb.toString ();
	}

	public final int getProgress()
	{
		if (total_bytes == 0)
			return 100;
		// For example 2000 total with 500 left gives 75; the long product avoids int overflow.
		return (int) (100L * (total_bytes - remaining_bytes) / total_bytes);
	}
}
