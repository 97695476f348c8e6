/*
 * Listener with one callback per Filemailer event class; a concrete implementer must define all
 * five, each taking its matching event object.
 */
package teltetix;

import java.util.EventListener;

/**
 * Receives the events of a Filemailer.
 */
public interface FilemailerEventListener extends EventListener {
   public void endTransfer(FilemailerEndTransferEvent e);
   public void error(FilemailerErrorEvent e);
   public void PITrail(FilemailerPITrailEvent e);
   public void startTransfer(FilemailerStartTransferEvent e);
   public void transfer(FilemailerTransferEvent e);
}
