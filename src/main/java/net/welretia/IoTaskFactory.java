package net.welretia;

/**
 * Makes the two I/O tasks each session is built with.
 */
public interface IoTaskFactory {
    IoTask createReadHandler(Session session);

    IoTask createWriteHandler(Session session);
}
