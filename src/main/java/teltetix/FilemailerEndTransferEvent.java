/*
 * Event carrying only its source, passed to FilemailerEventListener.endTransfer.
 */
package teltetix;

import java.util.EventObject;

public class FilemailerEndTransferEvent extends EventObject {
   public FilemailerEndTransferEvent(Object source) {
      super(source);
   }
}
