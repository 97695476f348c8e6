package $core$teltetix$50$1074;

import java.util.Enumeration;

/**
 * Splits comma separated data into tokens; a token in '<' and '>' is
 * returned without the brackets, and quoted text is skipped.
 */
public class TagTokenizer implements Enumeration 
{
  private int state = STATE_OUT;
  private int start = 0;
  private int pos = 0;

  private int length;
  private Object next;
  private String input;

  // no '<' found, begin quoting when '"' found.  Delimit on comma.
  private static final int STATE_OUT = 3;
  // '<' found.  Delimit on '>'; a comma returns to STATE_OUT.
  private static final int STATE_IN = 2;
  // after a '>' token.  The next comma returns to STATE_OUT.
  private static final int STATE_IDLE = 4;
  // inside a quoted string.  The next '"' returns to STATE_OUT.
  private static final int STATE_QUOTED = 1;

  public TagTokenizer(String tagData) 
  {
    input = tagData;
    length = input.length();
    next = nextToken();
  }

  private Object nextToken() 
  {
    while (true) 
    {
      if (pos == length) 
      {
        if (state == STATE_OUT && start < pos) 
        {
          int temp = start;
          start = pos;
          return input.substring(temp, pos).trim();
        }
               
        return null;
      }

      char current = input.charAt(pos++);

      switch (state) 
      {
        case STATE_OUT:
          switch (current) 
          {
            case '"':
              state = STATE_QUOTED;
              break;
           
            case '<':
              state = STATE_IN;
              start = pos;
              break;
    
            case ',':
            {
              state = STATE_OUT; 
              int s = start;
              start = pos;
              return input.substring(s, pos - 1).trim();
            }
          }
          break;

        case STATE_IN:
          if (current == '>')
          {
            state = STATE_IDLE;
            return input.substring(start, pos - 1);
          }

          if (current == ',')
          {
            state = STATE_OUT;
            start = pos;
          }
          break;
           
        case STATE_QUOTED:
        {
          // a closing quote returns to STATE_OUT; the token restarts after it.
          if (current == '"')
          {
            state = STATE_OUT;
            start = pos;
          }
          break;
        }

        case STATE_IDLE:
        {
          if (current == ',') 
          {
            state = STATE_OUT;
            start = pos;
          }
          break;
        }
      }
    }
  }

  public Object nextElement() 
  {
    Object cur = next;
    next = nextToken();
    return cur;
  }

  public boolean hasMoreElements() 
  {
    return next != null;
  }
}
