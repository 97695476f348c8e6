/*
 * Splits a string into fields at each delimiter, returning empty strings once the text runs out.
 */
package $core$teltetix$50$1074;

public class Tokenizer extends ComponentBase {

    private String text;
    private String delimiter;
    private int start;
    private int end = -1;

    public Tokenizer(String s, String delim) {
        text = (s == null) ? "" : s;
        delimiter = (delim == null) ? "" : delim;
    }

    /**
     * Adjacent delimiters give an empty field: "a\t\tb" split on tab gives "a", "", "b", then "".
     */
    public String next() {
        start = end + 1;
        if (start < text.length()) {
            end = text.indexOf(delimiter, start);
            if (end == -1) {
                end = text.length();
            }
            return text.substring(start, end);
        }
        return "";
    }

    /**
     * Everything after the last returned field and its delimiter.
     */
    public String rest() {
        if (end + 1 < text.length()) {
            return text.substring(end + 1);
        }
        return "";
    }
}
