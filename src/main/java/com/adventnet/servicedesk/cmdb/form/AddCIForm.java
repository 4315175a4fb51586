/*
 * Holds the input for adding a CI as a form bean on top of UDFForm. It carries flags for the
 * source of the data, the originating module, a CI history DataObject and a CI type id. Each value
 * is a private field that starts as false or null. Most have getter and setter pairs, but some
 * have only a getter in this class.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.UDFForm;

public class AddCIForm extends UDFForm
	{
		private boolean isDataFromCSVFile = false;
		public void setDataFromCSVFile(boolean isDataFromCSVFile){
			this.isDataFromCSVFile = isDataFromCSVFile;
		}
		public boolean isDataFromCSVFile(){
			return isDataFromCSVFile;
		}
		private boolean isDataFromADImport = false;
		public void setDataFromADImport(boolean isDataFromADImport){
			this.isDataFromADImport = isDataFromADImport;
		}
		public boolean isDataFromADImport(){
			return isDataFromADImport;
		}
		
		private boolean isDataFromAzureADImport = false;
		public void setDataFromAzureADImport(boolean isDataFromAzureADImport){
			this.isDataFromAzureADImport = isDataFromAzureADImport;
		}
		public boolean isDataFromAzureADImport(){
			return isDataFromAzureADImport;
		}
		
		/**
		 * This primitive field is separate from the boxed isDataFromApi field below. The two are
		 * read through different getters and are not kept in step.
		 */
		private boolean isDataFromAPI = false;
		public boolean isDataFromAPI(){
			return isDataFromAPI;
		}
		private boolean isDataFromLDAPImport = false;
		public void setDataFromLDAPImport(boolean isDataFromLDAPImport){
			this.isDataFromLDAPImport = isDataFromLDAPImport;
		}
		public boolean isDataFromLDAPImport(){
			return isDataFromLDAPImport;
		}
		/**
		 * The accessors end in UserAdd while the field does not; both refer to this single flag.
		 */
		private boolean isDataFromDynamicUser = false;
		public void setDataFromDynamicUserAdd(boolean isDataFromDynamicUser){
			this.isDataFromDynamicUser = isDataFromDynamicUser;
		}
		public boolean isDataFromDynamicUserAdd(){
			return isDataFromDynamicUser;
		}
		private boolean isDataFromMailAPI = false;
		public void setDataFromMailAPI(boolean isDataFromMailAPI){
			this.isDataFromMailAPI = isDataFromMailAPI;
		}
		public boolean isDataFromMailAPI(){
			return isDataFromMailAPI;
		}

		private String fromModule = null;
		public void setFromModule(String fromModule) {
			this.fromModule = fromModule;
		}
		public String getFromModule() {
			return this.fromModule;
		}
		/**
		 * The setter stores the DataObject reference as given, without copying it.
		 */
		private DataObject ciHisDetailsDO = null;
		public void setCiHisDetailsDO(DataObject dataObject) {
			this.ciHisDetailsDO = dataObject;
		}
		public DataObject getCiHisDetailsDO() {
			return this.ciHisDetailsDO;
		}
		private Object ciHistoryId = null;
	
		
		public Object getCiHistoryId() {
			return ciHistoryId;
		}
		
		/**
		 * Because the field is boxed, setIsDataFromApi(null) makes the getter return null rather
		 * than false. Unboxing that result would throw NullPointerException.
		 */
		private Boolean isDataFromApi = false;
	
		public void setIsDataFromApi(Boolean isDataFromApi) {
			this.isDataFromApi = isDataFromApi;
		}

		public Boolean getIsDataFromApi() {
			return isDataFromApi;
		}
		/**
		 * The type id is kept as an unparsed String.
		 */
		private String ciTypeId = null;
		public void setCiTypeId(String ciTypeId) {
			this.ciTypeId = ciTypeId;
		}
		public String getCiTypeId() {
			return this.ciTypeId;
		}

		private String space = null;

		public String getSpace() {
			return space;
		}
	}
