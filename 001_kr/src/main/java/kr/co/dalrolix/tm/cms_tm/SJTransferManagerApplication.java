/*
 * Runs one transfer job, described by the first command-line argument or by a generated test
 * string when none is given, and prints the JSON result.
 */
package kr.co.dalrolix.tm.cms_tm;

import kr.co.dalrolix.tm.cms_tm.manager.SJFileTransferManager;
import kr.co.dalrolix.tm.cms_tm.util.JSONUtil;

public class SJTransferManagerApplication {

	public static void main( String[] args )
    {
		SJFileTransferManager trManager = new SJFileTransferManager(args.length > 0 ? args[0] : JSONUtil.createTestString());
		
    	System.out.println(trManager.run());
    }
}
