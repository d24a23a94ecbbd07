/*
 * Checks that RussianHyphenator cuts words into syllable pieces, keeps punctuation and hyphens on
 * the nearest piece, and leaves Latin words whole.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RussianHyphenatorTest {

    static String pieces(String word) {
        RussianHyphenator hyphenator = new RussianHyphenator();
        hyphenator.setText(word.toCharArray());
        String result = "";
        // The loop stops at the first empty piece, and each piece is put behind a bar, so мама
        // gives |ма|ма.
        for(String piece = hyphenator.nextWord(); piece.length() > 0; piece = hyphenator.nextWord()) {
            result += "|" + piece;
        }
        return result;
    }

    @Test
    public void wordsSplitIntoSyllablePieces() {
        assertEquals("|ма|ма", pieces("мама"));
        assertEquals("|Кни|га.", pieces("Книга."));
        assertEquals("|моя", pieces("моя"));
        assertEquals("|встал", pieces("встал"));
        assertEquals("|(ма|ма)", pieces("(мама)"));
        assertEquals("|ма|ма-|па|па", pieces("мама-папа"));
        assertEquals("|hello", pieces("hello"));
        assertEquals(0, new RussianHyphenator().setText("hello".toCharArray()));
    }
}
