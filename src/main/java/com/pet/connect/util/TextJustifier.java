/*
 * Fully justifies a TextView by putting invisible image spans over the spaces. justify captures
 * the text, paint and a Spannable and posts the work to the view, so it runs after the current UI
 * work, when line breaks can be read from the view's layout. justifyLines then widens the inner
 * spaces of each line but the last, gives leading and trailing spaces zero width, and puts the
 * spanned text back once.
 */
package com.pet.connect.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TextJustifier {

    // Replaces inner spaces with invisible spans so every line except the last fills the view width.
    private static void justifyLines(AtomicBoolean justified, TextView v, String text, TextPaint paint, Spannable sb) {
        // The flag is a mutable holder the posted lambda can capture; once set, later runs return
        // without re-spanning.
        if(justified.get()) {
            return;
        }
        final int lineCount = v.getLineCount();
        final int viewWidth = v.getWidth();
        for(int i = 0; i < lineCount; i++) {
            final int lineStartIndex = v.getLayout().getLineStart(i);
            final int lineEndIndex = v.getLayout().getLineEnd(i);
            final String line = text.substring(lineStartIndex, lineEndIndex);
            // The last line is left ragged, as in ordinary justified text.
            if(i == lineCount - 1) {
                break;
            }

            final String trimmedLine = line.trim();
            final String lineWithoutSpaces = line.replaceAll(" ", "");
            final float lineWidth = paint.measureText(lineWithoutSpaces);

            // The divisor is the count of inner spaces: "ab cd" trimmed minus "abcd" is 1, so that
            // one space gets all the width left after the letters.
            final float gapWidth = (viewWidth - lineWidth) / (trimmedLine.length() - lineWithoutSpaces.length());

            // Collects the leading run of spaces first; the trailing scan runs only when the line
            // is not all spaces.
            Set<Integer> indexesOfSpaceToSkip = new HashSet<>();
            for(int j = 0; j < line.length(); j++) {
                if(line.charAt(j) == ' ') {
                    indexesOfSpaceToSkip.add(j);
                } else {
                    break;
                }
            }
            if(indexesOfSpaceToSkip.size() != line.length()) {
                // Stops at j > 0, so index 0 is covered only by the leading scan.
                for(int j = line.length() - 1; j > 0; j--) {
                    if (line.charAt(j) == ' ') {
                        indexesOfSpaceToSkip.add(j);
                    } else {
                        break;
                    }
                }
            }

            for(int j = 0; j < line.length(); j++) {
                final char chr = line.charAt(j);

                // Fully transparent colour, so the drawable takes up width but draws nothing.
                Drawable d = new ColorDrawable(0x00FFFFFF);
                if(chr == ' ') {
                    if (indexesOfSpaceToSkip.contains(j)) {
                        d.setBounds(0, 0, 0, 0);
                    } else {
                        d.setBounds(0, 0, (int) gapWidth, 0);
                    }

                    ImageSpan span = new ImageSpan(d);
                    // Positions are offset by the line start, because the spans go into the whole
                    // text.
                    sb.setSpan(span, lineStartIndex + j, lineStartIndex + j + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        v.setText(sb);
        justified.set(true);
    }

    public static void justify(TextView v) {
        // Text, paint and Spannable are read now, before posting, so the later run works on this
        // text.
        final AtomicBoolean justified = new AtomicBoolean(false);
        final String text = v.getText().toString();
        final TextPaint paint = v.getPaint();
        // Reuses the view's own Spannable when it has one, so existing spans are kept.
        final Spannable sb = v.getText() instanceof Spannable ? (Spannable) v.getText() : new SpannableString(text);
        v.post(() -> justifyLines(justified, v, text, paint, sb));
    }
}
