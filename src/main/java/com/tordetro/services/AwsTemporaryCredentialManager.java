/*
 * Adds short-lived AWS credentials to S3 connection configurations whose authType is
 * sts-temporary-credentials, writing the access key, secret key, session token and expiry into the
 * config map. attachTemporaryCredentials tries three sources in order: a per-source in-memory
 * cache, credentials the config already carries, and a refresh from the source-details endpoint.
 * forceRefreshAndAttach skips straight to a refresh, and callers can use
 * isCredentialExpiredException to spot a failure that calls for one. Refreshes are single-flight
 * per trimmed source id: one caller becomes leader and calls the endpoint, and the others wait on
 * its future. The three concurrent maps hold all shared state and are keyed by that id.
 */
package com.tordetro.services;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.model.ref.RefDBType;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.properties.PollingUrls;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.tordetro.util.json.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As a Spring service bean in default singleton scope, one instance holds the caches for all
 * callers, so every map field is accessed concurrently.
 */
@Service
public class AwsTemporaryCredentialManager {

    private static final CustomLogger logger = CustomLogger.getLogger(AwsTemporaryCredentialManager.class);

    /**
     * A credential counts as usable only if it expires more than two minutes after now; one
     * expiring at now + 90 s fails isValid and triggers a refresh.
     */
    private static final long EXPIRY_BUFFER_MS = TimeUnit.MINUTES.toMillis(2);
    /**
     * Bounds only how long followers wait on a leader's future; the leader's own endpoint call has
     * no limit here.
     */
    private static final long FOLLOWER_WAIT_TIMEOUT_SEC = 30L;
    /**
     * After a failed refresh, non-forced refreshes for that source within 3000 ms fail at once
     * without calling the endpoint; forced refreshes ignore this window.
     */
    private static final long FAILURE_COOLDOWN_MS = 3_000L;

    /**
     * Matched case-insensitively after trimming, both in incoming configs and in the decoded
     * endpoint payload.
     */
    private static final String STS_TEMP_AUTH_TYPE = "sts-temporary-credentials";

    /**
     * firstNonEmpty tries these keys in order and takes the first non-blank value that is not the
     * text "null", so the order sets precedence when a node carries several spellings.
     */
    private static final String[] ACCESS_KEY_FIELDS = new String[]{
            "accessKey", "access_key", "aws_access_key_id", "AccessKeyId", "ACCESSKEYID"
    };

    private static final String[] SECRET_KEY_FIELDS = new String[]{
            "secretKey", "secret_key", "aws_secret_access_key", "SecretAccessKey", "SECRETACCESSKEY"
    };

    /**
     * Also accepts a bare "Token" key, checked after the more specific spellings.
     */
    private static final String[] SESSION_TOKEN_FIELDS = new String[]{
            "sessionToken", "session_token", "aws_session_token", "SessionToken", "Token", "SESSIONTOKEN"
    };

    /**
     * The key name does not decide the unit: parseExpirationEpochMs reads any of these as epoch
     * seconds, epoch milliseconds or ISO-8601 text.
     */
    private static final String[] EXPIRY_FIELDS = new String[]{
            "expirationEpochMs", "expiration_epoch_ms", "expiryEpochMs", "expiresAtEpochMs",
            "expiration", "Expiration", "EXPIRATION", "expires", "Expires"
    };

    /**
     * Holds the latest credential per normalized source id; entries are replaced, never removed,
     * so a stale entry stays until a refresh overwrites it.
     */
    private final Map<String, CachedCredential> credentialCache = new ConcurrentHashMap<>();
    /**
     * Holds a leader's future only while that refresh runs; the leader removes it in its finally
     * block.
     */
    private final Map<String, CompletableFuture<CachedCredential>> inFlightRefreshes = new ConcurrentHashMap<>();
    /**
     * Time of the last failed refresh per source; success never clears it, so the cooldown ends
     * only as time passes.
     */
    private final Map<String, Long> lastRefreshFailureAtMs = new ConcurrentHashMap<>();

    @Autowired
    private PollingUrls pollingUrls;

    @Autowired
    private TordeTroProperties tordeTroProperties;

    /**
     * Mutates and returns the same connectionConfig object; configs that are not S3 or not STS
     * pass through untouched, and a failed refresh throws before anything is written.
     */
    public JSONObject attachTemporaryCredentials(String sourceId, JSONObject connectionConfig, LogFormat logFormat) throws Exception {
        if (!isAmazonS3Connection(connectionConfig)) {
            return connectionConfig;
        }
        if (!isStsTemporaryAuth(connectionConfig)) {
            return connectionConfig;
        }
        // Normalizing first makes the cache and the single-flight map agree on one key for the
        // same source whatever whitespace the caller passes.
        String normalizedSourceId = normalizeSourceId(sourceId, connectionConfig);
        CachedCredential cached = credentialCache.get(normalizedSourceId);

        // 1) Valid in-memory cache
        if (isValid(cached)) {
            applyCredential(connectionConfig, cached);
            return connectionConfig;
        }

        // 2) Already present in connection config from upstream (without calling endpoint)
        CachedCredential fromConfig = fromConnectionConfig(connectionConfig);
        // Caching credentials that came with the config lets the next call hit the cache without
        // parsing the config again.
        if (isValid(fromConfig)) {
            credentialCache.put(normalizedSourceId, fromConfig);
            applyCredential(connectionConfig, fromConfig);
            return connectionConfig;
        }

        // 3) Miss or near-expiry -> proactive refresh via single-flight
        CachedCredential refreshed = refreshSingleFlight(
                normalizedSourceId,
                connectionConfig,
                logFormat,
                "proactive-or-missing",
                false
        );
        // refreshSingleFlight either returns a filled credential or throws, so this line never
        // writes null values into the config.
        applyCredential(connectionConfig, refreshed);
        return connectionConfig;
    }

    /**
     * Unlike attachTemporaryCredentials there is no S3 check here, and a forced refresh skips the
     * cooldown and cache check. If another refresh is already in flight for the source, it adopts
     * that result instead of starting its own.
     */
    public JSONObject forceRefreshAndAttach(String sourceId, JSONObject connectionConfig, LogFormat logFormat) throws Exception {
        if (!isStsTemporaryAuth(connectionConfig)) {
            return connectionConfig;
        }
        String normalizedSourceId = normalizeSourceId(sourceId, connectionConfig);
        CachedCredential refreshed = refreshSingleFlight(
                normalizedSourceId,
                connectionConfig,
                logFormat,
                "expired-during-query",
                true
        );
        applyCredential(connectionConfig, refreshed);
        return connectionConfig;
    }

    /**
     * A null config or a missing, blank or "null" authType yields false.
     */
    public boolean isStsTemporaryAuth(JSONObject connectionConfig) {
        String authType = firstNonEmpty(connectionConfig, "authType");
        return StringUtils.isNotNullOrEmpty(authType) && STS_TEMP_AUTH_TYPE.equalsIgnoreCase(authType.trim());
    }

    /**
     * Walks the whole cause chain and matches lowercase message substrings only, never exception
     * types. A wrapper exception whose cause says "ExpiredToken" therefore still returns true.
     */
    public boolean isCredentialExpiredException(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            String message = current.getMessage();
            if (StringUtils.isNotNullOrEmpty(message)) {
                String lower = message.toLowerCase();
                if (lower.contains("expiredtoken")
                        || lower.contains("token is expired")
                        || lower.contains("token has expired")
                        || lower.contains("security token included in the request is expired")
                        || lower.contains("session token expired")
                        || lower.contains("credentials have expired")) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Runs as leader or follower for one source. reason is only logged, and forceRefresh both
     * bypasses the failure cooldown and ignores a still-valid cached credential.
     */
    private CachedCredential refreshSingleFlight(
            String sourceId,
            JSONObject connectionConfig,
            LogFormat logFormat,
            String reason,
            boolean forceRefresh
    ) throws Exception {
        if (!forceRefresh) {
            Long lastFailureAt = lastRefreshFailureAtMs.get(sourceId);
            if (lastFailureAt != null && (System.currentTimeMillis() - lastFailureAt) < FAILURE_COOLDOWN_MS) {
                throw new IllegalStateException("Recent temporary credential refresh failure for source_id: " + sourceId);
            }
        }

        // Fast path: join an already running refresh instead of racing to register a new one.
        CompletableFuture<CachedCredential> existingRefresh = inFlightRefreshes.get(sourceId);
        if (existingRefresh != null) {
            logger.info(
                    getLogPrefix(logFormat),
                    "AWS_TEMP_CREDS_REFRESH_WAIT | source_id=",
                    sourceId
            );
            return waitForRefresh(sourceId, existingRefresh);
        }

        CompletableFuture<CachedCredential> leaderFuture = new CompletableFuture<>();
        // putIfAbsent decides leadership atomically, so two threads that both missed the get above
        // cannot both call the endpoint; the loser waits on the winner's future.
        CompletableFuture<CachedCredential> race = inFlightRefreshes.putIfAbsent(sourceId, leaderFuture);
        if (race != null) {
            logger.info(
                    getLogPrefix(logFormat),
                    "AWS_TEMP_CREDS_REFRESH_WAIT | source_id=",
                    sourceId
            );
            return waitForRefresh(sourceId, race);
        }

        long startTime = System.currentTimeMillis();
        logger.info(
                getLogPrefix(logFormat),
                "AWS_TEMP_CREDS_REFRESH_REQUESTED | source_id=", sourceId,
                " reason=", reason
        );

        try {
            // Rechecks the cache because a leader that finished between the caller's own check and
            // this point may already have stored a fresh credential.
            CachedCredential alreadyCached = credentialCache.get(sourceId);
            if (!forceRefresh && isValid(alreadyCached)) {
                leaderFuture.complete(alreadyCached);
                return alreadyCached;
            }

            CachedCredential refreshed = requestCredentials(sourceId, connectionConfig, logFormat);
            CachedCredential cached = credentialCache.get(sourceId);
            // Keeps the cached expiry from moving backwards: if the cache expires at T and the new
            // credential at T minus 5 minutes, the cached one stays and is what this leader
            // returns.
            if (cached == null || refreshed.expirationEpochMs >= cached.expirationEpochMs) {
                credentialCache.put(sourceId, refreshed);
            }
            CachedCredential latest = credentialCache.get(sourceId);
            // Completing the future releases every follower with the same credential that the
            // leader returns.
            leaderFuture.complete(latest);
            logger.info(
                    getLogPrefix(logFormat),
                    "AWS_TEMP_CREDS_REFRESH_SUCCEEDED | source_id=", sourceId,
                    " duration_ms=", String.valueOf(System.currentTimeMillis() - startTime)
            );
            return latest;
        } catch (Exception ex) {
            // The failure time starts the cooldown, and completing exceptionally makes waiting
            // followers throw the same exception as the leader.
            lastRefreshFailureAtMs.put(sourceId, System.currentTimeMillis());
            leaderFuture.completeExceptionally(ex);
            logger.error(
                    getLogPrefix(logFormat),
                    "AWS_TEMP_CREDS_REFRESH_FAILED | source_id=", sourceId,
                    " message=", ex.getMessage(),
                    ex
            );
            throw ex;
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this leader's
            // future, so success and failure both end with the source free for a new leader.
            inFlightRefreshes.remove(sourceId, leaderFuture);
        }
    }

    /**
     * Unwraps ExecutionException so followers see the leader's original exception; a non-Exception
     * cause such as an Error is wrapped in a plain Exception. A timeout does not cancel the
     * leader's refresh.
     */
    private CachedCredential waitForRefresh(String sourceId, CompletableFuture<CachedCredential> refreshFuture) throws Exception {
        try {
            return refreshFuture.get(FOLLOWER_WAIT_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            throw new IllegalStateException("Timed out waiting for temporary credential refresh for source_id: " + sourceId, ex);
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new Exception(cause);
        }
    }

    private CachedCredential requestCredentials(String sourceId, JSONObject connectionConfig, LogFormat logFormat) throws Exception {
        // The endpoint URL comes per source id from PollingUrls, and the GET sends the source id
        // as the named parameter sourceId.
        String endpoint = pollingUrls.getGetSourceConnectionDetails(sourceId);
        if (StringUtils.isNullOrEmpty(endpoint)) {
            throw new IllegalStateException("Temporary credential endpoint is not configured");
        }
        logger.info(
                getLogPrefix(logFormat),
                "AWS_TEMP_CREDS_ENDPOINT_CALL | source_id=", sourceId,
                " endpoint=", endpoint
        );
        String responseText = TLSHttpsRequestor.executeGet(
                endpoint,
                new Object[]{sourceId},
                new Object[]{"sourceId"},
                tordeTroProperties,
                false
        );
        if (StringUtils.isNullOrEmpty(responseText)) {
            throw new IllegalStateException("Empty response from temporary credential endpoint");
        }
        logger.debug(
                getLogPrefix(logFormat),
                "AWS_TEMP_CREDS_RESPONSE_RAW | source_id=", sourceId,
                " response_len=", String.valueOf(responseText.length())
        );
        // The credential node is the decoded temporary_credentials object; all four values must be
        // present and the expiry positive, or the refresh fails.
        JSONObject credentialNode = extractCredentialNodeFromSourceDetails(responseText);
        String accessKey = firstNonEmpty(credentialNode, ACCESS_KEY_FIELDS);
        String secretKey = firstNonEmpty(credentialNode, SECRET_KEY_FIELDS);
        String sessionToken = firstNonEmpty(credentialNode, SESSION_TOKEN_FIELDS);
        long expirationEpochMs = parseExpirationEpochMs(credentialNode);
        logger.info(
                getLogPrefix(logFormat),
                "AWS_TEMP_CREDS_PARSED | source_id=", sourceId,
                " accessKey_present=", StringUtils.isNotNullOrEmpty(accessKey) ? "yes" : "no",
                " secretKey_present=", StringUtils.isNotNullOrEmpty(secretKey) ? "yes" : "no",
                " sessionToken_present=", StringUtils.isNotNullOrEmpty(sessionToken) ? "yes" : "no",
                " expirationEpochMs=", String.valueOf(expirationEpochMs)
        );

        if (StringUtils.isNullOrEmpty(accessKey)
                || StringUtils.isNullOrEmpty(secretKey)
                || StringUtils.isNullOrEmpty(sessionToken)
                || expirationEpochMs <= 0L) {
            // Only key names are logged so that no credential values end up in the logs.
            logger.error(
                    getLogPrefix(logFormat),
                    "AWS_TEMP_CREDS_MISSING_FIELDS | source_id=",
                    sourceId,
                    " credentialNode_keys=",
                    credentialNode.keySet().toString()
            );
            throw new IllegalStateException("Credential refresh response is missing required fields");
        }

        CachedCredential refreshed = new CachedCredential();
        refreshed.accessKey = accessKey;
        refreshed.secretKey = secretKey;
        refreshed.sessionToken = sessionToken;
        refreshed.expirationEpochMs = expirationEpochMs;
        return refreshed;
    }

    /**
     * Decodes the endpoint body in stages: parse JSON, Base64-decode connection_config, parse that
     * as JSON, check the STS authType, and return its temporary_credentials object.
     */
    private JSONObject extractCredentialNodeFromSourceDetails(String sourceDetailsResponse) {
        try {
            JSONObject sourceDetails = JsonUtil.parseToJsonObject(sourceDetailsResponse);
            if (sourceDetails == null || sourceDetails.isEmpty()) {
                throw new IllegalStateException("Invalid source connection details response");
            }
            logger.debug("AWS_TEMP_CREDS_SOURCE_DETAILS | Data_len=", String.valueOf(sourceDetailsResponse.length()));
            logger.debug("AWS_TEMP_CREDS_SOURCE_DETAILS_KEYS | keys=", String.join(",", sourceDetails.keySet().toString()));

            Object encoded = sourceDetails.get("connection_config");
            if (encoded == null) {
                throw new IllegalStateException("connection_config is missing in source details response");
            }
            // Expected shape: a JSON object whose connection_config is Base64 text decoding to
            // JSON with an STS authType and a temporary_credentials object. The bytes are decoded
            // as UTF-8.
            String decoded = new String(Base64.getDecoder().decode(String.valueOf(encoded)), StandardCharsets.UTF_8);
            JSONObject sourceObj = JsonUtil.parseToJsonObject(decoded);
            if (sourceObj == null || sourceObj.isEmpty()) {
                throw new IllegalStateException("Decoded source connection config is empty");
            }
            logger.debug("AWS_TEMP_CREDS_SOURCE_OBJ_KEYS | keys=", String.join(",", sourceObj.keySet().toString()));
            if (!isStsTemporaryAuth(sourceObj)) {
                throw new IllegalStateException("authType is not sts-temporary-credentials for source connection details");
            }

            Object temporaryCredentials = sourceObj.get("temporary_credentials");
            if (!(temporaryCredentials instanceof JSONObject) || ((JSONObject) temporaryCredentials).isEmpty()) {
                logger.error(
                        "AWS_TEMP_CREDS_MISSING_OBJ | temporary_credentials_type=",
                        temporaryCredentials == null ? "null" : temporaryCredentials.getClass().getSimpleName(),
                        " temporary_credentials_len=",
                        temporaryCredentials == null ? "null" : String.valueOf(String.valueOf(temporaryCredentials).length())
                );
                throw new IllegalStateException("temporary_credentials are missing for sts-temporary-credentials auth");
            }
            JSONObject temporaryCredentialsJson = (JSONObject) temporaryCredentials;
            logger.debug(
                    "AWS_TEMP_CREDS_EXTRACTED_OBJ_KEYS | keys=",
                    String.join(",", temporaryCredentialsJson.keySet().toString())
            );
            return temporaryCredentialsJson;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to parse source connection details: " + e.getMessage(), e);
        }
    }

    /**
     * Reads credentials from the nested temporary_credentials object when the config is STS and
     * has one, otherwise from the top level. The top-level path also picks up the accessKey and
     * expirationEpochMs keys that applyCredential writes. Returns null when any of the four values
     * is missing.
     */
    private CachedCredential fromConnectionConfig(JSONObject connectionConfig) {
        if (connectionConfig == null) {
            return null;
        }
        JSONObject credentialSource = connectionConfig;
        if (isStsTemporaryAuth(connectionConfig)
                && connectionConfig.get("temporary_credentials") instanceof JSONObject) {
            credentialSource = (JSONObject) connectionConfig.get("temporary_credentials");
        }

        String accessKey = firstNonEmpty(credentialSource, ACCESS_KEY_FIELDS);
        String secretKey = firstNonEmpty(credentialSource, SECRET_KEY_FIELDS);
        String sessionToken = firstNonEmpty(credentialSource, SESSION_TOKEN_FIELDS);
        long expirationEpochMs = parseExpirationEpochMs(credentialSource);

        if (StringUtils.isNullOrEmpty(accessKey)
                || StringUtils.isNullOrEmpty(secretKey)
                || StringUtils.isNullOrEmpty(sessionToken)
                || expirationEpochMs <= 0L) {
            return null;
        }

        CachedCredential credential = new CachedCredential();
        credential.accessKey = accessKey;
        credential.secretKey = secretKey;
        credential.sessionToken = sessionToken;
        credential.expirationEpochMs = expirationEpochMs;
        return credential;
    }

    /**
     * Numeric values above 9,999,999,999 are taken as milliseconds, others as seconds: 1700000000
     * becomes 1700000000000, while 1700000000000 is kept. Non-numeric text goes to Instant.parse,
     * and unparseable or missing values give 0, which callers reject.
     */
    private long parseExpirationEpochMs(JSONObject json) {
        String value = firstNonEmpty(json, EXPIRY_FIELDS);
        if (StringUtils.isNullOrEmpty(value)) {
            return 0L;
        }
        try {
            long parsed = Long.parseLong(value);
            // Support both seconds and milliseconds.
            return parsed > 9_999_999_999L ? parsed : parsed * 1000L;
        } catch (NumberFormatException ignored) {
            // Fallback to ISO-8601 parsing.
        }
        try {
            return Instant.parse(value).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return 0L;
        }
    }

    /**
     * Writes the token and expiry under both camelCase and snake_case keys, with the expiry as a
     * long number in epoch milliseconds.
     */
    private void applyCredential(JSONObject connectionConfig, CachedCredential credential) {
        if (connectionConfig == null || credential == null) {
            return;
        }
        connectionConfig.put("accessKey", credential.accessKey);
        connectionConfig.put("secretKey", credential.secretKey);
        connectionConfig.put("sessionToken", credential.sessionToken);
        connectionConfig.put("session_token", credential.sessionToken);
        connectionConfig.put("expirationEpochMs", credential.expirationEpochMs);
        connectionConfig.put("expiration_epoch_ms", credential.expirationEpochMs);
    }

    /**
     * Requires all three strings and an expiry beyond the two-minute buffer: with now = 1,000,000
     * ms, an expiry of 1,120,000 fails and 1,120,001 passes.
     */
    private boolean isValid(CachedCredential credential) {
        if (credential == null) {
            return false;
        }
        if (StringUtils.isNullOrEmpty(credential.accessKey)
                || StringUtils.isNullOrEmpty(credential.secretKey)
                || StringUtils.isNullOrEmpty(credential.sessionToken)) {
            return false;
        }
        long now = System.currentTimeMillis();
        return credential.expirationEpochMs > (now + EXPIRY_BUFFER_MS);
    }

    /**
     * An explicit sourceId wins over the config keys, which are tried in order source_id, src_id,
     * sourceId. Configs with no id at all share the single cache entry "unknown".
     */
    private String normalizeSourceId(String sourceId, JSONObject connectionConfig) {
        if (StringUtils.isNotNullOrEmpty(sourceId)) {
            return sourceId.trim();
        }
        String fromConfig = firstNonEmpty(connectionConfig, "source_id", "src_id", "sourceId");
        return StringUtils.isNotNullOrEmpty(fromConfig) ? fromConfig.trim() : "unknown";
    }

    /**
     * Any JSON value is turned into trimmed text, so numbers match too; null, blank and the
     * literal "null" in any case are skipped.
     */
    private String firstNonEmpty(JSONObject jsonObject, String... keys) {
        if (jsonObject == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            Object value = jsonObject.get(key);
            if (value == null) {
                continue;
            }
            String text = String.valueOf(value).trim();
            if (StringUtils.isNotNullOrEmpty(text) && !"null".equalsIgnoreCase(text)) {
                return text;
            }
        }
        return null;
    }

    private boolean isAmazonS3Connection(JSONObject connectionConfig) {
        if (connectionConfig == null) {
            return false;
        }
        String sourceType = firstNonEmpty(connectionConfig, "source_type");
        // A missing or blank source_type means not S3, without calling RefDBType.
        return StringUtils.isNotNullOrEmpty(sourceType) && RefDBType.isAmazonS3(sourceType);
    }

    private String getLogPrefix(LogFormat logFormat) {
        // A null LogFormat gives an empty prefix so the logging calls never receive null.
        return logFormat == null ? "" : logFormat.getFormattedLog();
    }

    /**
     * Each instance is filled in completely before it is published through the cache map or a
     * future, and no code here changes it afterwards.
     */
    private static final class CachedCredential {
        private String accessKey;
        private String secretKey;
        private String sessionToken;
        private long expirationEpochMs;
    }
}
