/*
 * Declares an empty abstract class with no fields or methods.
 */
package mark.via.download;

public abstract class UnusedDownloadBaseN {
}
