/*
 * Splits one raw header line at its first colon into a name and a value. Lines starting with a
 * space or tab are continuations, with no name and the value dropping the first character.
 */
package $core$teltetix$50$1074;

public class HeaderParser {

  // header field name
  public static String getName(String token) {
    int cIndex = -1;
    if ((token.length() == 0) || (token.startsWith(" ")) || (token.startsWith("\t")))
      return "";
    if ((cIndex = token.indexOf(':')) == -1) 
      cIndex = token.length();

    return token.substring(0,cIndex);
  }

  // header field value
  public static String getValue(String token) {
    int cIndex = -1;
    if ((token.startsWith(" ")) || (token.startsWith("\t"))) 
      return token.substring(1);
    // The value starts two characters past the colon, so "Host: x" gives "x", and "Host:" gives an
    // empty value.
    if ((cIndex = token.indexOf(':')) == -1 || (cIndex+2 > token.length()))
      return "";
    return token.substring(cIndex+2);
  }

}
