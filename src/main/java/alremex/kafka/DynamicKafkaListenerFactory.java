/*
 * Contract for starting topic listeners that return ids, and for stopping them by id.
 */
package alremex.kafka;

public interface DynamicKafkaListenerFactory {
    String startTopicListener(String topic, DynamicKafkaListenerFactoryImpl.RecordHandler<String,String> handler);
    void stopListener(String id);
}
