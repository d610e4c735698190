/*
 * Supplies an engine's name and the URL prefixes that a query is appended to.
 */
package search;

public interface SearchEngine {
    String getQueryUrl();

    String getName();

    String getUrl();
}
