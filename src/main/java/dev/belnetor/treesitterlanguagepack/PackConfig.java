package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import org.jspecify.annotations.Nullable;

/**
 * Settings for the language pack's parser cache and downloads.
 */
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JsonDeserialize(builder = PackConfig.Builder.class)
/**
 * @param cacheDir the parser cache folder (else TS_PACK_CACHE_DIR or the platform default)
 * @param autoDownload whether getLanguage downloads a missing parser (off by default)
 */
 public record PackConfig(
    /** the parser cache folder (else TS_PACK_CACHE_DIR or the platform default) */
@JsonProperty("cache_dir") @Nullable String cacheDir,
    /** whether getLanguage downloads a missing parser (off by default) */
@JsonProperty("auto_download") @Nullable Boolean autoDownload
) {
    public static Builder builder() {
        return new Builder();
    }
    /** the parser cache folder (else TS_PACK_CACHE_DIR or the platform default) */
    @JsonProperty("cache_dir")
    public @Nullable String cacheDir() { return cacheDir; }
    /** whether getLanguage downloads a missing parser (off by default) */
    @JsonProperty("auto_download")
    public @Nullable Boolean autoDownload() { return autoDownload; }
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "with", buildMethodName = "build")
    public static final class Builder {
        @JsonProperty("cache_dir")
        private @Nullable String cacheDir;
        @JsonProperty("auto_download")
        private @Nullable Boolean autoDownload;
        @JsonProperty("cache_dir")
        public Builder withCacheDir(@Nullable String value) {
            this.cacheDir = value;
            return this;
        }
        @JsonProperty("auto_download")
        public Builder withAutoDownload(@Nullable Boolean value) {
            this.autoDownload = value;
            return this;
        }
        public PackConfig build() {
            return new PackConfig(cacheDir, autoDownload);
        }
    }
}
