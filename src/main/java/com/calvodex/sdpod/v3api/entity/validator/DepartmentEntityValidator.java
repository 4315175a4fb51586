/*
 * Validates department saves by rejecting a blank name and carrying existing role-association ids
 * over to incoming associations with the same org role. In an MDH setup it also blocks users
 * without SDOrgAdmin from editing a fixed set of fields, plus those DepartmentDOUtil lists. All
 * other checks come from DefaultEntityValidator, called after the name and role steps.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DepartmentDOUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentEntityValidator extends DefaultEntityValidator {
    public DepartmentEntityValidator(Entity entity) {
        super(entity);
    }

    /**
     * Shared across instances and filled lazily by getESMFieldsList on the first call that finds
     * it empty.
     */
    private static ArrayList<String> esmFieldsList=new ArrayList<>();

    private static ArrayList<String> getESMFieldsList(){
        if(esmFieldsList.size()==0) {
            esmFieldsList.add("name");
            esmFieldsList.add("site");
            esmFieldsList.add("role_associations");
            esmFieldsList.add("description");
            esmFieldsList.add("department_head");
            esmFieldsList.add("deleted");
        }
        return esmFieldsList;
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        String name = newBean.getString("name");
        // A name made only of spaces trims to "" and is rejected with 4001.
        if(name.trim()==null||"".equals(name.trim())) {
            throw new SDPAPIException("Empty Name is not acceptable", 4001);
        }else{
            // Ids are copied only when both the old and new beans have non-empty
            // role_associations, that is, on updates.
            if(newBean.has("role_associations")&&newBean.getJSONArray("role_associations").length()>0&&oldBean!=null&&oldBean.has("role_associations")&&oldBean.getJSONArray("role_associations").length()>0){
                JSONArray oldrole= oldBean.getJSONArray("role_associations");
                JSONArray newrole= newBean.getJSONArray("role_associations");
                // For each old association, every new entry with the same org_role id and a user
                // id receives the old entry's id. For example, old [{id:7, org_role:{id:3}}] and
                // new [{org_role:{id:3}, user:{id:9}}] give the new entry id 7. If several old
                // entries share a role, the last one wins. New entries without an org_role id are
                // left alone.
                for(int i=0;i<oldrole.length();i++) {
                    JSONObject role = oldrole.getJSONObject(i);
                    Object odlroleId=(role.getJSONObject("org_role").get("id"));
                    int j=0;
                    for( j=0;j<newrole.length();j++) {
                        JSONObject nRole = newrole.getJSONObject(j);
                        if(!nRole.has("org_role")||!nRole.getJSONObject("org_role").has("id")){
                            continue;
                        }
                        if((nRole.getJSONObject("org_role").get("id").equals(odlroleId))&&nRole.has("user")&&nRole.getJSONObject("user").has("id")){
                            newBean.getJSONArray("role_associations").getJSONObject(j).put("id",role.get("id"));
                        }
                    }
                }
            }
            super.validateAndPreProcess(oldBean, newBean);
        }
    }

    @Override
    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, boolean isImport, EntityBeanObject currentBean) throws Exception {
        // The base check runs first and its result is returned unchanged; the extra rules below
        // can only throw.
        boolean toReturn=super.doNonEditableCheck(field,oper,diff,isImport,currentBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The restriction applies only in an MDH setup, for callers outside SDOrgAdmin, and only
        // on edits where a diff exists. A field in either list fails with 4009 naming that field.
        if(MDHSettings.getInstance().isMDHSetup() && !apiRequest.isUserInRole("SDOrgAdmin") && diff != null) {
            String fieldName=field.getName();
            if(getESMFieldsList().contains(fieldName)){
                throw new SDPAPIException("Uneditable field: " + fieldName + " given in input", 4009);
            }
            ArrayList<String> nonEditableFields=DepartmentDOUtil.getInstance().getDepartmentESMAPIFields();
            if(nonEditableFields.contains(fieldName)){
                throw new SDPAPIException("Uneditable field: " + fieldName + " given in input", 4009);
            }
        }
        return toReturn;
    }
}
