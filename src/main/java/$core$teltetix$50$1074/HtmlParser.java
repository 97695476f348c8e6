package $core$teltetix$50$1074;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lenient HTML reader that reports the markup, in document order, to callbacks a subclass
 * overrides. parse collects the text and flush reads it. Names keep their case as written; the
 * first argument of startElement/endElement (the namespace) is always empty. A start tag's
 * attributes are read with getAttributeName(i)/getAttributeValue(i), 1-based, while startElement
 * runs ("" for a value not given). Text made only of whitespace goes to whitespace, other text to
 * characters. An entity "&name;" is offered to entity with the buffer holding "&name;", and the
 * buffer then goes to characters. The text of SCRIPT and STYLE is not read as markup. A '<' that
 * starts no markup, and a construct left open at the end, are text.
 */
public class HtmlParser {

  private static final Pattern SECTION = Pattern.compile("<!\\[\\s*(\\w+)\\s*\\[");
  private StringBuffer input = new StringBuffer();
  private Vector names = new Vector();
  private Vector values = new Vector();

  public HtmlParser(Object listener, Object lock) {
  }

  public void characters(String text) {}
  public void whitespace(String text) {}
  public void entity(String name, StringBuffer text) {}
  public void startElement(String namespace, String prefix, String name, boolean empty) {}
  public void endElement(String namespace, String prefix, String name, boolean empty) {}
  public void processingInstruction(String text) {}
  public void comment(String text) {}
  public void markedSection(String name, String text) {}
  public void declaration(String text) {}

  public void reset() {
    input.setLength(0);
    names.clear();
    values.clear();
  }

  public void parse(String text) {
    input.append(text);
  }

  /** Reports all text given to parse since the last flush or reset. */
  public void flush() {
    String s = input.toString();
    input.setLength(0);
    int start = 0;
    for (int i = 0; i < s.length(); ) {
      char c = s.charAt(i);
      int end = c == '<' ? markupEnd(s, i) : c == '&' ? s.indexOf(';', i) + 1 : -1;
      if (c == '&' && (end <= i + 1 || !s.substring(i + 1, end - 1).matches("#?[A-Za-z0-9]+"))) end = -1;
      if (end <= 0) {
        i++;
        continue;
      }
      text(s.substring(start, i));
      if (c == '&') {
        StringBuffer sb = new StringBuffer(s.substring(i, end));
        entity(s.substring(i + 1, end - 1), sb);
        characters(sb.toString());
      } else {
        end = markup(s, i, end);
      }
      start = i = end;
    }
    text(s.substring(start));
  }

  public int getAttributeCount() {
    return names.size();
  }

  public String getAttributeName(int index) {
    return (String) names.get(index - 1);
  }

  public String getAttributeValue(int index) {
    return (String) values.get(index - 1);
  }

  private void text(String s) {
    if (s.length() == 0) return;
    if (s.trim().length() == 0) whitespace(s);
    else characters(s);
  }

  private static int endAfter(String s, int from, String end) {
    int at = s.indexOf(end, from);
    return at < 0 ? -1 : at + end.length();
  }

  /** The end of the markup at s[i] == '<', or -1 when none starts there or it is not closed. */
  private int markupEnd(String s, int i) {
    if (s.startsWith("<!--", i)) return endAfter(s, i + 4, "-->");
    if (section(s, i) != null) return endAfter(s, i, "]]>");
    if (s.startsWith("<!", i) || s.startsWith("<?", i)) return endAfter(s, i + 2, ">");
    int j = s.startsWith("</", i) ? i + 2 : i + 1;
    if (j >= s.length() || !Character.isLetter(s.charAt(j))) return -1;
    for (char quote = 0, last = 0; j < s.length(); j++) {
      char c = s.charAt(j);
      if (quote != 0) {
        if (c == quote) quote = 0;
      } else if ((c == '"' || c == '\'') && last == '=') {
        quote = c;
      } else if (c == '>') {
        return j + 1;
      }
      if (!Character.isWhitespace(c)) last = c;
    }
    return -1;
  }

  /** Reports the markup s[i..end) and returns where the text goes on. */
  private int markup(String s, int i, int end) {
    Matcher section = section(s, i);
    if (s.startsWith("<!--", i)) {
      comment(s.substring(i + 4, end - 3));
    } else if (section != null) {
      markedSection(section.group(1), s.substring(section.end(), end - 3));
    } else if (s.startsWith("<!", i)) {
      declaration(s.substring(i + 2, end - 1));
    } else if (s.startsWith("<?", i)) {
      processingInstruction(s.substring(i + 2, end - 1));
    } else {
      boolean isEnd = s.charAt(i + 1) == '/';
      String tag = s.substring(isEnd ? i + 2 : i + 1, end - 1);
      boolean empty = !isEnd && tag.endsWith("/");
      if (empty) tag = tag.substring(0, tag.length() - 1);
      int n = 0;
      while (n < tag.length() && !Character.isWhitespace(tag.charAt(n)) && tag.charAt(n) != '/') n++;
      String name = tag.substring(0, n);
      String prefix = name.indexOf(':') < 0 ? "" : name.substring(0, name.indexOf(':'));
      if (isEnd) {
        endElement("", prefix, name, false);
        return end;
      }
      attributes(tag.substring(n));
      startElement("", prefix, name, empty);
      if (!empty && (name.equalsIgnoreCase("script") || name.equalsIgnoreCase("style"))) {
        int stop = end;
        while (stop < s.length() && !s.regionMatches(true, stop, "</" + name, 0, name.length() + 2)) stop++;
        text(s.substring(end, stop));
        return stop;
      }
    }
    return end;
  }

  /** The "<![NAME[" of a marked section starting at s[i], or null. */
  private static Matcher section(String s, int i) {
    Matcher m = SECTION.matcher(s).region(i, s.length());
    return m.lookingAt() ? m : null;
  }

  /** Reads name, name=value, name="value" and name='value' pairs. */
  private void attributes(String s) {
    names.clear();
    values.clear();
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (Character.isWhitespace(c) || c == '/' || c == '=') {
        i++;
        continue;
      }
      int j = i;
      while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "=/".indexOf(s.charAt(j)) < 0) j++;
      names.add(s.substring(i, j));
      while (j < s.length() && Character.isWhitespace(s.charAt(j))) j++;
      String value = "";
      if (j < s.length() && s.charAt(j) == '=') {
        j++;
        while (j < s.length() && Character.isWhitespace(s.charAt(j))) j++;
        if (j < s.length() && (s.charAt(j) == '"' || s.charAt(j) == '\'')) {
          int q = s.indexOf(s.charAt(j), j + 1);
          if (q < 0) q = s.length();
          value = s.substring(j + 1, q);
          j = q + 1;
        } else {
          int k = j;
          while (j < s.length() && !Character.isWhitespace(s.charAt(j))) j++;
          value = s.substring(k, j);
        }
      }
      values.add(value);
      i = j;
    }
  }
}
