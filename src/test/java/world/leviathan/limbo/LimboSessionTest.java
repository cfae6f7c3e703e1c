/*
 * Drives LimboSession with a recording LimboCodec stub, whose spawn and release can be made to
 * throw, and checks the order of sends and that each session ends in exactly one release or
 * reject. The geometry gives spawn y 60, platform y 4, teleport id 77 and keep-alive id 88, as the
 * recorded strings and landing show. The verifier times out after 1000.
 */
package world.leviathan.limbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The session's send order and its single terminal action. */
class LimboSessionTest {
    private final List<String> sent = new ArrayList<>();
    /**
     * The stub reads these flags on every call, so a test sets them before building the session it
     * wants to fail.
     */
    private boolean failRelease;
    private boolean failSpawn;
    private final LimboCodec codec = new LimboCodec() {
        @Override public void spawn(LimboGeometry geo) { if (failSpawn) throw new IllegalStateException(); sent.add("spawn"); }
        @Override public void teleport(double x, double y, double z, int id) { sent.add("teleport " + y + " #" + id); }
        @Override public void keepAlive(long id) { sent.add("keepalive " + id); }
        @Override public void release() { if (failRelease) throw new IllegalStateException(); sent.add("release"); }
        @Override public void reject(String reason) { sent.add("reject " + reason); }
    };

    private LimboSession session() {
        LimboGeometry geometry = new LimboGeometry(1, 60, 2, 4, 77, 88);
        return new LimboSession(geometry, new LimboVerifier(geometry, 0, 0.05, 100, 1000, 0), codec);
    }

    @Test
    void startSendsSpawnTeleportKeepAliveOnceAndOneVerdictFollows() {
        LimboSession session = session();
        session.start();
        // A second start sends nothing more.
        session.start();
        assertEquals(List.of("spawn", "teleport 60.0 #77", "keepalive 88"), sent);
        // A sample at 60 and a grounded sample at 4 give a pass and a release. The keep-alive with
        // id 1 and the later tick arrive after the verdict and add nothing, so release is the
        // fourth and last send.
        session.onPosition(60, false);
        session.onPosition(4, true);
        session.onKeepAlive(1);
        session.onTick(5000);
        assertEquals("release", sent.get(sent.size() - 1));
        assertEquals(4, sent.size());
        assertTrue(session.isFinished());
    }

    @Test
    void failedSendsEndInAReject() {
        // When spawn throws, the only send is a setup-error reject.
        failSpawn = true;
        LimboSession setup = session();
        setup.start();
        assertEquals(List.of("reject limbo-setup-error"), sent);
        sent.clear();
        failSpawn = false;
        failRelease = true;
        LimboSession release = session();
        // The session is never started; the pass still triggers release, and because release
        // throws, a release-error reject is sent instead.
        release.onPosition(60, false);
        release.onPosition(4, true);
        assertEquals(List.of("reject release-error"), sent);
        sent.clear();
        LimboSession timeout = session();
        // Tick 1001 is past the timeout and rejects; the tick at 2000 sends no second verdict.
        timeout.onTick(1001);
        timeout.onTick(2000);
        assertEquals(List.of("reject timeout"), sent);
    }
}
