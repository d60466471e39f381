/*
 * Creates daemon threads, so they never keep the process alive on their own; kind 0 and every
 * other kind differ only in the thread name given.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
   public final int kind;

   public DaemonThreadFactory(int kind) {
      this.kind = kind;
   }

   @Override
   public final Thread newThread(Runnable task) {
      switch(this.kind) {
         case 0: {
            Thread t = new Thread(task, "lumora-tls-guard");
            t.setDaemon(true);
            return t;
         }
         default: {
            Thread t = new Thread(task, "lumora-net");
            t.setDaemon(true);
            return t;
         }
      }
   }
}
