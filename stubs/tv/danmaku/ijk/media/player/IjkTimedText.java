/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkTimedText (ijkplayer is not served by any
 * package registry): one subtitle line, of which the app reads only the text.
 */
package tv.danmaku.ijk.media.player;

public final class IjkTimedText {
    private final String mText;

    public IjkTimedText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
