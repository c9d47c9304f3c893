package librarymanager.utils;

import java.io.File;
import java.io.IOException;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

/**
* Reads vendor.json files and the DATA chunks of Tag.js files.
* The chunks are JavaScript object literals: their keys are unquoted, and tabs and carriage
* returns stand raw inside their strings.
*/
public class Json {

	private static final ObjectMapper mapper = JsonMapper.builder()
			.enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
			.enable(JsonReadFeature.ALLOW_UNESCAPED_CONTROL_CHARS)
			.build();

	public static JsonNode parse(String json) throws IOException {
		return mapper.readTree(json);
	}

	public static JsonNode parse(File json) throws IOException {
		return mapper.readTree(json);
	}
}
