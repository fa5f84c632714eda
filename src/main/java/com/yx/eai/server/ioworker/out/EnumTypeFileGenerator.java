/*
 * Lists the two filename modes. copyFields picks a mode by its position, so the declaration order
 * fixes which number means which.
 */
package com.yx.eai.server.ioworker.out;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum EnumTypeFileGenerator {
    @JsonProperty("OriginalFilename")
    OriginalFilename("OriginalFilename"),
    @JsonProperty("UniqueFilename")
    UniqueFilename("UniqueFilename");

    String value;

    @JsonCreator
    EnumTypeFileGenerator(String value) {
        this.value = value;
    }

    /**
     * Each constant is serialized as its value string.
     */
    @JsonValue
    public String getValue() {
        return value;
    }
}
