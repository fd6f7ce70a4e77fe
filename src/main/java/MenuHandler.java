/**
 * The host of a SelectorMenu (MenuScreen): it gives the screen size, builds
 * and confirms the menu cells, hears when a scroll has settled, and takes the
 * menu's layers.
 */
public interface MenuHandler {
	/** @return the screen rectangle; [2] = width, [3] = height */
	int[] getScreenBounds();

	/** Builds the cell of the selected item */
	Sprite createItem(int id, int col, int row);

	/** Fire on a cell; true = handled */
	boolean configureItem(int id, Sprite cell);

	/** Called after a scroll has settled */
	void onMenuEvent(int id);

	/** Adds a layer to the scene */
	void addElement(Sprite layer);
}
