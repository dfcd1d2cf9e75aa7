/*
 * Turns any string into a legal Kafka topic name: disallowed characters become '_', runs of '_'
 * collapse, "." and ".." and the empty string are replaced, and the length is capped at 249.
 */
package alremex.kafka;

import java.util.regex.Pattern;

public final class KafkaUtils {
    private KafkaUtils() {
    }
    public static final String TOPIC_PREFIX = "alremex-topic-";

    private static final int MAX_LEN = 249;
    private static final Pattern DISALLOWED = Pattern.compile("[^A-Za-z0-9._-]");
    static String normalize(String raw) {
        if (raw == null) throw new IllegalArgumentException("topic name is null");
        String s = DISALLOWED.matcher(raw).replaceAll("_");
        // For example, "a  b" first becomes "a__b" and then "a_b".
        s = s.replaceAll("_+", "_");
        if (s.equals(".") || s.equals("..")) s = s.replace('.', '_');

        if (s.isBlank()) s = "topic";
        if (s.length() > MAX_LEN) s = s.substring(0, MAX_LEN);
        return s;
    }
}
