/*
 * A mutable bean for one chat provider. ProviderRepository writes it to JSON and reads it back
 * under the same eight field names.
 */
package llm;

import java.util.ArrayList;
import java.util.List;

/** One chat provider: an OpenAI-style chat completions server, its key and its model names. */
public class ProviderConfig {
    /**
     * The key by which ProviderRepository finds, updates and deletes a config.
     */
    private String id;
    /**
     * ProviderRepository.insert assigns one more than the highest stored value, so the first
     * config gets 1.
     */
    private long recordId;
    private String name;
    private String baseUrl;
    private String apiKey;
    /**
     * Starts as an empty list, and setModels always replaces it with a new list.
     */
    private List<String> models = new ArrayList<>();
    private long createdAt;
    private long updatedAt;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public long getRecordId() { return recordId; }
    public void setRecordId(long recordId) { this.recordId = recordId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String apiKey) { this.apiKey = apiKey; }
    public List<String> getModels() { return models; }
    /**
     * Copies the argument into a new ArrayList, so later changes to the argument do not reach this
     * config. getModels, by contrast, returns this config's own list.
     */
    public void setModels(List models) { this.models = new ArrayList<>(models); }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
}
