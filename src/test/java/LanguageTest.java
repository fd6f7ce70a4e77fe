import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LanguageTest {
	@Test
	void languageScreenIsDrawnAndHighlightMovesWithKeys() throws Exception {
		BounceGame game = Emu.start(null);
		Sprite highlight = (Sprite) Emu.get(game, "selectionSprite");
		int y = highlight.position[1];
		Emu.key(Emu.DOWN);
		assertTrue(highlight.position[1] > y);
	}
}
