/*
 * Walks a text from a read position and returns one token per nextToken call, chosen by its first
 * character, then skips a single trailing space. Literals give the n characters after {n} and a
 * CRLF, quoted strings lose their quotes, and parenthesized lists come back whole. hasMoreTokens
 * reports when the position reaches the end; lastToken ignores the position and looks at the whole
 * text.
 */
package $core$teltetix$50$1074;

public class TextTokenizer extends ComponentBase {
    private String text;
    private int pos = 0;
    private int length;

    /**
     * Splits text into atoms, quoted strings, parenthesized lists and literals.
     */
    public TextTokenizer(String text) {
        this.text = text;
        this.length = text.length();
    }

    public TextTokenizer(String text, boolean literal) {
        // Drops the first and last characters, e.g. "(a b)" becomes "a b"; text shorter than two
        // characters throws.
        this(text.substring(1, text.length() - 1));
    }

    public String nextToken() {
        try {
            int start = this.pos;
            char ch = this.text.charAt(this.pos++);
            if (ch == '{') {
                // Literal
                int p = this.text.indexOf('}', this.pos);
                int len = ImapClient.toInt(this.text.substring(start + 1, p));

                // Example: for "{5}\r\nhello x", p is 2 and pos becomes 10; "hello" is returned
                // and the space moves pos to 11. The two characters after the brace are skipped
                // without checking.
                this.pos = p + 1 + "\r\n".length() + len;
                int end = this.pos;
                if (this.pos < this.length && this.text.charAt(this.pos) == ' ') {
                    this.pos++;
                }
                return this.text.substring(p + 1 + "\r\n".length(), end);
            } else if (ch == '"') {
                // Quoted string
                this.pos = this.text.indexOf('"', this.pos);
                this.pos = this.pos + 2;
                return this.text.substring(start + 1, this.pos - 2);
            } else if (ch == '(') {
                // List
                int depth = 1;
                while (this.pos < this.length) {
                    ch = this.text.charAt(this.pos++);
                    switch (ch) {
                        case '(':
                            depth++;
                            break;
                        case ')':
                            depth--;
                            break;
                        case '{':
                            int p = this.text.indexOf('}', this.pos);
                            int len = ImapClient.toInt(this.text.substring(this.pos, p));
                            this.pos = p + 1 + "\r\n".length() + len;
                            break;
                        // Quoted text is skipped so that parentheses inside it do not change
                        // depth.
                        case '"':
                            this.pos = this.text.indexOf('"', this.pos) + 1;
                            break;
                    }
                    if (depth == 0)
                        break;
                }

                int p = this.pos;
                if (this.pos < this.length && this.text.charAt(this.pos) == ' ') {
                    this.pos++;
                }
                // The list keeps its outer parentheses; unbalanced input returns everything to the
                // end.
                return this.text.substring(start, p);
            } else {
                // Atom
                this.pos = this.text.indexOf(' ', this.pos) + 1;
                // With no space left, a separator is treated as sitting one past the end, so the
                // atom runs to the end and hasMoreTokens turns false.
                if (this.pos == 0) {
                    this.pos = this.length + 1;
                }
                return this.text.substring(start, this.pos - 1);
            }
        } catch (IndexOutOfBoundsException ex) {
            // Any index error, such as an empty remainder or a missing closing brace, ends
            // tokenizing and yields an empty token.
            this.pos = this.length;
            return "";
        }
    }

    public String lastToken() {
        // Returns what lies between the last two double quotes, e.g. a "x" "y" gives y; with one
        // quote it returns everything before it, and with none an empty string.
        int p2 = this.text.lastIndexOf('"');
        int p1 = this.text.lastIndexOf('"', p2 - 1);
        try {
            return this.text.substring(p1 + 1, p2);
        } catch (IndexOutOfBoundsException ex) {
            return "";
        }
    }

    public boolean hasMoreTokens() {
        return this.pos < this.length;
    }
}
