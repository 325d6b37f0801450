/*
 * Shared constants for job type codes, buffer sizing, progress-reporting thresholds, FTP and
 * message-queue defaults and the FTP control encoding, taken in by implementing the interface.
 */
package kr.co.dalrolix.tm.cms_tm.constant;

public interface BaseConstant {
	// FTM TYPE
	public static final String FTM_TYPE_FTP = "1";
	/**
	 * Compared with the job's "jobType" string: "1" uploads over FTP, "2" copies locally, "3"
	 * downloads over FTP.
	 */
	public static final String FTM_TYPE_COPY = "2"; 
	public static final String FTM_TYPE_FTP_RE = "3";
	
	// FILE BUFFER SIZE
	public static final int BUFFER_UNIT = 1024;
	/**
	 * 1,024,000 bytes, used both as the copy buffer and as the unit the progress code counts as a
	 * megabyte.
	 */
	public static final int BUFFER_SIZE = 1000 * BUFFER_UNIT;
	
	// FILE PROGRESS BASIC SIZE
	public static final int FILE_SIZE_2G = 2 * 1024;
	public static final int FILE_SIZE_1MB = 1;
	/**
	 * FILE_SIZE_2G is 2048 of those units; a larger file reports progress every twentieth of its
	 * size, any other every half.
	 */
	public static final int DEVIDED_BY20 = 20;
	public static final int DEVIDED_BY2 = 2;
	
	// FTP CONFIGURATION
	public static final String FTP_HOSTNAME = "localhost";
	public static final String FTP_USERNAME = "ftpuser";
	public static final String FTP_PASSWORD = "<FTP_PASSWORD>";
	public static final String FTP_PORT = "21";
	public static final String FTP_PASSIVE = "T";
	public static final int FTP_DIR_NOT_EXIST = 550;
	
	// RABBITMQ CONFIGURATION
	public static final String MQ_USERNAME = "mquser";
	public static final String MQ_PASSWORD = "<MQ_PASSWORD>";
	public static final String MQ_ADDR = "192.168.1.111:5672";
	public static final String MQ_QUEUE = "enm.transfer.result";
	public static final String MQ_EXCHANGE = "enm.component.job";
	
	// ENCODING TYPE
	public static final String ENCODING_TYPE = "EUC-KR";
	
	// CONTENT TYPE
	public static final String CONTENT_TYPE = "text/plain";
	
}
