/*
 * Loads a text resource into a flat list of word and markup tokens, wraps those tokens into
 * pixel-width lines with per-line metrics, and then pages, scrolls, searches and paints them.
 * Lines are read by loadText, split on spaces and newlines by splitWords, and cut by parseTags so
 * that known tags stand as tokens of their own. relayout runs wrapLines, which fills
 * wrappedTokens, metrics and splitStarts; metrics stays null until then, so paging, scrolling and
 * painting need a relayout first. applyTag changes the shared currentFont and alignment during
 * wrapping, measuring and drawing, and paint resets both before drawing. pageIndex is the first
 * visible line and drives every paging method.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class RichText {
	/**
	 * Tags matched by prefix only, so an image or colour tag may carry any argument up to its
	 * closing '>'.
	 */
	private static final String[] prefixTags = { "<img=\"", "<c:" };

	/**
	 * Tags matched exactly, character for character; a longer token that begins with one of these
	 * is not a tag.
	 */
	private static final String[] simpleTags = { "<br>", "<l>", "<r>", "<z>", "<bl>", "<fs>", "<fm>", "<fl>", "<b>", "</b>", "<i>", "</i>", "<u>", "</u>" };

	/**
	 * Unwrapped tokens in reading order; findText and findTokenContaining return indexes into this
	 * list.
	 */
	CharStringTable tokens = new CharStringTable();
	/**
	 * Tokens after wrapping: the same order as tokens, with a word split across lines stored as
	 * several entries.
	 */
	CharStringTable wrappedTokens;
	ImageTagRenderer images = new ImageTagRenderer();
	/**
	 * Per visual line, a start index in wrappedTokens and the line's height and baseline. It is
	 * null until the first relayout.
	 */
	TripleList metrics = null;
	/**
	 * Indexes in wrappedTokens where the rest of a split word starts, in order. mapToLine skips
	 * them to turn an index into tokens into one into wrappedTokens.
	 */
	IntList splitStarts;
	/**
	 * 0 justifies, 1 aligns left, 2 centres and 3 aligns right, as paintPage's switch reads it;
	 * applyTag sets it from <bl>, <l>, <z> and <r>.
	 */
	public int alignment = 0;
	public int originX;
	/**
	 * Y at which paintPage places the top of the first visible line; scrollDown and scrollUp shift
	 * it one pixel per call.
	 */
	public int scrollOffset;
	/**
	 * Pixels the first visible line has been scrolled; scrollDown and scrollUp compare it with
	 * that line's height.
	 */
	private int lineOffset = 0;
	private int originY;
	private int width = 0;
	public int height;
	/**
	 * Index of the first visible line in metrics, kept between 0 and findPageEnd() by the paging
	 * methods.
	 */
	private int pageIndex = 0;
	public Font baseFont;
	/**
	 * Font state as tags have left it; wrapping, measuring and painting each reset or restore it
	 * before they rely on it.
	 */
	private Font currentFont;
	/**
	 * Percent of loading or wrapping done; it is written under the object lock so getLoadProgress
	 * can poll it from another thread.
	 */
	int loadProgress;

	/**
	 * Builds an empty text in the given font; loadText and relayout must follow before it can be
	 * paged or painted.
	 */
	public RichText(final int width, final int height, final int face, final int style, final int size) {
		originY = originX = scrollOffset = 1;
		this.height = height;
		this.width = width;
		baseFont = Font.getFont(face, style, size);
		currentFont = baseFont;
	}

	/**
	 * Reads the resource line by line until the reader reports 100 percent progress, appending
	 * each line's tokens to tokens. With forceBreaks, each source line also ends in a <br> token
	 * and so starts a new visual line.
	 */
	public final void loadText(final String filename, final String encoding, final boolean forceBreaks) {
		TextReader in = null;
		try {
			in = new TextReader(new DataInputStream(getClass().getResourceAsStream(filename)));
			in.setEncoding(encoding);
			loadProgress = in.getProgress();

			final StringBuffer newLine = new StringBuffer("<br>");
			final StringBuffer sb = new StringBuffer(80);
			while (loadProgress < 100) {
				// The end index past the length is allowed; StringBuffer.delete clamps it, so this
				// empties the buffer.
				sb.delete(0, sb.length() + 1);
				in.readLineInto(sb);
				// A line like <encoding="X"> is not text: the 11 characters of the prefix and the
				// closing quote and '>' are cut, and X becomes the reader's encoding for later
				// lines.
				if (sb.toString().startsWith("<encoding=\"")) {
					in.setEncoding(sb.toString().substring(11, sb.length() - 2));
				} else {
					splitWords(sb);
					if (forceBreaks) {
						splitWords(newLine);
					}
				}
				synchronized (this) {
					loadProgress = in.getProgress();
				}
			}
			in.close();
		} catch (Exception e) {
			// Tokens parsed before the failure stay in tokens.
			in.close();
			return;
		}
	}

	/**
	 * Loads the resource as "unicode" in the small plain proportional font and wraps it at once,
	 * so this object can be paged and painted right away.
	 */
	public RichText(final String filename, final int width, final int height) {
		originY = originX = scrollOffset = 1;

		this.height = height;
		this.width = width;

		baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		currentFont = baseFont;

		loadText(filename, "unicode", false);
		relayout();
	}

	/**
	 * Values of 10 or less are ignored; wrapping only uses the new width after the next relayout.
	 */
	public final synchronized void setWidth(final int value) {
		if (value != width && value > 10) {
			width = value;
		}
	}

	public final synchronized void setHeight(final int value) {
		if (value != height && value > 10) {
			height = value;
		}
	}

	/**
	 * Rebuilds wrappedTokens, metrics and splitStarts from tokens at the current width and base
	 * font.
	 */
	public final void relayout() {
		wrappedTokens = wrapLines(tokens);
	}

	/**
	 * Sums the heights of the lines above pageIndex, giving the pixel offset of the view's top
	 * within the whole text.
	 */
	public final int getOffsetHeight() {
		int result = 0;
		for (int i = 0; i < pageIndex; ++i) {
			result += metrics.getFirst(i);
		}
		return result;
	}

	/**
	 * Same sum, taken up to the start of the last page, so it is the largest value getOffsetHeight
	 * can return.
	 */
	public final int getMaxOffsetHeight() {
		int result = 0;
		final int lineCount = findPageEnd();
		for (int i = 0; i < lineCount; ++i) {
			result += metrics.getFirst(i);
		}
		return result;
	}

	public final int getTotalHeight() {
		int result = 0;
		for (int i = 0; i < metrics.size(); ++i) {
			result += metrics.getFirst(i);
		}
		return result;
	}

	public final synchronized void rewind() {
		pageIndex = 0;
	}

	public final synchronized void goToEnd() {
		pageIndex = findPageEnd();
	}

	private synchronized int findPageEnd() {
		int pageEnd = metrics.size();
		int pageHeight = 0;
		while (pageEnd > 0 && pageHeight <= height) {
			pageHeight += metrics.getFirst(pageEnd - 1);
			--pageEnd;
		}

		// The last line alone may be taller than height, and it is then as far as pageIndex goes.
		if (pageHeight > height && pageEnd < metrics.size() - 1) {
			++pageEnd;
		}

		return pageEnd;
	}

	public final synchronized void moveToPreviousLine() {
		--pageIndex;
		if (pageIndex < 0) {
			pageIndex = 0;
		}
	}

	public final synchronized void pageUp() {
		int pageHeight = 0;
		int pageStart = pageIndex;
		while (pageStart >= 0 && pageHeight <= height) {
			pageHeight += metrics.getFirst(pageStart);
			--pageStart;
		}
		++pageStart;

		if (pageHeight > height && pageStart < pageIndex) {
			++pageStart;
		}

		pageIndex = pageStart;
	}

	public final synchronized void pageDown() {
		int pageHeight = 0;
		int pageStart = pageIndex;
		final int pageEnd = findPageEnd();
		while (pageStart <= pageEnd && pageHeight <= height) {
			pageHeight += metrics.getFirst(pageStart);
			++pageStart;
		}

		--pageStart;
		if (pageHeight > height && pageStart > pageIndex) {
			--pageStart;
		}

		pageIndex = pageStart;
	}

	/**
	 * Returns an index into tokens, or -1 for a blank query or no match. Several words are matched
	 * across consecutive tokens: the first token must end with the first word, middle words must
	 * occur in the following tokens, and the last token must start with the last word.
	 */
	public final synchronized int findText(final String text, final int startingToken) {
		// Search text and token text both pass through RussianHyphenator.normalize, so they are
		// compared in the same form.
		final String toFind = RussianHyphenator.normalize(text);

		final CharStringTable words = new CharStringTable(4);
		int i = 0;
		String word = "";
		while (i < toFind.length()) {
			while (i < toFind.length() && toFind.charAt(i) == ' ') {
				++i;
			}
			if (i < toFind.length()) {
				word = "";
				while (i < toFind.length() && toFind.charAt(i) != ' ') {
					word += toFind.charAt(i);
					++i;
				}
				words.addString(word);
			}
		}

		if (words.size() == 0) {
			return -1;
		}

		if (words.size() == 1) {
			// word still holds the last word parsed, which here is the only one.
			return findTokenContaining(word, startingToken);
		} else {
			int tokenIndex = -1;

			int startToken = startingToken;
			boolean searching = true;
			// A start later than this leaves too few tokens for every word.
			while (startToken <= tokens.size() - words.size() && searching) {
				final String firstWord = words.getString(0);
				tokenIndex = findTokenContaining(firstWord, startToken);
				if (tokenIndex == -1) {
					searching = false;
				} else {
					// Any token containing the first word is found, but the phrase only starts in
					// one that ends with it; otherwise the search resumes after that token.
					if (RussianHyphenator.normalize(tokens.getString(tokenIndex)).endsWith(firstWord)) {
						boolean match = true;
						int j = 1;
						while (j < words.size() - 1 && match) {
							if (tokenIndex + j >= tokens.size()
									|| RussianHyphenator.normalize(tokens.getString(tokenIndex + j)).indexOf(words.getString(j)) == -1) {
								match = false;
							}
							++j;
						}

						if (match) {
							if (tokenIndex + j >= tokens.size()
									|| !RussianHyphenator.normalize(tokens.getString(tokenIndex + j)).startsWith(words.getString(j))) {
								match = false;
							}
						}

						if (match) {
							searching = false;
						} else {
							startToken = tokenIndex + 1;
							tokenIndex = -1;
						}
					} else {
						startToken = tokenIndex + 1;
						tokenIndex = -1;
					}
				}
			}

			return tokenIndex;
		}
	}

	/**
	 * Returns true when the token is one of the simple tags or starts with a prefix tag; plain
	 * text, <br> included only through simpleTags, is judged the same way.
	 */
	private static boolean isTag(final char[] word) {
		boolean result = true;

		int i = 0;
		while (i < simpleTags.length && result) {
			if (equalsString(word, simpleTags[i])) {
				result = false;
			}
			++i;
		}

		i = 0;
		while (i < prefixTags.length && result) {
			if (startsWith(word, prefixTags[i])) {
				result = false;
			}
			++i;
		}

		if (!result) {
			return true;
		}

		return false;
	}

	/**
	 * First index at or after startingToken whose normalized text contains text, or -1; the text
	 * is expected already normalized.
	 */
	private synchronized int findTokenContaining(final String text, final int startingToken) {
		int tokenIndex = -1;

		int i = startingToken;
		while (i < tokens.size() && tokenIndex == -1) {
			String toTest = tokens.getString(i);
			toTest = RussianHyphenator.normalize(toTest);
			if (toTest.indexOf(text) != -1) {
				tokenIndex = i;
			}

			++i;
		}

		return tokenIndex;
	}

	private int findWrappedTokenContaining(final String text, final int startingToken) {
		int tokenIndex = -1;

		int i = startingToken;
		while (i < wrappedTokens.size() && tokenIndex == -1) {
			String toTest = wrappedTokens.getString(i);
			toTest = RussianHyphenator.normalize(toTest);
			if (toTest.indexOf(text) != -1) {
				tokenIndex = i;
			}

			++i;
		}

		return tokenIndex;
	}

	/**
	 * Maps an index into tokens to a visual line. Each piece that wrapping split off a word before
	 * it moves the token one entry on in wrappedTokens, and a search there from the token finds the
	 * piece that holds the text.
	 */
	public final int mapToLine(final String text, final int tokenIndex) {
		int fix = 0;

		int start = tokenIndex;
		for (int k = 0; k < splitStarts.size() && splitStarts.get(k) <= start; ++k) {
			++start;
		}
		int i = start;
		// Tags before the word hold no text, so the start is moved past them to the first word
		// token.
		while (i < wrappedTokens.size() && isTag(wrappedTokens.get(i))) {
			++i;
			++fix;
		}

		int result = start + fix;

		final int testIndex = findWrappedTokenContaining(RussianHyphenator.normalize(text), result);
		if (testIndex != -1) {
			result = testIndex;
		}

		// Finds the first line from index 1 whose start index is not below result and returns the
		// line before it.
		i = 1;
		while (i < metrics.size() && metrics.getThird(i) < result) {
			++i;
		}
		result = i - 1;

		return result;
	}

	public final synchronized void resetOffset() {
		scrollOffset = originY;
		lineOffset = 0;
	}

	public final synchronized boolean canScroll(final boolean isForward) {
		if (isForward) {
			if (pageIndex < findPageEnd()) {
				return true;
			}
			return false;
		}
		if (pageIndex > 0) {
			return true;
		}

		if (lineOffset > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Moves the view up one pixel. Once lineOffset reaches the current line's height, for example
	 * 12 calls on a 12-pixel line, the offsets reset and the view steps to the next line.
	 */
	public final synchronized void scrollDown() {
		++lineOffset;
		--scrollOffset;

		if (lineOffset >= metrics.getFirst(pageIndex)) {
			scrollOffset = originY;
			lineOffset = 0;
			moveToNextLine();
		}
	}

	/**
	 * At pageIndex 0 nothing here stops lineOffset from going below 0; canScroll(false) reports
	 * false there once lineOffset is 0.
	 */
	public final synchronized void scrollUp() {
		--lineOffset;
		++scrollOffset;

		// Stepping back over the start of a line shows the previous one fully scrolled, using the
		// height of the previous line.
		if (lineOffset <= 0 && pageIndex != 0) {
			scrollOffset = originY - metrics.getFirst(pageIndex - 1);
			lineOffset = metrics.getFirst(pageIndex - 1);
			moveToPreviousLine();
		}
	}

	public final synchronized void moveToNextLine() {
		if (pageIndex < findPageEnd()) {
			++pageIndex;
		}
	}

	public final synchronized void setScrollPercent(final int percent) {
		if (percent >= 100) {
			pageIndex = findPageEnd();
		} else if (percent <= 0) {
			pageIndex = 0;
		} else {
			setPageStart(percent * metrics.size() / 100);
		}
	}

	/**
	 * Clamps newStart to the range 0 through findPageEnd(); the lower bound is checked last so it
	 * wins when the text has no lines.
	 */
	public final synchronized void setPageStart(final int newStart) {
		int maxValue = findPageEnd();
		if (newStart <= maxValue) {
			pageIndex = newStart;
		} else {
			pageIndex = maxValue;
		}
		if (pageIndex < 0) {
			pageIndex = 0;
		}
	}

	public final synchronized int getLineCount() {
		return metrics.size();
	}

	public final synchronized int getPageIndex() {
		return pageIndex;
	}

	/**
	 * Applies an alignment, font size or style tag to alignment and currentFont and returns true,
	 * or returns false for any other token, <br>, image and colour tags included.
	 */
	private boolean applyTag(final char[] tag) {
		boolean result = false;
		if (equalsString(tag, "<bl>")) {
			alignment = 0;
			result = true;
		} else if (equalsString(tag, "<l>")) {
			alignment = 1;
			result = true;
		} else if (equalsString(tag, "<r>")) {
			alignment = 3;
			result = true;
		} else if (equalsString(tag, "<z>")) {
			alignment = 2;
			result = true;
		} else if (equalsString(tag, "<fs>")) {
			if (currentFont.getSize() != Font.SIZE_SMALL) {
				currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), Font.SIZE_SMALL);
			}
			result = true;
		} else if (equalsString(tag, "<fm>")) {
			if (currentFont.getSize() != Font.SIZE_MEDIUM) {
				currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), Font.SIZE_MEDIUM);
			}
			result = true;
		} else if (equalsString(tag, "<fl>")) {
			if (currentFont.getSize() != Font.SIZE_LARGE) {
				currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), Font.SIZE_LARGE);
			}
			result = true;
		} else if (equalsString(tag, "<u>")) {
			if (!currentFont.isUnderlined()) {
				currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | Font.STYLE_UNDERLINED, currentFont.getSize());
			}
			result = true;
		} else if (equalsString(tag, "</u>")) {
			if (currentFont.isUnderlined()) {
				// XOR clears the style bit only because the check above shows it is set; on an
				// unset bit it would set it.
				currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() ^ Font.STYLE_UNDERLINED, currentFont.getSize());
			}
			result = true;
		} else if (equalsString(tag, "<i>")) {
			if (!currentFont.isItalic()) {
				currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | Font.STYLE_ITALIC, currentFont.getSize());
			}
			result = true;
		} else if (equalsString(tag, "</i>")) {
			if (currentFont.isItalic()) {
				currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() ^ Font.STYLE_ITALIC, currentFont.getSize());
			}
			result = true;
		} else if (equalsString(tag, "</b>")) {
			if (currentFont.isBold()) {
				currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() ^ Font.STYLE_BOLD, currentFont.getSize());
			}
			result = true;
		} else if (equalsString(tag, "<b>")) {
			if (!currentFont.isBold()) {
				currentFont = Font.getFont(currentFont.getFace(), currentFont.getStyle() | Font.STYLE_BOLD, currentFont.getSize());
			}
			result = true;
		}
		return result;
	}

	public final synchronized int getLoadProgress() {
		return loadProgress;
	}

	/**
	 * Greedily fills lines up to width. A word too wide for the rest of the line is hyphenated,
	 * moved whole to a new line, or cut into characters when it has no hyphenation point and
	 * exceeds width. Each split piece is an extra entry in wrapped, counted by linesAdded, so the
	 * wrapped index of source token i is i + linesAdded.
	 */
	private CharStringTable wrapLines(final CharStringTable source) {
		loadProgress = 0;
		final CharStringTable wrapped = new CharStringTable(source.size());
		final RussianHyphenator hyph = new RussianHyphenator();
		// Filled below with the wrapped index of every piece that continues a split word.
		splitStarts = new IntList();

		// The existing TripleList is cleared rather than replaced, so holders of the old reference
		// see the new lines.
		if (metrics == null) {
			metrics = new TripleList();
		} else {
			metrics.clear();
		}

		if (source.size() > 0) {
			// Tags change currentFont as they are met, so wrapping starts from the base font, as
			// paint does, to give the same sizes.
			currentFont = Font.getFont(baseFont.getFace(), baseFont.getStyle(), baseFont.getSize());

			int linesAdded = 0;
			int lineWidth = 0;
			int lineHeight = currentFont.getHeight();
			int baseLine = currentFont.getBaselinePosition();

			// The first line starts at wrapped index 0; each later add opens a line and setLast
			// fills the height and baseline of the line being closed.
			metrics.add(0);
			int i = 0;
			while (i < source.size()) {
				synchronized (this) {
					loadProgress = 100 * i / source.size();
				}

				final char[] currentWord = source.get(i);

				if (startsWith(currentWord, "<img=\"")) {
					final int h = images.getHeight(currentWord);
					// An image takes its width plus one pixel, capped at width, so a wide image
					// still fits one line alone.
					final int w = Math.min(images.getWidth(currentWord) + 1, width);
					if (lineWidth + w <= width) {
						lineWidth += w;
						lineHeight = Math.max(lineHeight, h);
						wrapped.add(currentWord);
					} else {
						wrapped.add(currentWord);
						metrics.setLast(lineHeight, baseLine);
						lineHeight = h;
						baseLine = currentFont.getBaselinePosition();
						metrics.add(i + linesAdded);
						lineWidth = w;
					}
				} else if (applyTag(currentWord) || startsWith(currentWord, "<c:")) {
					lineHeight = Math.max(lineHeight, currentFont.getHeight());
					baseLine = Math.max(baseLine, currentFont.getBaselinePosition());
					wrapped.add(currentWord);
				} else if (equalsString(currentWord, "<br>")) {
					wrapped.add(currentWord);
					metrics.setLast(lineHeight, baseLine);
					lineHeight = currentFont.getHeight();
					baseLine = currentFont.getBaselinePosition();
					// The line after a <br> starts at the token after it; its width begins at one
					// space rather than zero.
					metrics.add(i + linesAdded + 1);
					lineWidth = 0;
					lineWidth += currentFont.charWidth(' ');
				} else {
					final int w = currentFont.charsWidth(currentWord, 0, currentWord.length);
					if (lineWidth + w <= width) {
						lineWidth += w;
						wrapped.add(currentWord);
					} else {
						// A setText result of 0 is treated as a word with no break point.
						final boolean unbroken = hyph.setText(currentWord) == 0;
						if (unbroken) {
							if (w > width) {
								String newword = "";
								int j = 0;
								int wh = 0;
								while (j < currentWord.length) {
									// Characters go on while the piece still fits after lineWidth,
									// so the first piece fills the rest of the current line.
									while (j < currentWord.length && lineWidth + wh + currentFont.charWidth(currentWord[j]) <= width) {
										newword += currentWord[j];
										wh = currentFont.stringWidth(newword);
										++j;
									}
									// Characters remain, so this piece ends its line and the rest
									// continue on a new line starting at the next entry.
									if (j < currentWord.length) {
										wrapped.addString(newword);
										metrics.setLast(lineHeight, baseLine);
										lineHeight = currentFont.getHeight();
										baseLine = currentFont.getBaselinePosition();
										++linesAdded;
										// Records where the continuation starts so mapToLine can
										// skip it when mapping a token index.
										splitStarts.add(i + linesAdded);
										metrics.add(i + linesAdded);
										lineWidth = 0;
									} else {
										wrapped.addString(newword);
										lineWidth = currentFont.stringWidth(newword);
									}
									newword = "";
									wh = 0;
								}
							} else {
								wrapped.add(currentWord);
								metrics.setLast(lineHeight, baseLine);
								lineHeight = currentFont.getHeight();
								baseLine = currentFont.getBaselinePosition();
								metrics.add(i + linesAdded);
								lineWidth = w;
							}
						} else {
							// s is the width of a dash kept in reserve while another piece may
							// follow; the loops treat an empty string from nextWord as the end.
							int s = 0;
							if (hyph.hasNext()) {
								s = currentFont.charWidth('-');
							}
							String word = hyph.nextWord();
							String lineCache = "";
							while (word.length() > 0) {
								int wh = currentFont.stringWidth(word);
								// One pixel of slack over width. Example: width 100, lineWidth 70,
								// pieces of 20 and a dash of 4: the first fits at 94, the second
								// needs 114 and goes to the next line.
								while (lineWidth + wh + s <= width + 1 && word.length() > 0) {
									lineCache += word;
									lineWidth += wh;
									word = hyph.nextWord();
									wh = currentFont.stringWidth(word);
									// No dash is reserved after punctuation, so a piece ending in
									// punctuation breaks the line without one.
									if (!RussianHyphenator.contains(lineCache.charAt(lineCache.length() - 1), RussianHyphenator.PUNCTUATION)) {
										s = currentFont.charWidth('-');
									} else {
										s = 0;
									}
								}
								// Not even the first piece fits, so the whole word moves to a new
								// line and the empty word ends the loop.
								if (lineCache.length() == 0) {
									wrapped.add(currentWord);
									metrics.setLast(lineHeight, baseLine);
									lineHeight = currentFont.getHeight();
									baseLine = currentFont.getBaselinePosition();
									metrics.add(i + linesAdded);
									lineWidth = w;
									word = "";
								} else {
									if (s == 0) {
										wrapped.addString(lineCache);
									} else {
										if (wh != 0) {
											wrapped.addString(lineCache + '-');
											s = 0;
										} else {
											wrapped.addString(lineCache);
										}
									}
									// wh is 0 only after the last piece, so the line is closed
									// only when more pieces remain; the last piece stays on the
									// open line with its width kept.
									if (wh != 0) {
										metrics.setLast(lineHeight, baseLine);
										lineHeight = currentFont.getHeight();
										baseLine = currentFont.getBaselinePosition();
										++linesAdded;
										splitStarts.add(i + linesAdded);
										metrics.add(i + linesAdded);
										lineCache = "";
										lineWidth = 0;
									}
								}
							}
						}
					}
					// Every placed word is followed by one space width when the next token is
					// measured.
					lineWidth += currentFont.charWidth(' ');
				}

				++i;
			}

			// Closes the last line, which no <br> or overflow has closed.
			metrics.setLast(lineHeight, baseLine);
		}

		return wrapped;
	}

	/**
	 * Cuts one space-free word into text and tag tokens, recursing on the rest. It looks for the
	 * first '>' after startingPos and the last '<' before it: "word<b>" gives "word" and "<b>",
	 * while "<x>word<b>" skips the unknown "<x>" and gives "<x>word" and "<b>".
	 */
	private void parseTags(final StringBuffer currentWord, int startingPos) {
		if (currentWord.length() == 0) {
			System.out.println("empty string");
		}
		int pos = startingPos;
		while (pos < currentWord.length() && currentWord.charAt(pos) != '>') {
			++pos;
		}
		if (pos < currentWord.length()) {
			int end = pos;
			pos = end - 1;
			while (pos >= 0 && currentWord.charAt(pos) != '<') {
				--pos;
			}
			// A '>' with no '<' before it is plain text, and the whole buffer becomes one token.
			if (pos < 0) {
				tokens.addBuffer(currentWord);
			} else if (pos == 0) {
				char[] buffer = new char[end + 1];

				int i = 0;
				while (i <= end) {
					buffer[i] = currentWord.charAt(i);
					++i;
				}

				// Not a known tag, so the search for a tag continues after this '>' with the same
				// buffer.
				if (!isTag(buffer)) {
					parseTags(currentWord, end + 1);
				} else {
					tokens.add(buffer); // word is tagged
					// The consumed tag is deleted from the shared buffer, so the recursion sees
					// only the rest from index 0.
					if (end < currentWord.length() - 1) {
						parseTags(currentWord.delete(0, end + 1), 0);
					}
				}
			} else {
				char[] buffer = new char[end - pos + 1];

				int i = 0;
				while (i <= end - pos) {
					buffer[i] = currentWord.charAt(pos + i);
					++i;
				}

				if (!isTag(buffer)) {
					parseTags(currentWord, end + 1);
				} else {
					// The text before the tag is kept as its own token, in front of the tag.
					tokens.addString(currentWord.toString().substring(0, pos)); // word is tagged
					tokens.add(buffer);

					if (end < currentWord.length() - 1) {
						parseTags(currentWord.delete(0, end + 1), 0);
					}
				}
			}
		} else {
			tokens.addBuffer(currentWord);
		}
	}

	/**
	 * Splits only on spaces and newlines; any other character, tabs included, stays inside a word.
	 */
	private void splitWords(final StringBuffer book) {
		int k = 0;
		final StringBuffer aword = new StringBuffer();
		while (k < book.length()) {
			while (k < book.length() && (book.charAt(k) == ' ' || book.charAt(k) == '\n')) {
				++k;
			}

			if (k < book.length()) {
				aword.delete(0, aword.length() + 1);
				final char ch = book.charAt(k);
				aword.append(ch);

				++k;
				while (k < book.length() && book.charAt(k) != ' ' && book.charAt(k) != '\n') {
					aword.append(book.charAt(k));
					++k;
				}

				if (aword.length() > 0) {
					parseTags(aword, 0);
				}
			}
		}
	}

	/**
	 * Draws the lines from pageIndex down until the view is full, with each line's leading tags
	 * applied first so the draw methods start at its first word. The first visible line is drawn
	 * at scrollOffset, and each next line's baseline goes below the previous line's bottom.
	 */
	private synchronized void paintPage(final Graphics g) {
		int pageBottom = 0;
		int i = pageIndex;
		if (i < metrics.size()) {
			// j is the wrapped index where the first visible line starts.
			int j = metrics.getThird(i);
			pageBottom = scrollOffset;

			// apply the font and colour tags that precede the page
			int k = 0;
			// Replaying every earlier tag also restores the alignment in force at this point,
			// because applyTag sets it.
			while (k < j) {
				final char[] nextWord = wrappedTokens.get(k);
				if (nextWord.length > 0) {
					if (nextWord[0] == '<') {
						if (applyTag(nextWord)) {
							g.setFont(currentFont);
						} else {
							applyColorTag(nextWord, g);
						}
					}
				}
				++k;
			}

			++i;
			// A line is drawn while pageBottom, less the previous line's baseline, is still within
			// height; the clip set in paint cuts off anything drawn lower.
			while (i < metrics.size() && pageBottom - metrics.getSecond(i - 1) < height) {
				final int l = metrics.getThird(i);
				k = j;
				boolean process = true;
				// Leading font and colour tags are applied here and skipped, so k is the line's
				// first word, image or <br>.
				while (process && k < l) {
					final char[] nextWord = wrappedTokens.get(k);
					if (nextWord.length 
						> 0) {
						if (nextWord[0] == '<') {
							if (applyTag(nextWord)) {
								g.setFont(currentFont);
								++k;
							} else if (applyColorTag(nextWord, g)) {
								++k;
							} else {
								process = false;
							}
						} else {
							process = false;
						}
					} else {
						process = false;
					}
				}

				// A justified line that ends in <br> closes a paragraph, so it is drawn
				// left-aligned rather than stretched.
				final char[] nextWord = wrappedTokens.get(l - 1);

				// y is the baseline; the draw methods subtract the font's baseline position to get
				// the top.
				final int y = pageBottom + metrics.getSecond(i - 1);
				switch (alignment) {
					case 0: // justify
					{
						if (equalsString(nextWord, "<br>")) {
							drawLineLeft(g, k, l - 1, originX, y);
						} else {
							drawLineJustified(g, k, l - 1, originX, y);
						}
						break;
					}
					case 1: // left
					{
						drawLineLeft(g, k, l - 1, originX, y);
						break;
					}
					case 2: // center
					{
						drawLineCenter(g, k, l - 1, originX, y);
						break;
					}
					case 3: // right
					{
						drawLineRight(g, k, l - 1, originX, y);
						break;
					}
				}

				pageBottom = y + metrics.getDescent(i - 1);

				j = l;
				++i;
			}

			// The last line has no next start index, so it runs to the end of wrappedTokens. This
			// test repeats the loop's height test, so it is true only when the loop stopped at the
			// last line.
			if (pageBottom - metrics.getSecond(i - 1) < height)
			{
				final int l = wrappedTokens.size();
				k = j;
				boolean process = true;
				while (process && k < l) {
					final char[] nextWord = wrappedTokens.get(k);
					if (nextWord.length 
				> 0) {
						if (nextWord[0] == '<') {
							if (applyTag(nextWord)) {
								g.setFont(currentFont);
								++k;
							} else if (applyColorTag(nextWord, g)) {
								++k;
							} else {
								process = false;
							}
						} else {
							process = false;
						}
					} else {
						process = false;
					}
				}

				final int y = pageBottom + metrics.getSecond(i - 1);
				// Justified text falls through to left, so the final line is never stretched.
				switch (alignment) {
					case 0: // justify
					case 1: // left
					{
						drawLineLeft(g, k, l - 1, originX, y);
						break;
					}
					case 2: // center
					{
						drawLineCenter(g, k, l - 1, originX, y);
						break;
					}
					case 3: // right
					{
						drawLineRight(g, k, l - 1, originX, y);
						break;
					}
				}
			}
		}
	}

	public static boolean equalsChars(final char[] first, final char[] what) {
		if (first.length != what.length) {
			return false;
		}

		boolean result = true;
		int i = 0;
		while (i < first.length && result) {
			if (first[i] != what[i]) {
				result = false;
			}
			++i;
		}

		if (i < first.length) {
			result = false;
		}

		return result;
	}

	private static boolean equalsString(final char[] word, final String what) {
		if (word.length != what.length()) {
			return false;
		}

		boolean result = true;
		int i = 0;
		while (i < word.length && result) {
			if (word[i] != what.charAt(i)) {
				result = false;
			}
			++i;
		}

		if (i < word.length) {
			result = false;
		}

		return result;
	}

	/**
	 * False when the prefix is longer than the word, so short tokens are safe to test.
	 */
	private static boolean startsWith(final char[] word, final String what) {
		if (what.length() > word.length) {
			return false;
		}
		boolean result = true;
		int i = 0;
		while (i < what.length() && result) {
			if (word[i] != what.charAt(i)) {
				result = false;
			}
			++i;
		}

		if (i < what.length()) {
			result = false;
		}

		return result;
	}

	/**
	 * Reads the hex digits after "<c:" up to '>' as an RGB value, so "<c:FF0000>" sets 0xFF0000.
	 * With a null g it only reports whether the token is a colour tag, which lets measuring and
	 * counting skip it without drawing.
	 */
	private static synchronized boolean applyColorTag(final char[] tag, final Graphics g) {
		if (startsWith(tag, "<c:")) {
			int i = 3;
			final StringBuffer hex = new StringBuffer(6);
			while (i < tag.length && tag[i] != '>') {
				hex.append(tag[i]);
				++i;
			}

			if (g != null) {
				// Digits that are not hex make Integer.parseInt throw, and the exception is not
				// caught here.
				g.setColor(Integer.parseInt(hex.toString(), 16));
			}

			return true;
		}
		return false;
	}

	/**
	 * Draws tokens from through to, inclusive, left to right from x, applying tags as they come;
	 * each word advances by its width and one space.
	 */
	private synchronized void drawLineLeft(final Graphics g, final int from, final int to, final int x, final int y) {
		int j = x;
		int k = from;
		while (k < to) {
			final char[] p = wrappedTokens.get(k);
			if (startsWith(p, "<img=\"")) {
				// An image advances by a space, the value images.draw returns, and one pixel.
				j += currentFont.charWidth(' ') + images.draw(g, p, j, y - currentFont.getBaselinePosition()) + 1;
			} else if (applyTag(p)) {
				g.setFont(currentFont);
			} else if (applyColorTag(p, g)) {
			} else {
				// Anchor 0 is treated by Graphics as TOP|LEFT, hence y minus the baseline
				// position.
				g.drawChars(p, 0, p.length, j, 
			y - currentFont
					.getBaselinePosition(), 0);
				j += currentFont.charsWidth(p, 0, p.length);
				j += currentFont.charWidth(' ');
			}
			++k;
		}

		// The last token is handled apart because it gets no trailing space, and a closing <br> is
		// not drawn.
		final char[] p = wrappedTokens.get(to);
		if (startsWith(p, "<img=\"")) {
			images.draw(g, p, j, y - currentFont.getBaselinePosition());
			return;
		}
		if (applyTag(p)) {
			g.setFont(currentFont);
			return;
		}
		if (applyColorTag(p, g)) {
			return;
		}
		if (equalsString(p, "<br>")) {
		} else {
			g.drawChars(p, 0, p.length, j, y - currentFont.getBaselinePosition(), 0);
		}
	}

	private synchronized void drawLineRight(final Graphics g, final int from, final int to, final int x, final int y) {
		// Shifts the start by the free space so the line's right edge lands at x + width + 1.
		final int left = 1 + width - measureWidth(from, to);
		drawLineLeft(g, from, to, x + left, y);
	}

	/**
	 * Returns the pixel width of tokens from through to: words and images with one space between
	 * each, tags excluded. Words of 30 and 20 with a space of 4 give -4 + 4 + 30 + 4 + 20 = 54.
	 */
	private synchronized int measureWidth(final int from, final int to) {
		int i = from;
		int j = -currentFont.charWidth(' ');
		// A copy of the font at entry; tags met while measuring change currentFont, which is put
		// back from this copy so drawing can replay the same tags.
		final Font tempFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), currentFont.getSize());
		while (i < to) {
			final char[] word = wrappedTokens.get(i);
			if (startsWith(word, "<img=\"")) {
				j += currentFont.charWidth(' ');
				j += Math.min(images.getWidth(word) + 1, width);
			} else if (applyTag(word) || applyColorTag(word, null)) {
			} else {
				j += currentFont.charWidth(' ');
				j += currentFont.charsWidth(word, 0, word.length);
			}
			++i;
		}

		final char[] word = wrappedTokens.get(to);
		if (startsWith(word, "<img=\"")) {
			j += currentFont.charWidth(' ');
			j += Math.min(images.getWidth(word) + 1, width);
		} else if (applyTag(word) || applyColorTag(word, null)) {
		} else if (equalsString(word, "<br>")) {
		} else {
			j += currentFont.charWidth(' ');
			j += currentFont.charsWidth(word, 0, word.length);
		}

		currentFont = tempFont;

		// A range of tags alone leaves the opening minus one space, which is raised to 0.
		if (j < 0) {
			j = 0;
		}

		return j;
	}

	private synchronized void drawLineCenter(final Graphics g, final int from, final int to, final int x, final int y) {
		int j = x;
		final int left = 1 + width - measureWidth(from, to);
		// The line starts half the free space to the right of x, so equal space lies on both
		// sides.
		int k = j + (left >> 1);
		int i = from;
		while (i < to) {
			final char[] p = wrappedTokens.get(i);
			if (startsWith(p, "<img=\"")) {
				k += currentFont.charWidth(' ') + images.draw(g, p, k, y - currentFont.getBaselinePosition()) + 1;
			} else if (applyTag(p)) {
				g.setFont(currentFont);
			} else if (applyColorTag(p, g)) {
			} else {
				g.drawChars(p, 0, p.length, k, 
			y - currentFont
					.getBaselinePosition(), 0);
				k += currentFont.charWidth(' ');
				k += currentFont.charsWidth(p, 0, p.length);
			}
			++i;
		}

		final char[] p = wrappedTokens.get(to);
		if (startsWith(p, "<img=\"")) {
			images.draw(g, p, k, y - currentFont.getBaselinePosition());
			return;
		}
		if (applyTag(p)) {
			g.setFont(currentFont);
			return;
		}
		if (applyColorTag(p, g)) {
			return;
		}
		if (equalsString(p, "<br>")) {
		} else {
			g.drawChars(p, 0, p.length, k, y - currentFont.getBaselinePosition(), 0);
		}
	}

	/**
	 * Counts tokens other than font, alignment and colour tags, images included, and leaves out a
	 * closing <br>; the font is put back afterwards, as in measureWidth.
	 */
	private synchronized int countWords(final int from, final int to) {
		int result = 0;
		final Font tempFont = Font.getFont(currentFont.getFace(), currentFont.getStyle(), currentFont.getSize());

		int i = from;
		while (i < to) {
			final char[] word = wrappedTokens.get(i);
			if (applyTag(word) || applyColorTag(word, null)) {
			} else {
				++result;
			}
			++i;
		}

		final char[] word = wrappedTokens.get(to);
		if (applyTag(word) || applyColorTag(word, null)) {
		} else if (equalsString(word, "<br>")) {
		} else {
			++result;
		}

		currentFont = tempFont;

		return result;
	}

	/**
	 * Spreads the line's free space over its word gaps, with the last token pinned to the right
	 * edge.
	 */
	private synchronized void drawLineJustified(final Graphics g, final int from, final int to, final int x, final int y) {
		final int left = 1 + width - measureWidth(from, to);
		int k = x;
		// m is the number of gaps, one fewer than the words.
		int m = countWords(from, to) - 1;

		// Total gap pixels: the free space plus the plain spaces measureWidth already counted.
		final int extraX = left + currentFont.charWidth(' ') * (m);

		int deltaX = 0;
		if (m > 0) {
			deltaX = extraX / m;
		}

		// Each gap is at least one space, even when the line holds one word and m is 0.
		if (deltaX < currentFont.charWidth(' ')) {
			deltaX = currentFont.charWidth(' ');
		}

		// spacing distributed so far and number of gaps drawn
		int j = 0;
		int l = 0;

		int i = from;
		while (i < to) {
			final char[] t = wrappedTokens.get(i);
			if (applyTag(t)) {
				g.setFont(currentFont);
			} else if (applyColorTag(t, g)) {
			} else {
				if (startsWith(t, "<img=\"")) {
					k += images.draw(g, t, k, y - currentFont.getBaselinePosition()) + 1;
				} else {
					g.drawChars(t, 0, t.length, k, y - currentFont.getBaselinePosition(), 0);
					k += currentFont.charsWidth(t, 0, t.length);
				}
				k += deltaX;
				j += deltaX;
				++l;

				// Adds one pixel whenever the spacing so far is below l/m of extraX, spreading the
				// remainder evenly. With extraX 23 and m 4, deltaX is 5 and the gaps become 6, 6,
				// 6 and 5.
				if (j * m - extraX * l < 0) {
					++k;
					++j;
				}
			}

			++i;
		}

		final char[] t = wrappedTokens.get(to);
		if (applyTag(t)) {
			g.setFont(currentFont);
			return;
		}
		if (applyColorTag(t, g)) {
			return;
		}
		if (equalsString(t, "<br>")) {
			return;
		}
		if (startsWith(t, "<img=\"")) {
			k += images.draw(g, t, k, y - currentFont.getBaselinePosition());
			return;
		}
		// The last word is drawn with TOP|RIGHT at the right edge, so rounding in the gaps cannot
		// shift it.
		g.drawChars(t, 0, t.length, x + 
				width + 1, y -
		 currentFont
				.getBaselinePosition(), Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Entry point for drawing: resets font and alignment to the state wrapLines started from, so
	 * that the tags paintPage replays give the same fonts as at wrapping.
	 */
	final synchronized void paint(final Graphics g) {
		currentFont = Font.getFont(baseFont.getFace(), baseFont.getStyle(), baseFont.getSize());
		alignment = 0;
		// Clips to the text area, so a partly visible last line is cut at the bottom.
		g.setClip(originX, originY, width, height);
		g.setFont(baseFont);
		paintPage(g);
	}

}
