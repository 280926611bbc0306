/*
 * Writes response text to a local file and then, either always or only when configured, uploads
 * that file to S3 using the supplied presigned-URL info. Every upload or write failure is logged
 * and swallowed, so callers never see an exception. generateFile returns the storage key that the
 * uploader reports, or the local path when there is no upload or the upload fails.
 */
package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.logger.LogFormat;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.util.http.MultipartFileUploader;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.json.JsonObjectMapperUtil;
import com.tordetro.util.json.JsonUtil;
import com.tordetro.workflow.model.S3PreSignedURLInfo;

import org.json.simple.JSONObject;

public class WorkflowFileUploader {

	private static final CustomLogger logger = CustomLogger.getLogger(WorkflowFileUploader.class);

	// Function to upload multiple files
	public static void uploadResponseFilesToS3(String responseJsonFilePath, String responseJsonContent, String prunedResponseTxtFilePath, String prunedResponseTxtContent,
			String formattedPrunedResponseJsonFilePath, JSONObject formattedPrunedResponseJsonContent, S3PreSignedURLInfo s3PreSignedURLInfo, LogFormat logFormat) {

		// Upload pruned_response.txt
		uploadFileToS3(prunedResponseTxtFilePath, prunedResponseTxtContent, s3PreSignedURLInfo, logFormat);

		// Upload formatted_pruned_response.json
		uploadFileToS3(formattedPrunedResponseJsonFilePath, formattedPrunedResponseJsonContent.toJSONString(), s3PreSignedURLInfo, logFormat);

		// Upload response.json
		uploadFileToS3(responseJsonFilePath, responseJsonContent, s3PreSignedURLInfo, logFormat);
	}

	// Function to upload a single file
	public static void uploadFileToS3(String filePath, String fileContent, S3PreSignedURLInfo s3PreSignedURLInfo, LogFormat logFormat) {
		try {
			// The content is written to disk first because the multipart uploader is given a file
			// path, not the content itself.
			FileUtil.writeToFileIfNotExists(filePath, fileContent);
			MultipartFileUploader.uploadFileToS3(filePath, JsonObjectMapperUtil.getJsonObjectFromObject(s3PreSignedURLInfo), logFormat);
			logger.info("File uploaded to S3. File path :", filePath);
		} catch (Exception e) {
			// Any exception from writing, mapping or uploading ends up here, so this method
			// returns normally even when nothing was uploaded.
			logger.error(logFormat.getFormattedLog() + " Error while uploading file to S3. Error :" + e.getMessage(), e);
		}
	}

	public static String generateFile(String filePath, Object jsonContent, S3PreSignedURLInfo s3PreSignedURLInfo, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
		// Passes false for the raw-upload flag, so the file is uploaded only when the properties
		// report a cloud deployment.
		return generateFile(filePath, jsonContent, false, s3PreSignedURLInfo, logFormat, tordeTroProperties);
	}

	public static String generateFile(String filePath, Object jsonContent, Boolean uploadRawResponseToS3, S3PreSignedURLInfo s3PreSignedURLInfo, LogFormat logFormat, TordeTroProperties tordeTroProperties) {
		// This is the local path by default; it is replaced only by the key the uploader returns,
		// so the local path is returned when there is no upload or any step throws.
		String generatedFilePathKey = filePath;
		try {
			FileUtil.writeToFileIfNotExists(filePath, JsonUtil.getJsonString(jsonContent));
			boolean isCloudSaws = tordeTroProperties.isCloudSaws();
			// If isCloudSaws is true, the Boolean flag is never unboxed; otherwise a null flag
			// throws during unboxing and the catch below returns the local path.
			if(isCloudSaws || uploadRawResponseToS3){
				logger.info("Uploading file to S3. File path :", filePath);
				generatedFilePathKey = MultipartFileUploader.uploadFileToS3(filePath, JsonObjectMapperUtil.getJsonObjectFromObject(s3PreSignedURLInfo), logFormat);
			} else {
				logger.info("Storing file locally. File path :", filePath);
			}
		} catch (Exception e) {
			logger.error("Error while generating file. Error :" + e.getMessage(), e);
		}
		return generatedFilePathKey;
	}
}
