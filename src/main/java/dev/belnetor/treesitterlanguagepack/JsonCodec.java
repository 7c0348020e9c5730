/*
 * A single shared Jackson mapper converts between JSON with snake_case names and this package's
 * types. The public fromJson wraps any failure in the library's exception. The package-private
 * helpers let JsonProcessingException propagate for their callers to handle.
 */
package dev.belnetor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.util.List;

/**
 * Internal utility for JSON serialization and deserialization using Jackson with snake_case support.
 */
public final class JsonCodec {
    /**
     * Jdk8Module handles Optional types, findAndRegisterModules adds any other Jackson modules
     * found on the classpath, NON_NULL drops null fields when writing, and enum names match
     * regardless of case.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .findAndRegisterModules()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);

    private JsonCodec() {
        // Utility class
    }

    /**
     * Parse JSON string to object of specified type.
     *
     * @param json JSON string
     * @param targetClass target class
     * @param <T> type parameter
     * @return deserialized object
     * @throws TreeSitterLanguagePackRsException if parsing fails
     */
    public static <T> T fromJson(String json, Class<T> targetClass) throws TreeSitterLanguagePackRsException {
        try {
            // Any exception, not only a parse error, is rewrapped with the target's simple name,
            // e.g. "Failed to parse ExportInfo from JSON: ..." followed by Jackson's message.
            return MAPPER.readValue(json, targetClass);
        } catch (Exception e) {
            throw new TreeSitterLanguagePackRsException(
                    "Failed to parse " + targetClass.getSimpleName() + " from JSON: " + e.getMessage(),
                    e);
        }
    }

    static String writeConfig(Object config) throws JsonProcessingException {
        return MAPPER.writeValueAsString(config);
    }

    static ProcessResult readProcessResult(String json) throws JsonProcessingException {
        return MAPPER.readValue(json, ProcessResult.class);
    }

    static String writeStringList(List<String> list) throws JsonProcessingException {
        return MAPPER.writeValueAsString(list);
    }

    static List<String> readStringList(String json) throws JsonProcessingException {
        return MAPPER.readValue(json, new TypeReference<List<String>>() {});
    }

    /**
     * The anonymous TypeReference carries the generic element type, so each entry is built as a
     * ReferenceHit instead of a generic map.
     */
    static List<ReferenceHit> readReferenceHits(String json) throws JsonProcessingException {
        return MAPPER.readValue(json, new TypeReference<List<ReferenceHit>>() {});
    }
}
