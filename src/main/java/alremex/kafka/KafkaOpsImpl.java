/*
 * Ensures a Kafka topic exists through Spring's KafkaAdmin, asking for one partition and one
 * replica. It tries up to five times, and if all fail it logs the failure instead of throwing.
 */
package alremex.kafka;

import alremex.util.common.base.Preconditions;

import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.config.TopicBuilder;
import org.springframework.kafka.core.KafkaAdmin;
import org.springframework.stereotype.Service;

@Service("kafkaOps")
public class KafkaOpsImpl implements KafkaOps {

    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaOpsImpl.class);

    private final KafkaAdmin admin;

    private static final int DEFAULT_PARTITIONS = 1;
    private static final int DEFAULT_REPLICA = 1;
    private static final int MAX_TOPIC_CREATION_RETRIES = 5;

    public KafkaOpsImpl(KafkaAdmin admin) {
        this.admin = admin;
    }

    @Override
    public void ensureTopic(String name) {
        Preconditions.checkNotEmpty(name);
        int retries = 0;
        boolean topicCreatedOrModified = false;
        // Attempts follow one another at once, with no pause; the loop ends after the fifth
        // failure.
        while (!topicCreatedOrModified && retries < MAX_TOPIC_CREATION_RETRIES) {
            try {
                NewTopic topic = TopicBuilder.name(name)
                        .partitions(DEFAULT_PARTITIONS)
                        .replicas(DEFAULT_REPLICA)
                        .build();
                // createOrModifyTopics also accepts a topic that already exists, which lets
                // callers invoke this before every use.
                admin.createOrModifyTopics(topic);
                LOGGER.info("Topic '{}' created or updated.", name);
                topicCreatedOrModified = true;
            } catch (Exception e) {
                retries++;
                LOGGER.error("Could not ensure topic '{}'. {}. Retrying...", name, e.getMessage());
            }
        }
        // Failure is only logged and the method returns normally, so callers cannot tell it apart
        // from success.
        if (!topicCreatedOrModified) {
            LOGGER.error("Could not ensure topic '{}'.", name);
        }
    }
}
