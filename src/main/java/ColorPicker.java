/*
 * Full-screen canvas for editing a 24-bit RGB color: a swatch of the current color fills the upper
 * area, and three bars below show the blue, green and red bytes with their decimal values. Up and
 * Down move the selection among the bars, Left and Right step the selected byte by 32, and each
 * handled key repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ColorPicker extends Canvas
{
	int color, selectedChannel = 0;

	public ColorPicker ()
	{
		setColor (0xFFFF00);
	}

	public final void setColor (int color)
	{
		// Drops the top byte, so only the 0xRRGGBB part is kept.
		this.color = color & 0x00FFFFFF;
	}

	public final int getColor ()
	{
		return color;
	}

	protected final void paint (Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		int labelWidth = g.getFont().stringWidth ("999");
		// The swatch leaves 48 px at the bottom for the three bar rows. For example, h=200 gives
		// swatchHeight=152, lowRowY=158, middleRowY=172 and highRowY=186.
		int swatchHeight = h - 48;
		int lowRowY = 2 + swatchHeight + 4;
		int middleRowY = lowRowY + 14;
		int highRowY = middleRowY + 14;

		g.setColor (0x000000);
		g.fillRect (0, 0, w, h);

		g.setColor (color);
		g.fillRect (2, 2, w - 1, swatchHeight);

		labelWidth += 2;

		// Channel 0 is the low (blue) byte on the top row; each bar is value/4 wide, so 255 gives
		// 63 px, the width of the selection frame drawn below.
		int item = (color >> 0) & 0xFF;
		g.setColor (0x0000FF);
		g.fillRect (labelWidth + 2, lowRowY, item / 4, 10);

		item = (color >> 8) & 0xFF;
		g.setColor (0x00FF00);
		g.fillRect (labelWidth + 2, middleRowY, item / 4, 10);

		item = (color >> 16) & 0xFF;
		g.setColor (0xFF0000);
		g.fillRect (labelWidth + 2, highRowY, item / 4, 10);

		g.setColor (0xFFFFFF);
		g.drawString (Integer.toString ((color >> 0) & 255), labelWidth, lowRowY - 3, Graphics.TOP | Graphics.RIGHT);
		g.drawString (Integer.toString ((color >> 8) & 255), labelWidth, middleRowY - 3, Graphics.TOP | Graphics.RIGHT);
		g.drawString (Integer.toString ((color >> 16) & 255), labelWidth, highRowY - 3, Graphics.TOP | Graphics.RIGHT);

		if (selectedChannel >= 0)
			g.drawRect (labelWidth + 2, lowRowY + 14 * selectedChannel, 63, 10);
	}

	public final void keyRepeated (int keyCode)
	{
		keyPressed (keyCode);
	}

	protected final void keyPressed (int keyCode)
	{
		int change = 0;
		switch (getGameAction (keyCode))
		{
			case LEFT:
				change = -1;
				break;
			case RIGHT:
				change = 1;
				break;
			case UP:
				selectedChannel--;
				break;
			case DOWN:
				selectedChannel++;
				break;
			default:
				// Other keys leave the state untouched and skip the repaint.
				return;
		}
		if (selectedChannel < 0) selectedChannel = 0;
		if (selectedChannel > 2) selectedChannel = 2;
		if (selectedChannel >= 0)
		{
			// The selected byte sits at shift 8*n; for example green at 250 stepped right becomes
			// 282, is clamped to 255 and is written back over the old byte.
			int v = (color >> (8 * selectedChannel)) & 255;
			v += 32 * change;
			if (v < 0) v = 0;
			if (v > 255) v = 255;
			color = (color & ~(0xFF << (8 * selectedChannel))) | (v << (8 * selectedChannel));
		}
		repaint();
	}
}
