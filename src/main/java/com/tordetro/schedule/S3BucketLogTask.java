/*
 * Pushes local log files to an S3 bucket by growing a remote object until it matches a local
 * file's length. Both run methods first call initialize(), which reloads three classpath property
 * files, fetches the account's SAWS address over HTTPS while none is cached, builds the S3 client
 * from the address's decrypted keys while none exists, and derives the day's object key from the
 * configured date format. appendObject then compares the object's size with the file's and uploads
 * either the object followed by the file's new tail, or the whole file. The other helpers work on
 * folder-prefixed keys, deletion and stream conversion, using the same client and bucket fields.
 */
package com.tordetro.schedule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.SawsAddress;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.core.CryptographicUtil;
import com.tordetro.util.core.PropsWithPlaceholderUtil;
import com.tordetro.util.http.SelfSignedHttps;
import com.tordetro.util.http.TLSHttpsRequestor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * As a Spring component it is a single shared instance, so the address, client, folder and key
 * fields set by initialize carry over from one run to the next.
 */
@Component
public class S3BucketLogTask {
	private static final CustomLogger logger = CustomLogger.getLogger(S3BucketLogTask.class);

	private String getAccountUrl;
	private String httpsHandShakeCert;
	/**
	 * Holds the decrypted access key; a null encrypted value in the address keeps whatever value
	 * was here before.
	 */
	private String S3_ACCESS_KEY;
	private String S3_SECRET_KEY;
	private String BUCKET_NAME;
	/**
	 * Day key of the form "SAWS_" + formatted date + ".log"; run(File) replaces it for one upload
	 * and then restores it.
	 */
	private String BUCKET_KEY;
	private String S3_LOG_DIRECTORY_DATE_FORMAT;
	/**
	 * Path of the logger's active log file, read again on every initProps call.
	 */
	private String currentLogFile;
	private static final String SUFFIX = "/";
	/**
	 * Prefix sawsLogFolder/accountId/sawsName, used only by getS3Object; it stays empty until an
	 * address has been loaded.
	 */
	private String folderName = "";
	private SawsAddress sawsAddress;
	/**
	 * Built once, for region US_EAST_1, and then reused even if the keys change later.
	 */
	private S3Client s3client;
	
	@Autowired
	private TordeTroProperties tordeTroProperties;

	public void initialize() throws FileNotFoundException, IOException {
		// Properties are reloaded on every call, so changes to the date format or the active log
		// path take effect on the next run.
		initProps();
		
		// Fetched only while unset; a failed fetch leaves it null, so the next run tries again.
		if (null == sawsAddress) {
			sawsAddress = getCurrentSawsAddress();
		}
		
		if (null != sawsAddress) {
			S3_ACCESS_KEY = sawsAddress.getS3AccessKey() != null ? CryptographicUtil.decrypt(sawsAddress.getS3AccessKey()) : S3_ACCESS_KEY;
			S3_SECRET_KEY = sawsAddress.getS3SecretKey() != null ? CryptographicUtil.decrypt(sawsAddress.getS3SecretKey()) : S3_SECRET_KEY;
			// Example: folder "logs", account "42" and name "a" give "logs/42/a".
			this.folderName = sawsAddress.getSawsLogFolder() + "/" + sawsAddress.getAccountId() + "/" + sawsAddress.getSawsName();
			this.BUCKET_NAME = sawsAddress.getBucketName();
		}
		
		// Without both keys no client is built, and s3client keeps its previous value, which may
		// be null.
		if ((null == s3client) && (S3_ACCESS_KEY != null && S3_SECRET_KEY != null)) {
			AwsBasicCredentials awsCreds = AwsBasicCredentials.create(S3_ACCESS_KEY, S3_SECRET_KEY);
			this.s3client = S3Client
					.builder()
					.region(Region.US_EAST_1)
					.credentialsProvider(StaticCredentialsProvider.create(awsCreds))
					.build();
		}
		
		Date currentDate = new Date();
		// Formatted on every call, so the key moves to a new object whenever the formatted date
		// text changes.
		String s3DateFormat = new SimpleDateFormat(S3_LOG_DIRECTORY_DATE_FORMAT).format(currentDate);
	    this.BUCKET_KEY = "SAWS_" + s3DateFormat + ".log";
	}
	
	public void initProps() throws FileNotFoundException, IOException {
		ClassLoader classLoader = getClass().getClassLoader();
		
		PropsWithPlaceholderUtil appProps;
		PropsWithPlaceholderUtil s3Props;
		PropsWithPlaceholderUtil urlsProps;
		// All three streams are closed when this block ends, after their properties have been
		// loaded.
		try (InputStream appIs = classLoader.getResourceAsStream("application.properties");
				InputStream s3Is = classLoader.getResourceAsStream("aws-s3.properties");
				InputStream urlsIs = classLoader.getResourceAsStream("polling-urls.properties")) {
			appProps = getFileProperties(appIs);
			s3Props = getFileProperties(s3Is);
			urlsProps = getFileProperties(urlsIs);
		}
		
		this.getAccountUrl = urlsProps.getString("get.user.account.id");
		this.httpsHandShakeCert = appProps.getString("httpsHandShakeCert");
		this.S3_LOG_DIRECTORY_DATE_FORMAT = s3Props.getString("s3.logs.file.date.format");
		this.currentLogFile = logger.getActiveLogFilePath();
	}
	
	/**
	 * Opens the argument as a filesystem path through FileInputStream rather than as a classpath
	 * resource.
	 */
	public static PropsWithPlaceholderUtil getFileProperties(String propsClassPath) throws FileNotFoundException, IOException {
		PropsWithPlaceholderUtil appProps = new PropsWithPlaceholderUtil();
		try (InputStream is = new FileInputStream(propsClassPath)) {
			appProps.load(is);
		}
		
		return appProps;
	}
	
	/**
	 * The stream is left open; closing it is up to the caller.
	 */
	public static PropsWithPlaceholderUtil getFileProperties(InputStream is) throws FileNotFoundException, IOException {
		PropsWithPlaceholderUtil appProps = new PropsWithPlaceholderUtil();
		appProps.load(is);
		
		return appProps;
	}
	
	/**
	 * Syncs the active log file to the day key; nothing happens when no address is available.
	 */
	public void run() throws FileNotFoundException, IOException {
		initialize();
		if (null != sawsAddress) {
			appendObject(s3client, this.currentLogFile, this.BUCKET_NAME, this.BUCKET_KEY);
		}
	}
	
	public void run(File file) throws FileNotFoundException, IOException {
		initialize();
		if (null != sawsAddress) {
			String filePath = file.getPath();
			String fileName = filePath;
			// Only a backslash counts as a separator: "C:\logs\a.log" gives the key "a.log", and a
			// path without one is used whole as the key.
			int dirIdx = fileName.lastIndexOf("\\");
			// The day key is saved here and put back after the upload, so later run() calls still
			// write to the daily object.
			String oldBucketKey = this.BUCKET_KEY;
			
			if (dirIdx > -1) {
				fileName = fileName.substring(dirIdx + 1);
			}
			
	        this.BUCKET_KEY = fileName;
			
			appendObject(s3client, filePath, this.BUCKET_NAME, this.BUCKET_KEY);
			
			this.BUCKET_KEY = oldBucketKey;
		}
	}
	
	/**
	 * Returns null when no handshake setting is configured, the response is empty or contains
	 * "TordeTro Error", or the JSON cannot be parsed. "caSigned" in any case selects the CA-validated
	 * requestor; any other value uses the self-signed one.
	 */
	public SawsAddress getCurrentSawsAddress() {
		// The API key is sent to the account URL as the value of a parameter named "token".
		String token = this.tordeTroProperties.getApiKey();
		if (null != this.httpsHandShakeCert) {
			String responseString = ("caSigned".equalsIgnoreCase(this.httpsHandShakeCert) ? TLSHttpsRequestor.executeGet(this.getAccountUrl, new Object[] { token }, new Object[] { "token" }, this.tordeTroProperties, true) : SelfSignedHttps.executeGetRequest(this.getAccountUrl, new Object[] { token }, new Object[] { "token" }));
			
			if (null != responseString && responseString.length() > 0 && !responseString.contains("TordeTro Error")) {
				try {
					return new ObjectMapper().readValue(responseString, SawsAddress.class);
				} catch (IOException e) {
					logger.error("Error while parsing SAWS address response", e);
					return null;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Syncs by length only: the object's current size is taken as the offset into the local file.
	 * A missing object is first created empty. Example:
	 * object 1000 bytes, file 1500 bytes gives the object + file bytes 1000..1499, 1500
	 * bytes in all. A 300-byte file replaces the object with those 300 bytes. Equal lengths upload
	 * nothing.
	 */
	public void appendObject(final S3Client s3client, final String filePath, final String bucketName,
			final String bucketKey) throws IOException {
		
		// Ensures that the GET and HEAD requests below find the key.
		if (!this.doesS3ObjectExist(s3client, bucketName, bucketKey)) {
			this.uploadEmptyFile(s3client, bucketName, bucketKey);
		}
		GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(bucketName).key(bucketKey).build();
		// The object's content stream is opened before the HEAD request and is read only in the
		// append branch, where it supplies the first part of the upload.
		ResponseInputStream<?> s3ObjectStream = s3client.getObject(getObjectRequest);
		HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(bucketName).key(bucketKey).build();
		HeadObjectResponse s3ObjectMetadata = s3client.headObject(headObjectRequest);

		// This size from HEAD is the offset at which the local file is cut.
		long s3ObjectLength = s3ObjectMetadata.contentLength();
		File file = new File(filePath);
		byte[] appendableBytes = getStreamChunkFromStream(file, s3ObjectLength);
		InputStream appendableStream = new ByteArrayInputStream(appendableBytes);

		final long finalContentLength;
		final InputStream finalStream;

		if ((appendableBytes.length > 0)) {
			if (file.length() < s3ObjectLength) {
				finalStream = appendableStream;
				finalContentLength = appendableBytes.length;
			} else if (file.length() > s3ObjectLength) {
				// The old object bytes are sent again ahead of the tail, because a put replaces
				// the whole object; the declared length must equal the total, 1000 + 500 = 1500 in
				// the example above.
				finalStream = new SequenceInputStream(s3ObjectStream, appendableStream);
				finalContentLength = appendableBytes.length + s3ObjectLength;
			} else {
				// if the same content is set then do nothing
				return;
			}

			PutObjectRequest putObjectRequest = PutObjectRequest.builder().bucket(bucketName).key(bucketKey).build();
			s3client.putObject(putObjectRequest, RequestBody.fromInputStream(finalStream, finalContentLength));
		}
		s3ObjectStream.close();
	}

	

	/**
	 * Returns the file's bytes past the object's length, the whole file if
	 * it is shorter than the object, or an empty array if the lengths match. The length is
	 * narrowed to int, so offsets are only exact below 2^31 bytes.
	 */
	public byte[] getStreamChunkFromStream(File file, Long s3ObjectLength) throws IOException {
		// The whole file is read into memory before it is sliced.
		byte[] fileBytes;
		try (InputStream is = new FileInputStream(file)) {
			fileBytes = getStreamBytes(is);
		}

		int startIndex = s3ObjectLength.intValue();
		byte[] finalBytes = new byte[0];

		if (fileBytes.length > startIndex) {
			finalBytes = Arrays.copyOfRange(fileBytes, startIndex, fileBytes.length);
		} else if (fileBytes.length < startIndex) {
			finalBytes = fileBytes;
		}

		return finalBytes;
	}

	/**
	 * Returns the stream unchanged only when available() reports exactly one byte; in every other
	 * case, including 0, a single "\n" is appended after its content.
	 */
	public InputStream getStreamWithNewLineAtEnd(InputStream is) throws IOException {
		int size = is.available();
		if (1 == size) {
			return is;
		}

		byte[] newLine = "\n".getBytes();
		return new SequenceInputStream(is, new ByteArrayInputStream(newLine));
	}

	/**
	 * Produces appendWith's bytes followed by the file's bytes beyond that length. Example:
	 * appendWith 4 bytes and file 10 bytes give 4 + 6 = 10 bytes. If appendWith is longer than the
	 * file, copyOfRange throws IllegalArgumentException.
	 */
	public byte[] getBytesChunkFromStream(File file, InputStream appendWith) throws IOException {
		byte[] fileBytes;
		try (InputStream is = new FileInputStream(file)) {
			fileBytes = getStreamBytes(is);
		}
		byte[] appendWithBytes = getStreamBytes(appendWith);

		int startIndex = appendWithBytes.length;
		byte[] appendable = Arrays.copyOfRange(fileBytes, startIndex, fileBytes.length);
		byte[] finalBytes = new byte[appendable.length + appendWithBytes.length];
		System.arraycopy(appendWithBytes, 0, finalBytes, 0, appendWithBytes.length);
		System.arraycopy(appendable, 0, finalBytes, appendWithBytes.length, appendable.length);

		return finalBytes;
	}

	public InputStream getByteStream(byte[] buf) {
		return new ByteArrayInputStream(buf);
	}

	public byte[] getStreamBytes(InputStream is) throws IOException {
		return IOUtils.toByteArray(is);
	}

	/**
	 * Consumes the stream to count its bytes, so it cannot be read again afterwards.
	 */
	public int getStreamLength(InputStream is) throws IOException {
		byte[] bs = this.getStreamBytes(is);
		return bs.length;
	}

	/**
	 * Line terminators are dropped and lines are joined with no separator, so "a\nb" gives "ab";
	 * bytes are decoded with the platform default charset.
	 */
	public String getStreamText(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;

		do {
			line = reader.readLine();
			if (line != null) {
				sb.append(line);
			}
		} while (line != null);

		return sb.toString();
	}

	/**
	 * Unlike appendObject, keys here are placed under folderName. A missing object gets a folder
	 * marker and an empty file, then existence is checked once more and the empty upload is
	 * repeated if it is still missing. Other errors from doesS3ObjectExist propagate to the
	 * caller.
	 */
	public ResponseInputStream<GetObjectResponse> getS3Object(S3Client s3client, String bucketName, String bucketKey) {
		// Example: folder "logs/42/a" and key "x.log" give "logs/42/a/x.log".
		String fileName = this.folderName + "/" + bucketKey;
		boolean isObjectExist = this.doesS3ObjectExist(s3client, bucketName, fileName);

		if (!isObjectExist) {
			this.createFolder(s3client, bucketName, this.folderName);
			this.uploadEmptyFile(s3client, bucketName, fileName);
		}

		isObjectExist = this.doesS3ObjectExist(s3client, bucketName, fileName);
		if (!isObjectExist) {
			this.uploadEmptyFile(s3client, bucketName, fileName);
		}

		GetObjectRequest objectRequest = GetObjectRequest.builder().bucket(bucketName).key(fileName).build();

		// The caller owns the returned stream and must close it.
		return s3client.getObject(objectRequest);
	}

	public void deleteFile(S3Client s3client, String bucketName, String fileName) {
		DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder().bucket(bucketName).key(fileName).build();
		s3client.deleteObject(deleteObjectRequest);
	}

	/**
	 * S3 has no real folders; a zero-byte object whose key ends in "/" stands for the folder.
	 */
	public void createFolder(S3Client s3client, String bucketName, String folderName) {
		PutObjectRequest putObjectRequest = PutObjectRequest.builder().bucket(bucketName).key(folderName + SUFFIX)
				.build();

		// Create a empty object inside a folder
		s3client.putObject(putObjectRequest, RequestBody.empty());
	}

	public void uploadEmptyFile(S3Client s3client, String bucketName, String fileName) {
		// upload empty file
		PutObjectRequest putObjectRequest = PutObjectRequest.builder().bucket(bucketName).key(fileName).build();

		s3client.putObject(putObjectRequest, RequestBody.empty());
	}

	public void uploadFile(S3Client s3client, String bucketName, String fileName, File file) {
		PutObjectRequest putObjectRequest = PutObjectRequest.builder().bucket(bucketName).key(fileName).build();

		s3client.putObject(putObjectRequest, RequestBody.fromFile(file.toPath()));
	}

	/**
	 * S3 deletes a bucket only when it is empty, so the objects have to be removed first.
	 */
	public void deleteBucket(S3Client s3client, String bucketName) {
		s3client.deleteBucket(builder -> builder.bucket(bucketName));
	}

	/**
	 * Matches by plain prefix, so "logs/a" also matches keys under "logs/ab"; the "/" marker made
	 * by createFolder starts with the prefix and is deleted in the listing pass.
	 */
	public void deleteFolder(S3Client s3client, String bucketName, String folderName) {
		// List all objects in the folder
		ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder().bucket(bucketName).prefix(folderName)
				.build();
		ListObjectsV2Response listObjectsResponse = s3client.listObjectsV2(listObjectsRequest);

		// Delete all objects in the folder
		listObjectsResponse.contents()
				.forEach(s3Object -> s3client.deleteObject(builder -> builder.bucket(bucketName).key(s3Object.key())));

		// Delete the folder itself
		s3client.deleteObject(builder -> builder.bucket(bucketName).key(folderName));
	}

	/**
	 * A missing key maps to false. Any other error is logged and rethrown.
	 */
	public boolean doesS3ObjectExist(S3Client s3client, String bucketName, String fileName) {
		try {
			HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(bucketName).key(fileName).build();

			s3client.headObject(headObjectRequest);
			return true;
		} catch (NoSuchKeyException e) {
			return false;
		} catch (Exception e) {
			logger.error("Exception: ", e);
			throw e;
		}
	}

}
