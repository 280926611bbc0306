/*
 * HTTP endpoints for reading and writing JSON files, uploading single or zipped files, and
 * listing, deleting and downloading files. The read, write and download endpoints first check with
 * FileUtil.isInsideFolder that the target lies under FileUploadService.FILE_MANAGER_FOLDER.
 * Upload, listing and delete hand their parameters to FileUploadService. A download of an Excel
 * file listed in its folder's preservedExcel/dynamicFileTemplate.properties is served from a
 * "_temp" copy when one exists, and that copy is deleted afterwards.
 */
package com.tordetro.controller;

import com.tordetro.dto.FileInfo;
import com.tordetro.logger.CustomLogger;
import com.tordetro.services.FileUploadService;
import com.tordetro.util.io.FileUtil;
import com.tordetro.util.JsonPretifierUtil;
import com.tordetro.util.core.StringUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@Controller
public class FileUploadController extends BaseController{

	private static final long serialVersionUID = 1L;
	private static final CustomLogger logger = CustomLogger.getLogger(FileUploadController.class);
	
	@Autowired
	private FileUploadService fileUploadService;
	
	@CrossOrigin
	@RequestMapping(value = "/webservice/pre-process-json", method = RequestMethod.POST)
	public @ResponseBody String getPreProcessProperties(@RequestParam String folderPath, 
			 @RequestParam String fileName) {
		// The path joins the two parameters with "/", so "data" and "a.json" become "data/a.json".
		// Null is returned when either parameter is empty or the path falls outside the managed
		// folder.
		if(!StringUtils.isNullOrEmpty(folderPath) && !StringUtils.isNullOrEmpty(fileName)
				&& FileUtil.isInsideFolder(new File(folderPath + "/" + fileName), FileUploadService.FILE_MANAGER_FOLDER)){
			return FileUtil.readDataFromFile(folderPath + "/" + fileName);
		}
		return null;
	}
	
	@CrossOrigin
	@RequestMapping(value = "/webservice/save-pre-process-json", method = RequestMethod.POST)
	public @ResponseBody String savePreProcessJson(@RequestParam String folderPath, 
			 @RequestParam String fileName,
			 @RequestParam String preProcessJson) {
		String result = null;
		// All three parameters must be non-empty. The JSON is pretty-printed before it is written.
		// The reply is whatever FileUtil.writeToFile returns, or null when a check fails.
		if(!StringUtils.isNullOrEmpty(folderPath) && !StringUtils.isNullOrEmpty(fileName) && 
				!StringUtils.isNullOrEmpty(preProcessJson) &&
				FileUtil.isInsideFolder(new File(folderPath + "/" + fileName), FileUploadService.FILE_MANAGER_FOLDER)){
			result = FileUtil.writeToFile(folderPath + "/" + fileName, JsonPretifierUtil.toPrettyFormat(preProcessJson));
		}
		return result;
	}
	
	@CrossOrigin
	@RequestMapping(value = "/webservice/uploadFile", method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<String> upload(MultipartHttpServletRequest request , HttpServletResponse response,
							@RequestParam(required = false) String executeScript,
							@RequestParam(required = false) String updateProps) {
		
		String uploadedFiles = "";
		try{
			Map<String, MultipartFile> fileMap = request.getFileMap();
			List<MultipartFile> files = new ArrayList<MultipartFile>(fileMap.values());
			// A missing or empty flag defaults to the string "true", and both flags are passed on
			// to the service as strings.
			executeScript = !StringUtils.isNullOrEmpty(executeScript) ? executeScript : "true";
			updateProps = !StringUtils.isNullOrEmpty(updateProps) ? updateProps : "true";
			// Each file overwrites uploadedFiles, so the response body carries only the result of
			// the last file processed, in the map's value order.
			for (MultipartFile multipartFile : files) {
				String fileName = multipartFile.getOriginalFilename();
				// The branch is chosen by a case-sensitive suffix: "a.zip" is unzipped, but
				// "a.ZIP" goes through the plain upload. Both branches read the same "folder" and
				// "templateFilename" request parameters.
				if(fileName.endsWith(".zip")){
					String templateFile = request.getParameter("templateFilename");
					System.out.println(" Dynamic template name : " + templateFile);
					uploadedFiles = fileUploadService.unzip(request.getParameter("folder"), multipartFile,templateFile,executeScript,updateProps);
				}else{
					String templateFile = request.getParameter("templateFilename");
					System.out.println(" Dynamic template name : " + templateFile);
					uploadedFiles = fileUploadService.upload(request.getParameter("folder"), multipartFile,templateFile,executeScript,updateProps);
				}
			}

		}catch(Exception e){
			return ResponseEntity
				      .status(HttpStatus.INTERNAL_SERVER_ERROR)
				      .contentType(MediaType.TEXT_PLAIN)
				      .body(e.getMessage());
		}
		
		return ResponseEntity
			      .status(HttpStatus.OK)
			      .contentType(MediaType.TEXT_PLAIN)
			      .body(uploadedFiles);
	}
	
	
	@CrossOrigin
	@RequestMapping(value = "/webservice/getAllFiles", method = RequestMethod.GET)
	public @ResponseBody List<FileInfo> getFiles(@RequestParam(required = false) String directory){
		List<FileInfo> resultList = new ArrayList<FileInfo>();
		// resultList is passed in for the service to fill. The returned list is then sorted by
		// FileInfo's natural ordering.
		List<FileInfo> files = fileUploadService.getAllFiles(directory, resultList);
		Collections.sort(files);
		return files != null && files.size() > 0 ? files : new ArrayList<FileInfo>();
	}
	
	@CrossOrigin
	@RequestMapping(value = "/webservice/deleteFile", method = RequestMethod.POST)
	public @ResponseBody void deleteFile(@RequestParam String file){
		// Validation of the path and handling of the outcome are left to FileUploadService, and
		// the endpoint returns no body.
		fileUploadService.deleteFile(file);
	}
	
	@CrossOrigin
    @RequestMapping(value = "/webservice/downloadFile", method = RequestMethod.GET)  
    public void downLoadFile(@RequestParam String filePath, HttpServletRequest request, HttpServletResponse response) {
	   
		try
	    {
				File file = new File(filePath);
				File tempFile = null;
				// A missing file or one outside the managed folder throws here, which the catch
				// below turns into a 500 status.
				if (!file.exists() || !FileUtil.isInsideFolder(file, FileUploadService.FILE_MANAGER_FOLDER)) {
					throw new Exception("Error Downloading File");
				}
				InputStream is = null;
				String fileName = file.getName();
				// For example, "report.xlsx" gives "report", and the temp copy looked for is
				// "<parent>/report_temp.xlsx".
				String preFix = fileName.replace(".xlsx", "");
				// The template list lives in a preservedExcel subfolder beside the file. Its keys
				// are matched against the upper-cased file name, for example "REPORT.XLSX".
				JSONObject dynamicFiles = FileUtil.readFileAsJsonObject(file.getParent()+"/preservedExcel"+"/dynamicFileTemplate.properties");
				// Dynamic Excel templates are served from a generated "_temp" copy when one exists
				if (!dynamicFiles.isEmpty() && FileUtil.isExcel(fileName) &&
						dynamicFiles.get(file.getName().toUpperCase()) != null) {
					System.out.println("executing python script ... ");
					String tempFilePath = file.getParent() + "/" + preFix + "_temp.xlsx";
					tempFile = new File(tempFilePath);
					response.setContentLength(Long.valueOf(tempFile.length()).intValue());
					response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());

					// When no temp copy exists, the original is sent instead, and the content
					// length is reset to the original's size.
					if (tempFile.exists()) {
						logger.debug("downloading preserved file .... ");
						is = new FileInputStream(tempFile);
					} else {
						logger.debug("downloading default file .... ");
						response.setContentLength(Long.valueOf(file.length()).intValue());
						response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
						is = new FileInputStream(file);
					}
				} else {
					response.setContentLength(Long.valueOf(file.length()).intValue());
					response.setHeader("Content-Disposition", "attachment; filename=" + file.getName());
					is = new FileInputStream(file);
				}
				// Content-Disposition always carries the original file name, even when the bytes
				// come from the temp copy.
				FileCopyUtils.copy(is, response.getOutputStream());
				// The temp copy is removed after one download, so later downloads get the original
				// file until a new copy is generated.
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
	        
	    }catch (Exception e){
	    	e.printStackTrace();
			logger.error("Exception:", e);
			// The status can only be changed before the response is committed. Once bytes have
			// been flushed, the client keeps the partial download.
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
	    } 
    }
}
