package net.welretia;

/**
 * Attachments of the datagram channels' selection keys; TCP keys carry none, which is how
 * SelectorManager tells an orphaned datagram key apart.
 */
public class KeyAttachmentFactory {
    private static final KeyAttachmentFactory INSTANCE = new KeyAttachmentFactory();

    public static KeyAttachmentFactory getInstance() {
        return INSTANCE;
    }

    public Object createAttachment() {
        return new Object();
    }
}
