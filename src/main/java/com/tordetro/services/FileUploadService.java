/*
 * Writes uploaded multipart files into a folder, either as one file or by extracting a zip that
 * holds only files, and also lists and deletes files in a folder. Each method that touches disk
 * first checks the target with FileUtil.isInsideFolder against FILE_MANAGER_FOLDER. The two write
 * paths also compare canonical paths so that an entry or file name cannot land outside the
 * destination. Results come back as FileInfo objects, or their toString form, built by the two
 * getFileInfo overloads.
 */
package com.tordetro.services;

import com.tordetro.dto.FileInfo;
import com.tordetro.exception.FileUploadException;
import com.tordetro.logger.CustomLogger;
import com.tordetro.util.core.IdentifierUtils;
import com.tordetro.util.core.StringUtils;
import com.tordetro.util.io.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@Component
public class FileUploadService {

    /**
     * Chunk size for each read in extractFile; a 10,000-byte entry is copied in three reads of
     * 4096, 4096 and 1808 bytes.
     */
    private static final int BUFFER_SIZE = 4096;
    private static final CustomLogger logger = CustomLogger.getLogger(FileUploadService.class);
    /** The file-manager routes work on files inside the gateway's folder (its working directory) alone. */
    public static final String FILE_MANAGER_FOLDER = ".";


    /**
     * Checks the destination, then walks the entries in archive order, writing each file and
     * recording a FileInfo for it. A directory entry, or a file resolving outside the destination,
     * stops the walk with FileUploadException, and files already extracted stay on disk. The
     * result is the toString of the collected list.
     */
    public String unzip(String destDirectory, MultipartFile zipFile, String templateFileName, String executeScript, String updateProps) throws Exception {
        List<FileInfo> uploadedFiles = new ArrayList<>();
        FileInfo fileInfo;
        ZipInputStream zipInputStream = null;

        try {
            File destDir = new File(destDirectory);
            if(!destDir.exists()) {
                throw new FileUploadException("Destination folder " + destDir.getName() + " does not exist. Please contact your System Administrator or TordeTro Support");
            }
            if(!FileUtil.isInsideFolder(destDir, FILE_MANAGER_FOLDER)) {
                throw new FileUploadException("Destination folder " + destDir.getName() + " is outside the gateway's folder");
            }
            // The trailing separator makes the prefix test match only children: for destination
            // /data/in, the path /data/input/x.csv shares the text "/data/in" but not "/data/in/".
            String destCanonicalPath = destDir.getCanonicalPath() + File.separator;

            zipInputStream = new ZipInputStream(zipFile.getInputStream());
            ZipEntry entry = zipInputStream.getNextEntry();

            while (entry != null) {
                // The raw entry name is joined here, so a name such as "../x.csv" resolves above
                // the destination and is caught by the canonical check below.
                String filePath = destDirectory + File.separator + entry.getName();

                if (!entry.isDirectory()) {
                    // Reject entries that would resolve outside the destination folder
                    if (!new File(filePath).getCanonicalPath().startsWith(destCanonicalPath)) {
                        throw new FileUploadException("The zip file uploaded has errors. Entry is outside the destination folder");
                    }

                    // if the entry is a file, extract it
                    extractFile(zipInputStream, filePath, entry.getName(), templateFileName, executeScript, updateProps);
                    fileInfo = getFileInfo(entry.getName());
                    uploadedFiles.add(fileInfo);

                } else {
                    // sub-folders are not supported
                    throw new FileUploadException("The zip file uploaded has errors. Only zip files without sub-folders can be added");
                }
                // Closing the entry skips any unread bytes so that getNextEntry starts at the next
                // header.
                zipInputStream.closeEntry();
                entry = zipInputStream.getNextEntry();
            }
        } finally {
            // Runs on success and on every exception; closing the ZipInputStream also closes the
            // upload stream it wraps.
            if(zipInputStream != null)
                zipInputStream.close();
        }
        return uploadedFiles.toString();
    }


    /**
     * Extracts a zip entry (file entry)
     * @param zipIn
     * @param filePath
     * @throws IOException
     */
    private void extractFile(ZipInputStream zipIn, String filePath, String fileName, String templateFileName, String executeScript, String updateProps) throws IOException {

        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filePath));
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
            String fileNamePattern = StringUtils.isNullOrEmpty(templateFileName) ? fileName : templateFileName;

        } finally {
            // Closing flushes the buffer; without it the last partial chunk could stay unwritten.
            if(bos != null)
                bos.close();
        }
    }

    /**
     * An empty upload skips all work and leaves fileInfo null, which becomes an "Empty file"
     * exception after the finally block. Otherwise the folder, the containment, the extension and
     * the resolved path are checked in turn before the whole byte array is written, replacing any
     * file of the same name.
     */
    public String upload( String directory,  MultipartFile file,String templateFileName, String executeScript, String updateProps) throws Exception {
        FileInfo fileInfo = null;
        BufferedOutputStream stream = null;
        String resp = null;

        try {
            if (!file.isEmpty()) {
                byte[] bytes = file.getBytes();
                File dir = new File(directory);
                if(!dir.exists()) {
                    throw new FileUploadException("Destination folder " + dir.getName() + " does not exist. Please contact your System Administrator or TordeTro Support");
                }
                if(!FileUtil.isInsideFolder(dir, FILE_MANAGER_FOLDER)) {
                    throw new FileUploadException("Destination folder " + dir.getName() + " is outside the gateway's folder");
                }

                //check for valid file type
                if(!isValidFile(file.getOriginalFilename())){
                    logger.info(" Invalid File ");
                    throw new FileUploadException("Invalid file");
                }
                // Create the file on server
                File uploadedFile = new File(dir.getAbsolutePath() + File.separator + file.getOriginalFilename());
                // The original file name may carry separators or "..", so "../a.csv" resolves
                // beside the folder and is rejected here.
                if (!uploadedFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    logger.info(" Invalid File ");
                    throw new FileUploadException("Invalid file");
                }

                stream = new BufferedOutputStream(new FileOutputStream(uploadedFile));
                stream.write(bytes);
                fileInfo = getFileInfo(file.getOriginalFilename());
                logger.debug("Uploaded " + file.getOriginalFilename() + " to " + uploadedFile.getAbsolutePath());

                String fileNamePattern = StringUtils.isNullOrEmpty(templateFileName) ? file.getOriginalFilename() : templateFileName;

            }

        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        if (fileInfo == null) {
            throw new FileUploadException("Empty file");
        }
        return fileInfo.toString();
    }

    /**
     * Suffix test on the lower-cased name: "Report.XLSX" passes, while "report.xlsx.bak" and null
     * fail.
     */
    private boolean isValidFile(String fileName){
       return fileName!=null && (fileName.toLowerCase().endsWith(".csv")
                                || fileName.toLowerCase().endsWith(".xlsx")
                                || fileName.toLowerCase().endsWith(".xls")
                                || fileName.toLowerCase().endsWith(".xlsm")
                                || fileName.toLowerCase().endsWith(".xlsd")
                                || fileName.toLowerCase().endsWith(".zip")
                                || fileName.toLowerCase().endsWith(".txt")
                                || fileName.toLowerCase().endsWith(".pdf"));

    }

    /**
     * Appends to the caller's list and returns that same list. A folder outside the allowed area
     * returns it unchanged, and any exception is logged and returns whatever was added so far.
     * Only files directly in the folder are listed.
     */
    public List<FileInfo> getAllFiles(String directoryName, List<FileInfo> resultList){
        try {
            File directory = new File(directoryName);
            if (!FileUtil.isInsideFolder(directory, FILE_MANAGER_FOLDER)) {
                return resultList;
            }
            // Per-file properties sit in the ExcelPreProcessProps subfolder under the upper-cased
            // base name: "sales.csv" maps to "SALES_preProcess.properties".
            String preprocessdirectory = directoryName + File.separator + "ExcelPreProcessProps" + File.separator;
            // get all the files from a directory
            File[] fList = directory.listFiles()!=null? directory.listFiles() : new File[0];

            for (File file : fList) {
                if (file.isFile()) {

                    if(isValidFile(file.getName())){

                        //get its properties size
                        String propFileName = FilenameUtils.removeExtension(file.getName().toUpperCase())+"_preProcess.properties";

                        File propsFile = new File(preprocessdirectory+ propFileName);

                        // File.length returns 0 for a missing file, so a file without properties
                        // is reported with exists false and size 0.
                        resultList.add(getFileInfo(file, propsFile.exists(), propsFile.length()));
                    }

                } else if (file.isDirectory()) {
                    if (!isPreserveExcelDir(file.getPath())){
                    }
                }
            }
        } catch (Exception e){
            logger.error("Failed to list files in directory: " + directoryName, e);
        }
        return resultList;
    }



    /**
     * Case-sensitive substring test anywhere in the path; null yields false.
     */
    public boolean isPreserveExcelDir(String filePath){
        boolean isPreserveExcelDir = false;
        if(filePath!=null && filePath.contains("preservedExcel")){
            isPreserveExcelDir = true;
        }
        return isPreserveExcelDir;
    }

    /**
     * Does nothing, without any error, when the file is missing or lies outside the allowed
     * folder.
     */
    public void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file != null && file.exists() && FileUtil.isInsideFolder(file, FILE_MANAGER_FOLDER)) {
            file.delete();
        }
    }

    /**
     * Uses the file's last-modified time from disk and a fresh id from IdentifierUtils on every
     * call.
     */
    public FileInfo getFileInfo(File file, boolean exists, Long size){
        return new FileInfo(file.getName(), IdentifierUtils.getUniqueId(), new Date(file.lastModified()), exists, size);
    }

    /**
     * Used for files just written, so it stamps the current time with exists false and size 0.
     */
    public FileInfo getFileInfo(String  name){
        return new FileInfo(name, IdentifierUtils.getUniqueId(), new Date(), false, 0L);
    }
}
