package com.tordetro.util.cloud.aws;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.StringUtils;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ses.SesClient;
import software.amazon.awssdk.services.ses.SesClientBuilder;

/**
 * Sends mail through Amazon SES. Sender, recipients (comma-separated) and region are the settings
 * tordetro.alertEmailFrom, tordetro.alertEmailTo and tordetro.sesRegion, read as system properties
 * or as environment variables (TORDETRO_ALERTEMAILFROM, ...); credentials and, without a region
 * setting, the region come from the AWS SDK's default chains.
 */
public final class AWSSimpleEmailServiceUtil {

	private static final CustomLogger logger = CustomLogger.getLogger(AWSSimpleEmailServiceUtil.class);

	private AWSSimpleEmailServiceUtil() {
	}

	/** Tells that the gateway could not reach a control-plane URL; without sender or recipients nothing is sent. */
	public static void sendCommunicationFailureEmail(String error, String url, String apiKey) {
		String from = setting("tordetro.alertEmailFrom");
		String to = setting("tordetro.alertEmailTo");
		if (from == null || to == null) {
			logger.warn("Communication failure email not sent: tordetro.alertEmailFrom or tordetro.alertEmailTo is not set.");
			return;
		}
		String body = "The gateway could not reach " + url + ".\nError: " + error
				+ "\nGateway API key ending: " + (apiKey == null ? "none" : apiKey.substring(Math.max(0, apiKey.length() - 4)));
		SesClientBuilder builder = SesClient.builder();
		String region = setting("tordetro.sesRegion");
		if (region != null) {
			builder.region(Region.of(region));
		}
		try (SesClient ses = builder.build()) {
			ses.sendEmail(request -> request.source(from)
					.destination(d -> d.toAddresses(to.split("\\s*,\\s*")))
					.message(m -> m.subject(s -> s.data("Gateway communication failure").charset("UTF-8"))
							.body(b -> b.text(t -> t.data(body).charset("UTF-8")))));
			logger.info("Communication failure email sent to", to);
		}
	}

	private static String setting(String key) {
		String value = System.getProperty(key);
		if (StringUtils.isNullOrEmpty(value)) {
			value = System.getenv(key.replace('.', '_').toUpperCase());
		}
		return StringUtils.isNullOrEmpty(value) ? null : value.trim();
	}
}
