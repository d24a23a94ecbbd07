/*
 * Checks that an image tag whose file is missing is measured and drawn as a 13 by 12 placeholder,
 * and that draw returns the width it used. Measuring a real image in between must leave the
 * placeholder width at 13.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ImageTagRendererTest {

    @Test
    public void missingImageMeasuresAsThePlaceholder() throws Exception {
        Program.start();
        ImageTagRenderer images = new ImageTagRenderer();
        char[] missing = "<img=\"/none.png\">".toCharArray();
        assertEquals(13, images.getWidth(missing));
        assertEquals(12, images.getHeight(missing));
        assertEquals(13, images.draw(null, missing, 0, 0));

        char[] logo = "<img=\"/e.png\">".toCharArray();
        assertEquals(32, images.getWidth(logo));
        assertEquals(32, images.draw(null, logo, 0, 0));
        assertEquals(13, images.getWidth(missing));
    }
}
