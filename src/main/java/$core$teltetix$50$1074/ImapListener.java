/*
 * Declares the callbacks a host implements to receive events: start, progress and end of a
 * transfer, mailbox list entries, per-message details and parts, trace messages with a level, and
 * errors with a code and description. Every method returns void, so a host cannot send a value
 * back through these calls.
 */
package $core$teltetix$50$1074;

public interface ImapListener {

   public void fireStartTransfer();

   public void fireTransfer( int bytestransferred, 
               String text );        

   public void fireMailboxList( String encodedmailbox, 
                              String parsedmailbox, 
               String attributes 
               );     

   public void fireMessageInfo( String id, 
                             String subject, 
               String from, 
               String to, 
               String date, 
               int size 
               );                    

   public void fireMessagePart( String id, 
                              int partid, 
                              String name, 
                              String description, 
                              String mime, 
                              String encoding, 
                              String text 
               );       

   public void firePITrail( int tlevel,
                       String message );        

   public void fireError( int ecode,
                        String description );    

   public void fireEndTransfer();

}
