package unnamed;

/**
 * Thrown by HttpUploader when the file is larger than the allowed size.
 */
public final class MaxSizeException extends Exception {
}
