/*
 * Guesses the charset of a byte buffer, for SubtitleParser's encoding sniff. Backed by the
 * platform's ICU detector (android.icu.text.CharsetDetector, API 24+).
 */
package charset;

import java.util.Arrays;

public class CharsetDetector {

    /**
     * lang is a language hint, 0 for any language (the only value callers pass; ICU takes no such
     * hint). Looks at the first len bytes of buf and returns the most likely charset name, such as
     * "UTF-8", "GB18030" or "Big5", or null when nothing matches.
     */
    public String detect(int lang, byte[] buf, int len) {
        if (buf == null || len <= 0) {
            return null;
        }
        android.icu.text.CharsetDetector detector = new android.icu.text.CharsetDetector();
        detector.setText(Arrays.copyOf(buf, Math.min(len, buf.length)));
        android.icu.text.CharsetMatch match = detector.detect();
        return match == null ? null : match.getName();
    }
}
