/*
 * Contact row that can reserve room for the call icon: flag bit 1 adds the icon's height to the
 * base row height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ContactItem extends SliderItem
{

    public ContactItem(ContactListView parent, Image img, String text, String detail)
    {
        super(parent, img, text, detail);
    }

    public void addFlags(int flags)
    {
        // Flags are OR-ed in and never cleared here, and the height is recomputed at once.
        this.flags |= flags;
        updateHeight();
    }

    public void updateHeight()
    {
        super.updateHeight();
        iconHeight = 0;
        if((flags & 1) != 0)
            iconHeight = ContactListView.callIcon.getHeight();
        height += iconHeight;
    }

    int flags;
    int iconHeight;
}
