/*
 * A request is built by getInstance for an in-process call or by addSubRequest for work nested in
 * another request, and it gets a response from the start. It may queue writes to run before its
 * own, and it brackets its work in a transaction that beginTxn, commitTxn and endTxn manage
 * together through txnStarted and beginNewTxn. Callers run beginTxn, then commitTxn on success,
 * and endTxn afterwards, which rolls back only what was not committed. Sub-requests copy the
 * parent's user, path and policy and join its transaction instead of beginning one.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.QEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * One API call, from a client over HTTP or made in process: the operation on an entity (and id, or
 * ids), the parent it is reached through, a convenience operation, its input, the user, the policy
 * it runs under, and, once served, its response and result. Transient values carry flags between
 * the caller, the handler, the validator and the listeners.
 */
public class APIRequest
{
	public EntityOperation operation;
	public Entity entity;
	public Long entityId;
	public InputData inputData;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public EntityOrRelationshipResponse er;
	public APIResult result;
	public Long userId;
	public AuthInfo authInfo;
	/**
	 * Each request has its own policy object; addSubRequest copies chosen fields into the
	 * sub-request's own policy rather than sharing this one.
	 */
	public APIRequestPolicy requestPolicy = new APIRequestPolicy();
	public String reqPath;
	public String firstTokenInPath;
	/**
	 * True lets beginTxn open a transaction of its own; addSubRequest sets it false, and beginTxn
	 * turns it false once the request has begun or joined one.
	 */
	public boolean beginNewTxn = true;
	public List<QEvent> qEvents = new ArrayList<>();

	private final Map<String, Object> transientValues = new HashMap<>();
	public List<SubApiRequest> subRequest = new ArrayList<>();
	/**
	 * Holds only Criteria, DeleteQuery or UpdateQuery, because the three addToPreDBOperations
	 * overloads are the only writers; runPreDBOperations dispatches on that type.
	 */
	private final List<Object> preDBOperations = new ArrayList<>();
	private com.calvodex.sdpod.v3api.interfaces.ApiCredential credential;
	/**
	 * True only from a beginTxn that called tm.begin until the next commitTxn or endTxn.
	 */
	private boolean txnStarted;

	/**
	 * A request made while serving another one (for example the records of a field of the parent).
	 */
	public static class SubApiRequest extends APIRequest
	{
		private final APIRequest parentRequest;

		/**
		 * Package-private, so in this code only addSubRequest builds one.
		 */
		SubApiRequest(APIRequest parentRequest)
		{
			this.parentRequest = parentRequest;
		}

		public APIRequest getParentRequest()
		{
			return parentRequest;
		}
	}

	protected APIRequest()
	{
	}

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipAuthorization, EntityOperation operation)
	{
		return getInstance(inputData, navigationInfo, skipAuthorization, operation, false, null);
	}

	/**
	 * An in-process request. userId null: the user of the current API request or thread.
	 */
	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean skipAuthorization, EntityOperation operation, boolean isImport, Long userId)
	{
		APIRequest request = new APIRequest();
		request.inputData = inputData;
		request.navigationInfo = navigationInfo;
		request.operation = operation;
		if (inputData != null)
		{
			request.entity = inputData.getEntity();
			request.entityId = inputData.getEntityId();
		}
		request.requestPolicy.skipAuthorization = skipAuthorization;
		request.requestPolicy.isImport = isImport;
		// The user comes from the explicit id, else from APIContext (the current request's user,
		// then the thread's), and last from ServiceDeskUtil.
		request.userId = userId != null ? userId : APIContext.getLoggedInUserId();
		if (request.userId == null)
		{
			request.userId = ServiceDeskUtil.getInstance().getUserId();
		}
		if (request.entity != null)
		{
			// For an entity reached under a parent, the path starts with the parent's plural name;
			// otherwise it starts with the entity's own plural name.
			request.firstTokenInPath = navigationInfo != null && navigationInfo.getParentEntity() != null ? navigationInfo.getParentEntity().getPluralName() : request.entity.getPluralName();
			request.reqPath = request.firstTokenInPath;
		}
		// Runs last so that the response name is taken from the entity, id and operation set
		// above.
		request.prepareResponse();
		return request;
	}

	/**
	 * Gives the request its response from the start, named as the request now stands; a response
	 * that a handler has already filled (data or messages) is kept.
	 */
	public void prepareResponse()
	{
		// A response is rebuilt only if it is missing, or has no data, no messages and no result
		// yet, so calling this again after changing fields renames an untouched response.
		if (er == null || (er.getData() == null && er.getMessages().isEmpty() && result == null))
		{
			er = new EntityOrRelationshipResponse(getEntityOrRelationshipName(), isBulkOperation());
			if (entity != null && convenienceOperationName == null)
			{
				// Responses of a convenience operation get no record name.
				er.setRecordName(entity.getName());
			}
		}
	}

	/**
	 * A request on the records of a field of this one (for example deleting the records a deleted
	 * record refers to); it runs in this request's transaction.
	 */
	public APIRequest addSubRequest(Field field, InputData data, boolean skipAuthorization)
	{
		SubApiRequest sub = new SubApiRequest(this);
		sub.operation = operation;
		sub.inputData = data;
		sub.entity = data.getEntity();
		sub.entityId = data.getEntityId();
		// The sub-request's navigation records this request's entity and id as its parent, the
		// field it goes through, and this request's navigation as the outer chain.
		sub.navigationInfo = new NavigationInfo(entity, entityId, field, navigationInfo);
		sub.userId = userId;
		// Authorization is skipped if either the caller asks for it or the parent already skips
		// it, so a sub-request never checks what its parent skipped.
		sub.requestPolicy.skipAuthorization = skipAuthorization || requestPolicy.skipAuthorization;
		// Always internal: isInternalCall is true and the client checks are false for every
		// sub-request.
		sub.requestPolicy.fromClient = false;
		sub.requestPolicy.isImport = requestPolicy.isImport;
		sub.requestPolicy.requestSource = requestPolicy.requestSource;
		sub.reqPath = reqPath;
		sub.firstTokenInPath = firstTokenInPath;
		// With this false, beginTxn only marks the sub-request as joined, and commitTxn and endTxn
		// do nothing for it.
		sub.beginNewTxn = false;
		sub.prepareResponse();
		subRequest.add(sub);
		return sub;
	}

	/**
	 * A delete (by criteria or query) or update to run in the request's transaction just before its
	 * own write.
	 */
	public void addToPreDBOperations(Criteria deleteCriteria)
	{
		preDBOperations.add(deleteCriteria);
	}

	public void addToPreDBOperations(DeleteQuery deleteQuery)
	{
		preDBOperations.add(deleteQuery);
	}

	public void addToPreDBOperations(UpdateQuery updateQuery)
	{
		preDBOperations.add(updateQuery);
	}

	/**
	 * Runs (and clears) the queued pre-write operations.
	 */
	public void runPreDBOperations() throws Exception
	{
		// Runs in the order queued; if one throws, the later ones do not run and the queue is not
		// cleared.
		for (Object op : preDBOperations)
		{
			if (op instanceof Criteria)
			{
				DataAccess.delete((Criteria) op);
			}
			else if (op instanceof DeleteQuery)
			{
				DataAccess.delete((DeleteQuery) op);
			}
			else
			{
				// Anything that is neither a Criteria nor a DeleteQuery is taken to be an
				// UpdateQuery.
				DataAccess.update((UpdateQuery) op);
			}
		}
		// Cleared so that a second call does not run the same operations twice.
		preDBOperations.clear();
	}

	public void setCredential(com.calvodex.sdpod.v3api.interfaces.ApiCredential credential)
	{
		this.credential = credential;
		// A null credential, or one without a user, leaves userId as it was.
		if (credential != null && credential.getUserId() != null)
		{
			this.userId = credential.getUserId();
		}
	}

	public com.calvodex.sdpod.v3api.interfaces.ApiCredential getCredential()
	{
		return credential;
	}

	public Object getTransientValue(String key)
	{
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value)
	{
		transientValues.put(key, value);
	}

	public void setResult(APIResult result)
	{
		this.result = result;
		// A result without its own response keeps the one already prepared.
		if (result != null && result.er != null)
		{
			this.er = result.er;
		}
	}

	public boolean isSubRequest()
	{
		return this instanceof SubApiRequest;
	}

	public boolean isInternalCall()
	{
		// Any request not from a client counts as internal, whatever its requestSource.
		return !requestPolicy.fromClient;
	}

	public boolean isFromWebClient()
	{
		return requestPolicy.fromClient && requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.WEB_CLIENT;
	}

	public boolean isFromMobileClient()
	{
		return requestPolicy.fromClient && requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.MOBILE_CLIENT;
	}

	public boolean isExternalCall()
	{
		return requestPolicy.fromClient && requestPolicy.requestSource == APIRequestPolicy.RequestSourceEnum.EXTERNAL_CLIENT;
	}

	/**
	 * True when the request carries several records or ids.
	 */
	public boolean isBulkOperation()
	{
		if (inputData == null)
		{
			return false;
		}
		Long[] ids = inputData.getEntityIDs();
		// Two or more ids make a bulk request; a single id, or a single bean, does not.
		if (ids != null && ids.length > 1)
		{
			return true;
		}
		return inputData.getBeanObjectArrayInInput() != null && inputData.getBeanObjectArrayInInput().length > 1;
	}

	/**
	 * The name the response is given: the convenience operation, else the field of the parent the
	 * request came through, else the entity's plural name for a list or bulk request and its name
	 * otherwise.
	 */
	public String getEntityOrRelationshipName()
	{
		if (convenienceOperationName != null)
		{
			return convenienceOperationName;
		}
		if (entity == null)
		{
			// Without an entity, the name is the reference field's name, or null if there is none.
			return navigationInfo != null && navigationInfo.getRefField() != null ? navigationInfo.getRefField().getName() : null;
		}
		// A GET with no id names the response with the plural (a list); a GET with an id uses the
		// singular; an update carrying three ids uses the plural.
		if ((operation == EntityOperation.GET && entityId == null) || isBulkOperation())
		{
			return entity.getPluralName();
		}
		return entity.getName();
	}

	public boolean isUserInRole(String role)
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
	}

	/**
	 * Begins a transaction for this request unless it is told to join its caller's
	 * (beginNewTxn false) or one is already active on the thread. While it is open, beginNewTxn
	 * is false: the listeners of the request work in it rather than begin their own.
	 */
	public void beginTxn() throws Exception
	{
		TransactionManager tm = DataAccess.getTransactionManager();
		// Does not begin when a transaction is already active on the thread, for example one
		// opened by the caller; the request then only joins it.
		if (beginNewTxn && !txnStarted && tm.getStatus() == Status.STATUS_NO_TRANSACTION)
		{
			tm.begin();
			txnStarted = true;
			beginNewTxn = false;
		}
		else if (!txnStarted)
		{
			// joined the caller's transaction: the listeners work in it too
			beginNewTxn = false;
		}
	}

	public void commitTxn() throws Exception
	{
		if (txnStarted)
		{
			// The flags are reset before the commit, so a following endTxn finds nothing to roll
			// back and the request could begin a transaction again.
			txnStarted = false;
			beginNewTxn = true;
			DataAccess.getTransactionManager().commit();
		}
	}

	/**
	 * Rolls back the transaction this request began if it was not committed.
	 */
	public void endTxn()
	{
		if (txnStarted)
		{
			txnStarted = false;
			beginNewTxn = true;
			try
			{
				// A failed rollback is logged and not rethrown, so endTxn never throws and can sit
				// in a finally block.
				DataAccess.getTransactionManager().rollback();
			}
			catch (Exception e)
			{
				java.util.logging.Logger.getLogger(APIRequest.class.getName()).log(java.util.logging.Level.SEVERE, "Rollback failed", e);
			}
		}
	}
}
