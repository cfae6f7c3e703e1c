package world.leviathan.cluster.policy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import world.leviathan.config.LeviathanConfig;
import world.leviathan.netty.CidrMatcher;

public final class PolicyParser {
    public static final int MAX_BYTES = 1_048_576;

    public static EffectivePolicy parse(byte[] json, String node, int cap) {
        // Checked before decoding, so an oversized document never reaches the decoder.
        if (json.length > MAX_BYTES) throw new IllegalArgumentException("Policy too large");
        try {
            // REPORT makes invalid UTF-8 throw a CharacterCodingException, which is an IOException
            // and is wrapped below.
            String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(json)).toString();
            JsonReader r = new JsonReader(new StringReader(text));
            r.setLenient(false);
            JsonElement element = read(r, 0);
            // Rejects a root that is not an object and anything left after the root value.
            if (r.peek() != JsonToken.END_DOCUMENT || !element.isJsonObject()) throw new IllegalArgumentException("Invalid root");
            JsonObject o = element.getAsJsonObject();
            keys(o, Set.of("schemaVersion", "version", "publishedAt", "defaults", "nodes", "deniedIps", "deniedNames", "allowedIps", "allowedNames"));
            // A missing schemaVersion falls back to 0, so the key must be present and equal to 1.
            if (integer(o, "schemaVersion", 0) != 1) throw new IllegalArgumentException("Unsupported schema");
            long version = longValue(o, "version", 0);
            if (version < 1) throw new IllegalArgumentException("Invalid version");
            // A missing publishedAt becomes an empty string, which Instant.parse rejects. That
            // DateTimeException is caught below, so the field is effectively required.
            Instant published = Instant.parse(text(o, "publishedAt", ""));
            // The baseline BotPolicy comes from a freshly built config, and the document's
            // defaults object is parsed on top of it.
            LeviathanConfig base = new LeviathanConfig(new File("unused"), Logger.getLogger("PolicyDefaults"));
            BotPolicy defaults = BotPolicy.parse(object(o, "defaults", new JsonObject()), BotPolicy.from(base), false);
            JsonObject nodes = object(o, "nodes", null);
            // Between 1 and 1024 node entries are required.
            if (nodes == null || nodes.size() == 0 || nodes.size() > 1024) throw new IllegalArgumentException("Nodes required");
            Map<String, EffectivePolicy.Allocation> allocations = new HashMap<>();
            long total = 0; int nodeBudget = 0; BotPolicy effective = null;
            for (var e : nodes.entrySet()) {
                if (!e.getKey().matches("[A-Za-z0-9_-]{1,64}") || !e.getValue().isJsonObject()) throw new IllegalArgumentException("Invalid node");
                JsonObject n = e.getValue().getAsJsonObject();
                keys(n, Set.of("regionId", "originBudgetPerSecond", "overrides"));
                String region = text(n, "regionId", "");
                int budget = integer(n, "originBudgetPerSecond", 0);
                // Each budget must lie in 1..cap on its own, and the sum is checked after the
                // loop. With cap 100, budgets of 60 and 50 each pass here, but their total of 110
                // fails below.
                if (!region.matches("[A-Za-z0-9_-]{1,64}") || budget < 1 || budget > cap) throw new IllegalArgumentException("Invalid allocation");
                // Kept as a long so that up to 1024 int budgets cannot overflow the sum.
                total += budget;
                allocations.put(e.getKey(), new EffectivePolicy.Allocation(region, budget));
                // Overrides are parsed for every node, not only this one, so a bad override for
                // any node rejects the whole document.
                BotPolicy merged = BotPolicy.parse(object(n, "overrides", new JsonObject()), defaults, true);
                if (e.getKey().equals(node)) { effective = merged; nodeBudget = budget; }
            }
            // effective is still null when this node's id is not among the node keys.
            if (total > cap || effective == null) throw new IllegalArgumentException("Missing node or exceeded origin cap");
            Set<String> deniedIps = ips(o, "deniedIps"), allowedIps = ips(o, "allowedIps");
            Set<String> deniedNames = names(o, "deniedNames"), allowedNames = names(o, "allowedNames");
            // The limit applies after duplicates have collapsed into sets.
            if (deniedIps.size() + allowedIps.size() + deniedNames.size() + allowedNames.size() > 10_000) throw new IllegalArgumentException("Too many entries");
            // Hashes the exact input bytes, so the same content with different whitespace yields a
            // different digest.
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(json));
            return new EffectivePolicy(version, digest, published, effective, nodeBudget, allocations, deniedIps, deniedNames, allowedIps, allowedNames);
        } catch (IOException | NoSuchAlgorithmException | DateTimeException e) {
            throw new IllegalArgumentException("Invalid policy", e);
        }
    }

    private static JsonElement read(JsonReader r, int depth) throws IOException {
        // Depth counts from 0 at the root, so any value more than 16 levels below the root is
        // refused.
        if (depth > 16) throw new IllegalArgumentException("Policy nesting too deep");
        return switch (r.peek()) {
            case BEGIN_OBJECT -> {
                r.beginObject();
                JsonObject o = new JsonObject();
                int count = 0;
                while (r.hasNext()) {
                    String k = r.nextName();
                    // Gson's JsonObject would keep the last value for a repeated key, so a
                    // duplicate is refused here instead. Each object is also capped at 10000 keys.
                    if (o.has(k) || ++count > 10_000) throw new IllegalArgumentException("Duplicate/too many keys");
                    o.add(k, read(r, depth + 1));
                }
                r.endObject(); yield o;
            }
            case BEGIN_ARRAY -> {
                r.beginArray();
                JsonArray a = new JsonArray();
                while (r.hasNext()) { if (a.size() >= 10_000) throw new IllegalArgumentException("Too many entries"); a.add(read(r, depth + 1)); }
                r.endArray(); yield a;
            }
            case STRING -> new JsonPrimitive(r.nextString());
            // Keeps the literal's exact decimal text, so large integers survive intact for
            // longValueExact.
            case NUMBER -> new JsonPrimitive(new BigDecimal(r.nextString()));
            case BOOLEAN -> new JsonPrimitive(r.nextBoolean());
            // Covers JSON null and any other token, so null values are refused.
            default -> throw new IllegalArgumentException("Invalid value");
        };
    }

    public static void keys(JsonObject o, Set<String> allowed) {
        for (String k : o.keySet()) if (!allowed.contains(k)) throw new IllegalArgumentException("Unknown policy key");
    }
    public static JsonObject object(JsonObject o, String k, JsonObject d) {
        if (!o.has(k)) return d;
        if (!o.get(k).isJsonObject()) throw new IllegalArgumentException("Object required");
        return o.getAsJsonObject(k);
    }
    private static JsonPrimitive primitive(JsonObject o, String k) {
        // Callers check has(k) first, so get(k) is never absent here.
        if (!o.get(k).isJsonPrimitive()) throw new IllegalArgumentException("Primitive required");
        return o.getAsJsonPrimitive(k);
    }
    public static String text(JsonObject o, String k, String d) {
        if (!o.has(k)) return d;
        JsonPrimitive p = primitive(o, k);
        // Strings longer than 4096 chars are refused.
        if (!p.isString() || p.getAsString().length() > 4096) throw new IllegalArgumentException("String required");
        return p.getAsString();
    }
    public static boolean bool(JsonObject o, String k, boolean d) {
        if (!o.has(k)) return d;
        JsonPrimitive p = primitive(o, k);
        if (!p.isBoolean()) throw new IllegalArgumentException("Boolean required");
        return p.getAsBoolean();
    }
    public static long longValue(JsonObject o, String k, long d) {
        if (!o.has(k)) return d;
        JsonPrimitive p = primitive(o, k);
        if (!p.isNumber()) throw new IllegalArgumentException("Number required");
        // longValueExact accepts 5.0 as 5 but throws for 5.5 or for anything beyond the long
        // range, such as 1e19.
        try { return new BigDecimal(p.getAsString()).longValueExact(); }
        catch (ArithmeticException e) { throw new IllegalArgumentException("Integer required"); }
    }
    public static int integer(JsonObject o, String k, int d) {
        // Routes through longValue so the same number checks apply before narrowing to int.
        long n = longValue(o, k, d);
        if (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE) throw new IllegalArgumentException("Integer overflow");
        return (int) n;
    }
    public static double decimal(JsonObject o, String k, double d) {
        if (!o.has(k)) return d;
        JsonPrimitive p = primitive(o, k);
        // A literal too large for a double, such as 1e400, becomes infinite and is refused.
        if (!p.isNumber() || !Double.isFinite(p.getAsDouble())) throw new IllegalArgumentException("Finite number required");
        return p.getAsDouble();
    }
    public static List<String> strings(JsonObject o, String k, List<String> d) {
        if (!o.has(k)) return List.copyOf(d);
        // Anything other than an array of at most 10000 items is refused, and each item must be a
        // string of at most 128 chars.
        if (!o.get(k).isJsonArray() || o.getAsJsonArray(k).size() > 10_000) throw new IllegalArgumentException("List required");
        List<String> out = new ArrayList<>();
        for (JsonElement x : o.getAsJsonArray(k)) {
            if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isString() || x.getAsString().length() > 128)
                throw new IllegalArgumentException("Invalid list value");
            out.add(x.getAsString());
        }
        return List.copyOf(out);
    }
    public static List<Integer> integers(JsonObject o, String k, List<Integer> d) {
        if (!o.has(k)) return List.copyOf(d);
        if (!o.get(k).isJsonArray() || o.getAsJsonArray(k).size() > 10_000) throw new IllegalArgumentException("List required");
        List<Integer> out = new ArrayList<>();
        for (JsonElement x : o.getAsJsonArray(k)) {
            // Each element is wrapped in a one-key object so integer's number checks can be
            // reused. The key is always present, so the -1 default never applies.
            JsonObject one = new JsonObject(); one.add("v", x);
            int n = integer(one, "v", -1);
            // Negative values are refused.
            if (n < 0) throw new IllegalArgumentException("Invalid ASN");
            out.add(n);
        }
        return List.copyOf(out);
    }
    private static Set<String> ips(JsonObject o, String k) {
        Set<String> s = new HashSet<>();
        // Stored as getHostAddress text, the same form PolicyDecision looks up, so different
        // spellings of one address match.
        for (String x : strings(o, k, List.of())) s.add(CidrMatcher.address(x).getHostAddress());
        return s;
    }
    private static Set<String> names(JsonObject o, String k) {
        Set<String> s = new HashSet<>();
        // Names must be 1 to 16 letters, digits or underscores, and they are lowercased to match
        // the lowercased lookup in PolicyDecision.
        for (String x : strings(o, k, List.of())) { if (!x.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("Invalid username"); s.add(x.toLowerCase(Locale.ROOT)); }
        return s;
    }
}
