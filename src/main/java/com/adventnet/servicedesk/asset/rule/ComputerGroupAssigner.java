/*
 * Resolves computer-group names and chassis ids for asset rules. getComputerGroupBasedOnId reads a
 * static in-memory map, while getIdBasedOnChassisTypeInString queries the ChassisTypes table on
 * every call.
 */
package com.adventnet.servicedesk.asset.rule;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComputerGroupAssigner {

    private static final Logger LOGGER  = Logger.getLogger(ComputerGroupAssigner.class.getName());


    public static final Long CHASSIS_LOWER_LIMIT = 1L;
    public static final Long CHASSIS_UPPER_LIMIT = 36L;
    public static final Long UNKNOWN_CHASSIS_TYPE = 2L;

    private static HashMap<Long, Long> chassisTypeVsComputerGroup = new HashMap<>();
    private static HashMap<Long , String > computerGroupMap = new HashMap<Long, String>();

    public static final String LAPTOP = "Laptop";
    public static final String DESKTOP = "Desktop";
    public static final String TABLET = "Tablet";
    public static final String OTHERS = "Others";

    /**
     * This method fetches the computer group based on the given group id
     * @param assigncgroup
     * @return String           name of the comp'grp
     * @throws Exception
     */
    public static String getComputerGroupBasedOnId(Long assigncgroup) throws Exception {

        return computerGroupMap.get(assigncgroup);
    }

    /**
     * Returns the WMIWINDOWSCHASSISID of the first ChassisTypes row whose NAME matches the trimmed
     * input, as a decimal string. It returns null, after a SEVERE log, when no row matches. A null
     * argument throws NullPointerException at trim.
     */
    public static String getIdBasedOnChassisTypeInString(String chassisType) throws Exception {

        DataObject dataObject = DataAccessUtil.getInstance().get("ChassisTypes", new Criteria(Column.getColumn("ChassisTypes", "NAME"), chassisType.trim(), QueryConstants.EQUAL, Boolean.FALSE));
        if(dataObject.isEmpty()){
            LOGGER.log(Level.SEVERE, "Chassis id not present for chassisType: {0} ! Returning null", new Object[]{chassisType});
            return null;
        }
        // Only the first matching row is used, so duplicate names resolve to whichever row the
        // DataObject lists first.
        return Long.toString((Long)dataObject.getFirstValue("ChassisTypes","WMIWINDOWSCHASSISID"));

    }

}
