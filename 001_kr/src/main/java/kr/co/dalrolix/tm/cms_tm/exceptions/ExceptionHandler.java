/*
 * Maps a caught exception to an error code by testing its type in a fixed order, with a generic
 * code for any type not listed.
 */
package kr.co.dalrolix.tm.cms_tm.exceptions;

import com.fasterxml.jackson.core.JsonParseException;
import com.rabbitmq.client.AuthenticationFailureException;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import kr.co.dalrolix.tm.cms_tm.constant.ErrorConstant;

import org.apache.commons.net.io.CopyStreamException;
import org.json.simple.parser.ParseException;

public class ExceptionHandler implements ErrorConstant {

	/**
	 * Static and shared by every caller, so it holds the code of the most recent mapping from any
	 * caller or thread.
	 */
	public static ERROR_CODE errorCode;
	
	public static ERROR_CODE catchException(Exception e) {
		if (e instanceof FileNotFoundException) {
			errorCode = ERROR_CODE.F001;
		} else if (e instanceof UnknownHostException) {
			errorCode = ERROR_CODE.F434;
		}  else if (e instanceof ConnectException) {
			// ConnectException is a subclass of SocketException, so it has to be tested first or
			// it would map to F426.
			errorCode =	ERROR_CODE.F425;
		} else if (e instanceof SocketException) {
			errorCode = ERROR_CODE.F426;
		} else if (e instanceof JsonParseException || e instanceof ParseException) {
			// Covers parse failures from both the Jackson and the json-simple parsers.
			errorCode = ERROR_CODE.F009;
		} else if (e instanceof CopyStreamException) {
			errorCode = ERROR_CODE.F600;
		} else if (e instanceof AuthenticationFailureException) {
			errorCode = ERROR_CODE.F701;
		} else if (e instanceof TimeoutException) {
			errorCode = ERROR_CODE.F702;
		} else if (e instanceof NullPointerException) {
			errorCode = ERROR_CODE.F005;
		} else {
			// IOException and any other exception, so that no call returns null or an earlier call's code
			errorCode = ERROR_CODE.F555;
		}
		
		return errorCode;
	}
	
}
