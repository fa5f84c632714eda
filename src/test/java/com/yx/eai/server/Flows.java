/*
 * Builds the JSON of a flows file from nested ordered maps. map and with assemble elements, and
 * fileInput, fileOutput and processor fill in element defaults. flow wraps an input and its
 * processors with default settings, and schema serializes the flows with YxeaiServer.JSON. Each
 * element's "@class" key names the server type Jackson instantiates.
 */
package com.yx.eai.server;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: flows files as the server reads them.
 */
public class Flows {

	@SafeVarargs
	public static String schema(Map<String, Object>... flows) throws JsonProcessingException {
		return YxeaiServer.JSON.writeValueAsString(map("@class", "com.yx.eai.server.types.FlowsSchema", "id", "", "flows", List.of(flows)));
	}

	/** A flow polled every second; settings may override modeFlowExecutor, keepTmpInputFile... */
	@SafeVarargs
	public static Map<String, Object> flow(String id, boolean running, Map<String, Object> input, Map<String, Object> settings,
			Map<String, Object>... flowProcessors) {
		// Defaults go in first and are then overwritten by putAll, so any key in settings replaces
		// its default, e.g. the map("modeFlowExecutor", "SMALLBLOCK") that HttpsTest passes.
		Map<String, Object> allSettings = map("modeFlowExecutor", "STREAM", "sizeMaxModeSmallBlockKO", 8, "keepTmpInputFile", false,
				"threadFrequenceInSeconde", 1);
		allSettings.putAll(settings);
		return map("@class", "com.yx.eai.server.types.FlowExecutor", "id", id, "threadWorker",
				map("@class", "com.yx.eai.server.threads.ThreadWorker", "id", id + "-thread", "isRunning", running, "inputWorker", input),
				"settings", allSettings, "flowsProcessor", List.of(flowProcessors));
	}

	/** A flow processor with its output and a JavaProcessor for each script. */
	public static Map<String, Object> processor(String id, Map<String, Object> output, String... scripts) {
		List<Object> list = new ArrayList<>();
		// Scripts are numbered from zero in order, so the first is named script0, the prefix
		// FileFlowTest finds in error messages.
		for (int i = 0; i < scripts.length; i++) {
			list.add(map("@class", "com.yx.eai.server.core.processors.JavaProcessor", "id", id + "-java" + i, "name", "script" + i,
					"content", scripts[i]));
		}
		return map("@class", "com.yx.eai.server.types.FlowProcessor", "id", id, "modeComponent", "OK", "outputProcessor", output,
				"processors", map("@class", "com.yx.eai.server.core.processors.Processors", "id", id + "-processors", "listProcessor", list));
	}

	public static Map<String, Object> fileInput(String id, Path dir, String filter) {
		return map("@class", "com.yx.eai.server.ioworker.in.FileInputWorker", "id", id, "dir", dir.toString(), "typeFilter",
				"Wildcard", "filter", filter, "extensionOk", "", "removeFileReaded", true);
	}

	public static Map<String, Object> fileOutput(String id, Path dir, String mode) {
		return map("@class", "com.yx.eai.server.ioworker.out.FileOutputWorker", "id", id, "dir", dir.toString(), "modeComponent", mode,
				"typeFileGenerator", "OriginalFilename");
	}

	/** A map of the given keys and values, in order; values may be replaced with put. */
	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		// Keys sit at even indexes and values at odd ones. A later duplicate key wins, an odd
		// count throws ArrayIndexOutOfBoundsException, and a non-String key throws
		// ClassCastException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Changes element in place and returns it, so every holder of that map sees the change.
	 */
	public static Map<String, Object> with(Map<String, Object> element, Object... keysAndValues) {
		element.putAll(map(keysAndValues));
		return element;
	}
}
