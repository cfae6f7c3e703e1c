/*
 * Exercises PolicyParser, which turns a JSON policy document into the EffectivePolicy for one
 * named node, and PolicyStore, which applies such documents under revision rules and saves the
 * last accepted copy to a file. The policy helper fixes the schema version and timestamp, so each
 * case varies only the version, the nodes object and trailing fields. The store test runs its
 * steps in order against one temporary directory, so later stores built on the same path read what
 * earlier applies wrote.
 */
package world.leviathan.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import world.leviathan.cluster.policy.EffectivePolicy;
import world.leviathan.cluster.policy.PolicyParser;
import world.leviathan.cluster.policy.PolicyStore;
import world.leviathan.cluster.policy.PolicyStore.ApplyResult;

/** Policy parsing and validation, and the store's revision rules and last-known-good copy. */
class PolicyTest {
    /**
     * The extra text is spliced in after the nodes object and before the final brace, so it must
     * start with a comma or be whitespace.
     */
    private static byte[] policy(long version, String nodes, String extra) {
        return ("{\"schemaVersion\":1,\"version\":" + version + ",\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{"
                + nodes + "}" + extra + "}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A single edge-1 entry with budget 3, reused as the valid baseline in most cases.
     */
    private static final String ONE = "\"edge-1\":{\"regionId\":\"eu\",\"originBudgetPerSecond\":3}";

    @Test
    void parsesTheNodesShareListsAndOverrides() {
        // Parsing is done for edge-2 with a limit of 10; edge-2's own budget of 4 and its throttle
        // override of 9 replace the defaults value of 2.
        EffectivePolicy p = PolicyParser.parse(policy(7, ONE + ",\"edge-2\":{\"regionId\":\"us\",\"originBudgetPerSecond\":4,"
                + "\"overrides\":{\"throttle\":{\"maxConnectionsPerIp\":9}}}",
                ",\"defaults\":{\"throttle\":{\"maxConnectionsPerIp\":2}},\"deniedIps\":[\"::ffff:10.0.0.1\"],\"allowedNames\":[\"Steve\"]"),
                "edge-2", 10);
        assertEquals(7, p.version());
        assertEquals(4, p.originBudgetPerSecond());
        assertEquals(9, p.bot().throttle().maxConnectionsPerIp());
        // The IPv4-mapped IPv6 entry comes back in plain IPv4 form, and names come back
        // lower-cased.
        assertEquals(Set.of("10.0.0.1"), p.deniedIps());
        assertEquals(Set.of("steve"), p.allowedNames());
        assertEquals(64, p.digest().length());
    }

    @Test
    void rejectsInvalidPolicies() {
        // Each document breaks one rule and must be rejected: schema version 2, a duplicated
        // version key, version 0, an unparsable timestamp, an unknown top-level field, trailing
        // data after the object, a fractional version, a nodes map without edge-1, two nodes with
        // budgets 3 and 8 against the limit 10, an override that turns throttling off, a name
        // containing a space, a fingerprint MSS of 1600, and a null IP entry.
        String[] bad = {
            "{\"schemaVersion\":2,\"version\":1,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE + "}}",
            "{\"schemaVersion\":1,\"version\":1,\"version\":2,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE + "}}",
            "{\"schemaVersion\":1,\"version\":0,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE + "}}",
            "{\"schemaVersion\":1,\"version\":1,\"publishedAt\":\"yesterday\",\"nodes\":{" + ONE + "}}",
            "{\"schemaVersion\":1,\"version\":1,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE + "},\"extra\":1}",
            "{\"schemaVersion\":1,\"version\":1,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE + "}} []",
            "{\"schemaVersion\":1,\"version\":1.5,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE + "}}",
            "{\"schemaVersion\":1,\"version\":1,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{\"other\":{\"regionId\":\"eu\",\"originBudgetPerSecond\":3}}}",
            "{\"schemaVersion\":1,\"version\":1,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE
                + ",\"edge-2\":{\"regionId\":\"us\",\"originBudgetPerSecond\":8}}}",
            "{\"schemaVersion\":1,\"version\":1,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{\"edge-1\":{\"regionId\":\"eu\","
                + "\"originBudgetPerSecond\":3,\"overrides\":{\"throttle\":{\"throttleEnabled\":false}}}}}",
            "{\"schemaVersion\":1,\"version\":1,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE + "},\"deniedNames\":[\"a b\"]}",
            "{\"schemaVersion\":1,\"version\":1,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE
                + "},\"defaults\":{\"fingerprint\":{\"fingerprintMinMss\":1600}}}",
            "{\"schemaVersion\":1,\"version\":1,\"publishedAt\":\"2026-12-12T10:00:00Z\",\"nodes\":{" + ONE + "},\"deniedIps\":[null]}"};
        for (String json : bad) {
            assertThrows(IllegalArgumentException.class, () -> PolicyParser.parse(json.getBytes(StandardCharsets.UTF_8), "edge-1", 10), json);
        }
        // The byte 0xC3 starts a two-byte UTF-8 sequence but is followed by a brace, so the input
        // is not valid UTF-8; this must also surface as IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PolicyParser.parse(new byte[] {'{', (byte) 0xC3, '}'}, "edge-1", 10));
    }

    @Test
    void storeKeepsRevisionsMonotonicAndSavesLastKnownGood(@TempDir Path dir) throws Exception {
        // The leviathan subdirectory does not exist in the empty temporary directory, so the later
        // successful reload shows that saving created it.
        Path lastKnownGood = dir.resolve("leviathan/policy-last-known-good.json");
        // The store is built for edge-1 with the same limit of 10 as the parser tests, and with a
        // last argument of 5 that the smaller store below lowers to 1.
        PolicyStore store = new PolicyStore(lastKnownGood, "edge-1", 10, 5);
        assertFalse(store.loadLastKnownGood());
        assertEquals(ApplyResult.APPLIED, store.applyStartup(policy(2, ONE, "")));
        // Reapplying the same version with the same bytes is UNCHANGED. The same version with
        // different bytes (one trailing space) is REJECTED, and so is an older version.
        assertEquals(ApplyResult.UNCHANGED, store.apply(policy(2, ONE, "")));
        assertEquals(ApplyResult.REJECTED, store.apply(policy(2, ONE, " ")));
        assertEquals(ApplyResult.REJECTED, store.apply(policy(1, ONE, "")));
        // Three version 3 attempts are rejected: adding a second node, and raising edge-1's budget
        // from 3 to 4 or to 6. Lowering it to 2 is applied.
        assertEquals(ApplyResult.REJECTED, store.apply(policy(3, ONE + ",\"edge-2\":{\"regionId\":\"us\",\"originBudgetPerSecond\":1}", "")));
        assertEquals(ApplyResult.REJECTED, store.apply(policy(3, "\"edge-1\":{\"regionId\":\"eu\",\"originBudgetPerSecond\":4}", "")));
        assertEquals(ApplyResult.REJECTED, store.apply(policy(3, "\"edge-1\":{\"regionId\":\"eu\",\"originBudgetPerSecond\":6}", "")));
        assertEquals("policy_rejected", store.status().error());
        assertEquals(ApplyResult.APPLIED, store.apply(policy(3, "\"edge-1\":{\"regionId\":\"eu\",\"originBudgetPerSecond\":2}", "")));
        assertEquals(3, store.current().version());
        // Once version 3 is current, a startup apply of version 4 is rejected.
        assertEquals(ApplyResult.REJECTED, store.applyStartup(policy(4, ONE, "")));

        // A new store on the same file recovers version 3 from disk.
        PolicyStore restarted = new PolicyStore(lastKnownGood, "edge-1", 10, 5);
        assertTrue(restarted.loadLastKnownGood());
        assertEquals(3, restarted.current().version());
        // A broken startup document does not replace the copy loaded from disk.
        assertEquals(ApplyResult.REJECTED, restarted.applyStartup("{ broken".getBytes(StandardCharsets.UTF_8)));
        assertEquals(3, restarted.current().version());
        // With the last argument cut to 1, the saved copy with budget 2 is not loaded, nothing
        // becomes current, and the status asks for a restart.
        PolicyStore smaller = new PolicyStore(lastKnownGood, "edge-1", 10, 1);
        assertFalse(smaller.loadLastKnownGood());
        assertNull(smaller.current());
        assertEquals("allocation_restart_required", smaller.status().error());
        // An empty JSON object on disk fails validation, so nothing loads.
        Files.writeString(lastKnownGood, "{}");
        assertFalse(new PolicyStore(lastKnownGood, "edge-1", 10, 5).loadLastKnownGood());
    }
}
