package unnamed;

/**
 * Thrown by HttpUploader when the upload takes longer than the allowed time.
 */
public final class MaxTimeException extends Exception {
}
