/*
 * Holds one tab's place in a TabView strip; setIndex takes the selected or unselected size from
 * the owner and recomputes the vertical offset.
 */
package unnamed;

public final class TabEntry {
	public int offsetX;
	public int offsetY;
	public int width;
	public int height;
	public int tabIndex;
	private final TabView owner;

	public TabEntry(TabView owner, int offsetX, int offsetY, int index) {
		this.owner = owner;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.setIndex(index);
	}

	/**
	 * index must be a valid position in the owner's tab list, since elementAt throws otherwise.
	 * Example: margin 5 and heights 30 and 24 put an unselected tab at y 11.
	 */
	public final void setIndex(int index) {
		this.tabIndex = index;
		TabView.getTabs(this.owner).elementAt(this.tabIndex);
		if (index == this.owner.selectedIndex) {
			this.width = this.owner.selectedTabWidth;
			this.height = this.owner.selectedTabHeight;
		} else {
			this.width = this.owner.unselectedTabWidth;
			this.height = this.owner.unselectedTabHeight;
		}

		// tabs are bottom-aligned to the selected tab's height
		this.offsetY = this.owner.topMargin + this.owner.selectedTabHeight - this.height;
	}
}
