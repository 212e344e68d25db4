/*
 * Provides a Detector subclass that declares no members of its own.
 */
package detection;

public class NoopDetection extends Detector {
}
