/*
 * Validates role associations before they are saved. For support_group_role_association it
 * resolves the support group by id, by name and site, or from the parent record. Non-admins are
 * limited to non-deleted groups within their permitted sites. The user is then resolved by id or
 * name, and the group and user must pass TechSiteMappingUtil.validateGroupTech. For
 * site_role_association, a site id of -1 is removed before reference ids are filled. Site and
 * region associations skip the internal field check entirely.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RoleAssociationValidator extends DefaultEntityValidator {
    private static final Logger LOGGER = Logger.getLogger(RoleAssociationValidator.class.getName());

    public RoleAssociationValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
        try {
            // The inherited validation runs first, so its failures take precedence over the
            // support group checks.
            super.validateAndPreProcess(oldBean, newBean);
            if(entity.getName().equals("support_group_role_association")) {
                // -1 marks the group as unresolved. The parent id is used only when the bean has
                // no support_group, and it may be null, which the checks below also treat as
                // unresolved.
                Long qid = -1l;
                String qName = "";
                JSONObject qJson = null;
                if(newBean.has("support_group")) {
                    qJson = newBean.getJSONObject("support_group");
                }
                else {
                	qid = newBean.getParentInfo().getParentId();
                }

                // Resolve the support group by id, or by name within its site
                if (qid == -1l && qJson != null) {
                    if(qJson.has("id")) {
                        qid = qJson.getLong("id");
                    } else {
                        // getString throws when support_group has neither id nor name.
                        qName = qJson.getString("name");
                        Long siteId = null;
                        // Without a site, a null site id is passed to getQueueID. A site object
                        // with neither id nor name also leaves it null.
                        if (qJson.has("site")) {
                            JSONObject siteJson = qJson.getJSONObject("site");
                            if (siteJson.has("id")) {
                                siteId = siteJson.getLong("id");
                            } else if (siteJson.has("name")) {
                                siteId = AssetUtil.getInstance().getSiteId(siteJson.getString("name"));
                            }
                        }
                        qid = RoleAssociationUtil.getInstance().getQueueID(qName, siteId);
                    }
                }

                // Non-admins may only use support groups within their permitted sites
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && (qid != null && qid != -1l)) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
                    // The query counts rows matching the group id, the user's site restriction and
                    // ISDELETED false. A count of zero means the group is not visible to this
                    // user, and the request fails with 4001.
                    Column countColumn = Column.getColumn("QueueDefinition", "QUEUEID").count();
                    query.addSelectColumn(countColumn);
                    Criteria queueCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), qid, QueryConstants.EQUAL);
                    queueCrit = queueCrit.and(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("QueueDefinition", "SITEID"));
                    queueCrit = queueCrit.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
                    query.setCriteria(queueCrit);
                    Long count = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
                    if(count == 0l) {
                        throw new SDPAPIException(4001, "support_group");
                    }
                }

                // getJSONObject throws when the bean has no user object.
                JSONObject userJson = newBean.getJSONObject("user");
                Long userId = -1l;

                // A user object with neither id nor name keeps -1 and is rejected below.
                if(userJson.has("id")) {
                    userId = userJson.getLong("id");
                }else if(userJson.has("name")){
                    userId = ServiceDeskUtil.getInstance().getUserID(userJson.getString("name"));
                }

				// An unresolved group, an unresolved user, or a pair that fails validateGroupTech
				// are all reported as an invalid "USER" with 4001.
				if(qid == null || qid == -1l || userId == -1l || !TechSiteMappingUtil.getInstance().validateGroupTech(qid, userId)) {
                    LOGGER.log(Level.SEVERE, "Invalid user provided in input data");
                    throw new SDPAPIException(4001, "USER");
                }
            }
        }
        catch(SDPAPIException sdpApiEx) {
            throw sdpApiEx;
        }
        catch(Exception e) {
            throw e;
        }
    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // This runs before the inherited call, so the inherited id filling sees the bean without a
        // site that has id -1.
        if(apiRequest.entity.getName().equals("site_role_association")) {
            // A site id of -1 stands for no site
            if(newBean.has("site") && newBean.getEntityBeanObject("site") != null) {
                EntityBeanObject siteJSON = newBean.getEntityBeanObject("site");
                if(siteJSON.has("id") && siteJSON.getLong("id") == -1l) {
                    newBean.remove("site");
                }
            }
        }
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
    }

    @Override
    protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
        // The request comes from APIContext because this override receives no APIRequest. Other
        // entities use the four-argument check, which also takes the request's import flag.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest.entity.getName().equals("site_role_association") || apiRequest.entity.getName().equals("region_role_association")) {
            return true;
        }
        return doInternalFieldCheck(field, oper, apiRequest.requestPolicy.isImport, currentBean);
    }
}
