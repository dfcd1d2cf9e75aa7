/*
 * Contract for making sure a named Kafka topic exists.
 */
package alremex.kafka;

public interface KafkaOps {
    void ensureTopic(String name);
}
