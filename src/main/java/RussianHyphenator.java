/**
 * Splits a char array into pieces that may be wrapped: breaks fall after each punctuation mark
 * and, inside words made only of Russian letters, between syllables. setText must run first; it
 * stores the text and the ascending break offsets. hasNext and nextWord then walk those offsets
 * through wordIndex and wordStart, nextWord returning the text between consecutive breaks and
 * finally the tail.
 */
public final class RussianHyphenator
{
	public static final char [] PUNCTUATION    = {'.', ',', ':', ';', '!', '?', '"', '(', ')', '-'};
	static final char [] SOFT_HARD_SIGNS = {'ъ', 'ь', 'Ъ', 'Ь'};
	static final char [] VOWELS          = {'а', 'е', 'ё', 'и', 'о', 'у', 'ы', 'э', 'ю', 'я',
	                                        'А', 'Е', 'Ё', 'И', 'О', 'У', 'Ы', 'Э', 'Ю', 'Я'};
	static final char [] CONSONANTS      = {'б', 'в', 'г', 'д', 'ж', 'з', 'й', 'к', 'л', 'м', 'н', 'п', 'р', 'с', 'т', 'ф', 'х', 'ц', 'ч', 'ш', 'щ',
	                                        'Б', 'В', 'Г', 'Д', 'Ж', 'З', 'Й', 'К', 'Л', 'М', 'Н', 'П', 'Р', 'С', 'Т', 'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ'};
	static final char [] UPPER_CYRILLIC  = {'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И', 'Й', 'К', 'Л', 'М', 'Н', 'О', 'П',
	                                        'Р', 'С', 'Т', 'У', 'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь', 'Э', 'Ю', 'Я'};
	static final char [] LOWER_CYRILLIC  = {'а', 'б', 'в', 'г', 'д', 'е', 'ё', 'ж', 'з', 'и', 'й', 'к', 'л', 'м', 'н', 'о', 'п',
	                                        'р', 'с', 'т', 'у', 'ф', 'х', 'ц', 'ч', 'ш', 'щ', 'ъ', 'ы', 'ь', 'э', 'ю', 'я'};

	int wordIndex, wordStart;
	char[] text;
	IntList breaks = null;

	static String normalize (String a)
	{
		char [] result = new char [a.length()];
		for (int i = 0; i < a.length(); i++)
			result [i] = toLowerChar (a.charAt (i));
		// Russian capitals go through the table lookup, and toLowerCase then lowers the remaining
		// characters.
		return  (new String (result)).toLowerCase();
	}

	private static char toLowerChar (char c)
	{
		int j;
		for (j = 0; j < UPPER_CYRILLIC.length; j++)
			if (UPPER_CYRILLIC [j] == c) break;
		if (j < UPPER_CYRILLIC.length)
			return LOWER_CYRILLIC [j];
		else
			return c;
	}

	static boolean contains (char a, char [] chars)
	{
		boolean notFound = true;
		for (int i = 0; notFound && (i < chars.length); i++)
			if (a == chars [i])
				notFound = false;
		if (notFound)
			return false;
		else
			return true;
	}

	private static int charClass (char c)
	{
		// Classes: 0 vowel, 1 consonant, 2 hard or soft sign, -1 anything else.
		int cl = -1;

		if (contains (c, SOFT_HARD_SIGNS))
			cl = 2;
		else if (contains (c, VOWELS))
			cl = 0;
		else if (contains (c, CONSONANTS))
			cl = 1;

		return cl;
	}

	private static boolean isCyrillicWord (String word)
	{
		char c;
		boolean res = true;
		for (int j = 0; res && (j < word.length()); j++)
		{
			c = word.charAt (j);
			if (!contains (c, VOWELS) && !contains (c, CONSONANTS) && !contains(c, SOFT_HARD_SIGNS))
				res = false;
		}
		return res;
	}

	private static IntList findBreaks (char [] text)
	{
		IntList breaks = new IntList (8);

		int start = 0;
		int end = text.length;

		// Leading and trailing punctuation is trimmed so it never produces a break.
		while ((start < end) && RussianHyphenator.contains (text [start], RussianHyphenator.PUNCTUATION))
			start++;
		end--;
		while ((end > start) && RussianHyphenator.contains (text [end], RussianHyphenator.PUNCTUATION))
			end--;

		String s = new String (text, start, end + 1 - start);
		if (s.length() > 1)
		{
			int j = 0;
			String word = "" + s.charAt (0);
			j++;
			while (j < s.length())
			{
				while ((j < s.length()) && !RussianHyphenator.contains (s.charAt (j), RussianHyphenator.PUNCTUATION))
				{
					word = word + s.charAt (j);
					j++;
				}

				if ((word.length() > 0) && RussianHyphenator.isCyrillicWord (word))
				{
					IntList wbreaks = RussianHyphenator.findSyllableBreaks (word);
					for (int k = wbreaks.size() - 1; k >= 0; k--)
						breaks.add (1 + wbreaks.get (k) + start + j - word.length());
					breaks.add (j + start);
				}
				else
					breaks.add (j + start);

				if (j < s.length())
				{
					// Moves the word-end break past its punctuation mark so the mark stays with
					// the preceding piece; at the end of the text the final break is dropped
					// instead.
					breaks.set (breaks.get (breaks.size() - 1) + 1, breaks.size() - 1);
					j++;
					word = "";
				}
				else
					breaks.removeLast();
			}
		}

		return breaks;
	}

	private static IntList findSyllableBreaks (String word)
	{
		IntList breaks = new IntList (8);
		int i = word.length() - 1;

		// When the second-to-last letter is a vowel, scanning starts from it.
		if ((i > 0) && (RussianHyphenator.charClass (word.charAt (i - 1)) == 0))
			i--;

		while (i >= 0)
		{
			while ((i >= 0) && RussianHyphenator.charClass (word.charAt (i)) != 0)
				i--;
			if (i >= 0)
			{
				i--;

				if (i >= 0)
				{
					// A single consonant before a vowel goes with that vowel: for "молоко" the
					// scan records 3 and 1, which become offsets 4 and 2, giving мо|ло|ко.
					if (RussianHyphenator.charClass (word.charAt (i)) == 1)
					{
						i--;
						// No break is recorded at position 0, so the first piece always has at
						// least two chars.
						if (i > 0)
							breaks.add (i);
					}
					else
					{
						if (i > 0)
							breaks.add (i);
					}
				}
				else
				{
					if (i > 0)
						breaks.add (i);
				}
			}
			else
			{
				if (i > 0)
					breaks.add (i);
			}
		}

		if (breaks.size() > 0)
		{
			boolean allc = true;
			int k = 0;
			// Drops the leftmost break when no vowel lies at or before it, so the first syllable
			// is never vowel-free.
			while (allc && (k <= breaks.get (breaks.size() - 1)))
			{
				if (RussianHyphenator.contains (word.charAt (k), RussianHyphenator.VOWELS))
					allc = false;
				k++;
			}
			if (allc)
				breaks.removeLast();
		}

		return breaks;
	}

	public final int setText (char[] text)
	{
		wordIndex = 0;
		wordStart = 0;
		this.text = text;
		breaks = findBreaks (text);
		return breaks.size();
	}

	public final boolean hasNext()
	{
		// True only when the next break ends inside a word, since a break after punctuation
		// directly follows the mark itself.
		if ((wordIndex < breaks.size()) && !contains (text [breaks.get (wordIndex) - 1], PUNCTUATION))
			return true;
		return false;
	}

	public final String nextWord()
	{
		String result = "";
		if (wordIndex < breaks.size())
		{
			result = new String (text, wordStart, breaks.get (wordIndex) - wordStart);
			wordStart = breaks.get (wordIndex);
			wordIndex++;
		}
		else if (wordIndex == breaks.size())
		{
			wordIndex++;
			result = new String (text, wordStart, text.length - wordStart);
		}
		return result;
	}
}
