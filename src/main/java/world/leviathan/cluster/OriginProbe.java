/*
 * Tests every 5 seconds, on one daemon thread, whether a TCP connection to an origin opens within
 * 2000 ms, and passes each outcome to a callback. start works once, and only before close. close
 * aborts a connect in progress by closing the socket published in active.
 */
package world.leviathan.cluster;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class OriginProbe implements AutoCloseable {
    private final ScheduledExecutorService worker=java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r->{Thread t=new Thread(r,"leviathan-origin-probe");t.setDaemon(true);return t;});
    private volatile boolean closed;
    private volatile Socket active;
    private boolean started;
    /**
     * Checking closed before the report stops a connect aborted by close from being reported as a
     * failed probe.
     */
    public synchronized void start(InetSocketAddress origin,java.util.function.Consumer<Boolean> result){if(started||closed)throw new IllegalStateException("Probe already started/closed");started=true;worker.scheduleWithFixedDelay(()->{boolean ok=false;try(Socket s=new Socket()){active=s;if(closed)return;s.connect(origin,2000);ok=true;}catch(java.io.IOException ignored){}finally{active=null;}if(!closed)result.accept(ok);},0,5,TimeUnit.SECONDS);}
    @Override
    public synchronized void close(){closed=true;Socket s=active;if(s!=null)try{s.close();}catch(java.io.IOException ignored){}worker.shutdownNow();}
}
