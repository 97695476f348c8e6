/*
 * Event carrying only its source, passed to FilemailerEventListener.startTransfer.
 */
package teltetix;

import java.util.EventObject;

public class FilemailerStartTransferEvent extends EventObject {
   public FilemailerStartTransferEvent(Object source) {
      super(source);
   }
}
