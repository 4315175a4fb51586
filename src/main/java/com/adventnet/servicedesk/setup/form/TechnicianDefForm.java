/*
 * Extends the requester form with technician fields such as a login flag, an admin flag, a user
 * domain, a move value and role lists. They are held as strings or string arrays and read through
 * plain accessors, and fields without accessors are not reachable from outside.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.logging.Logger;

public class TechnicianDefForm extends RequesterDefForm{

	private String provideLogin=null;

	private String isAdmin=null;

	private String tomove=null;

	private  String availableRoles[] = null;

	private  String assignedRoles[] = null;

    private static Logger logger=Logger.getLogger(TechnicianDefForm.class.getName());
    
    private String userDomain = null;
    private String dcRole = null;
    private String isEnableDCLogin = null;

	public void setUserDomain(String userDomain) {
		this.userDomain = userDomain;
	}
	
	public String getUserDomain() {
		return userDomain;
	}
	
	public void setProvideLogin(String provideLogin){
		this.provideLogin = provideLogin;
	}

	public String getProvideLogin(){
		return provideLogin;
	}

	public void setIsAdmin(String isAdmin){
		this.isAdmin = isAdmin;
	}

	public String getIsAdmin(){
		return isAdmin;
	}

	public String[] getAvailableRoles(){
		return availableRoles;
	}
	
	public String[] getAssignedRoles(){
		return assignedRoles;
	}
	
	/**
	 * Keeps the caller's array reference without copying it, so later changes to that array's
	 * elements are seen through getAssignedRoles.
	 */
	public void setAssignedRoles(String[] assignedRoles){
		this.assignedRoles=assignedRoles;
	}


	public void setToMove(String tomove){
		this.tomove = tomove;
	}

	public String  getToMove(){
		return tomove;
	}
		
        public String getExtension(){
		return extension;
	}

	private String extension = null;
}
