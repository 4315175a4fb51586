/*
 * Holds one pick-list entry, an id and a display name, together with the full set of user fields,
 * so a single object can back both a list choice and the user form. Every field is a plain value
 * with a matching getter and setter, and nothing here checks or links the values: a setter stores
 * what it is given and the getter returns it. Object fields start as null and isVipUser starts as
 * false, which are Java's defaults for fields with no initialiser. The ten additional field names
 * share one fixed array instead of ten separate fields.
 */
package com.adventnet.servicedesk.helpdesk;

/**
 * An entry of a pick list (id and name) and the fields of the user form that is reset from it.
 */
public class CommonListForm
{
	/**
	 * Only id and name describe the list entry; the remaining fields are independent of them and
	 * may be null while these are set.
	 */
	private String id;
	private String name;
	/**
	 * Held as the plain text given; this class never compares it with userPwd, so any match check
	 * happens where the form is read.
	 */
	private String confirmUserPwd;
	private String cost;
	private String deptName;
	private String description;
	private String divToShow;
	private String email;
	private String emailList;
	private String employeeID;
	private String firstName;
	private String fullName;
	/**
	 * A primitive, so it can never be null and reads false until set.
	 */
	private boolean isVipUser;
	private String jobTitle;
	private String language;
	private String lastName;
	private String mailAccessDetails;
	/**
	 * A boxed Integer, unlike isVipUser, so an unset role reads as null rather than 0, and callers
	 * that unbox it must check for null first.
	 */
	private Integer managerRole;
	private String middleName;
	private String mobile;
	private String phone;
	private String reportingTo;
	private String reportingToid;
	private String smsID;
	private String timeZone;
	private String title;
	/**
	 * Always ten slots, created with the object and never replaced, so no name beyond the tenth
	 * can be stored.
	 */
	private final String[] udfNames = new String[10];
	private String userID;
	private String userName;
	private String userPwd;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getConfirmUserPwd() { return confirmUserPwd; }
	public void setConfirmUserPwd(String confirmUserPwd) { this.confirmUserPwd = confirmUserPwd; }
	public String getCost() { return cost; }
	public void setCost(String cost) { this.cost = cost; }
	public String getDeptName() { return deptName; }
	public void setDeptName(String deptName) { this.deptName = deptName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getDivToShow() { return divToShow; }
	public void setDivToShow(String divToShow) { this.divToShow = divToShow; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getEmailList() { return emailList; }
	public void setEmailList(String emailList) { this.emailList = emailList; }
	public String getEmployeeID() { return employeeID; }
	public void setEmployeeID(String employeeID) { this.employeeID = employeeID; }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }
	public String getFullName() { return fullName; }
	public void setFullName(String fullName) { this.fullName = fullName; }
	/**
	 * The getter puts the is prefix after get, so bean tools see the property as isVipUser rather
	 * than vipUser.
	 */
	public boolean getIsVipUser() { return isVipUser; }
	public void setIsVipUser(boolean isVipUser) { this.isVipUser = isVipUser; }
	public String getJobTitle() { return jobTitle; }
	public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }
	public String getMailAccessDetails() { return mailAccessDetails; }
	public void setMailAccessDetails(String mailAccessDetails) { this.mailAccessDetails = mailAccessDetails; }
	public Integer getManagerRole() { return managerRole; }
	public void setManagerRole(Integer managerRole) { this.managerRole = managerRole; }
	public String getMiddleName() { return middleName; }
	public void setMiddleName(String middleName) { this.middleName = middleName; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getReportingTo() { return reportingTo; }
	public void setReportingTo(String reportingTo) { this.reportingTo = reportingTo; }
	public String getReportingToid() { return reportingToid; }
	public void setReportingToid(String reportingToid) { this.reportingToid = reportingToid; }
	public String getSmsID() { return smsID; }
	public void setSmsID(String smsID) { this.smsID = smsID; }
	public String getTimeZone() { return timeZone; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	/**
	 * Each numbered accessor maps to the slot one below its number: getUdfName1 reads udfNames[0]
	 * and getUdfName10 reads udfNames[9].
	 */
	public String getUdfName1() { return udfNames[0]; }
	/**
	 * Writes into the shared array, so setting the same number twice keeps only the last value.
	 */
	public void setUdfName1(String value) { udfNames[0] = value; }
	public String getUdfName2() { return udfNames[1]; }
	public void setUdfName2(String value) { udfNames[1] = value; }
	public String getUdfName3() { return udfNames[2]; }
	public void setUdfName3(String value) { udfNames[2] = value; }
	public String getUdfName4() { return udfNames[3]; }
	public void setUdfName4(String value) { udfNames[3] = value; }
	public String getUdfName5() { return udfNames[4]; }
	public void setUdfName5(String value) { udfNames[4] = value; }
	public String getUdfName6() { return udfNames[5]; }
	public void setUdfName6(String value) { udfNames[5] = value; }
	public String getUdfName7() { return udfNames[6]; }
	public void setUdfName7(String value) { udfNames[6] = value; }
	public String getUdfName8() { return udfNames[7]; }
	public void setUdfName8(String value) { udfNames[7] = value; }
	public String getUdfName9() { return udfNames[8]; }
	public void setUdfName9(String value) { udfNames[8] = value; }
	public String getUdfName10() { return udfNames[9]; }
	public void setUdfName10(String value) { udfNames[9] = value; }
	/**
	 * Kept as text like the other ids and not tied to id, which names the list entry.
	 */
	public String getUserID() { return userID; }
	public void setUserID(String userID) { this.userID = userID; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getUserPwd() { return userPwd; }
	public void setUserPwd(String userPwd) { this.userPwd = userPwd; }
}
