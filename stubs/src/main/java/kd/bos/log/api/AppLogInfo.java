package kd.bos.log.api;

/** Stand-in for the platform's operation log entry. */
public class AppLogInfo {
	private String opName;
	private String opDescription;
	private String bizObjID;
	private String bizAppID;
	private Long orgID;
	private Long userID;

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getOpDescription() {
		return opDescription;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}

	public String getBizObjID() {
		return bizObjID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public String getBizAppID() {
		return bizAppID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public Long getOrgID() {
		return orgID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	@Override
	public String toString() {
		return "log: " + opName + " / " + opDescription + " / " + bizObjID + " / app " + bizAppID + " / org "
				+ orgID + " / user " + userID;
	}
}
