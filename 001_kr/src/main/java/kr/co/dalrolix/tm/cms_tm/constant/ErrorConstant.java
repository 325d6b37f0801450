package kr.co.dalrolix.tm.cms_tm.constant;

public interface ErrorConstant {
	// RESULT CODE (S : success, F : failure)
	public enum ERROR_CODE {
		S000, F001, F002, F005, F009, F425, F426, F434, F555, F600, F701, F702;
		
		public String getCode() {
			return name();
		}
	}
}
