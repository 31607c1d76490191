package app.velsavio;

import android.widget.MultiAutoCompleteTextView;

// A mention is the word after '@'; a picked handle is written as [[@handle]] (the form the comments screen reads back).
class MentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    @Override
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != '@') {
            if (Character.isWhitespace(text.charAt(i - 1))) {
                return cursor;
            }
            i--;
        }
        return i > 0 ? i - 1 : cursor;
    }

    @Override
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        while (i < text.length() && !Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i;
    }

    @Override
    public CharSequence terminateToken(CharSequence text) {
        String handle = text.toString();
        return "[[" + (handle.startsWith("@") ? handle : "@" + handle) + "]] ";
    }
}
