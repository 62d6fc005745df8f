package unnamed;

public abstract class SkinElement {
	public abstract void paint(ClipGraphics graphics, Rectangle bounds, String text, int options);

	public abstract DrawParams getParams();
}
