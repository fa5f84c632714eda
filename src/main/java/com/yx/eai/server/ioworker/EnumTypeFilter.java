/*
 * Two filter kinds, Wildcard and Regex, each with a string value that Jackson uses for JSON.
 */
package com.yx.eai.server.ioworker;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum EnumTypeFilter {
	/**
	 * The JsonProperty names match the constructor values, so JSON names and getValue results are
	 * the same strings.
	 */
	@JsonProperty("Wildcard") Wildcard("Wildcard"),
	@JsonProperty("Regex") Regex("Regex");

	String value;

    @JsonCreator
    private EnumTypeFilter(final String value) {
        this.value = value;
    }

    /**
     * Through JsonValue, Jackson writes an enum constant as this string.
     */
    @JsonValue
    public String getValue() {
        return value;
    }


}
