package alremex.agentic.data.transfer.modal;

/**
 * The modalities of the data; ProducerService.send uses the name as the record key.
 */
public enum ModalType {
    TEXT, IMAGE, AUDIO, VIDEO
}
