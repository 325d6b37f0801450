/*
 * Shared constants that implementing classes inherit: job type codes, copy buffer size, size
 * threshold and divisors for spacing progress reports, FTP and message-queue connection values,
 * and encoding settings.
 */
package kr.co.dalrolix.tm.cms_tm.constant;

/**
 * 	Constants
 */

public interface BaseConstant {
	//TM JOB TYPE
	public static final String FTM_TYPE_FTP = "1";
	public static final String FTM_TYPE_COPY = "2";
	public static final String FTM_TYPE_FTP_RE = "3";
		
	//FILE COPY BUFFER SIZE
	public static final int BUFFER_UNIT = 1024;
	/**
	 * 1024*1000 = 1,024,000 bytes; transfer code divides byte counts by this to get rounded-up
	 * megabyte units.
	 */
	public static final int BUFFER_SIZE = (BUFFER_UNIT*1000) ;
	
	//BASE FILE SIZE
	public static final int FILE_SIZE_2G = 2048;
	/**
	 * Compared against file size in BUFFER_SIZE units, so 2048 marks roughly 2 GB.
	 */
	public static final int FILE_SIZE_1MB = 1;
	
	//BASE DEVIDED RATIO
	public static final int DEVIDED_BY20 = 20;
	/**
	 * Above the threshold progress is sent every size/20 units, otherwise every size/2; a 100-unit
	 * file reports at 50 and 100.
	 */
	public static final int DEVIDED_BY2 = 2;
	
	//FTP TESTBED
	public static final String FTP_HOSTNAME = "localhost";
	public static final String FTP_USERNAME = "sjcms";
	public static final String FTP_PASSWORD = "<FTP_PASSWORD>";
	public static final String FTP_PORT = "21";
	public static final String FTP_PASSIVE = "T";
	
	/**
	 * Standard FTP reply for a file or directory that is unavailable.
	 */
	public static final int FTP_DIR_NOT_EXIST = 550;
	
	//MQ TESTBED
	public static final String MQ_USERNAME = "enm-worker";
	public static final String MQ_PASSWORD = "<MQ_PASSWORD>";
	public static final String MQ_ADDR = "192.168.0.202:5672";
	public static final String MQ_QUEUE = "enm.transfer.result";
	public static final String MQ_EXCHANGE = "enm.component.job";

	//PARAMETER TESTBED
	public static final String ENCODING_TYPE = "UTF-8";
	public static final String CONTENT_TYPE = "text/plain";	
}
