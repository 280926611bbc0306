/*
 * Jackson-mapped pair of property_path and property_alias strings with plain getters and setters;
 * NON_NULL drops whichever one is unset from the serialized JSON.
 */
package com.tordetro.workflow.model.Action;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class   ActionPropertyExtraction {

    /**
     * Serialized under the snake_case key property_path rather than under the field name.
     */
    @JsonProperty("property_path")
    private String propertyPath;

    @JsonProperty("property_alias")
    private String propertyAlias;

    public String getPropertyPath() {
        return propertyPath;
    }

    public void setPropertyPath(String propertyPath) {
        this.propertyPath = propertyPath;
    }

    public String getPropertyAlias() {
        return propertyAlias;
    }
    
    public void setPropertyAlias(String propertyAlias) {
        this.propertyAlias = propertyAlias;
    }

    
}
