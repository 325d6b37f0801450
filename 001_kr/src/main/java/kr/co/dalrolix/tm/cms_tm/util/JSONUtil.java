/*
 * Parses JSON text into a json-simple object, and builds a sample job description as a JSON string
 * that holds job identifiers, FTP settings, message-queue settings and a list of file entries.
 */
package kr.co.dalrolix.tm.cms_tm.util;

import kr.co.dalrolix.tm.cms_tm.constant.BaseConstant;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * JSON 처리를 위한 클래스
 */
public class JSONUtil implements BaseConstant {
	/**
	 * JSON 문자열 파싱후 JSON객체 형태로 반환해준다.
	 * @param data
	 * @return JSONObject
	 */
    public static JSONObject getJsonForString(String data) throws ParseException {
        JSONParser parser = new JSONParser();
        // The parser accepts any JSON value, but the cast throws ClassCastException unless the top
        // level is an object; malformed text raises ParseException instead.
        return (JSONObject) parser.parse(data);
    }
    
    /**
     * 테스트를 위한 JSON문자열 생성
     * @return String
     */
    public static String createTestString() {
    	JSONObject data = new JSONObject();
    	data.put("jobSeq", "-1");
    	data.put("contentId", "-1");
    	data.put("componentType", "1007");
    	data.put("jobType","3");
    	
    	data.put("ftpHost", "localhost");
    	data.put("ftpUsername", "sjcms");
    	data.put("ftpPassword", "FTP_PASSWORD");
    	data.put("ftpPort", "21");
    	data.put("isPassive", "T");
    	
    	// The host:port form is the one Address.parseAddresses in AMQPmanager accepts.
    	data.put("mqAddr", "192.168.1.111:5672");
    	data.put("mqUsername", "sysadmin");
    	data.put("mqPassword", "MQ_PASSWORD");
    	data.put("mqExchange", "enm.component.job");        	
    	// AMQPmanager binds this queue to this exchange with the queue name as routing key.
    	data.put("mqQueue", "enm.transfer.result");
    	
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
    	
    	// 'files' ends up as a one-element array holding the file1 entry.
    	list.add(file1);
    	data.put("files", list);        	
        
        // Backslashes are escaped on output, so the Java value D:\ is written as "D:\\".
        return data.toJSONString();
    }
}
