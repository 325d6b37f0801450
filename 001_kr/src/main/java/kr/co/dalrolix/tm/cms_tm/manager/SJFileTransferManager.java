/*
 * Parses a JSON job, connects to the message queue it names, then uploads each listed file to an
 * FTP server, downloads each from one, or copies each locally, as "jobType" selects. Progress
 * messages with file size and bytes done go to the queue at steps derived from that size. The job,
 * file list, FTP settings and queue connection are fields set by run, so the job methods need run
 * to have parsed the input first. run returns the job as JSON with a "code" field: a success code,
 * a mapped error code or a raw FTP reply code.
 */
package kr.co.dalrolix.tm.cms_tm.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.dalrolix.tm.cms_tm.constant.BaseConstant;
import kr.co.dalrolix.tm.cms_tm.constant.ErrorConstant;
import kr.co.dalrolix.tm.cms_tm.exceptions.ExceptionHandler;
import kr.co.dalrolix.tm.cms_tm.rabbitmq.AMQPmanager;
import kr.co.dalrolix.tm.cms_tm.util.JSONUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SJFileTransferManager implements BaseConstant, ErrorConstant {
	
	public final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private String data;
	/**
	 * Parsed input; codeToJson also writes the result into it, so the response echoes every input
	 * field.
	 */
	private JSONObject parseData;
	/**
	 * The five FTP fields are set only for job types "1" and "3"; a copy job leaves them null.
	 */
	private String ftpHost;
	private String ftpUsername;
	private String ftpPassword;
	private String ftpPort;
	private String ftpPassive;
	private JSONArray files;
	private AMQPmanager amqp;

	
	public SJFileTransferManager(String data) {
		this.data = data;
	}
	

	/**
	 * Runs three stages in separate try blocks: a failure in parsing or queue setup returns its
	 * mapped code at once, while a transfer failure is mapped and the queue connection is still
	 * closed.
	 */
	public String run() {
		
		String code = "";
		
		logger.debug("===== TransferManager Start =====");
		
		try {
			// INPUT PARSING
			parseData = JSONUtil.getJsonForString(data);
			
			if (FTM_TYPE_FTP.equals(parseData.get("jobType").toString()) || FTM_TYPE_FTP_RE.equals(parseData.get("jobType").toString())) {
				ftpHost = parseData.get("ftpHost").toString();
				ftpUsername = parseData.get("ftpUsername").toString();
				ftpPassword = parseData.get("ftpPassword").toString();
				ftpPort = parseData.get("ftpPort").toString();
				ftpPassive = parseData.get("isPassive").toString();
			}
			files = (JSONArray) parseData.get("files");
		} catch (Exception e) {
			code = ExceptionHandler.catchException(e).getCode();
			logger.debug("====== Parameter Parsing Error =====  "+e);
			
			return codeToJson(code);
		}
		
		try {
			// The queue connection is opened before any transfer and all five "mq" keys are
			// required; a missing key throws NullPointerException, mapped to F005.
			amqp = new AMQPmanager(parseData.get("mqAddr").toString(), parseData.get("mqUsername").toString(), parseData.get("mqPassword").toString(), parseData.get("mqExchange").toString(), parseData.get("mqQueue").toString());
		} catch (Exception e) {
			code = ExceptionHandler.catchException(e).getCode();
			logger.debug("===== AMQPmanager error ===== "+e);
			
			return codeToJson(code);
		}
		
		
		// A "jobType" other than the three constants matches no branch, so code stays the empty
		// string and the response carries an empty code.
		try {
			/* JOB EXCUTION */
			if ( FTM_TYPE_FTP.equals(parseData.get("jobType").toString())) {
				// TYPE 1 : FTP Transfer
				code = sendFileToFTP();
			} else if (FTM_TYPE_FTP_RE.equals(parseData.get("jobType").toString())) {
				// TYPE 3 : FTP Receive
				code = receiveFileFromFTP();
			} else if (FTM_TYPE_COPY.equals(parseData.get("jobType").toString())) {
				// TYPE 2 : File Copy
				code = copyFile();
			} 
			
		} catch (Exception e) {
			code = ExceptionHandler.catchException(e).getCode();
			logger.debug("===== Transfer Error ===== "+e);
			logger.debug("===== Transfer Error ===== "+e.getMessage());
			e.printStackTrace();
		}
		
		// CLOSE MQ CONNECTION
		try {
			// Closed in its own try so a close failure is only logged and never replaces the
			// transfer's code.
			amqp.closeConnection();
		} catch (Exception e) {
			logger.debug("===== MQCloseConnection Error ===== "+e);
		}
		
		logger.debug("===== TransferManager End =====");
		
		return codeToJson(code);
	}
	
	/**
	 * Copies each listed file to destDir/remoteFile, creating destDir when missing. code starts as
	 * success and is overwritten by each failure, so it ends as the last one; an exception while
	 * opening or writing propagates to run and stops the remaining files.
	 */
	public String copyFile() throws Exception {
		String code = ERROR_CODE.S000.getCode();
		InputStream in = null;
		OutputStream out = null;

		for (int i = 0; i < files.size(); i++) {
			JSONObject file = (JSONObject) files.get(i);

			logger.debug("File " + i + " : " + file.get("filePath").toString() + " copying...");
			
			File srcFile = null;
			
			if (file.get("filePath") != null) {
				srcFile = new File(file.get("filePath").toString());
				
				// An existing empty source is skipped with F002; a source that does not exist
				// falls through, and opening it throws FileNotFoundException, which run maps to
				// F001.
				if (srcFile.exists() && srcFile.length() <= 0) {
					code = ERROR_CODE.F002.getCode();
					logger.debug("File 0 byte : "+code);
				} else {
					File destFile = null;
					if (file.get("destDir") != null) {
						File destDir = new File (file.get("destDir").toString());
						if (!destDir.exists()) {
							FileUtils.forceMkdir(destDir);
						} 
						
						destFile = new File(file.get("destDir").toString() + File.separator + file.get("remoteFile").toString());
					}
					
					in = new FileInputStream(srcFile);
					out = new FileOutputStream(destFile);
					
					long totalBytesCopied = 0;
					byte[] buffer = new byte[BUFFER_SIZE];
					int len = 0;
					double term;
					// Size in BUFFER_SIZE units, rounded up: 5,000,000 bytes / 1,024,000 = 4.88,
					// so 5, and term = ceil(5 / 2) = 3.
					long fileSize = (long) Math.ceil(srcFile.length() / (double) BUFFER_SIZE);
					
					// progress is reported every "term" MB (finer steps for files above 2 GB)
					if (fileSize > FILE_SIZE_2G) {
						// Above 2048 units the step is a twentieth: 3000 units give term =
						// ceil(3000 / 20) = 150.
						term = Math.ceil(fileSize / (double)DEVIDED_BY20);
					}else {
						term = Math.ceil(fileSize / (double)DEVIDED_BY2);
					}
					
					while((len = in.read(buffer)) > 0){
						out.write(buffer, 0, len);
						totalBytesCopied +=len;
						// Both operands are integers, so the division floors before ceil runs and
						// this counts whole units copied.
						long totalMbCopied = (long)Math.ceil(totalBytesCopied / BUFFER_SIZE); 
						
						// With term 3 and full buffer reads, a 5,000,000-byte file reports after
						// the third unit and again at the end, where the byte count equals the
						// length; a file under one unit gets term 1 and reports on every read.
						if (totalMbCopied % term == 0 || totalBytesCopied == srcFile.length()) {
							try {
								String message = amqp.setMessage(parseData.get("jobType").toString(), parseData.get("jobSeq").toString(), String.valueOf(srcFile.length()), 
										String.valueOf(totalBytesCopied), file.get("filePath").toString(), 
										parseData.get("contentId").toString(), parseData.get("componentType").toString());
								logger.debug(message);
								amqp.sendTransferStatus(message);
								
							} catch (Exception e) {
								// A queue failure is recorded as the result code but the copy goes
								// on.
								code = ExceptionHandler.catchException(e).getCode();
								logger.debug("===== MQMessaging Error ===== "+e);
							}
						}
						
					}
					
					if (in != null) { in.close(); }
					if (out != null) { out.close(); }
					
				}
			}
		}

		return code;
	}
	
	/**
	 * Connects once and uploads each file under its "remoteFile" name into one remote directory.
	 * Each file has its own try, so an exception is mapped into code and the loop goes on; code
	 * changes only on failure and ends as the last one.
	 */
	public String sendFileToFTP() throws Exception {
		
		String code = ERROR_CODE.S000.getCode();
		
		FTPClient ftpClient = new FTPClient();
		InputStream inputStream = null;
		
		logger.debug("passive mode =>["+ ftpPassive +"]");
		
		setFTP(ftpClient);
		
		for (int i = 0; i < files.size(); i++) {
			try { 
				JSONObject file = (JSONObject) files.get(i);
				logger.debug("File " + i + " : " + file.get("filePath").toString() + " transferring...");
				
				File localFile = new File(file.get("filePath").toString());
				
				// Only the first file's "destDir" is used; every later file lands in the same
				// working directory.
				if (i == 0) {
					if (file.get("destDir") != null) {
						ftpClient.makeDirectory(file.get("destDir").toString());
						if (!ftpClient.changeWorkingDirectory(file.get("destDir").toString())) {
							// the files would go to the login folder
							code = String.valueOf(ftpClient.getReplyCode());
							// Breaking here sends no file at all and returns the server's reply
							// code as the result.
							break;
						}
						
						FTPFile[] files = ftpClient.listFiles();
						for (FTPFile ftpFile : files) {
							logger.debug("> files debug => "+ftpFile.getName());
						}
					}
				}
				logger.debug("chage directory OK =>["+ftpClient.getReplyCode()+"]");
				
				inputStream = new FileInputStream(localFile);
				
				double term;
				long fileSize = (long) Math.ceil(localFile.length() / (double) BUFFER_SIZE);
				
				// progress is reported every "term" MB (finer steps for files above 2 GB)
				if (fileSize > FILE_SIZE_2G) {
					term = Math.ceil(fileSize / (double)DEVIDED_BY20);
				}else {
					term = Math.ceil(fileSize / (double)DEVIDED_BY2);
				}
				
				// FTPClient calls this with running byte totals as the upload proceeds; it
				// captures this iteration's term, localFile and file, so each file reports against
				// its own size.
				CopyStreamAdapter streamListener = new CopyStreamAdapter() {

		            public void bytesTransferred(long totalBytesTransferred,
		                                         int bytesTransferred, long streamSize) {
		                
		    			String message = "";
		    			
		                // Floored as in copyFile, so reports fall on whole multiples of term plus
		                // the final byte.
		                long totalMbCopied = (long)Math.ceil(totalBytesTransferred / BUFFER_SIZE); 
						
						if (totalMbCopied % term == 0 || totalBytesTransferred == localFile.length()) {
							
							try {
								message = amqp.setMessage(parseData.get("jobType").toString(), parseData.get("jobSeq").toString(), String.valueOf(localFile.length()), 
										String.valueOf(totalBytesTransferred), file.get("filePath").toString(), 
										parseData.get("contentId").toString(), parseData.get("componentType").toString());
								
								logger.debug(message);
								amqp.sendTransferStatus(message);
							} catch (Exception e) {
								logger.debug("===== MQmessaging Error ===== "+e);
							} 
						}
		                
		            }
				};
				
				ftpClient.setCopyStreamListener(streamListener);
				
				// On refusal the numeric FTP reply code becomes the result string instead of an
				// ERROR_CODE value.
				if (!ftpClient.storeFile(file.get("remoteFile").toString(), inputStream)) {
					code = String.valueOf(ftpClient.getReplyCode());
					logger.debug("FILE size => [ " + fileSize + "] ");
				}
				inputStream.close();
				logger.debug(">> SEND OK => [ " + code +"]");

			} catch (Exception e) {
				e.printStackTrace();
				code = ExceptionHandler.catchException(e).getCode();
				logger.error(">> SEND ERROR => {}",e.getMessage());
			} 
		}
		if (inputStream != null) {
			inputStream.close();
		}
		
		if (ftpClient.isConnected()) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
		
		return code;
	}
	
	/**
	 * Downloads each remote "filePath" to destDir/remoteFile over one connection. With no per-file
	 * try, the first exception leaves the method, skipping the remaining files and the logout, and
	 * run maps it.
	 */
	public String receiveFileFromFTP() throws Exception {
		
		String code = ERROR_CODE.S000.getCode();
		
		FTPClient ftpClient = new FTPClient();
		OutputStream outputStream = null;
		
		logger.debug("passive mode =>["+ ftpPassive +"]");
		
		setFTP(ftpClient);
		
		for (int i = 0; i < files.size(); i++) {
			
			JSONObject file = (JSONObject) files.get(i);
			// destDir is not created here; if it is missing, opening the output throws
			// FileNotFoundException.
			String downloadPath = file.get("destDir").toString() + File.separator + file.get("remoteFile").toString();
			File downloadFile = new File(downloadPath);
			
			FTPFile src = ftpClient.mlistFile(file.get("filePath").toString());
			if (src == null) {
				// no such remote file (or no MLST): the local file stays as it is
				code = String.valueOf(ftpClient.getReplyCode());
				continue;
			}

			outputStream = new FileOutputStream(downloadFile);
			
			logger.debug("File " + i + " : " + file.get("filePath").toString() + " transferring...");
			
			double term;
			long fileSize = (long) Math.ceil(src.getSize() / (double) BUFFER_SIZE);
			
			// progress is reported every "term" MB (finer steps for files above 2 GB)
			if (fileSize > FILE_SIZE_2G) {
				term = Math.ceil(fileSize / (double)DEVIDED_BY20);
			}else {
				term = Math.ceil(fileSize / (double)DEVIDED_BY2);
			}
			
			CopyStreamAdapter streamListener = new CopyStreamAdapter() { 

                public void bytesTransferred(long totalBytesTransferred, 
	                                         int bytesTransferred, long streamSize) { 
                	
                	String message = "";
                	// Unlike the upload this keeps two decimals: 3,072,000 bytes give 3.00, a
                	// multiple of term 3, while 3,100,000 give 3.03 and send nothing.
                	float totalMbCopied = Float.parseFloat(String.format("%.2f", totalBytesTransferred / (float)BUFFER_SIZE));

                	if (totalMbCopied % term == 0 || totalBytesTransferred == src.getSize()) { 
                		try {
                			message = amqp.setMessage(parseData.get("jobType").toString(), parseData.get("jobSeq").toString(), String.valueOf(src.getSize()), 
                					String.valueOf(totalBytesTransferred), file.get("remoteFile").toString(), 
                					parseData.get("contentId").toString(), parseData.get("componentType").toString());
                			
                			logger.debug(message);
                			amqp.sendTransferStatus(message);
                		} catch (Exception e) {
                			logger.debug("===== MQmessaging Error ===== "+e);
                		} 
                	} 
                } 
            }; 
			
            ftpClient.setCopyStreamListener(streamListener); 
            
            // A refused transfer yields the raw FTP reply code; the local file is already created
            // by then.
            if (!ftpClient.retrieveFile(file.get("filePath").toString(), outputStream)) {
            	code = String.valueOf(ftpClient.getReplyCode());
            }
            outputStream.close();
            
		}
        if (outputStream != null) { outputStream.close(); }
        if (ftpClient.isConnected()) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
        
		return code;
	}
	
	/**
	 * Must run before any transfer: it sets the control encoding before connecting so file names
	 * go out as EUC-KR, then logs in, picks the data connection mode and sets binary stream
	 * transfers with a 1,024,000-byte buffer.
	 */
	public void setFTP(FTPClient ftpClient) throws Exception {
		// A non-numeric port throws NumberFormatException, which the handler maps to the generic
		// F555.
		int ftpPort = Integer.valueOf(this.ftpPort);
		
		ftpClient.setControlEncoding(ENCODING_TYPE);
		ftpClient.connect(ftpHost, ftpPort);
		ftpClient.login(ftpUsername, ftpPassword);
		
		if (FTP_PASSIVE.equals(ftpPassive)) {
			// PASSIVE MODE
			ftpClient.enterLocalPassiveMode();
		} else {
			// Only the exact string "T" selects passive mode; any other "isPassive" value means
			// active mode.
			ftpClient.enterLocalActiveMode();
		}
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
		
		ftpClient.setBufferSize(BUFFER_SIZE);
	}
	
	public String codeToJson (String code) {
		// When parsing failed parseData is still null, so the response holds only "code";
		// otherwise an existing "code" key is replaced.
		if (parseData == null) { parseData = new JSONObject(); }
		parseData.put("code", code);
		
		return parseData.toJSONString();
	}
	
}
