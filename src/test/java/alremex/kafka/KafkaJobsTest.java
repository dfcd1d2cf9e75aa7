/*
 * Integration tests for sending records, dynamic topic listeners, topic creation and topic-name
 * normalization, all run against an embedded Kafka broker. Most tests start a listener through the
 * factory with a handler that collects records into a blocking queue, send through
 * ProducerService, then wait on the queue with a timeout. They stop their listener at the end. Two
 * tests start a separate application context on the same broker to check shutdown and a failed
 * start. One test uses a mocked KafkaAdmin to count retries without a broker.
 */
package alremex.kafka;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import alremex.Application;
import alremex.agentic.data.transfer.modal.ModalType;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.KafkaException;
import org.springframework.kafka.core.KafkaAdmin;
import org.springframework.kafka.test.context.EmbeddedKafka;

/**
 * Points the shared context at the embedded broker, whose address Spring puts into
 * spring.embedded.kafka.brokers.
 */
@SpringBootTest(classes = Application.class, properties = "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}")
@EmbeddedKafka
class KafkaJobsTest {

    @Autowired ProducerService producer;
    @Autowired DynamicKafkaListenerFactory listeners;
    @Autowired KafkaOps kafkaOps;
    @Autowired KafkaAdmin admin;
    /**
     * Kept so the extra contexts started inside tests can reach the same embedded broker.
     */
    @Value("${spring.embedded.kafka.brokers}") String brokers;

    /**
     * Queues each record and acknowledges it at once, so the test thread can wait for deliveries
     * with poll timeouts.
     */
    private static DynamicKafkaListenerFactoryImpl.RecordHandler<String, String> into(BlockingQueue<ConsumerRecord<String, String>> got) {
        return (record, ack) -> {
            got.add(record);
            ack.acknowledge();
        };
    }

    @Test
    void sentRecordsReachTheListenerInOrder() throws Exception {
        BlockingQueue<ConsumerRecord<String, String>> got = new LinkedBlockingQueue<>();
        // The topic name holds a slash, and the assertion below expects the real topic to carry a
        // prefix with that slash turned into an underscore.
        String id = listeners.startTopicListener("orders/eu", into(got));
        producer.send("orders/eu", ModalType.TEXT, "hello");
        producer.send("orders/eu", ModalType.IMAGE, "picture");
        // poll returns null after 30 seconds, so a record that never arrives makes the next line
        // fail with a NullPointerException instead of hanging.
        ConsumerRecord<String, String> first = got.poll(30, SECONDS), second = got.poll(30, SECONDS);
        assertEquals("alremex-topic-orders_eu", first.topic());
        // The modality name arrives as the record key, and the two records must come back in the
        // order they were sent.
        assertEquals(List.of("TEXT", "hello", "IMAGE", "picture"), List.of(first.key(), first.value(), second.key(), second.value()));
        listeners.stopListener(id);
    }

    @Test
    void stoppedListenerNoLongerReceives() throws Exception {
        BlockingQueue<ConsumerRecord<String, String>> stopped = new LinkedBlockingQueue<>(), next = new LinkedBlockingQueue<>();
        String id = listeners.startTopicListener("stopping", into(stopped));
        producer.send("stopping", ModalType.TEXT, "one");
        assertEquals("one", stopped.poll(30, SECONDS).value());
        listeners.stopListener(id);
        // A second stop of the same id, and a stop of an id never issued, are expected to return
        // without throwing.
        listeners.stopListener(id);
        listeners.stopListener("unknown");
        // Sent while no listener runs; the fresh listener on the same topic must still receive it,
        // and the stopped listener's queue must stay empty.
        producer.send("stopping", ModalType.TEXT, "two");
        String nextId = listeners.startTopicListener("stopping", into(next));
        assertEquals("two", next.poll(30, SECONDS).value());
        assertTrue(stopped.isEmpty());
        listeners.stopListener(nextId);
    }

    @Test
    void closingTheContextStopsAllListeners() throws Exception {
        BlockingQueue<ConsumerRecord<String, String>> got = new LinkedBlockingQueue<>();
        // A second context on the same broker, closed by try-with-resources, so closing it must
        // also take down the listener it started.
        try (ConfigurableApplicationContext other = SpringApplication.run(Application.class, "--spring.kafka.bootstrap-servers=" + brokers)) {
            other.getBean(DynamicKafkaListenerFactory.class).startTopicListener("closing", into(got));
            producer.send("closing", ModalType.TEXT, "before");
            assertEquals("before", got.poll(30, SECONDS).value());
        }
        producer.send("closing", ModalType.TEXT, "after");
        // The wait is short here because the expected result is that nothing arrives.
        assertNull(got.poll(5, SECONDS));
    }

    @Test
    void listenerThatCannotStartIsReported() {
        // An empty group id is given to this context, and starting a listener there must throw
        // IllegalStateException.
        try (ConfigurableApplicationContext noGroup = SpringApplication.run(Application.class, "--spring.kafka.bootstrap-servers=" + brokers, "--spring.kafka.consumer.group-id=")) {
            assertThrows(IllegalStateException.class, () -> noGroup.getBean(DynamicKafkaListenerFactory.class).startTopicListener("nogroup", (record, ack) -> { }));
        }
    }

    @Test
    void ensuredTopicHasOnePartition() {
        kafkaOps.ensureTopic("ensured");
        // Ensuring the same topic a second time must not fail.
        kafkaOps.ensureTopic("ensured");
        assertEquals(1, admin.describeTopics("ensured").get("ensured").partitions().size());
    }

    @Test
    void topicNamesAreNormalized() {
        // The space and the pair of slashes each end up as one underscore, so "a b//c" gives
        // "a_b_c".
        assertEquals("a_b_c", KafkaUtils.normalize("a b//c"));
        // Kafka refuses "." and ".." as topic names, so both must be rewritten.
        assertNotEquals(".", KafkaUtils.normalize("."));
        assertNotEquals("..", KafkaUtils.normalize(".."));
        // 300 characters are cut to 249, the longest topic name Kafka accepts.
        assertEquals(249, KafkaUtils.normalize("x".repeat(300)).length());
        assertThrows(IllegalArgumentException.class, () -> KafkaUtils.normalize(null));
    }

    @Test
    void badInputIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> producer.send("", ModalType.TEXT, "v"));
        assertThrows(IllegalArgumentException.class, () -> producer.send("t", ModalType.TEXT, ""));
        assertThrows(NullPointerException.class, () -> producer.send("t", null, "v"));
        assertThrows(IllegalArgumentException.class, () -> listeners.startTopicListener("", (record, ack) -> { }));
        assertThrows(NullPointerException.class, () -> listeners.startTopicListener("t", null));
    }

    @Test
    void failingRecordIsTriedFourTimesThenSkipped() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        String id = listeners.startTopicListener("failing", (record, ack) -> {
            got.add(record.value());
            // Throws without acknowledging. The expected list is one first try plus three retries
            // of "bad", after which it is skipped and "good" follows.
            if (record.value().equals("bad")) throw new IllegalStateException("bad record");
            ack.acknowledge();
        });
        producer.send("failing", ModalType.TEXT, "bad");
        producer.send("failing", ModalType.TEXT, "good");
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 5; i++) seen.add(got.poll(30, SECONDS));
        assertEquals(List.of("bad", "bad", "bad", "bad", "good"), seen);
        listeners.stopListener(id);
    }

    @Test
    void ensureTopicGivesUpAfterFiveTries() {
        // Every topic creation on this mock throws, so the number of attempts can be counted
        // without a broker.
        KafkaAdmin refusing = mock(KafkaAdmin.class);
        doThrow(new KafkaException("refused")).when(refusing).createOrModifyTopics(any());
        // ensureTopic must return normally after it gives up, because the test treats any
        // exception as a failure.
        new KafkaOpsImpl(refusing).ensureTopic("refused");
        verify(refusing, times(5)).createOrModifyTopics(any());
    }
}
