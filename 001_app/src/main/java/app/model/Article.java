package app.model;

/**
 * A page entry with the key its thumbnail is stored under.
 */
public interface Article {
    String getKey();
}
