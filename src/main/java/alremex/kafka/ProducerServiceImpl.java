/*
 * Sends a string message to a Kafka topic, using the same prefix and normalization as the listener
 * factory, and makes sure the topic exists first.
 */
package alremex.kafka;

import alremex.agentic.data.transfer.modal.ModalType;
import alremex.util.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service("producerService")
public class ProducerServiceImpl implements ProducerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProducerServiceImpl.class);

    private final KafkaTemplate<String, String> template;
    private final KafkaOps kafkaOps;

    public ProducerServiceImpl(KafkaTemplate<String, String> template, KafkaOps kafkaOps) {
        this.template = template;
        this.kafkaOps = kafkaOps;
    }

    @Override
    public void send(String topic, ModalType key, String value) {
        Preconditions.checkNotEmpty(topic);
        Preconditions.checkNotNull(key);
        Preconditions.checkNotEmpty(value);
        String topicPrefixed = KafkaUtils.normalize(KafkaUtils.TOPIC_PREFIX + topic);
        // This runs on every send, so each message also costs a KafkaAdmin call that may retry up
        // to five times.
        kafkaOps.ensureTopic(topicPrefixed);
        LOGGER.trace("Sending message to topic: {} with key: {} and value: {}", topicPrefixed, key, value);
        // The record key is key.name(); KafkaTemplate.send is asynchronous, so this returns
        // without waiting for the broker.
        template.send(topicPrefixed, key.name(), value);
    }
}
