/*
 * Creates Kafka listener containers at run time, one for each startTopicListener call. Each
 * container consumes a prefixed, normalized topic on one thread and commits offsets by hand.
 * Containers come from the injected factory, which gets a retrying error handler at construction.
 * They are kept in a concurrent map under a generated id, which stopListener uses to remove and
 * stop them; stopAll does this for every id when the bean is destroyed.
 */
package alremex.kafka;

import jakarta.annotation.PreDestroy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import alremex.util.common.base.Preconditions;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.DefaultErrorHandler;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.stereotype.Service;
import org.springframework.util.backoff.FixedBackOff;

@Service("dynamicKafkaListenerFactory")
public class DynamicKafkaListenerFactoryImpl implements DynamicKafkaListenerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicKafkaListenerFactoryImpl.class);

    private static final int DEFAULT_CONCURRENCY = 1;
    private static final long DEFAULT_POLL_TIMEOUT = 1500L;

    private final ConcurrentKafkaListenerContainerFactory<String, String> baseFactory;
    private final KafkaOps kafkaOps;
    /**
     * Holds only containers that started successfully, keyed by the id returned from
     * startTopicListener.
     */
    private final Map<String, ConcurrentMessageListenerContainer<String, String>> containers = new ConcurrentHashMap<>();

    public DynamicKafkaListenerFactoryImpl(ConcurrentKafkaListenerContainerFactory<String, String> baseFactory,
                                           KafkaOps kafkaOps) {
        this.baseFactory = setUpBaseFactory(baseFactory);
        this.kafkaOps = kafkaOps;
    }

    @Override
    public String startTopicListener(String topic, RecordHandler<String, String> handler) {
        Preconditions.checkNotEmpty(topic);
        Preconditions.checkNotNull(handler);
        // Same prefix and normalization as ProducerServiceImpl.send, so both reach one Kafka
        // topic; "orders/eu" becomes "alremex-topic-orders_eu".
        String topicPrefixed = KafkaUtils.normalize(KafkaUtils.TOPIC_PREFIX + topic);
        // The topic is created here if needed, before subscribing; ensureTopic only logs when it
        // cannot do this, so the listener still starts.
        kafkaOps.ensureTopic(topicPrefixed);
        // A random suffix makes each id unique, as in "alremex-topic-orders_eu-<uuid>", so several
        // listeners on one topic are tracked and stopped separately.
        String id = topicPrefixed + "-" + UUID.randomUUID();
        try {
            ConcurrentMessageListenerContainer<String, String> container = createContainer(topicPrefixed, id);
            // The method reference fits because RecordHandler.onMessage takes the same record and
            // Acknowledgment as AcknowledgingMessageListener; with MANUAL ack mode, the offset is
            // committed only when the handler calls ack.acknowledge().
            container.setupMessageListener((AcknowledgingMessageListener<String, String>) handler::onMessage);
            container.start();
            // Registered only after a successful start. If creating or starting fails, the error
            // is logged and rethrown to the caller, and no id is returned.
            containers.put(id, container);
        } catch (Exception e) {
            LOGGER.error("Error starting listener for topic '{}': {}", topic, e.getMessage());
            throw e;
        }
        return id;
    }

    @Override
    public void stopListener(String id) {
        // Removing before stopping makes a repeated or unknown id a no-op.
        ConcurrentMessageListenerContainer<String, String> c = containers.remove(id);
        if (c != null) {
            c.stop(() -> { /* no-op */ });
        }
    }

    @PreDestroy
    public void stopAll() {
        containers.keySet().forEach(this::stopListener);
    }

    private static ConcurrentKafkaListenerContainerFactory<String, String> setUpBaseFactory(ConcurrentKafkaListenerContainerFactory<String, String> baseFactory) {
        Preconditions.checkNotNull(baseFactory);

        // A failed record is retried up to 3 more times, 1000 ms apart, for 4 attempts in all; the
        // handler is set on the injected factory itself, so it applies to every container that
        // factory creates.
        DefaultErrorHandler errorHandler = new DefaultErrorHandler(new FixedBackOff(1000L, 3));
        baseFactory.setCommonErrorHandler(errorHandler);
        return baseFactory;
    }

    private ConcurrentMessageListenerContainer<String, String> createContainer(String topicPrefixed, String id) {
        ConcurrentMessageListenerContainer<String, String> container = baseFactory.createContainer(topicPrefixed);
        container.setConcurrency(DEFAULT_CONCURRENCY);
        container.getContainerProperties().setPollTimeout(DEFAULT_POLL_TIMEOUT);
        container.getContainerProperties().setAckMode(ContainerProperties.AckMode.MANUAL);
        container.setBeanName(id);
        return container;
    }

    /**
     * Callback run for each consumed record; it receives the Acknowledgment that commits that
     * record's offset.
     */
    public interface RecordHandler<K, V> {
        void onMessage(ConsumerRecord<K, V> record, Acknowledgment ack);
    }
}
