/*
 * Describes how one piece of a response is mapped from workflow data: a label, a description, a
 * source mapping expression and an output format. extractOutputKey pulls the output key out of the
 * source mapping through StringExtractor. isValidResponseJsonMapping uses that key to check that
 * the workflow data store already holds the referenced output.
 */
package com.tordetro.workflow.model;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;
import com.tordetro.workflow.service.StringExtractor;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseJsonMapping {
	
	private static final CustomLogger logger = CustomLogger.getLogger(ResponseJsonMapping.class);
	
	@JsonProperty("label")
	private String label;
	
	@JsonProperty("description")
	private String description;
	
	@JsonProperty("source_mapping")
	private String sourceMapping;
	
	@JsonProperty("format")
	private String format;
	

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * A null or empty format is replaced with "JSON" and stored back into the field, so later
	 * reads and serialization see "JSON".
	 */
	public String getFormat() {
		if(StringUtils.isNullOrEmpty(format)) {
			format = "JSON";
		}
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSourceMapping() {
		return sourceMapping;
	}

	public void setSourceMapping(String sourceMapping) {
		this.sourceMapping = sourceMapping;
	}
	
	/**
	 * Null or empty keys, and "context" in any letter case, always pass without consulting the
	 * store. Any other key is valid only if it is present in the store's outputs map.
	 */
	public boolean isValidResponseJsonMapping(WorkflowDataStore workflowDataStore) {
		String outputKey = extractOutputKey();
		if(StringUtils.isNullOrEmpty(outputKey) || outputKey.equalsIgnoreCase("context")) {
			return true;			
		} else {
			return workflowDataStore.getOutputs().containsKey(outputKey);
		}
	}
	
	/**
	 * Returns null when the source mapping is null or empty, or when extraction throws. Callers
	 * such as isValidResponseJsonMapping therefore treat a failed extraction as valid.
	 */
	public String extractOutputKey() {
		
		if(StringUtils.isNullOrEmpty(getSourceMapping()))	return null;
		
		try {
			return StringExtractor.extractStringAfterDollarSigns(getSourceMapping());
		} catch (Exception e) {
			logger.error("Error while extracting output key from source mapping. Source mapping: ", getSourceMapping());
			logger.error("Error while extracting output key from source mapping", e);
		}
		return null;
	}
	
}
