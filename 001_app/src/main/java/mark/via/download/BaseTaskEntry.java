/*
 * Declares an empty abstract base type with no members.
 */
package mark.via.download;

public abstract class BaseTaskEntry {
}
