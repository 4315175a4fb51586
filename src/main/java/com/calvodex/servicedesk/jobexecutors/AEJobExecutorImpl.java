/*
 * Base for scheduled job executors that run a job in the helpdesk and user context captured in the
 * job input. The constructor picks a per-module timeout, which setTimeOutInMilliSeconds holds
 * between 5 seconds and the executor thread timeout. Before a run, preExecute and
 * loadJobInputObjectStore load the helpdesk, the user and the org-admin flag into MDHThreadLocal,
 * rebuild the login credential from the input JSON, and mark jobs whose user fails the access
 * check to be skipped. Failures are written to the system log. deleteJobOnComplete then clears the
 * thread context, fully or only the helpdesk depending on whether loading failed.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobExecutorImpl;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public abstract class AEJobExecutorImpl extends JobExecutorImpl {

	/**
	 * Set only when loadJobInputObjectStore throws. deleteJobOnComplete then removes only the
	 * helpdesk from the thread instead of clearing the whole context.
	 */
	private Boolean isJobExecutionFailed = false;
    private static final Logger LOGGER = Logger.getLogger(AEJobExecutorImpl.class.getName());

	public AEJobExecutorImpl(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
		LOGGER.log(Level.INFO,"Constructor called for job Id: "+ this.jobInfoObject.getJobId());
		try {
			// valueOf throws when the module name matches no JobExecutorEnum constant. The catch
			// then sets the thread timeout, converted from seconds to milliseconds, directly on
			// the parent without the range check.
			setTimeOutInMilliSeconds(JobSchedulerUtil.getJobModuleExecutorTimeOutInMilliSeconds(JobExecutorEnum.valueOf(jobInfoObject.getModuleName())));
		}catch(Exception e){
			e.printStackTrace();
			super.setTimeOutInMilliSeconds(JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds() * 1000);
		}
	}
	
	@Override
	public void preExecute() throws Exception{
		super.preExecute();
        // The thread context is loaded from the job input first, then the stored login becomes the
        // current credential.
        setCurrentHelpDeskIdInThread(jobInfoObject);
		JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
		setUserCredential(jobInputJSONObject);
	}

	public void loadJobInputObjectStore() throws Exception {
		JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
		jobInfoObject.getJobInputObjectStore();
        // The context is loaded from the job input only when the thread lacks a helpdesk or a
        // user.
        if(MDHThreadLocal.getHelpdesk() == null || MDHThreadLocal.getUserId() == null){
            setCurrentHelpDeskIdInThread(jobInfoObject);
        }
        // With both a helpdesk and a user known, the job is skipped unless it is an org-admin
        // operation or the user passes isPortalUser. A credential is restored only when the job is
        // not skipped and none is already set on the thread.
        if (MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getUserId() != null && !MDHThreadLocal.isOrgAdminOperationEnabled() && !MDHUsers.getInstance().isPortalUser(MDHThreadLocal.getUserId())) {
            LOGGER.log(Level.INFO, "JobExecutor: The logged in user :: " + (MDHThreadLocal.getUserId()) + " doesn't have access to the helpdesk :: " + MDHThreadLocal.getHelpdesk());
            LOGGER.log(Level.INFO, "JobExecutor: Hence, not going to proceed with this job with jobId: " + jobInfoObject.getJobId());
            jobInfoObject.setSkipThisJob(Boolean.TRUE);
        } else if (AuthUtil.getUserCredential() == null) {
            setUserCredential(jobInputJSONObject);
		}
	}
	
	public JobInfoObject loadJobInputObjectStore(JobInfoObject jobInfoObject) throws Exception {
        // The caller's helpdesk and user are saved so the finally block restores them, whatever
        // the load did to the thread. A load failure marks the job failed and runs the failure
        // handler instead of rethrowing.
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        Long userId = MDHThreadLocal.getUserId();
        this.jobInfoObject = jobInfoObject;
        try {
            loadJobInputObjectStore();
        } catch(Exception e) {
            isJobExecutionFailed = true;
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "loadJobInputObjectStore failed for jobId: " + this.jobInfoObject.getJobId() + ". Hence will be deleting the same from DB");
            onJobExecutionFailure(e);
        } finally {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            MDHThreadLocal.setUserId(userId);
        }
		return this.jobInfoObject;
	}
	
	@Override
    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception{
		LOGGER.log(Level.SEVERE, "onJobExecutionTimeOut handling for the jobId: "+ jobInfoObject.getJobId());
		super.onJobExecutionTimeOut(toe);
	}
	
	@Override
	public void onJobExecutionFailure(Exception e) throws Exception{
		LOGGER.log(Level.SEVERE, "onJobExecutionFailure handling - deleting the job Id: "+ jobInfoObject.getJobId());
		// If the parent failure handling throws, a shorter message carrying that second exception
		// is used instead. The finally block writes the system log entry in both cases, even with
		// an empty message.
		StringBuilder logMessage = new StringBuilder();
		Long jobId = null;
		try {
			super.onJobExecutionFailure(e);
			logMessage.append("JobExecutionFailure: jobId:").append(jobInfoObject.getJobId()).append("; ErrorMessage: ").append(e).append("; JobInfoObject: ").append(jobInfoObject);
		}catch(Exception ex1) {
			ex1.printStackTrace();
			try {
				logMessage.append("jobId:").append(jobId).append("; ErrorMessage:"+ ex1);
			}catch(Exception ex2) {
				logMessage.append("Error occured in constructing JobExecutionFailure error message for jobId: ").append(jobId);
			}
		}finally {
			ServiceDeskUtil.getInstance().populateSystemLog("JOB_SCHEDULER", getClass().getSimpleName(), logMessage.toString(), "Exeception: "+e, 1, 4);
		}
    }

	/**
	 * Overriding setTimeOutInMilliSeconds() to throw a warning, if the timeOutInMilliSeconds value does not fall in the range
	 * Also, set the timeOutInMilliSeconds to default SDPExecutorThreadTimeoutInSeconds, if the value does not fall in the range of 5 seconds to default SDPExecutorThreadTimeoutInSeconds
	 */
	@Override
	public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds) {
		// Both bounds are inclusive. With a 60-second thread timeout, 3000 or 90000 is replaced by
		// 60000, while 5000 and 30000 pass unchanged.
		if((timeOutInMilliSeconds < 5000 ) || timeOutInMilliSeconds > JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds() * 1000){
			LOGGER.log(Level.WARNING, "timeOutInMilliSeconds="+timeOutInMilliSeconds+" should be between 5 seconds to " + JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds() + " seconds.");
			timeOutInMilliSeconds = JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds() * 1000;
			LOGGER.log(Level.WARNING, "So setting SDPExecutorThreadTimeoutInSeconds: "+timeOutInMilliSeconds);
		}
		super.setTimeOutInMilliSeconds(timeOutInMilliSeconds);
	}

	@Override
	protected void deleteJobOnComplete() throws Exception {
		// Parent cleanup runs first. Errors while clearing the thread context are logged at INFO
		// and not rethrown.
		super.deleteJobOnComplete();
        try{
            if(!isJobExecutionFailed) {
                MDHThreadLocal.remove();
		} else {
                MDHThreadLocal.removeHelpdesk();
            }
		}catch(Exception e){
			LOGGER.log(Level.INFO,"Error while remove helpdeskid from MDHThreadLocal.");
        }
    }
	
    private void setCurrentHelpDeskIdInThread(JobInfoObject jobInfoObject) {
        try {
            JSONObject jobInputJSON = jobInfoObject.getJobInput().toJSONObject();
            // Nothing changes unless the input carries CURRENT_HELPDESKID. The user id stays null
            // when the credential JSON or its LOGIN_USERID is missing, and any error is only
            // logged.
            if(jobInputJSON.has("CURRENT_HELPDESKID")){
                Long helpdeskID = jobInputJSON.getLong("CURRENT_HELPDESKID");
                Long userID = null;
                if (jobInputJSON.has("LOGGED_IN_USER_CREDENTIAL_JSON")) {
                    JSONObject userObj = jobInputJSON.getJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
                    if (userObj.has("LOGIN_USERID")) {
                        userID = userObj.getLong("LOGIN_USERID");
                    }
                }
                // A missing IS_ORG_ADMIN_OPERATION reads as false.
                MDHThreadLocal.setOrgAdminOperation(jobInputJSON.optBoolean("IS_ORG_ADMIN_OPERATION"));
                MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                MDHThreadLocal.setUserId(userID);
            }
        }catch(Exception e){
            LOGGER.log(Level.INFO,"Error while set current helpdeskid in MDHThreadLocal.");
        }
    }

    private void setUserCredential(JSONObject jobInputJSONObject) throws Exception {
        // Does nothing when the credential JSON is absent or JSON null. Otherwise the account is
        // looked up by LOGIN_NAME and LOGIN_DOMAIN, with the domain defaulting to a dash. The
        // user's roles are then added, and the transformed credential becomes the thread's
        // credential.
        if(!jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON")){
            JSONObject credentialJSON = jobInputJSONObject.optJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");

            WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(credentialJSON.optString("LOGIN_NAME"), "AdventNetServiceDesk", credentialJSON.optString("LOGIN_DOMAIN", "-")));
            MDHUsers.getInstance().addRolesForUser(wcr);
            Credential credential = AuthUtil.transform(wcr);
            LOGGER.log(Level.FINE, "preExecute-credential::::" + credential);
            AuthUtil.setUserCredential(credential);
        }
    }
}
