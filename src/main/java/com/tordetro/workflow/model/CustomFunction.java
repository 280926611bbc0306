/*
 * Holds one custom function definition (its function name, a type and its code) as bound from
 * JSON, and resolves the code to run. downloadCode returns the code field as it stands, unless
 * RefCustomFunctionType reports the type as a URL; in that case the code field is treated as a
 * presigned URL and the downloaded body is returned. The main method shows the runtime path: parse
 * a definition, substitute the "$$.data" placeholder with JSON text, then pass the result to
 * PythonCodeExecutor.
 */
package com.tordetro.workflow.model;

import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.workflow.model.Ref.RefCustomFunctionType;
import com.tordetro.workflow.service.PythonCodeExecutor;
import com.fasterxml.jackson.annotation.JsonProperty;

public class CustomFunction {

    @JsonProperty("function")
    private String function;

    @JsonProperty("type")
    private String type;
    
    @JsonProperty("code")
    private String code;

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
    
    /**
     * The SSL validation flag comes from the supplied properties, so the argument must not be null
     * when the type is a URL. For any other type the properties are never read.
     */
    public String downloadCode(TordeTroProperties tordeTroProperties) {
    	String code = getCode();
    	if(RefCustomFunctionType.isUrl(getType())) {
    		code = TLSHttpsRequestor.downloadWithPresignedUrl(getCode(), true, tordeTroProperties.isEnableSslValidation());
    	}
    	
    	return code;
    }
    
    public static void main(String[] args) {
    	String jsonString = "{\r\n"
    			+ "            \"function\":\"process_data_for_llm\",\r\n"
    			+ "            \"type\":\"CODE\",\r\n"
    			+ "            \"code\": \"def process_data_for_llm(data: dict):\\n    import json\\n    return json.dumps(data)\\n\\nprint(process_data_for_llm($$.data))\"\r\n"
    			+ "        }";
    	
    	CustomFunction  customFunction = JsonObjectMapperUtil.getObjectFromJsonString(jsonString, CustomFunction.class);
    	
    	String data = "{\r\n"
    			+ "  \"Name\": [\"John\", \"Anna\", \"Peter\"],\r\n"
    			+ "  \"Age\": [28, 24, 35],\r\n"
    			+ "  \"City\": [\"New York\", \"Paris\", \"Berlin\"]\r\n"
    			+ "}\r\n";
    	// Plain text substitution: every "$$.data" occurrence becomes the raw JSON literal, so the
    	// Python call receives a dict literal.
    	String code = customFunction.getCode().replace("$$.data", data);
    	System.out.println(code);
        PythonCodeExecutor.executePythonCode(code);
    }

}
