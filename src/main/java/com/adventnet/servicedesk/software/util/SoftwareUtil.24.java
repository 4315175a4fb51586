package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.framework.repository.Repository;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareUtil extends Repository {

    private static Logger logger = Logger.getLogger(SoftwareUtil.class.getName());

    public boolean deleteSoftwareForWs(Long[] workstationIds, Long softwareId)
    {
        // Null or empty input returns false without querying.
        if(workstationIds !=null && softwareId !=null && workstationIds.length != 0) {
           try
           {
               List<Long> swInfoIdList = new ArrayList<Long>();
               // 8 = IN, 0 = EQUAL comparators
               Criteria wsIdCri = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),workstationIds,8);
               Criteria swIdCri = new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREID"), softwareId, 0);
               Iterator itr = ResourcesUtil.getInstance().get("SoftwareInfo",wsIdCri.and(swIdCri)).get("SoftwareInfo","SOFTWAREINFOID");
               while(itr.hasNext())
               {
                   swInfoIdList.add((Long) itr.next());
               }
               // The SOFTWAREINFOID lookup runs before the transaction begins, so only the delete
               // runs inside it. Any failure rolls back and returns false.
               ResourcesUtil.getInstance().getUserTransaction().begin();

               // removes the software installations of the given workstations
               SoftwareAPIUtil.getInstance().deleteSoftwareInstallations(softwareId, workstationIds, swInfoIdList.toArray(new Long[swInfoIdList.size()]));
               ResourcesUtil.getInstance().getUserTransaction().commit();
                return true;
            }catch(Exception exp)
            {
                AssetUtil.rollback();
                exp.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends ids to deleteInstalledCount in batches of count, with the remainder in a last call;
     * e.g. 7 ids with count 3 gives batches of 3, 3 and 1. A count of zero or less never matches
     * the size, so all ids go in one final call.
     */
    public void deleteSoftwareForWsByCount(List swIdList, int count)throws Exception
    {
        if(swIdList.size() > 0) {
            ArrayList tempSWInfoIds = new ArrayList();
            for(int i=0;i<swIdList.size();i++) {
                tempSWInfoIds.add((Long)swIdList.get(i));
                if(tempSWInfoIds.size() == count) {
                    AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
                    tempSWInfoIds.clear();
                }
            }
            if(tempSWInfoIds.size() > 0)
                AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
        }
    }
    public DataObject getUsersOfSw (Long softwareId, Long[] workstationIds, Long[] userIds) throws Exception {
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getSelectQueryForSW(softwareId);
        if(workstationIds != null) {
            Criteria cri = sq.getCriteria();
            if(cri!=null)
            {
                cri = cri.and(Column.getColumn("SystemInfo","WORKSTATIONID"),workstationIds,8);
            }
            else
            {
                cri = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"),workstationIds,8);
            }
            sq.setCriteria(cri);

        }
        else if(userIds != null) {
            Criteria cri = sq.getCriteria();
            cri = cri.and(new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",0));
            sq.setCriteria(cri);
        }
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE,"Software discovered in workstations : {0}", dObject);
        return dObject;
    }

    public DataObject getSWName(Long[] sw) throws Exception {
        logger.log(Level.FINE,"To get the SW names matching the SW ids");
        String tableName = "SoftwareList";
        Criteria c = null;
        // The ids are ORed into one criteria. An empty array leaves c null when it is passed to
        // get.
        for(int i=0;i<sw.length;i++)
        {
            Criteria tempC = new Criteria(Column.getColumn(tableName, "SOFTWAREID"), sw[i], 0);
            if(c==null)
            {
                c = tempC;
            }
            else
            {
                c = c.or(tempC);
            }
        }
        return DataAccessUtil.getInstance().get(tableName,c);
    }
}
