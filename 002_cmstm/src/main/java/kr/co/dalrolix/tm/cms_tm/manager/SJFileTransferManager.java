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
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* FTP 및 Local 파일 전송을 제어하는 클래스
* <pre>
* 1. 개요 : CMS-A 연동 CMS-T 컴포넌트
* 2. 처리내용 : 
* - 전송 토대 정보를 수신한다. (FTP, DEST_PATH, FILE_INFO(list), MQ_INFO)
* - 파일을 전송한다.
* - MQ로 percent_comp정보를 전송한다. 
* </pre>
*/

public class SJFileTransferManager implements BaseConstant{
	public final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private String data;
	private JSONObject parseData;
	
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
	 * <pre>
	 * 1. 개요 : 전송 토대 정보를 수신하고, 메세지큐 연결 및 전송 작업을 제어한다.
	 * 2. 처리내용 :  - 파일을 전송한다.
	 * </pre>
	 * @return
	 */
	public String run() {
		String code = "";
		
		logger.debug("===== TransferManager Start =====");
		
		// Parameter parsing
		try {
			parseData = JSONUtil.getJsonForString(data);
			
			if( BaseConstant.FTM_TYPE_FTP.equals(parseData.get("jobType").toString()) ||
					BaseConstant.FTM_TYPE_FTP_RE.equals(parseData.get("jobType").toString()) ) {
				ftpHost = parseData.get("ftpHost").toString();
				ftpUsername = parseData.get("ftpUsername").toString();
				ftpPassword = parseData.get("ftpPassword").toString();
				ftpPort = parseData.get("ftpPort").toString();
				ftpPassive = parseData.get("isPassive").toString();
			}
			
			files = (JSONArray)parseData.get("files");
		
		} catch (Exception e) {
			code = ExceptionHandler.catchException(e).getCode();
			logger.debug("====== Parameter Parsing Error =====  " + e);
			return codeToJson(code);
		}
		
		try {
			// AMQP instance 생성
			amqp = new AMQPmanager( parseData.get("mqAddr").toString()
									, parseData.get("mqUsername").toString() 
									, parseData.get("mqPassword").toString()
									, parseData.get("mqExchange").toString()
									, parseData.get("mqQueue").toString() );
		}catch (Exception e) {
			code = ExceptionHandler.catchException(e).getCode();
			logger.debug("===== AMQPmanager error ===== " + e);
			return codeToJson(code);
		}
		
			try{ 
				
			// JOB TYPE에 따른 실행 
				if( FTM_TYPE_FTP.equals(parseData.get("jobType").toString()) ) {
					code = sendFileToFTP();
				}else if ( FTM_TYPE_FTP_RE.equals(parseData.get("jobType").toString()) ) {
					code = receiveFileFromFTP();
				}else if ( FTM_TYPE_COPY.equals(parseData.get("jobType").toString()) ) {
					code = copyFile();
				}
				
			}catch (Exception e) {
				code = ExceptionHandler.catchException(e).getCode();
				logger.debug("===== Transfer Error ===== " + e);
			}
			
			try { 
				    amqp.closeConnection(); 
			}catch(Exception ex) { 
				logger.debug("===== MQCloseConnection Error ===== " + ex); 
			}
		
		logger.debug("===== TransferManager End =====");
		
		return codeToJson(code);
	}

	
	/**
	 * <pre>
	 * 1. 개요 : buffer I/O로 파일을 전송한다.
	 * 2. 처리내용 :  - 파일을 복사 전송한다.
	 * 				 - 전송 상태를 MQ로 송신한다.
	 * </pre>
	 * @return
	 * @throws Exception
	 */
	public String copyFile() throws Exception {
		
		String code = ErrorConstant.ERROR_CODE.S000.getCode();
		
		InputStream in = null;
		OutputStream out = null;
		
		//파일 순환하며 복사및 mq메세지큐 송신 
		for(int i=0 ; i< files.size(); i++ ) {
			JSONObject file = (JSONObject)files.get(i);
			logger.debug("File "+ i +" : "+ file.get("filePath").toString() +" copying...");
			
			File srcFile = null;
			if( file.get("filePath") != null ){
				srcFile = new File(file.get("filePath").toString());
			}
			
			File destFile = null;
			if( file.get("destDir") != null ){
				File destDir = new File(file.get("destDir").toString());
				if( !destDir.exists() ) {
					FileUtils.forceMkdir(destDir);
				}
				destFile = new File( new StringBuilder(file.get("destDir").toString()).append(java.io.File.separator)
										.append(file.get("remoteFile").toString()).toString());
			}
			
			
			in = new FileInputStream(srcFile);
	        out = new FileOutputStream(destFile);
	        
	        long totalBytesCopied = 0;
	        byte[] buffer = new byte[BUFFER_SIZE];
	        long totalMbCopied;
	        int len = 0;
	        
	        // 소스 파일 메가바이트 반올림 
	        long fileSize = (long) Math.ceil( (srcFile.length() / (double)BUFFER_SIZE) );
	        double term = 0;
	        
	        // 소스 파일 사이즈로 분기
	        if( fileSize > FILE_SIZE_2G) {
	        	term = Math.ceil( fileSize/(double) DEVIDED_BY20 );
	        }else {
	        	term = Math.ceil( fileSize/(double) DEVIDED_BY2 );
	        }
	        
	        // 현재 복사하는 파일의 정보를 지정한 mega byte 단위로 전송 
	        while ( (len = in.read(buffer)) > 0 ) {
	            out.write(buffer, 0, len);
	            totalBytesCopied += len;
	            totalMbCopied = (long)Math.ceil(totalBytesCopied / BUFFER_SIZE);
	            
	            if ( totalMbCopied % term == 0 || totalBytesCopied == srcFile.length() ) {
				try { // 파일 복사 시 현재 사본의 사이즈와(totalBytesCopied), 파일 사이즈(srcFile.length())를 받아서 상태를 전송한다.
					String message = amqp.setMessage( parseData.get("jobType").toString(), parseData.get("jobSeq").toString(),
				                      String.valueOf(srcFile.length()), String.valueOf(totalBytesCopied),
				                      file.get("filePath").toString(), parseData.get("contentId").toString(),
				                      parseData.get("componentType").toString() );
				    logger.debug(message);
					amqp.sendTransferStatus(message);
				}catch (Exception e) {
					code = ExceptionHandler.catchException(e).getCode();
					logger.debug("===== MQMessaging Error ===== " + e);
				}
	            }
	        }
		        
	        if (in != null) {
	            in.close();
	        }
	        if (out != null) {
	            out.close();
	        }
		}
		return code;
	}
	
	/**
	 * <pre>
	 * 1. 개요 : buffer I/O로 파일을 전송한다.
	 * 2. 처리내용 :  - 원격 서버로 파일을 전송한다.
	 * 				 - 전송 상태를 MQ로 송신한다.
	 * </pre>
	 * @return
	 * @throws Exception
	 */
	public String sendFileToFTP() throws Exception {
		
		String code = ErrorConstant.ERROR_CODE.S000.getCode();
		
		FTPClient ftpClient = new FTPClient();
		InputStream inputStream = null;
		
		//ftp 세팅
		setFTP(ftpClient);
		
		
		for(int i=0 ; i< files.size(); i++ ) {
			// 파일마다 로컬 파일과 리모트 파일 객체 및 MQ 메세지 토대 생성
			JSONObject file = (JSONObject)files.get(i);
			
			logger.debug("File "+ i +" : "+ file.get("filePath").toString() +" transferring...");
			File localFile = new File(file.get("filePath").toString());
			
			// 최초 진입일 경우 디렉토리를 생성하고 이동한다. 이 안에서 파일 저장 루프가 있으므로
			if ( i == 0 ) {
				if( file.get("destDir") != null ) {
					//uplodadDirectory
					ftpClient.makeDirectory( file.get("destDir").toString() );
					if ( !ftpClient.changeWorkingDirectory(file.get("destDir").toString()) ) {
						// 이동 실패 시 로그인 폴더에 저장되므로 에러 코드로 세팅
						code = String.valueOf(ftpClient.getReplyCode());
						break;
					}
				}
			}
			inputStream = new FileInputStream(localFile);
		            
            // 소스 파일 메가바이트 반올림 
	        long fileSize = (long) Math.ceil( (localFile.length() / (double)BUFFER_SIZE) );
	        final double term;
	        
	        // 소스 파일 사이즈로 분기
	        if( fileSize > FILE_SIZE_2G) {
	        	term = Math.ceil( fileSize/(double) DEVIDED_BY20 );
	        }else {
	        	term = Math.ceil( fileSize/(double) DEVIDED_BY2 );
	        }
			
			// storeFile 함수 안의 Global 변수인 copyStreamListener 지정 copyStreamAdapter
            CopyStreamAdapter streamListener = new CopyStreamAdapter() {
            	
                @Override 
                public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                	String message = "";
                	
                	long totalMbCopied = (long)Math.ceil(totalBytesTransferred / BUFFER_SIZE);
         	        
         	        // 현재 복사하는 파일의 정보를 지정한 mega byte 단위로 전송 
         	        if ( totalMbCopied % term == 0 || totalBytesTransferred == localFile.length() ) {
                    try { // 파일 복사 시 현재 사본의 사이즈와(totalBytesCopied), 파일 사이즈(srcFile.length())를 받아서 상태를 전송한다.
                        message = amqp.setMessage( parseData.get("jobType").toString(), parseData.get("jobSeq").toString(),
                                                String.valueOf(localFile.length()), String.valueOf(totalBytesTransferred),
                                                file.get("filePath").toString(), parseData.get("contentId").toString(),
                                                parseData.get("componentType").toString() );
                        logger.debug(message);
                        amqp.sendTransferStatus(message);
                    }catch (Exception e) {
                        logger.debug("===== MQmessaging Error ===== " + e);
                    }
         	        }
                }
            };
            ftpClient.setCopyStreamListener(streamListener);
            
			// 파일 업로드 실패 시 에러 코드로 세팅
			if ( !ftpClient.storeFile(file.get("remoteFile").toString(), inputStream) ) {
				code = String.valueOf(ftpClient.getReplyCode());
			}
			inputStream.close();
			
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

	public String receiveFileFromFTP() throws Exception {
		String code = ErrorConstant.ERROR_CODE.S000.getCode();
		
		FTPClient ftpClient = new FTPClient();
		OutputStream outputStream = null;
		
		//ftp 세팅
		setFTP(ftpClient);
		
		for(int i=0 ; i< files.size(); i++ ) {
			// 파일마다 로컬 파일과 리모트 파일 객체 및 MQ 메세지 토대 생성
			JSONObject file = (JSONObject)files.get(i);
			final String downloadPath = new StringBuilder(file.get("destDir").toString())
					.append(java.io.File.separator).append(file.get("remoteFile").toString()).toString();
			
			File downloadFile = new File(downloadPath);
			
			// 원격 파일이 없으면(또는 MLST 미지원) 로컬 파일을 그대로 두고 에러 코드로 세팅
			FTPFile src = ftpClient.mlistFile(file.get("filePath").toString());
			if ( src == null ) {
				code = String.valueOf(ftpClient.getReplyCode());
				continue;
			}
			
			outputStream = new FileOutputStream(downloadFile);
			
			logger.debug("File "+ i +" : "+ file.get("filePath").toString() +" transferring...");
			
			// 소스 파일 메가바이트 반올림 
	        long fileSize = (long) Math.ceil( (src.getSize() / (double)BUFFER_SIZE) );
	        final double term;
	        
	        // 소스 파일 사이즈로 분기
	        if( fileSize > FILE_SIZE_2G) {
	        	term = Math.ceil( fileSize/(double) DEVIDED_BY20 );
	        }else {
	        	term = Math.ceil( fileSize/(double) DEVIDED_BY2 );
	        }
			
	        CopyStreamAdapter streamListener = new CopyStreamAdapter() {
            	
                @Override 
                public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
                	String message = "";
                	        
         	        // 현재 복사하는 파일의 정보를 지정한 mega byte 단위로 전송 
         	        
         	        float totalMbCopied = Float.parseFloat(String.format("%.2f", totalBytesTransferred / (float)BUFFER_SIZE));
         	        
         	        if ( totalMbCopied % term == 0 || totalBytesTransferred == src.getSize() ) { // 파일 사이즈를 test하기 위해서 원격지 파일 사이즈
                    try { // 파일 복사 시 현재 사본의 사이즈와(totalBytesCopied), 파일 사이즈(srcFile.length())를 받아서 상태를 전송한다.
                        
                        message = amqp.setMessage( parseData.get("jobType").toString(), parseData.get("jobSeq").toString(),
                					                String.valueOf(src.getSize()), String.valueOf(totalBytesTransferred),
                					                file.get("remoteFile").toString(), parseData.get("contentId").toString(),
                					                parseData.get("componentType").toString() );
                        
                        logger.debug(message);
                        amqp.sendTransferStatus(message);
                    }catch (Exception e) {
                        logger.debug("===== MQmessaging Error ===== " + e);
                    }
         	        }
                }
            };
            ftpClient.setCopyStreamListener(streamListener);
			
			if ( !ftpClient.retrieveFile(file.get("filePath").toString(), outputStream) ) {
				code = String.valueOf(ftpClient.getReplyCode());
			}
			outputStream.close();
			
		}
			
		if (outputStream != null) {
			outputStream.close();
			
        }
		if (ftpClient.isConnected()) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
		
		return code;
	}
	
	public void setFTP(FTPClient ftpClient) throws Exception{
		int ftpPort = Integer.valueOf(this.ftpPort).intValue();
		
		// 인코딩 타입 지정
		ftpClient.setControlEncoding(ENCODING_TYPE);
		
		// 원격 서버 설정 및 접속 시도

		ftpClient.connect(this.ftpHost, ftpPort);
		ftpClient.login(this.ftpUsername, this.ftpPassword);
		
		if(FTP_PASSIVE.equals(this.ftpPassive)) {
			ftpClient.enterLocalPassiveMode();
		}else {
			ftpClient.enterLocalActiveMode();
		}
		
		// bianry 파일 타입으로 설정
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		ftpClient.setBufferSize(BUFFER_SIZE);
	}

	public String codeToJson(String code) {
		if (parseData == null) {
			parseData = new JSONObject();
		}
		parseData.put("code", code);
		return parseData.toJSONString();
	}
}
