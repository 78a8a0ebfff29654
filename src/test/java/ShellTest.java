import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellTest extends GameTestBase {

    @Test
    public void coldStartReachesTitleMenu() {
        toTitle();
        assertEquals(8, game.menuItems.length);
        assertEquals(0, game.selected);
    }
}
