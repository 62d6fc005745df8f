/*
 * Tracks progress through a fixed key sequence: a key matching the next expected one advances
 * position, and a mismatch restarts the match; reaching the end reports a match and resets.
 */
package unnamed;

public final class KeySequenceMatcher {
    public int[] keys;
    public int position;

    public KeySequenceMatcher(ChatView owner, int[] keys) {
        this.keys = keys;
        this.position = 0;
    }

    public final boolean matchKey(int keyCode) {
        boolean matched = false;
        if (keyCode == this.keys[this.position]) {
            ++this.position;
        } else {
            this.position = 0;
            // The mismatched key is checked again as a possible first key. With keys {*,7,8,9,#},
            // pressing * then * leaves position at 1.
            if (keyCode == this.keys[this.position]) {
                ++this.position;
            }
        }

        if (this.position == this.keys.length) {
            this.position = 0;
            matched = true;
        }

        return matched;
    }
}
