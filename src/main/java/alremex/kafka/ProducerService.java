/*
 * Contract for sending a string value under a ModalType key to a topic.
 */
package alremex.kafka;

import alremex.agentic.data.transfer.modal.ModalType;

public interface ProducerService {
    void send(String topic, ModalType key, String value);
}
