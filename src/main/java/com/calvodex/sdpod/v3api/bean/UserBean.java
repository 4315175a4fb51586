/*
 * Wraps a user's JSON with getters and setters for its keys. The domain key depends on the license
 * type on every call, and boolean flags default to false when their key is absent. Department and
 * department-site lookups go through the nested DepartmentBean, with fallbacks supplied by the
 * caller.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserBean extends EntityBeanObject{

	private static final Logger LOGGER = Logger.getLogger(UserBean.class.getName());

	/**
	 * Both getDomain and setDomain pick all_domain under an MSP license and domain otherwise, so a
	 * value written under one license type is not found under the other.
	 */
	public Object getDomain() {
		String domainKey = ServiceDeskUtil.isMSPLicense() ? "all_domain" : "domain";
		return optJSONObject(domainKey);
	}

	public void setDomain(JSONObject jObj) {
		String domainKey = ServiceDeskUtil.isMSPLicense() ? "all_domain" : "domain";
		put(domainKey, jObj);
	}


	public String getEmail() {
		return optString("email_id");
	}

	public String getLoginName() {
		return optString("login_name");
	}

	public String getPassword() {
		return optString("password");
	}

	public String getDomainName()
	{
		return getDomainNameForRefEntity(getDomain());
	}


	/**
	 * optLong gives 0 when the reference lacks a numeric id.
	 */
	public Long getIDForRefEntity(Object bean)
	{
		if(bean==null)
		{	
			return null;
		}
		return ((JSONObject)bean).optLong("id");
	}

	public String getDomainNameForRefEntity(Object bean)
	{
		if(bean==null)
		{	
			return null;
		}
		return ((JSONObject)bean).optString("name");
	}

	public String getName() {
		return optString("name");
	}

	public String getDataFrom() {
		return optString("from");
	}

	public void setName(String name) {
		put("name", name);
	}

	/**
	 * optDouble gives NaN when the key is absent or not numeric.
	 */
	public Double getCostPerHour() {
		return optDouble("cost_per_hour");
	}

	public void setCostPerHout(Double val) {
		put("cost_per_hour", val);
	}

	public JSONArray getAssociatedSites() {
		JSONArray toReturn = null;
		if(has("associated_sites")) {
			toReturn=optJSONArray("associated_sites");
		}
		return toReturn;
	}

	public void setAssociatedSites (JSONArray siteList) {
		put("associated_sites", siteList);
	}

	public JSONArray getAssociatedRoles() {
		JSONArray toReturn = null;
		if(has("associated_roles")) {
			toReturn=optJSONArray("associated_roles");
		}
		return toReturn;
	}

	public void setAssociatedRoles (JSONArray roleList) {
		put("associated_roles", roleList);
	}	

	/**
	 * Only presence matters, so an empty login_name still counts as enabled.
	 */
	public Boolean isLoginEnabled(){
		Boolean toReturn = false;
		if(has("login_name") && !isNull("login_name")){
			toReturn =  true;
		}
		return toReturn;
	}
	
	public Boolean isPOApprover() {
		Boolean toReturn=false;
		if(has("purchase_approver"))
		{
			toReturn=optBoolean("purchase_approver");
		}
		return toReturn;
	}
	public void setEnableDCLogin(Boolean isDCLogin){
		put("enableDCLogin", isDCLogin);
	}
	public Boolean getEnableDCLogin(){
		Boolean toReturn = false;
		if(has("enableDCLogin"))
		{
			toReturn = optBoolean("enableDCLogin");
		}
		return toReturn;
	}
	public void setDCRole(String dcRole){
		put("dc_role", dcRole);
	}
	public String getDCRole() {
		String toReturn = null;
		if(has("dc_role"))
		{
			toReturn = optString("dc_role");
		}
		return toReturn;
	}
	
	public Boolean isServiceApprover(){
		Boolean toReturn=false;
		if(has("service_request_approver"))
		{
			toReturn=optBoolean("service_request_approver");
		}
		return toReturn;
	}

	/**
	 * The condition reduces to any non-empty text other than "false": "true" or "yes" give true,
	 * while "false" or "" give false. A stored boolean is read as its text, so true gives true.
	 */
	public Boolean isOrgAdmin() {
		Boolean toReturn = false;
		if(has("is_org_admin")) {
			String text = optString("is_org_admin");
			if (text != null && text != JSONObject.NULL && !text.isEmpty() && ("true".equals(text) || !"false".equals(text))) {
				toReturn = true;
			}
		}
		return toReturn;
	}

	/**
	 * getBoolean accepts booleans and the strings "true" or "false"; any other non-null value
	 * makes it throw.
	 */
	public Boolean isVipUser(){
		Boolean toReturn = false;
		if(has("is_vipuser") && !isNull("is_vipuser") && this.getBoolean("is_vipuser")){
			toReturn = true;
		}
		return toReturn;
	}

	/**
	 * Kept on the object itself, not among its JSON keys.
	 */
	Boolean isDepartmentChanged = false;
	public void setIsDepartmentChanged(Boolean param){
		isDepartmentChanged=param;
	}
	public Boolean getIsDepartmentChanged(){
		return isDepartmentChanged;
	}
	public DepartmentBean getDepartment() {
		return (DepartmentBean) optJSONObject("department");
	}

	/**
	 * Returns the fallback when the department key is missing. When the key is present, the
	 * two-argument optJSONObject supplies the fallback if the value is not an object, and the
	 * result is cast to DepartmentBean.
	 */
	public DepartmentBean fetchDepartment(DepartmentBean optDepartmentBean) {
		if(has("department")) {
			return (DepartmentBean) optJSONObject("department", optDepartmentBean);
		}
		return optDepartmentBean;
	}

	/**
	 * Falls back to the given site when there is no usable department, as judged by
	 * CommonUtil.isValidEntityBeanObject; otherwise DepartmentBean.fetchSite decides and receives
	 * the same fallback.
	 */
	public EntityBeanObject fetchDepartmentSite(EntityBeanObject siteBeanObject) {
		DepartmentBean departmentBean = fetchDepartment(null) ;
		if(CommonUtil.isValidEntityBeanObject(departmentBean))
		{
			return departmentBean.fetchSite(siteBeanObject);
		}
		return siteBeanObject;
	}

	public Long getDepartmentSiteID(){
		DepartmentBean departmentBean = fetchDepartment(null) ;
		if(CommonUtil.isValidEntityBeanObject(departmentBean))
		{
			return departmentBean.getSiteID();
		}
		return null;
	}

	public Long fetchDepartmentSiteID(Long optSiteID){
		DepartmentBean departmentBean = fetchDepartment(null) ;
		if(CommonUtil.isValidEntityBeanObject(departmentBean))
		{
			return departmentBean.fetchSiteID(optSiteID);
		}
		return optSiteID;
	}
}
