/*
 * Static JSON helpers built on json-simple. getJsonForString parses text into a JSONObject.
 * createTestString builds a sample job request holding content codes, FTP connection settings,
 * RabbitMQ settings and a files array, and returns it as JSON text.
 */
package kr.co.dalrolix.tm.cms_tm.util;

import kr.co.dalrolix.tm.cms_tm.constant.BaseConstant;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONUtil implements BaseConstant {
	// Parse a JSON string into a JSONObject
	public static JSONObject getJsonForString(String data) throws ParseException {
		JSONParser parser = new JSONParser();
		// A top-level array or scalar makes the cast throw ClassCastException, and the literal
		// null yields null; malformed text throws ParseException.
		return (JSONObject) parser.parse(data);
	}
	
	// Test JSON String Data
	public static String createTestString() {
		JSONObject data = new JSONObject();
		
		// 컨텐츠 코드 정보	
		data.put("jobSeq", "-1");
		data.put("contentId", "-1");
		data.put("componentType", "1007");
		data.put("jobType", "3");
		
		// FTP 서버 정보
		data.put("ftpHost", "localhost");
		data.put("ftpUsername", "ftp-user");
		data.put("ftpPassword", "<FTP_PASSWORD>");
		data.put("ftpPort", "21");
		data.put("isPassive", "T");
		
		// RabbitMQ 서버 정보		
		data.put("mqAddr", "192.168.0.202:5672");
		data.put("mqUsername", "mq-worker");
		data.put("mqPassword", "<MQ_PASSWORD>");
		data.put("mqExchange", "enm.component.job");
		data.put("mqQueue", "enm.transfer.result");

		// 전송할 파일 정보
		JSONArray list = new JSONArray();
		JSONObject file1 = new JSONObject();
		JSONObject file2 = new JSONObject();
		JSONObject file3 = new JSONObject();
		JSONObject file4 = new JSONObject();
	
		file1.put("filePath", "popsline.egg");
		file1.put("remoteFile", "test.zip");
		file1.put("destDir", "D:\\");
		file2.put("filePath", "C:\\xampp.zip");
		file2.put("remoteFile", "xampp.zip");
		file2.put("destDir", "/xampp");
		file3.put("filePath", "C:\\setup.zip");
		file3.put("remoteFile", "setup.zip");
		file3.put("destDir", "/parent/haha");
		file4.put("filePath", "C:\\test\\oracle.zip");
		file4.put("remoteFile", "oracle.zip");
		file4.put("destDir", "/parent/hahahaha");

		list.add(file1);
	
		data.put("files", list);

		// toJSONString escapes the backslashes, so "D:\\" in Java source is written to the JSON
		// text as "D:\\\\".
		return data.toJSONString();
	}
}
