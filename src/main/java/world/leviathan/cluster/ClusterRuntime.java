/*
 * Holds one edge node's cluster state: the admission budget, the policy store, readiness, an
 * origin probe, a management HTTP server and a policy file reloader. The constructor loads the
 * last-known-good policy, then tries the startup policy file. start() brings up the management
 * server, publishes the current policy, then starts probing the origin and watching the policy
 * file, and the watcher calls refresh() after reloads. refresh() publishes a policy only when its
 * digest changes, rebuilding the derived config and budget. Readiness is marked configured only
 * when the management server started, a policy is published and this node's allocated region
 * matches.
 */
package world.leviathan.cluster;

import java.io.IOException;
import java.util.function.Supplier;

import world.leviathan.cluster.policy.EffectivePolicy;
import world.leviathan.cluster.policy.PolicyFileReloader;
import world.leviathan.cluster.policy.PolicyStore;
import world.leviathan.config.LeviathanConfig;

/**
 * Owns in-memory cluster state; a rejected policy leaves the published revision active.
 */
public final class ClusterRuntime implements AutoCloseable {
    private final LeviathanConfig local;

    /**
     * The currently published policy together with the configuration derived from it.
     *
     * @param policy the policy value
     * @param config the config value
     */
    public record Published(EffectivePolicy policy, LeviathanConfig config) {}

    public final ClusterConfig config;

    public final EdgeReadiness readiness = new EdgeReadiness();

    public final OriginAdmission admission;

    public final PolicyStore policy;

    private final OriginProbe probe = new OriginProbe();

    private final EdgeManagementServer management;

    private final PolicyFileReloader reloader;

    private volatile Published published;

    private volatile boolean managementReady;

    private volatile boolean closed;

    public ClusterRuntime(LeviathanConfig local, Supplier<String> metrics) {
        this.local = local; config = local.cluster;
        // The initial budget comes from local config; a published policy replaces it in refresh().
        admission = new OriginAdmission(config.originBudgetPerSecond(), System::nanoTime);
        policy = new PolicyStore(config.lastKnownGood(), config.nodeId(), config.originBudgetCap(), config.originBudgetPerSecond());
        // Loaded first so it remains the active policy if the startup file cannot be read or
        // applied.
        policy.loadLastKnownGood();
        try {
            policy.applyStartup(PolicyStore.readBounded(config.policyFile()));
        }  catch (IOException ignored) {
            // An unreadable startup policy file leaves last-known-good in place.
        } finally {
            // In finally so startup is completed whether applyStartup succeeded or threw.
            policy.finishStartup();
        }
        management = new EdgeManagementServer(config.management(), readiness::snapshot, metrics);
        // The reloader calls refresh after reloading the file, so new revisions get published.
        reloader = new PolicyFileReloader(config.policyFile(), policy, this::refresh);
    }

    public void start() {
        // False when the bind fails; readiness then never becomes configured.
        managementReady = management.start();
        refresh();
        probe.start(config.origin(), readiness::recordProbe);
        reloader.start();
    }

    /**
     * Synchronized so reloader callbacks and start() do not interleave; the closed check stops any
     * publishing after close().
     */
    private synchronized void refresh() {
        if (closed) return;
        EffectivePolicy p = policy.current();
        // A policy allocating this node to another region marks it unconfigured and leaves the
        // previous publication untouched.
        if (p != null && !p.allocations().get(config.nodeId()).regionId().equals(config.regionId())) {
            readiness.setConfigured(false);
            return;
        }
        // Comparing digests means re-reading an unchanged policy does not rebuild the config or
        // reset the budget.
        if (p != null && (published == null || !published.policy().digest().equals(p.digest()))) {
            admission.updateBudget(p.originBudgetPerSecond());
            // The derived config is the local config with the policy's bot settings applied.
            published = new Published(p, p.bot().applyTo(local));
        }
        readiness.setConfigured(managementReady && published != null);
    }
    public Published published() { return published; }
    public void reloadPolicy() { reloader.reload(); }

    /**
     * One-line status summary.
     *
     * @return the result
     */
    public String summary() {
        EdgeReadiness.Snapshot s = readiness.snapshot(); PolicyStore.Status p = policy.status();
        // Example shape: node-a/eu-1 origin_unavailable policy=7 budget=80 policy_error=null, with
        // the values taken from the snapshot and store.
        return config.nodeId()+"/"+config.regionId()+" "+s.reason()+" policy="+p.version()+" budget="+admission.budget()+" policy_error="+p.error();
    }
    /**
     * Computes the metrics.
     *
     * @return the result
     */
    public String metrics() {
        EdgeReadiness.Snapshot s = readiness.snapshot(); PolicyStore.Status p = policy.status();
        String labels = "node_id=\""+config.nodeId()+"\",region_id=\""+config.regionId()+"\"";
        // Prometheus text format, with each gauge labelled by node and region; stale seconds
        // truncate, so 1999 ms reads 1.
        return "leviathan_edge_info{"+labels+",config_version=\""+p.version()+"\"} 1\n"+
            "leviathan_edge_ready{"+labels+"} "+(s.ready()?1:0)+"\n"+
            "leviathan_origin_reachable{"+labels+"} "+(s.originReachable()?1:0)+"\n"+
            "leviathan_edge_draining{"+labels+"} "+(s.draining()?1:0)+"\n"+
            "leviathan_origin_budget_per_second{"+labels+"} "+admission.budget()+"\n"+
            "leviathan_policy_stale_seconds{"+labels+"} "+(p.staleMillis()/1000)+"\n";
    }
    @Override public synchronized void close() {
        // closed is set first under the lock, so a refresh still pending returns early; readiness
        // closes first so probes report stopped.
        closed = true;
        readiness.close(); reloader.close(); probe.close(); management.close();
    }
}
