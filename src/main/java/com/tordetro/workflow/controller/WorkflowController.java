/*
 * Exposes two POST endpoints under /webservice that take a raw JSON body. One starts a workflow
 * and the other resumes one from a webhook payload. Each handler queues the parsing and the
 * service call on the "workflowExecutor" pool and replies 200 straight away. Parse errors and
 * service failures happen on the pool thread and are only logged, so the HTTP caller never sees
 * them. The order in which concurrent requests run depends on the pool, not on arrival.
 */
package com.tordetro.workflow.controller;

import com.tordetro.controller.BaseController;
import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.service.WorkflowExecutionService;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/webservice")
public class WorkflowController extends BaseController {
    private final TordeTroProperties tordeTroProperties;

    private static final long serialVersionUID = -5685734283467606858L;

    private static final CustomLogger logger = CustomLogger.getLogger(WorkflowController.class);

    @Autowired
    private WorkflowExecutionService workflowExecutionService;

    @Autowired
    @Qualifier("workflowExecutor")
    private ThreadPoolTaskExecutor workflowExecutor;

    /**
     * Package-private constructor used by Spring for injection. The two other dependencies come in
     * through field injection.
     */
    WorkflowController(TordeTroProperties tordeTroProperties) {
        this.tordeTroProperties = tordeTroProperties;
    }

    @CrossOrigin
    @ResponseBody
    @PostMapping(value = "/integrations/webhook")
    public ResponseEntity<String> processWebhookRequest(@RequestBody String body) {
        try {
            // Logs the whole raw body before any parsing, so a malformed payload still shows up
            // here.
            logger.info("Received webhook request: " + body);
            // execute returns once the task is handed to the pool. The 500 branch below is reached
            // only if the hand-off itself throws, for example when the pool rejects the task.
            workflowExecutor.execute(() -> {
                try {
                    logger.info("Webhook payload received");
                    JSONObject webhookPayload = JsonUtil.parseToJsonObject(body);
                    workflowExecutionService.resumeExecution(webhookPayload);
                } catch (Exception e) {
                    logger.error("Error while processing webhook response. Error = " + e.getMessage(), e);
                }
            });
            // The 200 means the request was accepted for processing, not that the resume
            // succeeded.
            return ResponseEntity.ok("Gateway execution is in progress...");
        } catch (Exception e) {
            logger.error("Error while processing webhook request", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("An error occurred while processing the webhook request");
        }
    }

    @CrossOrigin
    @ResponseBody
    @PostMapping(value = "/workflow/execute")
    public ResponseEntity<String> executeWorkflow(@RequestBody String body) {
        // There is no surrounding try here, so a rejected task propagates out of this handler
        // instead of being turned into a 500 body as in the webhook endpoint.
        workflowExecutor.execute(() -> {
            try {
                JSONObject workflowJson = JsonUtil.parseToJsonObject(body);
                workflowExecutionService.startExecution(workflowJson);
            }
            catch (Exception e) {
                logger.error("Error while executing query. Error = " + e.getMessage(), e);
            }
        });
        return ResponseEntity.ok("Gateway execution in progress...");
    }
}
