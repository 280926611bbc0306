/*
 * Picks one MAC address for a workflow from a CRM payload that holds "Sigma DPM" and "Cerillion"
 * sections. extractMacAddress copies the payload into a JSONObject and gathers Cerillion's MAC
 * values into a lowercase set. It then prefers a successful Sigma DPM section, where
 * processSigmaServiceDetails takes the CM-role MAC of a service detail: first one also listed by
 * Cerillion, then the only detail, then an active package, then a blocked one. When Sigma DPM is
 * absent or not successful, processCerillion returns Cerillion's entry under key "0". Successes
 * and failures are reported to the workflow's UI log, and getMacAddress wraps the whole flow so
 * callers get null instead of an exception.
 */
package com.tordetro.workflow.service;

import com.tordetro.util.core.StringUtils;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.Workflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.json.simple.JSONObject;

public class MacAddressExtractor {

    /**
     * Main method to extract MAC address based on CRM data.
     */
    public static String extractMacAddress(Workflow workflow, Map<String, Object> crmDataMap) throws Exception {
        try {
            // Convert CRM data map to JSONObject for easier handling
            JSONObject crmData = new JSONObject();
            // Copying into a JSONObject lets getJSONObject treat the payload and its sections
            // alike; a section whose value is not a JSONObject counts as absent.
            for (Map.Entry<String, Object> entry : crmDataMap.entrySet()) {
                crmData.put(entry.getKey(), entry.getValue());
            }

            // Fetch relevant data sections
            JSONObject sigmaDPM = getJSONObject(crmData, "Sigma DPM");
            JSONObject cerillion = getJSONObject(crmData, "Cerillion");

            // Validate at least one section is present
            if (sigmaDPM == null && cerillion == null) {
                // Only when both sections are unusable does the method fail before choosing a
                // source.
                throw new Exception("Both Sigma DPM and Cerillion data are missing from the payload.");
            }

            // Gather MAC addresses from Cerillion for cross-checking with Sigma DPM
            Set<String> cerillionMacAddresses = extractMacAddressesFromCerillion(cerillion);

            // Priority: Sigma DPM > Cerillion
            // 1. Process Sigma DPM if data is present and successful
            if (sigmaDPM != null && "success".equalsIgnoreCase(String.valueOf(sigmaDPM.get("status")))) {
                // A successful Sigma DPM section commits to Sigma: missing or empty
                // service_details throws here and never falls back to Cerillion.
                JSONObject serviceDetails = getJSONObject(sigmaDPM, "service_details");
                if (serviceDetails != null && !serviceDetails.isEmpty()) {
                    return processSigmaServiceDetails(serviceDetails, cerillionMacAddresses, workflow);
                }
                throw new Exception("Service details in Sigma DPM are missing or empty.");
            }

            // 2. Process Cerillion if Sigma DPM is not processed and Cerillion data is present
            if (cerillion == null) {
                // Reached when Sigma DPM is absent or its status is not "success", ignoring case.
                throw new Exception("Cerillion data is missing or not successful.");
            }
            return processCerillion(cerillion, workflow);

        } catch (Exception e) {
            // Every failure, including those thrown above inside this try, is logged once here and
            // rethrown with a "Failed to extract MAC address: " prefix, so callers see one wrapped
            // exception type.
            LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Error extracting MAC address: " + e.getMessage(), true);
            throw new Exception("Failed to extract MAC address: " + e.getMessage(), e);
        }
    }

    /**
     * Process Sigma DPM service_details to extract MAC address.
     */
    private static String processSigmaServiceDetails(JSONObject serviceDetails, Set<String> cerillionMacAddresses, Workflow workflow) throws Exception {
        // bestCandidate, minKey and bestIsActive track the fallback choice while the loop looks
        // for an early return.
        JSONObject bestCandidate = null;
        String minKey = null;
        boolean bestIsActive = false;
        int detailsCount = serviceDetails.size();

        // Iterate through service details to find a suitable package and MAC address
        for (Object key : serviceDetails.keySet()) {
            // Key order follows the JSONObject's iteration, so the early returns below take
            // whichever qualifying detail is reached first.
            JSONObject detail = (JSONObject) serviceDetails.get(key);
            String packageStatus = (String) detail.get("package");
            String macAddress = findMacAddressForRole(detail, "CM");

            // Details without a CM-role MAC are skipped entirely and can never become candidates.
            if (StringUtils.isNotNullOrEmpty(macAddress)) {
                // If a matching MAC address exists in Cerillion, use it and return
                if (cerillionMacAddresses.contains(macAddress.toLowerCase())) {
                    // Sigma MACs are already trimmed by findMacAddressForRole and are lowercased
                    // here to match the set built by extractMacAddressesFromCerillion. With the
                    // sample in main, detail "1" has CM MAC e457408f2c4c, which Cerillion also
                    // lists, so it is returned even though its package is blocked.
                    showSigmaLogMessage(workflow);
                    return macAddress;
                }

                // If only one detail exists, return its MAC address
                if (detailsCount == 1) {
                    // With a single detail its MAC is used whatever its package status and whether
                    // or not Cerillion agrees.
                    showSigmaLogMessage(workflow);
                    return macAddress;
                }

                // Prioritize packages without 'disabled', 'suspended', or 'blocked' in their status
                if (!packageStatus.toLowerCase().matches(".*(disabled|suspended|blocked).*")) {
                    // Set the minKey and best candidate based on the smallest available key
                    if (!bestIsActive || minKey == null || key.toString().compareTo(minKey) < 0) {
                        // The package status is matched case-insensitively. An active detail
                        // replaces any blocked candidate, and among active ones the smaller key
                        // wins by string order, so "10" beats "2".
                        minKey = key.toString();
                        bestCandidate = detail;
                        bestIsActive = true;
                    }
                } else {
                    // Fallback to the first disabled entry if no better candidate is found
                    if (bestCandidate == null) {
                        // A blocked package becomes a candidate only when nothing was chosen yet,
                        // and it is replaced by any later active one.
                        bestCandidate = detail;
                        minKey = key.toString();
                    }
                }
            }
        }

        // If a best candidate is found, extract the MAC address and return it
        if (bestCandidate != null) {
            // The MAC is read again from the chosen detail; it is non-empty because only details
            // with a CM MAC were kept.
            String fallbackMacAddress = findMacAddressForRole(bestCandidate, "CM");

            showSigmaLogMessage(workflow);
            return fallbackMacAddress;
        }

        // If no suitable MAC address found, throw an exception
        throw new Exception("No suitable MAC address found in Sigma DPM service details.");
    }

    /**
     * Helper to find a MAC address for a specific role (e.g., "CM") in the device event view.
     */
    private static String findMacAddressForRole(JSONObject detail, String role) {
        JSONObject deviceEventView = (JSONObject) detail.get("device_event_view");
        String macAddress = null;
        // Returns the MAC of the first entry whose role matches, ignoring case; the break stops
        // later entries with the same role from overriding it.
        for (Object key : deviceEventView.keySet()) {
            JSONObject deviceInfo = (JSONObject) deviceEventView.get(key);
            if (role.equalsIgnoreCase(String.valueOf(deviceInfo.get("role")))) {
                // The value is trimmed, so "acd75be49bed " becomes "acd75be49bed"; null comes back
                // when the key is absent or its value is null.
                macAddress = deviceInfo.containsKey("mac_address") && deviceInfo.get("mac_address") != null
                        ? String.valueOf(deviceInfo.get("mac_address")).trim() : null;
                break;
            }
        }
        return macAddress;
    }

    /**
     * Extract MAC addresses from the Cerillion mac_address object into a Set for fast lookup.
     */
    private static Set<String> extractMacAddressesFromCerillion(JSONObject cerillion) {
        Set<String> macAddresses = new HashSet<>();
        // An absent or unsuccessful Cerillion section yields an empty set, so the Sigma
        // cross-check matches nothing instead of failing.
        if (cerillion != null && "success".equalsIgnoreCase(String.valueOf(cerillion.get("status")))) {
            JSONObject macAddressObject = getJSONObject(cerillion, "mac_address");
            if (macAddressObject != null) {
                for (Object key : macAddressObject.keySet()) {
                    // Values are lowercased and trimmed so that they compare equal to the
                    // normalised Sigma MAC at the lookup above.
                    String mac = macAddressObject.get(key).toString().toLowerCase().trim();
                    macAddresses.add(mac);
                }
            }
        }
        return macAddresses;
    }

    /**
     * Process Cerillion mac_address to extract MAC address.
     */
    private static String processCerillion(@Nonnull JSONObject cerillion, Workflow workflow) throws Exception {

        // Validate Cerillion data
        if (cerillion != null && "success".equals(cerillion.get("status"))) {
            // Unlike the set-building step, this status check is case-sensitive. The result may be
            // null when mac_address or its "0" entry is missing, and it is still returned with a
            // success log.
            String macAddress = extractMacFromCerillion(cerillion);

            showCerillionLogMessage(workflow);
            return macAddress;
        }

        // If Cerillion is not successful, throw an exception
        String errorMessage = cerillion.containsKey("error") && cerillion.get("error") != null
                ? String.valueOf(cerillion.get("error")) : "Cerillion data is missing or not successful.";
        // Uses the section's own "error" text when present, such as "NA" in the sample, otherwise
        // a default message.
        throw new Exception(errorMessage);
    }

    /**
     * Extract the MAC address from the Cerillion mac_address object.
     */
    private static String extractMacFromCerillion(JSONObject cerillion) {
        JSONObject macAddressObject = getJSONObject(cerillion, "mac_address");
        // Only the entry under key "0" is considered; other keys in mac_address are ignored here.
        if (macAddressObject != null && macAddressObject.get("0") != null) {
            return macAddressObject.get("0").toString();
        }
        return null;
    }

    /**
     * Utility method to retrieve a JSONObject safely from another JSONObject,
     * handling cases where it may be null or of an incorrect type.
     */
    private static JSONObject getJSONObject(JSONObject json, String key) {
        // Returns null for a null parent, a missing key or a value of another type, so callers
        // only need a null check.
        if (json != null && json.containsKey(key) && json.get(key) instanceof JSONObject) {
            return (JSONObject) json.get(key);
        }
        return null;
    }

    /**
     * Never throws: failures from conversion or extraction are logged to the UI and null is
     * returned. Since extractMacAddress already logged its own error, a failure produces two UI
     * messages.
     */
    public String getMacAddress(Workflow workflow, JSONObject webhookPayload) {
        String macAddress = null;
        try {
            Map<String, Object> webhookPayloadMap = JsonUtil.convertJsonObjectToMap(webhookPayload);
            macAddress = MacAddressExtractor.extractMacAddress(workflow, webhookPayloadMap);
            // Only non-empty results are trimmed and announced; null or empty is returned
            // unchanged.
            if (StringUtils.isNotNullOrEmpty(macAddress)) {
                macAddress = macAddress.trim();
                LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Detected Mac Address is " + macAddress);
            }
        } catch (Exception e) {
            LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), e.getMessage(), true);
        }
        return macAddress;
    }

    /*
        Log Messages
     */

    public static void showSigmaLogMessage(Workflow workflow) {
        // Also prints the workflow to standard output before the UI log entry.
        System.out.println(workflow);
        LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Detected MAC Address from Sigma DPM", false);
    }

    public static void showCerillionLogMessage(Workflow workflow) {
        LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Detected MAC Address from Cerillion", false);
    }

    // Main method for testing
    public static void main(String[] args) {
        // Sample payload: Cerillion lists e457408f2c4c, and Sigma DPM has an active package with
        // CM MAC acd75be49bed and a blocked one with CM MAC e457408f2c4c. The cross-check picks
        // e457408f2c4c.
        String jsonString = """
                
                {
                    "customer_id": "50440670",
                    "bu_id": "JAM",
                    "tordetro_metadata": {
                        "execution_id": "44591921_240604131235_11a7a723-6db3-456f-b13a-31833b8fd1e3:cerillion_and_sigma_dpm:api:il2avCweVxll1Z9WXegpJx6LknlcTG8Nmjb915Bp5b8="
                    },
                    "Cerillion": {
                        "customer_id": "50440670",
                        "bu_id": "JAM",
                        "status": "success",
                        "timestamp": "2024060418123919",
                        "error": "NA",
                        "mac_address": {
                            "0": "e457408f2c4c"
                        }
                    },
                    "Sigma DPM": {
                        "customer_id": "50440670",
                        "bu_id": "JAM",
                        "status": "success",
                        "timestamp": "2024060418123919",
                        "error": "NA",
                        "service_details": {
                            "0": {
                                "package": "SAGSIP JM_TK_SAG_ESSNTL_SIP",
                                "mac_address": "acd75be49bed [CM]   acd75be49bf0[SIP]   ",
                                "device_event_view": {
                                    "0": {
                                        "role": "dhcp",
                                        "device_name": "dhcp-two.example",
                                        "ip_address": "10.159.10.70 ",
                                        "mac_address": "-"
                                    },
                                    "1": {
                                        "role": "DocsisCMTS",
                                        "device_name": "cmts-one.example",
                                        "ip_address": "203.0.113.10 ",
                                        "mac_address": "-"
                                    },
                                    "2": {
                                        "role": "CM",
                                        "device_name": "-",
                                        "ip_address": "0.0.0.0 ",
                                        "mac_address": "acd75be49bed "
                                    }
                                }
                            },
                            "1": {
                                "package": "BlockedAccess_JM_SIP",
                                "mac_address": "e457408f2c4c [CM]   ",
                                "device_event_view": {
                                    "3": {
                                        "role": "dhcp",
                                        "device_name": "dhcp-two.example",
                                        "ip_address": "10.159.10.70 ",
                                        "mac_address": "-"
                                    },
                                    "4": {
                                        "role": "DocsisCMTS",
                                        "device_name": "cmts-one.example",
                                        "ip_address": "203.0.113.10 ",
                                        "mac_address": "-"
                                    },
                                    "5": {
                                        "role": "CM",
                                        "device_name": "-",
                                        "ip_address": "10.131.2.41 ",
                                        "mac_address": "e457408f2c4c "
                                    }
                                }
                            }
                        }
                    }
                }""";
        // Parses the sample and converts it to a map, the same way getMacAddress prepares a
        // webhook payload.
        try {
            org.json.simple.JSONObject jsonobj = JsonUtil.parseToJsonObject(jsonString);
            Map<String, Object> crmDataMap = JsonUtil.convertJsonObjectToMap(jsonobj);

            System.out.println(extractMacAddress(null, crmDataMap));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
