/*
 * Builds the request payload for a SOAP action by resolving its body template against the workflow
 * and storing the resulting text under one reserved map key instead of as structured fields. For
 * GET the template is optional and the map may stay empty; for any other method a missing template
 * is an error.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;
import com.tordetro.workflow.model.Ref.RefHttpMethod;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class SoapAction extends RestAction {

    private static final CustomLogger logger = CustomLogger.getLogger(SoapAction.class);
    /**
     * The payload never holds any key but this one, so the resolved body travels as a single
     * string.
     */
    public static final String RAW_BODY_KEY = "__soap_raw_body__";

    @JsonProperty("body_template")
    private String bodyTemplate;

    public String getBodyTemplate() {
        return bodyTemplate;
    }

    public void setBodyTemplate(String bodyTemplate) {
        this.bodyTemplate = bodyTemplate;
    }

    @Override
    public Map<String, Object> generatePayload(Workflow workflow, State state) throws Exception {
        Map<String, Object> payload = new HashMap<>();
        // A GET with a blank template returns an empty payload rather than failing.
        if (RefHttpMethod.isGet(this.getMethod())) {
            if (StringUtils.isNotNullOrEmpty(this.bodyTemplate)) {
                payload.put(RAW_BODY_KEY, DynamicParamExtractor.resolveTemplate(this.bodyTemplate, workflow));
            }
            return payload;
        }

        // Null and empty templates are both rejected, and the message joins the ids, e.g. state s1
        // and action a2 give "s1.a2".
        if (StringUtils.isNullOrEmpty(this.bodyTemplate)) {
            throw new Exception("Error: Action " + state.getId() + "." + this.getId() + " failed. Missing SOAP body_template.");
        }

        String resolvedBody = DynamicParamExtractor.resolveTemplate(this.bodyTemplate, workflow);
        logger.info("SOAP request body resolved successfully for action:", this.getId());
        payload.put(RAW_BODY_KEY, resolvedBody);
        return payload;
    }

}
