package world.leviathan.cluster.policy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.atomic.AtomicReference;

public final class PolicyStore {
    public enum ApplyResult { APPLIED, UNCHANGED, REJECTED }
    public record Status(long version, String digest, long lastSuccessMillis, String error, long staleMillis) {}

    private final Path last;
    private final String node;
    private final int cap;
    private final int maxNode;
    private final AtomicReference<EffectivePolicy> current = new AtomicReference<>();
    private volatile long lastSuccess;
    private volatile String error = "missing_policy";
    /**
     * Only read and written inside synchronized methods, so it is not volatile.
     */
    private boolean startupClosed;
    /**
     * Can differ from current: loadLastKnownGood sets it even when the allocation check fails and
     * current stays null.
     */
    private volatile EffectivePolicy acceptedFence;

    public PolicyStore(Path lastKnownGood, String nodeId, int originBudgetCap, int maxNodeBudget) {
        last = lastKnownGood;
        node = nodeId;
        cap = originBudgetCap;
        maxNode = maxNodeBudget;
    }

    public EffectivePolicy current() { return current.get(); }

    public synchronized boolean loadLastKnownGood() {
        if (startupClosed || acceptedFence != null) {
            error = "startup_closed"; return false;
        }
        try {
            // Parsed with a loose cap of 1000000 so that a budget above the configured cap reaches
            // the check below and reports allocation_restart_required rather than
            // invalid_last_known_good.
            EffectivePolicy p = PolicyParser.parse(readBounded(last), node, 1000000);
            // Set before the allocation check, so later applies are fenced against this revision
            // even when it is not activated.
            acceptedFence = p;
            long total = p.allocations().values().stream().mapToLong(EffectivePolicy.Allocation::budget).sum();
            if (p.originBudgetPerSecond() > maxNode || total > cap) {
                error = "allocation_restart_required"; return false;
            }
            current.set(p); lastSuccess = System.currentTimeMillis(); error = "none"; return true;
        } catch (IOException | RuntimeException ignored) {
            error = "invalid_last_known_good"; return false;
        }
    }

    public synchronized ApplyResult apply(byte[] bytes) {
        // Any apply closes startup, so loadLastKnownGood and applyStartup fail from then on.
        startupClosed = true;
        return applyInternal(bytes, false);
    }

    public synchronized ApplyResult applyStartup(byte[] bytes) {
        if (startupClosed) { error = "startup_closed"; return ApplyResult.REJECTED; }
        startupClosed = true;
        return applyInternal(bytes, true);
    }

    public synchronized void finishStartup() { startupClosed = true; }

    private ApplyResult applyInternal(byte[] bytes, boolean coldStart) {
        Path temp = null;
        try {
            EffectivePolicy p = PolicyParser.parse(bytes, node, cap);
            EffectivePolicy old = acceptedFence;
            if (p.originBudgetPerSecond() > maxNode) throw new IllegalArgumentException("Node cap exceeded");
            if (old != null) {
                // With a fence at version 5, version 4 is refused, and version 5 is refused unless
                // its digest matches. A matching version 5 returns UNCHANGED without rewriting the
                // file.
                if (p.version() < old.version() || p.version() == old.version() && !p.digest().equals(old.digest()))
                    throw new IllegalArgumentException("Revision rejected");
                if (p.version() == old.version()) { lastSuccess = System.currentTimeMillis(); error = "none"; return ApplyResult.UNCHANGED; }
                // A cold start skips the membership and allocation checks.
                if (!coldStart) {
                    if (!p.allocations().keySet().equals(old.allocations().keySet()))
                        throw new IllegalArgumentException("Membership restart required");
                    for (String id : p.allocations().keySet()) {
                        EffectivePolicy.Allocation a = p.allocations().get(id), b = old.allocations().get(id);
                        // Budgets may stay the same or fall. Raising one, for example from 40 to
                        // 50, needs a restart.
                        if (!a.regionId().equals(b.regionId()) || a.budget() > b.budget())
                            throw new IllegalArgumentException("Allocation restart required");
                    }
                }
            }
            Path absolute = last.toAbsolutePath().normalize();
            Path parent = absolute.getParent();
            // The directory is created before the symlink checks, so a freshly created parent is
            // checked too.
            Files.createDirectories(parent);
            if (Files.isSymbolicLink(parent)) throw new IOException("Symlink policy directory rejected");
            if (Files.isSymbolicLink(absolute)) throw new IOException("Symlink rejected");
            // The temp file sits in the target directory so that the atomic move is a rename
            // within one filesystem.
            temp = Files.createTempFile(parent, ".policy-", ".tmp");
            // Restricted to the owner where POSIX permissions exist; other filesystems keep their
            // defaults.
            try { Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------")); }
            catch (UnsupportedOperationException ignored) { }
            try (FileChannel f = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                ByteBuffer b = ByteBuffer.wrap(bytes);
                while (b.hasRemaining()) f.write(b);
                // Flushed to disk before the move so the renamed file is never seen without its
                // contents.
                f.force(true);
            }
            Files.move(temp, absolute, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // Cleared so the finally block does not delete the file that was just moved into
            // place.
            temp = null;
            // In-memory state changes only after the file is persisted, so a failed write leaves
            // the previous policy active.
            acceptedFence = p; current.set(p);
            lastSuccess = System.currentTimeMillis(); error = "none"; return ApplyResult.APPLIED;
        } catch (IOException | RuntimeException exception) {
            error = "policy_rejected"; return ApplyResult.REJECTED;
        } finally {
            if (temp != null) try { Files.deleteIfExists(temp); } catch (IOException ignored) { }
        }
    }

    public Status status() {
        EffectivePolicy p = current.get();
        // Falls back to the fence, for example when the last-known-good file loaded but its
        // allocation was refused.
        if (p == null) p = acceptedFence;
        return new Status(p == null ? 0 : p.version(), p == null ? "" : p.digest(), lastSuccess, error,
            lastSuccess == 0 ? 0 : Math.max(0, System.currentTimeMillis() - lastSuccess));
    }

    public static byte[] readBounded(Path path) throws IOException {
        // NOFOLLOW_LINKS makes a symlink count as not regular, so it is refused.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Regular policy file required");
        try (InputStream in = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            // Reading one byte past the limit detects an oversized file without reading all of it.
            byte[] b = in.readNBytes(PolicyParser.MAX_BYTES + 1);
            if (b.length > PolicyParser.MAX_BYTES) throw new IOException("Policy too large");
            return b;
        }
    }
}
