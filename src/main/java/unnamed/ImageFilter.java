/*
 * Chain of image filters: filter applies this filter, then hands the result to next, until a null
 * next ends the chain.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class ImageFilter {

    public ImageFilter next;

    public final Image filter(Image image) {
        Image result = applyFilter(image);
        if (this.next != null) {
            result = this.next.filter(result);
        }
        return result;
    }

    public abstract Image applyFilter(Image image);

}
