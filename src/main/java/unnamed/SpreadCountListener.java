/*
 * Single callback that receives the updated spread count as a total.
 */
package unnamed;

public interface SpreadCountListener {
	public void onSpreadCountChanged(int spreadCount);
}
