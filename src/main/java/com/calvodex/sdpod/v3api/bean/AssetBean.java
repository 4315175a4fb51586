/*
 * Wraps one asset record as a set of keyed values inherited from EntityBeanObject, read and
 * written under fixed keys such as "name", "site" or "state". Most fields follow one pattern: get*
 * reads the key with no fallback, has* tests whether the key is present, fetch*(alt) returns the
 * stored value only when the key is present and alt otherwise, set* writes the key, and
 * setNotNull* writes only when a CommonUtil check accepts the input. Reference fields (site,
 * department, user, vendor, state, product and others) hold nested bean objects, and their ID
 * setters store placeholder beans built by EntityBeanUtil.getTempObject from an entity name and
 * id. A few lookups go past the stored data: fetchID and fetchName fall back to AssetDOUtil, and
 * the user-site methods ask ServiceDeskUtil for a site by user id.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.AssetDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nested references are read back by casting what optJSONObject returns, so whatever is stored
 * under a reference key must already be an instance of the bean type that its getter casts to, or
 * the cast throws ClassCastException.
 */
public class AssetBean extends EntityBeanObject{

    /**
     * Records failures from placeholder-bean creation and from user-site lookups at SEVERE,
     * logging only the exception message and not the stack trace.
     */
    private static final Logger LOGGER = Logger.getLogger(AssetBean.class.getName());
    /**
     * Creates nothing itself; it delegates to EntityBeanUtil.getTempObject with the entity name
     * "asset_asset" (the same name setUsedByAssetID uses) and casts the result, so that call must
     * return an AssetBean for this entity.
     */
    public static AssetBean getTempAssetBean(Long assetID) throws Exception
    {
        return (AssetBean) EntityBeanUtil.getTempObject("asset_asset", assetID);
    }
    /**
     * Looks up the "asset_asset" entity definition and its handler, and loads the asset through
     * get only when the handler is a DefaultEntityHandler; any other handler type gives null, and
     * exceptions from the lookups propagate to the caller.
     */
    public static AssetBean getAssetBean(Long assetID) throws Exception
    {
        Entity assetEntity = Entity.getByName("asset_asset");
        APIHandler handler = EntityLocator.getEntityHandler(assetEntity);
        if(handler instanceof DefaultEntityHandler)
        {
            return (AssetBean) ((DefaultEntityHandler)handler).get(assetID);
        }
        return null;
    }

    /**
     * An "id" key settles the result even if its value is unusable (optLongObject then gets alt as
     * its default), and the name is never consulted. Only when "id" is absent is the name resolved
     * through AssetDOUtil; for example, {"name":"X"} with a lookup result of 42 returns 42. With
     * neither key present, a null name is passed to the lookup, and alt is returned unless the
     * lookup still yields a valid long.
     */
    public Long fetchID(Long alt)
    {
        Long id     = null;
        if(has("id"))
        {
            return optLongObject("id", alt);
        }
        else {
            // optName is used here, not fetchName, because fetchName itself falls back to the id;
            // calling fetchName would make the two fetchers call each other forever when neither
            // key is present.
            String name     = optName(null);
            id      = AssetDOUtil.getInstance().getResourceID(name);
            if(CommonUtil.isValidLong(id))
            {
                return id;
            }
        }
        return alt;
    }

    /**
     * Unlike fetchID, never runs a lookup; fetchName depends on this so that the id and name
     * fallbacks cannot recurse into each other.
     */
    public Long optID(Long alt)
    {
        if(has("id"))
        {
            return optLongObject("id", alt);
        }
        return alt;
    }

    /**
     * Mirror of fetchID: a present "name" key wins outright; otherwise the stored id (read without
     * lookup through optID) is resolved to a name by AssetDOUtil, and a name that fails
     * isValidString falls back to alt.
     */
    public String fetchName(String alt)
    {
        String name     = null;
        if(has("name"))
        {
            return optString("name", alt);
        }
        else {
            Long id     = optID(null);
            name        = AssetDOUtil.getInstance().getResourceName(id);
            if(CommonUtil.isValidString(name))
            {
                return name;
            }
        }
        return alt;
    }
    /**
     * Plain read with no lookup, used by fetchID as the name source for its id resolution.
     */
    public String optName(String alt)
    {
        if(has("name"))
        {
            return optString("name", alt);
        }
        return alt;
    }


    /*----------------------------getters and setters------------------------------------------*/
    public String getName() {
        return optString("name");
    }


    /**
     * An invalid name leaves any existing "name" untouched rather than clearing it, so this setter
     * cannot be used to blank the name.
     */
    public void setName(String name)
    {
        if(CommonUtil.isValidString(name)) {
            put("name",name);
        }

    }

    public String getBarCode() {
        return optString("barcode");
    }

    /**
     * Returns the stored barcode when the key exists, passing alt as the default for a value that
     * optString cannot use.
     */
    public String fetchBarcode(String alt)
    {
        if(hasBarcode())
        {
            return optString("barcode", alt);
        }
        return alt;
    }
    /**
     * Returns a boxed Boolean, like every has* method in this class.
     */
    public Boolean hasBarcode()
    {
        return has("barcode");
    }
    /**
     * Stores the argument as given, with no validity check; setNotNullBarCode is the guarded
     * variant.
     */
    public void setBarCode(String barcode) {
        put("barcode",barcode);
    }

    /**
     * Guards with CommonUtil.isValid rather than isValidString, which the other string setNotNull*
     * methods here use; on rejection the old barcode stays.
     */
    public void setNotNullBarCode(String barcode) {
        if(CommonUtil.isValid(barcode))
        {
            put("barcode",barcode);
        }
    }
    /**
     * Reads through the inherited getDateTimeValue, so the stored value may be in whatever date
     * shape that helper expects rather than a bare number.
     */
    public Long getAcquisitionDate() {
        return getDateTimeValue("acquisition_date");
    }

    /**
     * Goes through getAcquisitionDate, so the date-shape decoding is applied; alt is used only
     * when the key is absent, not when decoding yields nothing.
     */
    public Long fetchAcquisitionDate(Long alt)
    {
        if(hasAcquisitionDate())
        {
            return getAcquisitionDate();
        }
        return alt;
    }

    public Boolean hasAcquisitionDate()
    {
        return has("acquisition_date");
    }
    /**
     * Long overload writes through the inherited setDateTimeValue, unlike the Date and JSONObject
     * overloads, which write the key directly.
     */
    public void setAcquisitionDate(Long dateValue) {
        setDateTimeValue("acquisition_date",dateValue);
    }

    /**
     * Null writes JSONObject.NULL, which keeps the key present so hasAcquisitionDate returns true
     * and an explicit empty value is held; a date is wrapped as {"value": millis}, e.g. a Date at
     * 1000 ms becomes {"value":1000}.
     */
    public void setAcquisitionDate(Date date) {
        if (date == null) {
            put("acquisition_date", JSONObject.NULL);
        } else {
            put("acquisition_date", new JSONObject().put("value", date.getTime()));
        }
    }

    /**
     * Stores the caller's object as given; a null becomes JSONObject.NULL, so the key stays
     * present rather than disappearing.
     */
    public void setAcquisitionDate(JSONObject dateObject) {
        if (dateObject == null) {
            put("acquisition_date", JSONObject.NULL);
        } else {
            put("acquisition_date", dateObject);
        }
    }

    public String getAssetTag() {
        return optString("asset_tag");
    }


    /**
     * Returns the stored tag only when the key exists, else alt.
     */
    public String fetchAssetTag(String alt)
    {
        if(hasAssetTag())
        {
            return optString("asset_tag", alt);
        }
        return alt;
    }

    public Boolean hasAssetTag()
    {
        return has("asset_tag");
    }

    /**
     * Decodes through getDateTimeValue, the same helper used for the acquisition and warranty
     * dates.
     */
    public Long getExpiryDate() {
        return getDateTimeValue("expiry_date");
    }

    /**
     * Delegates to getExpiryDate only when "expiry_date" is present; an absent key returns alt
     * without touching the helper.
     */
    public Long fetchExpiryDate(Long alt)
    {
        if(hasExpiryDate())
        {
            return getExpiryDate();
        }
        return alt;
    }

    public Boolean hasExpiryDate()
    {
        return has("expiry_date");
    }

    /**
     * Writes through setDateTimeValue, matching the reader getExpiryDate.
     */
    public void setExpiryDate(Long dateValue) {
        setDateTimeValue("expiry_date",dateValue);
    }

    /**
     * Same shape as the acquisition-date Date overload: null becomes JSONObject.NULL, otherwise
     * {"value": date.getTime()}.
     */
    public void setExpiryDate(Date date) {
        if (date == null) {
            put("expiry_date", JSONObject.NULL);
        } else {
            put("expiry_date", new JSONObject().put("value", date.getTime()));
        }
    }

    /**
     * Passes the object through untouched; null is turned into JSONObject.NULL so the key remains
     * present.
     */
    public void setExpiryDate(JSONObject dateObject) {
        if (dateObject == null) {
            put("expiry_date", JSONObject.NULL);
        } else {
            put("expiry_date", dateObject);
        }
    }

    /**
     * Boolean.TRUE.equals turns a missing key, a null or any non-true value into false, so this
     * never throws on an absent flag.
     */
    public boolean isLoanable() {
        return Boolean.TRUE.equals(optBooleanObject("is_loanable"));
    }

    /**
     * The primitive is autoboxed before being stored, so the key always holds a definite true or
     * false after this call.
     */
    public void setLoanable(boolean bool){
        put("is_loanable",bool);
    }


    /**
     * Loan periods are kept as raw JSON objects with no date conversion, unlike the expiry dates.
     */
    public JSONObject getLoanEnd() {
        return optJSONObject("loan_end");
    }

    /**
     * Returns the stored loan end, or obj when the key is absent; obj is also the default handed
     * to optJSONObject.
     */
    public JSONObject fetchLoanEnd(JSONObject obj)
    {
        if(hasLoanEnd())
        {
            return optJSONObject("loan_end", obj);
        }
        return obj;
    }
    public Boolean hasLoanEnd()
    {
        return has("loan_end");
    }
    public void setLoanEnd(JSONObject obj)
    {
        put("loan_end",obj);
    }
    public JSONObject getLoanStart() {
        return optJSONObject("loan_start");
    }

    /**
     * Same presence-then-default rule as fetchLoanEnd, applied to "loan_start".
     */
    public JSONObject fetchLoanStart(JSONObject obj)
    {
        if(hasLoanStart())
        {
            return optJSONObject("loan_start", obj);
        }
        return obj;
    }

    public Boolean hasLoanStart()
    {
        return has("loan_start");
    }

    public void setLoanStart(JSONObject obj)
    {
        put("loan_start",obj);
    }
    public String getLocation() {
        return optString("location");
    }

    /**
     * Returns the location string only when the key is present, otherwise alt.
     */
    public String fetchLocation(String alt)
    {
        if(hasLocation())
        {
            return optString("location", alt);
        }
        return alt;
    }

    public Boolean hasLocation()
    {
        return has("location");
    }

    public void setLocation(String location) {
        put("location",location);
    }

    public String getOrgSerialNumber() {
        return optString("org_serial_number");
    }

    /**
     * Returns the stored org serial number only when present, otherwise alt.
     */
    public String fetchOrgSerialNumber(String alt)
    {
        if(hasOrgSerialNumber())
        {
            return optString("org_serial_number", alt);
        }
        return alt;
    }

    public Boolean hasOrgSerialNumber()
    {
        return has("org_serial_number");
    }
    public void setOrgSerialNumber(String orgSerialNumber) {
        put("org_serial_number",orgSerialNumber);
    }

    /**
     * Reads as a Double; because setPurchaseCost also accepts a String, the stored value may be a
     * string that optDoubleObject has to convert.
     */
    public Double getPurchaseCost() {
        return optDoubleObject("purchase_cost");
    }


    /**
     * Presence-guarded read with cost serving both as the absent-key fallback and as the default
     * for optDoubleObject.
     */
    public Double fetchPurchaseCost(Double cost)
    {
        if(hasPurchaseCost())
        {
            return optDoubleObject("purchase_cost", cost);
        }
        return cost;
    }

    public Boolean hasPurchaseCost()
    {
        return has("purchase_cost");
    }

    /**
     * Stores the string as given with no parsing, so "purchase_cost" can hold a string or a number
     * depending on which overload ran last.
     */
    public void setPurchaseCost(String cost){
        put("purchase_cost",cost);
    }

    public void setPurchaseCost(Double cost)
    {
        put("purchase_cost",cost);
    }

    public Boolean getRetainUserSite(){
        return optBooleanObject("retain_user_site");
    }

    /**
     * Returns the stored flag when the key is present, otherwise alt; a present but unusable value
     * yields optBooleanObject's result with alt as default.
     */
    public Boolean fetchRetainUserSite(Boolean alt)
    {
        if(hasRetainUserSite())
        {
            return optBooleanObject("retain_user_site", alt);
        }
        return alt;
    }

    public Boolean hasRetainUserSite()
    {
        return has("retain_user_site");
    }

    /**
     * The key is "warranty_expiry", not "warranty_expiry_date"; the setters below use the same
     * key.
     */
    public Long getWarrantyExpiryDate() {
        return getDateTimeValue("warranty_expiry");
    }

    /**
     * Only a present key reaches getWarrantyExpiryDate and its date decoding; otherwise alt.
     */
    public Long fetchWarrantyExpiryDate(Long alt)
    {
        if(hasWarrantyExpiryDate())
        {
            return getWarrantyExpiryDate();
        }
        return alt;
    }

    public Boolean hasWarrantyExpiryDate()
    {
        return has("warranty_expiry");
    }

    public void setWarrantyExpiryDate(Long dateValue) {
        setDateTimeValue("warranty_expiry",dateValue);
    }

    /**
     * Same encoding as the other Date overloads: null becomes JSONObject.NULL, otherwise {"value":
     * millis}.
     */
    public void setWarrantyExpiryDate(Date date) {
        if (date == null) {
            put("warranty_expiry", JSONObject.NULL);
        } else {
            put("warranty_expiry", new JSONObject().put("value", date.getTime()));
        }
    }

    /**
     * Stores the object unchanged, turning null into JSONObject.NULL.
     */
    public void setWarrantyExpiryDate(JSONObject dateObject) {
        if (dateObject == null) {
            put("warranty_expiry", JSONObject.NULL);
        } else {
            put("warranty_expiry", dateObject);
        }
    }

    /*----------------Tied beans-------------------------*/
    public EntityBeanObject getSite() {
        return (EntityBeanObject) optJSONObject("site");
    }

    /**
     * Returns the nested site bean when present, else the given default; the default is also
     * passed to optJSONObject.
     */
    public EntityBeanObject fetchSite(EntityBeanObject optSiteBeanObject) {
        if(hasSite()){
            return (EntityBeanObject)optJSONObject("site", optSiteBeanObject);
        }
        return optSiteBeanObject;
    }

    public Boolean hasSite() {
        return has("site");
    }

    /**
     * Takes the site bean as a parameter so callers can extract an id from a site obtained
     * elsewhere, such as the presence-guarded one used by fetchSiteID.
     */
    public Long getSiteID(EntityBeanObject siteBeanObject) {
        return getIDForRefEntity(siteBeanObject);
    }
    public Long getSiteID()
    {
        EntityBeanObject siteBeanObject = getSite();
        return getSiteID(siteBeanObject);
    }

    /**
     * fetchSite(null) yields null when there is no "site" key; whatever getIDForRefEntity returns
     * for that or for an id-less bean is used only if isValidLong accepts it, otherwise optSiteID.
     */
    public Long fetchSiteID(Long optSiteID)
    {
        EntityBeanObject siteBeanObject = fetchSite(null);
        Long siteID = getSiteID(siteBeanObject);
        if(CommonUtil.isValidLong(siteID)){
            return siteID;
        }
        return optSiteID;
    }
    /**
     * Stores the given bean as is, without building a placeholder.
     */
    public void setSite(EntityBeanObject siteBeanObject) throws Exception {
        put("site", siteBeanObject);
    }
    /**
     * An invalid id writes JSONObject.NULL, an explicit clear. Otherwise a placeholder "site" bean
     * is stored; if building it fails, the error is logged and rethrown, so the old site stays and
     * the caller sees the failure.
     */
    public void setSiteID(Long siteId) throws Exception {
        if(!CommonUtil.isValid(siteId))
        {
            put("site", JSONObject.NULL);
        }
        else{
            try{
                put("site", EntityBeanUtil.getTempObject("site", siteId));
            }
            catch (Exception ex){
                LOGGER.log(Level.SEVERE,ex.getMessage());
                throw ex;
            }

        }
    }

    /**
     * Cast to DepartmentBean, so the stored object must be one; a plain object under "department"
     * makes this throw.
     */
    public DepartmentBean getDepartment() {
        return (DepartmentBean) optJSONObject("department");
    }

    /**
     * Presence-guarded read with the given bean as both fallback and default.
     */
    public DepartmentBean fetchDepartment(DepartmentBean optDepartmentBean)
    {
        if(hasDepartment()){
            return (DepartmentBean) optJSONObject("department", optDepartmentBean);
        }
        return optDepartmentBean;
    }

    public Boolean hasDepartment() {
        return has("department");
    }

    public Long getDepartmentID() throws Exception {
        return getIDForRefEntity(getDepartment());
    }
    /**
     * Asks the nested department bean's own fetchID for the id, so how the id is resolved is
     * decided by that bean; no department gives alt.
     */
    public Long fetchDepartmentID(Long alt){

        DepartmentBean deptBean = fetchDepartment(null);
        if(CommonUtil.isValid(deptBean))
        {
            return deptBean.fetchID(alt);
        }
        return alt;
    }
    /**
     * Same contract as setSiteID: invalid ids clear the key to JSONObject.NULL, and placeholder
     * failures are logged and rethrown.
     */
    public void setDepartmentID(Long deptID) throws Exception {
        if(!CommonUtil.isValid(deptID))
        {
            put("department", JSONObject.NULL);
        }
        else{
            try{
                put("department", EntityBeanUtil.getTempObject("department", deptID));
            }
            catch (Exception ex){
                LOGGER.log(Level.SEVERE,ex.getMessage());
                throw ex;
            }

        }
    }

    /**
     * Two levels deep: this asset's department, then that department's site. The default is handed
     * to the department's fetchSite, so it is returned both when there is no department and
     * whenever that call falls back.
     */
    public EntityBeanObject fetchDepartmentSite(EntityBeanObject siteBeanObject)
    {
        DepartmentBean departmentBean   = fetchDepartment(null);
        if(CommonUtil.isValid(departmentBean))
        {
            return departmentBean.fetchSite(siteBeanObject);
        }
        return siteBeanObject;
    }

    /**
     * Reads the department through the presence-guarded fetchDepartment; with no department key
     * the result is null, not the department's site.
     */
    public Long getDepartmentSiteID()
    {
        DepartmentBean departmentBean = fetchDepartment(null);
        if(CommonUtil.isValid(departmentBean))
        {
            return departmentBean.getSiteID();
        }
        return null;
    }

    /**
     * Passes optSiteID down to the department's fetchSiteID, so one default covers both a missing
     * department and a department without a usable site id.
     */
    public Long fetchDepartmentSiteID(Long optSiteID)
    {
        DepartmentBean departmentBean = fetchDepartment(null);
        if(CommonUtil.isValid(departmentBean))
        {
            return departmentBean.fetchSiteID(optSiteID);
        }
        return optSiteID;

    }

    /**
     * The asset state lives under the key "state" and is cast to AssetStateBean.
     */
    public AssetStateBean getAssetState() {
        return (AssetStateBean) optJSONObject("state");
    }

    /**
     * Returns the nested state bean only when "state" exists, otherwise obj.
     */
    public AssetStateBean fetchAssetState(AssetStateBean obj)
    {
        if(hasAssetState())
        {
            return (AssetStateBean) optJSONObject("state", obj);
        }
        return obj;
    }

    public Boolean hasAssetState()
    {
        return has("state");
    }

    /**
     * Unlike setSiteID, an invalid id leaves the current state alone rather than clearing it, and
     * a placeholder failure is only logged, so the call never throws and the old state may
     * silently remain.
     */
    public void setState(Long stateID) {

        if (CommonUtil.isValidLong(stateID)) {
            try {
                EntityBeanObject stateBean = EntityBeanUtil.getTempObject("asset_state", stateID);
                put("state", stateBean);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE,ex.getMessage());

            }
        }
    }

    /**
     * Ignores beans rejected by CommonUtil.isValid, so passing null cannot clear the state.
     */
    public void setState(EntityBeanObject beanObject) {

        if (CommonUtil.isValid(beanObject)) {
                put("state", beanObject);
        }
    }

    /**
     * Guarded by isValidEntityBeanObject before getId, so a state object that check rejects yields
     * null rather than an id.
     */
    public Long getAssetStateID()
    {
        AssetStateBean assetStateBean = getAssetState();
        if(CommonUtil.isValidEntityBeanObject(assetStateBean))
        {
            return assetStateBean.getId();
        }
        return null;
    }

    /**
     * Uses the presence-guarded state and the state bean's own fetchID, with alt carried down as
     * the default.
     */
    public Long fetchAssetStateID(Long alt)
    {
        AssetStateBean assetStateBean   = fetchAssetState(null);
        if(CommonUtil.isValid(assetStateBean))
        {

            return assetStateBean.fetchID(alt);
        }
        return alt;
    }

    /**
     * Reads the name from the state bean through getName, with no presence check on the key beyond
     * getAssetState's cast.
     */
    public String getAssetStateName()
    {
        AssetStateBean assetStateBean = getAssetState();
        if(CommonUtil.isValid(assetStateBean))
        {
            return assetStateBean.getName();
        }
        return null;
    }

    /**
     * Delegates to the state bean's fetchName with alt, so that bean decides any fallback for a
     * missing name.
     */
    public String fetchAssetStateName(String alt)
    {
        AssetStateBean assetStateBean = fetchAssetState(null);
        if(CommonUtil.isValid(assetStateBean))
        {
            return assetStateBean.fetchName(alt);
        }
        return alt;
    }


    /**
     * The linked asset is cast to AllAssetBean, so the stored object under "used_by_asset" must be
     * one.
     */
    public AllAssetBean getUsedByAsset() {
        return (AllAssetBean) optJSONObject("used_by_asset");
    }

    public AllAssetBean fetchUsedByAsset(AllAssetBean optUsedByAssetBean)
    {
        if(hasUsedByAsset()){
            return (AllAssetBean) optJSONObject("used_by_asset", optUsedByAssetBean);
        }
        return optUsedByAssetBean;
    }

    public Boolean hasUsedByAsset() {
        return has("used_by_asset");
    }

    public Long getUsedByAssetID() {
        return getIDForRefEntity(getUsedByAsset());
    }

    /**
     * Assigning an AllAssetBean to an AssetBean variable compiles only because AllAssetBean is an
     * AssetBean, so the linked asset answers the same fetchID call with alt passed down.
     */
    public Long fetchUsedByAssetID(Long alt)
    {
        AssetBean assetBean = fetchUsedByAsset(null);
        if(CommonUtil.isValid(assetBean)){
            return assetBean.fetchID(alt);
        }
        return alt;
    }
    /**
     * An invalid id clears the link with JSONObject.NULL; otherwise a placeholder "asset_asset"
     * bean is stored. Placeholder failures are logged and swallowed, leaving the previous link in
     * place.
     */
    public void setUsedByAssetID(Long assetID) {
        if(!CommonUtil.isValid(assetID))
        {
            put("used_by_asset", JSONObject.NULL);
        }
        else{

            try{
                put("used_by_asset", EntityBeanUtil.getTempObject("asset_asset", assetID));
            }
            catch (Exception ex){
                LOGGER.log(Level.SEVERE,ex.getMessage());
            }
        }
    }

    /**
     * Looks up the linked asset, then that asset's own site, falling back to siteBeanObject at
     * either level.
     */
    public EntityBeanObject fetchUsedByAssetSite(EntityBeanObject siteBeanObject)
    {
        AllAssetBean usedByAssetBean = fetchUsedByAsset(null);
        if(CommonUtil.isValid(usedByAssetBean))
        {
            return usedByAssetBean.fetchSite(siteBeanObject);
        }
        return siteBeanObject;
    }

    /**
     * Reads the linked asset through the presence-guarded fetchUsedByAsset and returns its
     * getSiteID; with no link the result is null.
     */
    public Long getUsedByAssetSiteID()
    {
        AllAssetBean usedByAssetBean = fetchUsedByAsset(null);
        if(CommonUtil.isValid(usedByAssetBean))
        {
            return usedByAssetBean.getSiteID();
        }
        return null;
    }

    /**
     * Same two-level walk as fetchUsedByAssetSite, with the linked asset's fetchSiteID given
     * optSiteID as its default.
     */
    public Long fetchUsedByAssetSiteID(Long optSiteID)
    {
        AllAssetBean usedByAssetBean = fetchUsedByAsset(null);
        if(CommonUtil.isValid(usedByAssetBean))
        {
            return usedByAssetBean.fetchSiteID(optSiteID);
        }
        return optSiteID;
    }

    /**
     * The user reference is cast to UserBean.
     */
    public UserBean getUser() {
        return (UserBean) optJSONObject("user");
    }

    public UserBean fetchUser(UserBean optUserBean)
    {
        if(hasUser())
        {
            return (UserBean) optJSONObject("user", optUserBean);
        }
        return optUserBean;
    }

    public Boolean hasUser()
    {
        return has("user");
    }

    /**
     * Despite its name this takes an id: invalid ids store JSONObject.NULL, and valid ones store a
     * placeholder "user" bean. Failures are logged only, so the method never throws.
     */
    public void setUser(Long userID)
    {
        if(!CommonUtil.isValid(userID))
        {
            put("user", JSONObject.NULL);
        }
        else{
                try{
                    put("user", EntityBeanUtil.getTempObject("user", userID));
                }
                catch (Exception ex){
                    LOGGER.log(Level.SEVERE,ex.getMessage());
                }
        }
    }

    public Long getUserID() throws Exception {
        return getIDForRefEntity(getUser());
    }

    /**
     * Reads the nested bean's "id" key directly with optLongObject instead of calling a fetch
     * method on it, so no further resolution is attempted.
     */
    public Long fetchUserID(Long alt)
    {
        UserBean userBean = fetchUser(null);
        if(CommonUtil.isValid(userBean))
        {
            return userBean.optLongObject("id", alt);
        }
        return alt ;
    }

    /**
     * The user's site is taken from the user's department site, not from a site key on the user;
     * fetchUserSiteID instead asks ServiceDeskUtil.
     */
    public EntityBeanObject fetchUserSite(EntityBeanObject siteBeanObject)
    {
        UserBean userBean = fetchUser(null);
        if(CommonUtil.isValid(userBean))
        {
            return userBean.fetchDepartmentSite(siteBeanObject);
        }
        return siteBeanObject;
    }

    /**
     * Ignores any stored site data and asks ServiceDeskUtil.getUserSite for the user's id; a
     * missing user, an invalid id or a lookup exception (logged) all give null.
     */
    public Long getUserSiteID()
    {
        UserBean userBean   = getUser();
        if(CommonUtil.isValid(userBean))
        {
            Long userID     = userBean.getId();
            if(CommonUtil.isValidLong(userID))
            {
                try{
                    return  ServiceDeskUtil.getInstance().getUserSite(userID);
                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.SEVERE, ex.getMessage());
                    return null;
                }

            }
        }
        return null;
    }

    /**
     * Same lookup as getUserSiteID but presence-guarded, with optSiteID returned for a missing
     * user, an invalid id or an exception; a value returned by the lookup itself, null included,
     * is passed back unchecked.
     */
    public Long fetchUserSiteID(Long optSiteID)
    {
        UserBean userBean   = fetchUser(null);
        if(CommonUtil.isValid(userBean))
        {
            Long userID     = userBean.getId();
            if(CommonUtil.isValidLong(userID))
            {
                try{
                    return  ServiceDeskUtil.getInstance().getUserSite(userID);

                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.SEVERE, ex.getMessage());
                    return optSiteID;
                }
            }
        }
        return optSiteID;
    }

    /**
     * The vendor is held as a generic EntityBeanObject.
     */
    public EntityBeanObject getVendor() {
        return (EntityBeanObject) optJSONObject("vendor");
    }

    public EntityBeanObject fetchVendor(EntityBeanObject obj)
    {
        if(hasVendor()){
            return (EntityBeanObject) optJSONObject("vendor", obj);
        }
        return obj;
    }

    public Boolean hasVendor()
    {
        return has("vendor");
    }

    public Long getVendorID()
    {
        return getIDForRefEntity(getVendor());
    }

    /**
     * Like fetchUserID, reads "id" straight from the nested vendor bean, with alt as the default.
     */
    public Long fetchVendorID(Long alt)
    {
        EntityBeanObject vendorBean = fetchVendor(null);
        if(CommonUtil.isValid(vendorBean))
        {
            return vendorBean.optLongObject("id", alt);
        }
        return alt;
    }

    /**
     * Invalid ids clear the key with JSONObject.NULL. Placeholder failures are logged and not
     * rethrown despite the throws clause, so the previous vendor remains.
     */
    public void setVendorID(Long vendorID) throws Exception {
        if(!CommonUtil.isValid(vendorID))
        {
            put("vendor", JSONObject.NULL);
        }
        else{
            try{
                put("vendor", EntityBeanUtil.getTempObject("vendor", vendorID));
            }
            catch (Exception ex){
                LOGGER.log(Level.SEVERE,ex.getMessage());
            }
        }
    }

    public JSONObject getUdfFields() {
        return optJSONObject("udf_fields");
    }

    /**
     * When the key is present, the single-argument getter is used and obj is not passed along, so
     * a present value that optJSONObject cannot return as an object yields that getter's result
     * rather than obj.
     */
    public JSONObject fetchUdfFields(JSONObject obj)
    {
        if(hasUdfFields())
        {
            return getUdfFields();
        }
        return obj;
    }

    public Boolean hasUdfFields()
    {
        return has("udf_fields");
    }

    /**
     * Cost setters come in Double and String overloads that write the same key, so "current_cost"
     * holds whichever type was written last.
     */
    public void setCurrentCost(Double cost)
    {
        put("current_cost", cost);

    }

    public void setCurrentCost(String cost)
    {
        put("current_cost", cost);
    }

    /**
     * Stores the boxed value as given, null included.
     */
    public void setIsLoaned(Boolean bool){
        put("is_loaned",bool);
    }

    /**
     * The module reference is cast to AssetModuleBean.
     */
    public AssetModuleBean getModule() {
        return (AssetModuleBean) optJSONObject("module");
    }

    public AssetModuleBean fetchModule(AssetModuleBean obj)
    {
        if(hasModule())
        {
            return (AssetModuleBean) optJSONObject("module", obj);
        }
        return obj;
    }

    public Boolean hasModule()
    {
        return has("module");
    }

    /**
     * Returns an id only when isValidEntityBeanObject accepts the module bean; otherwise null.
     */
    public Long getModuleID() {
        AssetModuleBean assetModuleBean = getModule();
        if(CommonUtil.isValidEntityBeanObject(assetModuleBean)){
            return assetModuleBean.getId();
        }
        return null;
    }

    /**
     * Uses the presence-guarded module and its own fetchID, with alt as the default at both
     * levels.
     */
    public Long fetchModuleID(Long alt)
    {
        AssetModuleBean assetModuleBean = fetchModule(null);
        if(CommonUtil.isValid(assetModuleBean))
        {
            return assetModuleBean.fetchID(alt);
        }
        return alt;
    }

    /**
     * Writes the number as given; the String overload below writes the same key unparsed.
     */
    public void setOperationalCost(Double cost){
        put("operational_cost",cost);
    }


    public void setOperationalCost(String cost){
        put("operational_cost",cost);
    }

    /**
     * Double and String overloads share the "total_cost" key.
     */
    public void setTotalCost(Double cost)
    {
        put("total_cost",cost);
    }

    public void setTotalCost(String cost)
    {
        put("total_cost",cost);
    }

    /**
     * The category reference is cast to AssetCategoryBean.
     */
    public AssetCategoryBean getAssetCategory() {
        return (AssetCategoryBean) optJSONObject("asset_category");
    }

    public AssetCategoryBean fetchAssetCategory(AssetCategoryBean obj)
    {
        if(hasAssetCategory())
        {
            return (AssetCategoryBean) optJSONObject("asset_category", obj);
        }
        return obj;
    }

    public Boolean hasAssetCategory()
    {
        return has("asset_category");
    }

    /**
     * Same validity guard as getModuleID: isValidEntityBeanObject must accept the bean before
     * getId is called.
     */
    public Long getAssetCategoryID() {
        AssetCategoryBean assetCategoryBean = getAssetCategory();
        if(CommonUtil.isValidEntityBeanObject(assetCategoryBean)){
            return assetCategoryBean.getId();
        }
        return null;
    }

    /**
     * Presence-guarded read; the category bean's fetchID receives alt.
     */
    public Long fetchAssetCategoryID(Long alt)
    {
        AssetCategoryBean assetCategoryBean = fetchAssetCategory(null);
        if(CommonUtil.isValid(assetCategoryBean))
        {
            return assetCategoryBean.fetchID(alt);
        }
        return alt;
    }

    /**
     * Unlike most setters here, an invalid id throws SDPAPIException(4001, "module"), the same
     * code and argument used by setNotNullAssetTypeID; exceptions from building the placeholder
     * propagate without logging.
     */
    public void setNotNullAssetCategoryID(Long categoryID) throws Exception
    {
        if(CommonUtil.isValidLong(categoryID))
        {
            put("asset_category", EntityBeanUtil.getTempObject("asset_category",categoryID));
        }
        else{
            throw  new SDPAPIException(4001, "module");
        }
    }

    /**
     * An invalid id is silently ignored; a placeholder failure is logged, its stack trace printed,
     * and then rethrown to the caller.
     */
    public void setPurchaseOrderID(Long purchaseOrderID) throws Exception{
        try {
            if(CommonUtil.isValidLong(purchaseOrderID))
            {
                put("purchase_order", EntityBeanUtil.getTempObject("purchase_order", purchaseOrderID));
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE,e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The asset type reference is cast to AssetTypeBean.
     */
    public AssetTypeBean getAssetType() {
        return (AssetTypeBean) optJSONObject("asset_type");
    }

    public AssetTypeBean fetchAssetType(AssetTypeBean obj)
    {
        if(hasAssetType())
        {
            return (AssetTypeBean) optJSONObject("asset_type", obj);
        }
        return obj;
    }

    public Boolean hasAssetType()
    {
        return has("asset_type");
    }

    /**
     * Returns the type's id only when isValidEntityBeanObject accepts the bean, else null.
     */
    public Long getAssetTypeID() {
        AssetTypeBean assetTypeBean = getAssetType();
        if(CommonUtil.isValidEntityBeanObject(assetTypeBean)){
            return assetTypeBean.getId();
        }
        return null;
    }

    /**
     * Presence-guarded read; the type bean's fetchID gets alt.
     */
    public Long fetchAssetTypeID(Long alt)
    {
        AssetTypeBean assetTypeBean = fetchAssetType(null);
        if(CommonUtil.isValid(assetTypeBean))
        {
            return assetTypeBean.fetchID(alt);
        }
        return alt;
    }

    /**
     * Invalid ids throw SDPAPIException(4001, "module") instead of being ignored; placeholder
     * errors propagate unlogged.
     */
    public void setNotNullAssetTypeID(Long typeID) throws Exception
    {
        if(CommonUtil.isValidLong(typeID))
        {
            put("asset_type", EntityBeanUtil.getTempObject("asset_type",typeID));
        }
        else {
            throw new SDPAPIException(4001, "module");
        }
    }

    /**
     * The last_operation_* keys differ from the operation_* keys read by fetchDataSourceInfo and
     * its siblings; these setters write only, and each plain setter stores its argument unchecked.
     */
    public void setLastDataSourceInfo(EntityBeanObject info){
        put("last_operation_data_source_info",info);
    }

    /**
     * Each setNotNull* variant in this group writes only when isValidEntityBeanObject accepts the
     * bean, so a rejected bean leaves the earlier value.
     */
    public void setNotNullLastDataSourceInfo(EntityBeanObject info){
        if(CommonUtil.isValidEntityBeanObject(info)) {
            put("last_operation_data_source_info",info);
        }
    }

    public void setLastOperationStatus(EntityBeanObject status){
        put("last_operation_status",status);
    }

    public void setNotNullLastOperationStatus(EntityBeanObject status){
        if(CommonUtil.isValidEntityBeanObject(status)) {
            put("last_operation_status", status);
        }
    }

    public void setLastOperationStatusCode(EntityBeanObject code){
        put("last_operation_status_code",code);
    }

    public void setNotNullLastOperationStatusCode(EntityBeanObject code){
        if(CommonUtil.isValidEntityBeanObject(code)) {
            put("last_operation_status_code", code);
        }
    }

    public void setLastOperationTriggeredBy(EntityBeanObject triggeredBy){
        put("last_operation_triggered_by",triggeredBy);
    }

    public void setNotNullLastOperationTriggeredBy(EntityBeanObject triggeredBy){
        if(CommonUtil.isValidEntityBeanObject(triggeredBy)) {
            put("last_operation_triggered_by", triggeredBy);
        }
    }

    /**
     * Reads "barcode_id" as a number when present, otherwise alt; it is a separate key from
     * "barcode".
     */
    public Long fetchBarcodeId(Long alt)
    {
        if(hasBarcodeId())
        {
            return optLongObject("barcode_id",alt);
        }
        return alt;
    }

    public Boolean hasBarcodeId()
    {
        return has("barcode_id");
    }

    /**
     * No default is passed, so an absent key yields whatever the single-argument optLongObject
     * returns.
     */
    public Long getPurchaseLotID()
    {
        return optLongObject("purchase_lot_id");
    }

    /**
     * Presence-guarded read with alt doubling as optLongObject's default.
     */
    public Long fetchPurchaseLotID(Long alt)
    {
        if(hasPurchaseLotID())
        {
            return optLongObject("purchase_lot_id",alt);
        }
        return alt;
    }
    public Boolean hasPurchaseLotID()
    {
        return has("purchase_lot_id");
    }
    public void setPurchaseLotID(Long purchaseLotID)
    {
        put("purchase_lot_id", purchaseLotID);
    }

    /**
     * Creation and last-modified sources are kept as raw JSON objects; each fetch returns alt when
     * its key is absent.
     */
    public JSONObject fetchCreationSource(JSONObject alt)
    {
        if(hasCreationSource())
        {
            return optJSONObject("creation_source", alt);
        }
        return alt;
    }

    public Boolean hasCreationSource()
    {
        return has("creation_source");
    }

    public void setCreationSource(JSONObject source)
    {
        put("creation_source",source);
    }

    public JSONObject fetchLastModifiedSource(JSONObject alt)
    {
        if(hasLastModifiedSource())
        {
            return optJSONObject("last_modified_source", alt);
        }
        return alt;
    }

    public Boolean hasLastModifiedSource()
    {
        return has("last_modified_source");
    }

    public void setLastModifiedSource(JSONObject source)
    {
        put("last_modified_source",source);
    }

    /**
     * Tracks the product's last modification source separately from the asset's own, under
     * "product_last_modified_source".
     */
    public JSONObject fetchProductLastModifiedSource(JSONObject alt)
    {
        if(hasProductLastModifiedSource())
        {
            return optJSONObject("product_last_modified_source", alt);
        }
        return alt;
    }

    public Boolean hasProductLastModifiedSource()
    {
        return has("product_last_modified_source");
    }

    public void setProductLastModifiedSource(JSONObject source)
    {
        put("product_last_modified_source",source);
    }

    /**
     * Separate key again, for the product type's last modification source.
     */
    public JSONObject fetchProductTypeLastModifiedSource(JSONObject alt)
    {
        if(hasProductTypeLastModifiedSource())
        {
            return optJSONObject("product_type_last_modified_source", alt);
        }
        return alt;
    }

    public Boolean hasProductTypeLastModifiedSource()
    {
        return has("product_type_last_modified_source");
    }

    public void setProductTypeLastModifiedSource(JSONObject source)
    {
        put("product_type_last_modified_source",source);
    }

    /**
     * Returns the stored identifier when the key is present, otherwise alt.
     */
    public String fetchAssetIdentifier(String alt)
    {
        if(hasAssetIdentifier())
        {
            return optString("asset_identifier",alt);
        }
        return alt;
    }

    public Boolean hasAssetIdentifier()
    {
        return has("asset_identifier");
    }

    public void setAssetIdentifier(String assetIdentifier)
    {
        put("asset_identifier",assetIdentifier);
    }

    /**
     * Skips values rejected by isValidString, so it cannot clear an existing identifier.
     */
    public void setNotNullAssetIdentifier(String assetIdentifier)
    {
        if(CommonUtil.isValidString(assetIdentifier))
        {
            put("asset_identifier",assetIdentifier);
        }
    }

    /**
     * Returns the stored history description when present, else alt.
     */
    public String fetchHistoryDescription(String alt)
    {
        if(hasHistoryDescription())
        {
            return optString("history_description", alt);
        }
        return alt;
    }
    public Boolean hasHistoryDescription()
    {
        return has("history_description");
    }

    public void setHistoryDescription(String description)
    {
        put("history_description",description);
    }

    /**
     * The state comment is stored under "state_history_comments".
     */
    public String getStateComment()
    {
        return optString("state_history_comments");
    }

    public String fetchStateComment(String alt)
    {
        if(hasStateComment())
        {
            return optString("state_history_comments", alt);
        }
        return alt;
    }

    public Boolean hasStateComment()
    {
        return has("state_history_comments");
    }

    /**
     * Returns the nested bean at once when isValidEntityBeanObject accepts it. Otherwise, if it
     * passes the looser isValid check, the bean's own fetchID(null) is tried; an id such as 42 is
     * written back with setId(42), mutating the stored bean in place, and that bean is returned.
     * Anything else, including a bean with no resolvable id, returns alt.
     */
    public AssetOperationDataSourceInfoBean fetchDataSourceInfo(AssetOperationDataSourceInfoBean alt)
    {
        if(hasDataSourceInfo())
        {
            AssetOperationDataSourceInfoBean assetOperationDataSourceInfoBean = (AssetOperationDataSourceInfoBean) optJSONObject("operation_data_source_info", alt);
            if(CommonUtil.isValidEntityBeanObject(assetOperationDataSourceInfoBean))
            {
                return assetOperationDataSourceInfoBean;
            }
            else if(CommonUtil.isValid(assetOperationDataSourceInfoBean)){
                Long dataSourceInfoId = assetOperationDataSourceInfoBean.fetchID(null);
                if(CommonUtil.isValidLong(dataSourceInfoId))
                {
                    assetOperationDataSourceInfoBean.setId(dataSourceInfoId);
                    return assetOperationDataSourceInfoBean;
                }
            }
        }
        return alt;
    }

    /**
     * Builds on fetchDataSourceInfo, so an id that had to be resolved is already set on the bean
     * before fetchID reads it here.
     */
    public Long fetchDataSourceInfoID(Long alt)
    {
        AssetOperationDataSourceInfoBean assetOperationDataSourceInfoBean = fetchDataSourceInfo(null);
        if(CommonUtil.isValid(assetOperationDataSourceInfoBean))
        {
            return assetOperationDataSourceInfoBean.fetchID(alt);
        }
        return alt;
    }

    /**
     * Reaches through the data-source info to its middleware, passing alt down so it is the result
     * when either level is missing.
     */
    public AssetOperationMiddlewareBean fetchDataSourceInfoMiddleware(AssetOperationMiddlewareBean alt)
    {
        AssetOperationDataSourceInfoBean assetOperationDataSourceInfoBean = fetchDataSourceInfo(null);
        if(CommonUtil.isValid(assetOperationDataSourceInfoBean))
        {
            return assetOperationDataSourceInfoBean.fetchMiddleware(alt);
        }
        return alt;
    }
    public Boolean hasDataSourceInfo()
    {
        return has("operation_data_source_info");
    }

    public void setDataSourceInfo(EntityBeanObject entityBeanObject)
    {
        put("operation_data_source_info", entityBeanObject);
    }

    /**
     * Same two-stage check as fetchDataSourceInfo for "operation_triggered_by": an accepted bean
     * returns directly, a merely valid one gets its resolved id stored with setId before being
     * returned, and otherwise alt.
     */
    public AssetOperationTriggerBean fetchOperationTriggeredBy(AssetOperationTriggerBean alt)
    {
        if(hasOperationTriggeredBy())
        {
            AssetOperationTriggerBean assetOperationTriggerBean = (AssetOperationTriggerBean) optJSONObject("operation_triggered_by", alt);
            if(CommonUtil.isValidEntityBeanObject(assetOperationTriggerBean))
            {
                return assetOperationTriggerBean;
            }
            else if(CommonUtil.isValid(assetOperationTriggerBean)){
                Long operationTriggerId = assetOperationTriggerBean.fetchID(null);
                if(CommonUtil.isValidLong(operationTriggerId))
                {
                    assetOperationTriggerBean.setId(operationTriggerId);
                    return assetOperationTriggerBean;
                }
            }
        }
        return alt;
    }

    /**
     * Reads the id from the bean fetchOperationTriggeredBy returns, which may already have had its
     * id set by that call.
     */
    public Long fetchOperationTriggeredByID(Long alt)
    {
        AssetOperationTriggerBean assetOperationTriggerBean = fetchOperationTriggeredBy(null);
        if(CommonUtil.isValid(assetOperationTriggerBean))
        {
            return assetOperationTriggerBean.fetchID(alt);
        }
        return alt;
    }

    public Boolean hasOperationTriggeredBy()
    {
        return has("operation_triggered_by");
    }

    public void setOperationTriggeredBy(EntityBeanObject entityBeanObject)
    {
        put("operation_triggered_by", entityBeanObject);
    }

    /**
     * Two-stage resolution for "operation_status": a bean passing isValidEntityBeanObject is
     * returned; otherwise a valid bean with a resolvable fetchID(null) gets setId and is returned;
     * else alt.
     */
    public AssetOperationStatusBean fetchOperationStatus(AssetOperationStatusBean alt)
    {
        if(hasOperationStatus())
        {
            AssetOperationStatusBean assetOperationStatusBean = (AssetOperationStatusBean) optJSONObject("operation_status", alt);
            if(CommonUtil.isValidEntityBeanObject(assetOperationStatusBean))
            {
                return assetOperationStatusBean;
            }
            else if(CommonUtil.isValid(assetOperationStatusBean)){
                Long operationStatusId = assetOperationStatusBean.fetchID(null);
                if(CommonUtil.isValidLong(operationStatusId))
                {
                    assetOperationStatusBean.setId(operationStatusId);
                    return assetOperationStatusBean;
                }
            }
        }
        return alt;
    }

    /**
     * Resolves through fetchOperationStatus, then asks that bean's fetchID with alt.
     */
    public Long fetchOperationStatusID(Long alt)
    {
        AssetOperationStatusBean assetOperationStatusBean = fetchOperationStatus(null);
        if(CommonUtil.isValid(assetOperationStatusBean))
        {
            return assetOperationStatusBean.fetchID(alt);
        }
        return alt;
    }
    public Boolean hasOperationStatus()
    {
        return has("operation_status");
    }

    public void setOperationStatus(EntityBeanObject entityBeanObject)
    {
        put("operation_status", entityBeanObject);
    }

    /**
     * The status code uses the same pattern: accepted bean returned, otherwise an id resolved
     * through fetchID(null) is stored with setId on the nested bean before returning it, else alt.
     */
    public AssetOperationCodeBean fetchOperationStatusCode(AssetOperationCodeBean alt)
    {
        if(hasOperationStatusCode())
        {
            AssetOperationCodeBean assetOperationCodeBean = (AssetOperationCodeBean) optJSONObject("operation_status_code", alt);
            if(CommonUtil.isValidEntityBeanObject(assetOperationCodeBean))
            {
                return assetOperationCodeBean;
            }
            else if(CommonUtil.isValid(assetOperationCodeBean)){
                Long operationCodeId = assetOperationCodeBean.fetchID(null);
                if(CommonUtil.isValidLong(operationCodeId))
                {
                    assetOperationCodeBean.setId(operationCodeId);
                    return assetOperationCodeBean;
                }
            }
        }
        return alt;
    }

    /**
     * The id comes from the bean fetchOperationStatusCode yields; alt covers a missing or
     * unresolvable code.
     */
    public Long fetchOperationStatusCodeID(Long alt)
    {
        AssetOperationCodeBean assetOperationCodeBean = fetchOperationStatusCode(null);
        if(CommonUtil.isValid(assetOperationCodeBean))
        {
            return assetOperationCodeBean.fetchID(alt);
        }
        return alt;
    }
    public Boolean hasOperationStatusCode()
    {
        return has("operation_status_code");
    }

    public void setOperationStatusCode(EntityBeanObject entityBeanObject)
    {
        put("operation_status_code", entityBeanObject);
    }

    /**
     * Returns the stored operation identifier when present, else alt.
     */
    public String fetchOperationIdentifier(String alt)
    {
        if(hasOperationIdentifier())
        {
            return optString("operation_identifier", alt);
        }
        return  alt;
    }
    public Boolean hasOperationIdentifier()
    {
        return has("operation_identifier");
    }
    public void setOperationIdentifier(String operationIdentifier)
    {
        put("operation_identifier", operationIdentifier);
    }
    /**
     * Writes only when isValidString accepts the value, leaving any earlier identifier in place
     * otherwise.
     */
    public void setNotNullOperationIdentifier(String operationIdentifier)
    {
        if(CommonUtil.isValidString(operationIdentifier))
        {
            put("operation_identifier", operationIdentifier);
        }
    }
    /**
     * Presence-guarded numeric read of "history_id" with alt as the default.
     */
    public Long fetchHistoryID(Long alt)
    {
        if(hasHistoryID())
        {
            return optLongObject("history_id", alt);
        }
        return alt;
    }
    public Boolean hasHistoryID()
    {
        return has("history_id");
    }
    public void setHistoryID(Long historyID)
    {
        put("history_id",historyID);
    }

    /**
     * The history group is cast to AssetHistoryGroupBean.
     */
    public AssetHistoryGroupBean getHistoryGroup() {
        return (AssetHistoryGroupBean) optJSONObject("history_group");
    }

    public AssetHistoryGroupBean fetchHistoryGroup(AssetHistoryGroupBean obj)
    {
        if(hasHistoryGroup())
        {
            return (AssetHistoryGroupBean) optJSONObject("history_group", obj);
        }
        return obj;
    }

    public Boolean hasHistoryGroup()
    {
        return has("history_group");
    }
    public void setHistoryGroup(AssetHistoryGroupBean historyGroup)
    {
        put("history_group",historyGroup);
    }

    /**
     * Stores the group only when isValidEntityBeanObject accepts it.
     */
    public void setNotNullHistoryGroup(AssetHistoryGroupBean historyGroup)
    {
        if (CommonUtil.isValidEntityBeanObject(historyGroup)) {
            put("history_group",historyGroup);
        }
    }
    /**
     * The space is kept as a generic EntityBeanObject, with no id helpers in this class.
     */
    public EntityBeanObject getSpace() {
        return (EntityBeanObject) optJSONObject("space");
    }

    public EntityBeanObject fetchSpace(EntityBeanObject obj)
    {
        if(hasSpace())
        {
            return (EntityBeanObject) optJSONObject("space", obj);
        }
        return obj;
    }

    public Boolean hasSpace()
    {
        return has("space");
    }

    /**
     * Asset-level depreciation, as opposed to the product-level detail under
     * "product_depreciation".
     */
    public JSONObject getAssetDepreciationDetail(){return optJSONObject("depreciation_detail");}

    public JSONObject fetchAssetDepreciationDetail(JSONObject obj)
    {
        if(hasAssetDepreciationDetail())
        {
            return optJSONObject("depreciation_detail", obj);
        }
        return obj;
    }

    public Boolean hasAssetDepreciationDetail()
    {
        return has("depreciation_detail");
    }

    public JSONObject getProductDepreciationDetail(){return optJSONObject("product_depreciation");}

    public JSONObject fetchProductDepreciationDetail(JSONObject obj)
    {
        if(hasProductDepreciationDetail())
        {
            return optJSONObject("product_depreciation", obj);
        }
        return obj;
    }

    public Boolean hasProductDepreciationDetail()
    {
        return has("product_depreciation");
    }

    /**
     * Flag that fetchDepreciationDetail reads to choose between asset-level and product-level
     * depreciation.
     */
    public Boolean getIsAssetDepreciation(){return optBooleanObject("is_asset_depreciation");}

    public Boolean fetchIsAssetDepreciation(Boolean alt)
    {
        if(hasIsAssetDepreciation())
        {
            return optBooleanObject("is_asset_depreciation", alt);
        }
        return alt;
    }

    public Boolean hasIsAssetDepreciation()
    {
        return has("is_asset_depreciation");
    }

    /**
     * When isValidBoolean accepts the "is_asset_depreciation" flag, the asset-level detail is
     * read; otherwise the product-level one. Both branches share the obj default, and the result
     * is cast to AssetDepreciationBean, so the stored object, or obj when it is returned, must be
     * an instance of it or null.
     */
    public AssetDepreciationBean fetchDepreciationDetail(JSONObject obj)
    {
        Boolean isAssetDepreciation = getIsAssetDepreciation();
        if(CommonUtil.isValidBoolean(isAssetDepreciation))
        {
            return (AssetDepreciationBean) fetchAssetDepreciationDetail(obj);
        }
        else {
            return (AssetDepreciationBean) fetchProductDepreciationDetail(obj);
        }
    }

    /**
     * Network fields are stored as plain strings with no parsing or validation.
     */
    public void setPrimaryIP(String primaryIP)
    {
        put("primary_ip",primaryIP);
    }
    public void setIPAddresses(String ipAddresses){
        put("ip_addresses",ipAddresses);
    }

    public void setMacAddresses(String macAddresses){
        put("mac_addresses",macAddresses);
    }

    /**
     * The adapters are held as a JSON array under "network_adapters".
     */
    public JSONArray getNetworkInfo()
    {
        return optJSONArray("network_adapters");
    }

    /**
     * Returns the stored array when present, else arr, which is also the default for optJSONArray.
     */
    public JSONArray fetchNetworkInfo(JSONArray arr)
    {
        if(hasNetworkInfo())
        {
            return optJSONArray("network_adapters", arr);
        }
        return arr;
    }

    public Boolean hasNetworkInfo()
    {
        return has("network_adapters");
    }

    public void setNetworkInfo(JSONArray networkInfo)
    {
        put("network_adapters",networkInfo);
    }

    public void setLastScanHistoryDescription(String historyDescription){
        put("last_scan_history_description",historyDescription);
    }

    /**
     * Writes only when isValidString accepts the description.
     */
    public void setNotNullLastScanHistoryDescription(String historyDescription){
        if(CommonUtil.isValidString(historyDescription))
        {
            put("last_scan_history_description",historyDescription);
        }
    }

    /**
     * Scan times go through the inherited setDateTimeValue, like the Long date setters above.
     */
    public void setLastScanTime(Long time)
    {
        setDateTimeValue("last_scan_time",time);
    }

    /**
     * Each setNotNull* scan-time setter writes only when isValidLong accepts the time, so a
     * rejected value leaves the earlier time.
     */
    public void setNotNullLastScanTime(Long time)
    {
        if(CommonUtil.isValidLong(time))
        {
            setDateTimeValue("last_scan_time",time);
        }
    }

    public void setLastScanSuccessTime(Long time)
    {
        setDateTimeValue("last_scan_success_time",time);
    }

    public void setNotNullLastScanSuccessTime(Long time)
    {
        if(CommonUtil.isValidLong(time))
        {
            setDateTimeValue("last_scan_success_time",time);
        }
    }

    public void setLastScanFailureTime(Long time)
    {
        setDateTimeValue("last_scan_failure_time",time);
    }

    public void setNotNullLastScanFailureTime(Long time)
    {
        if(CommonUtil.isValidLong(time))
        {
            setDateTimeValue("last_scan_failure_time",time);
        }
    }

    /**
     * Scan data-source, status, status-code and trigger setters each store an EntityBeanObject as
     * given; their setNotNull* twins require isValidEntityBeanObject.
     */
    public void setLastScanDataSourceInfo(EntityBeanObject scanDataSourceInfo)
    {
        put("last_scan_datasource_info",scanDataSourceInfo);
    }

    public void setNotNullLastScanDataSourceInfo(EntityBeanObject scanDataSourceInfo)
    {
        if(CommonUtil.isValidEntityBeanObject(scanDataSourceInfo))
        {
            put("last_scan_datasource_info",scanDataSourceInfo);
        }
    }

    public void setLastScanStatus(EntityBeanObject status)
    {
        put("last_scan_status",status);
    }

    public void setNotNullLastScanStatus(EntityBeanObject status)
    {
        if(CommonUtil.isValidEntityBeanObject(status))
        {
            put("last_scan_status",status);
        }
    }

    public void setLastScanStatusCode(EntityBeanObject statusCode)
    {
        put("last_scan_status_code",statusCode);
    }

    public void setNotNullLastScanStatusCode(EntityBeanObject statusCode)
    {
        if(CommonUtil.isValidEntityBeanObject(statusCode))
        {
            put("last_scan_status_code",statusCode);
        }
    }

    public void setLastScanTriggeredBy(EntityBeanObject scanTriggeredBy)
    {
        put("last_scan_triggered_by",scanTriggeredBy);
    }

    public void setNotNullLastScanTriggeredBy(EntityBeanObject scanTriggeredBy)
    {
        if(CommonUtil.isValidEntityBeanObject(scanTriggeredBy))
        {
            put("last_scan_triggered_by",scanTriggeredBy);
        }
    }

    /**
     * Success-specific scan details live under separate "last_scan_success_*" keys from the
     * general last-scan ones.
     */
    public void setLastScanSuccessDataSourceInfo(EntityBeanObject scanDataSourceInfo)
    {
        put("last_scan_success_datasource_info",scanDataSourceInfo);
    }

    public void setNotNullLastScanSuccessDataSourceInfo(EntityBeanObject scanDataSourceInfo)
    {
        if(CommonUtil.isValidEntityBeanObject(scanDataSourceInfo))
        {
            put("last_scan_success_datasource_info",scanDataSourceInfo);
        }
    }

    public void setLastScanSuccessTriggeredBy(EntityBeanObject scanTriggeredBy)
    {
        put("last_scan_success_triggered_by",scanTriggeredBy);
    }

    public void setNotNullLastScanSuccessTriggeredBy(EntityBeanObject scanTriggeredBy)
    {
        if(CommonUtil.isValidEntityBeanObject(scanTriggeredBy))
        {
            put("last_scan_success_triggered_by",scanTriggeredBy);
        }
    }

    /**
     * Checks the "product" key directly rather than through a has* helper; the stored object is
     * cast to ProductBean.
     */
    public ProductBean fetchProduct(ProductBean optProductBean)
    {
        if(has("product")){
            return (ProductBean) optJSONObject("product", optProductBean);
        }
        return optProductBean;
    }

    public ProductBean getProduct()
    {
        return (ProductBean) optJSONObject("product");
    }

    /**
     * Presence-guarded product lookup; the product bean's own fetchID receives alt.
     */
    public Long fetchProductID(Long alt)
    {
        ProductBean productBeanObject = fetchProduct(null);
        if(CommonUtil.isValid(productBeanObject))
        {
            return productBeanObject.fetchID(alt);
        }
        return alt;
    }

    /**
     * Uses the looser CommonUtil.isValid before getId, unlike getModuleID and getAssetTypeID,
     * which require isValidEntityBeanObject.
     */
    public Long getProductID()
    {
        ProductBean productBeanObject = getProduct();
        if(CommonUtil.isValid(productBeanObject))
        {
            return productBeanObject.getId();
        }
        return null;
    }

    /**
     * Invalid ids are ignored, and placeholder failures are logged and swallowed, so despite the
     * throws clause the old product stays without an error reaching the caller.
     */
    public void setProductID(Long productID) throws Exception{

        if(CommonUtil.isValidLong(productID))
        {
            try {
                put("product",EntityBeanUtil.getTempObject("product",productID));
            }
            catch (Exception ex){
                LOGGER.log(Level.SEVERE,ex.getMessage());
            }
        }
    }

    /**
     * Asks the product bean's fetchName with alt, so that bean decides any fallback for a missing
     * name.
     */
    public String fetchProductName(String alt)
    {
        ProductBean productBeanObject = fetchProduct(null);
        if(CommonUtil.isValid(productBeanObject))
        {
            return productBeanObject.fetchName(alt);
        }
        return alt;
    }

    public String getProductName()
    {
        ProductBean productBeanObject = getProduct();
        if(CommonUtil.isValid(productBeanObject))
        {
            return productBeanObject.getName();
        }
        return null;
    }

    /**
     * Two levels: the product, then its product type id through the product bean's
     * fetchProductTypeID, with alt at both.
     */
    public Long fetchProductTypeIDOfProduct(Long alt){

        ProductBean productBeanObject = fetchProduct(null);
        if(CommonUtil.isValid(productBeanObject))
        {
            return productBeanObject.fetchProductTypeID(alt);
        }
        return alt;
    }

    /**
     * Reads the product with getProduct, with no presence check; a product rejected by isValid
     * gives null.
     */
    public Long getProductTypeIDOfProduct()
    {
        ProductBean productBeanObject = getProduct();
        if(CommonUtil.isValid(productBeanObject))
        {
            return productBeanObject.getProductTypeID();
        }
        return null;
    }

    /**
     * The association-change flag is stored under "has_changed".
     */
    public Boolean getAssociationChange()
    {
        return optBooleanObject("has_changed");
    }
    /**
     * Returns the stored flag when the key is present, else alt.
     */
    public Boolean fetchAssociationChange(Boolean alt)
    {
        if(hasAssociationChange())
        {
            return optBooleanObject("has_changed", alt);
        }
        return alt;
    }
    public Boolean hasAssociationChange()
    {
        return has("has_changed");
    }

    public void setAssociationChange(Boolean hasChanged)
    {
        put("has_changed", hasChanged);
    }

    /**
     * Account reference held as a generic EntityBeanObject; getAccountID extracts its id through
     * the inherited getIDForRefEntity.
     */
    public EntityBeanObject getAccount() {
        return (EntityBeanObject) optJSONObject("account");
    }

    public Long getAccountID(){
        return getIDForRefEntity(getAccount());
    }
}
