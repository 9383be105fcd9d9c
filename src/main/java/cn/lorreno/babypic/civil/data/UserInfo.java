package cn.lorreno.babypic.civil.data;

/** The login answer: the user's name and the token sent with every later request. */
public class UserInfo {
	private String loginName;
	private String loginToken;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public void setLoginToken(String loginToken) {
		this.loginToken = loginToken;
	}
}
