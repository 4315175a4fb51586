/*
 * Holds the four String properties of an item search, an item list, two elements and a criteria
 * string, each kept exactly as set and null until then.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public final class SearchItemForm extends ActionForm{

        private String itemList = null;

        public String getItemList(){
            return this.itemList;
        }

        public void setItemList(String itemList){
            this.itemList = itemList;
        }

        private String element1 = null;

        public String getElement1(){
            return this.element1;    
        }

        public void setElement1(String element1){
            this.element1 = element1;
        }

        private String element2 = null;

        public String getElement2(){
            return this.element2;    
        }

        public void setElement2(String element2){
            this.element2 = element2;
        }

        /**
         * criteria gets no check against element1 or element2; the form keeps the three
         * independent and does not relate them.
         */
        private String criteria = null;

        public String getCriteria(){
            return this.criteria;
        }

        public void setCriteria(String criteria){
            this.criteria = criteria;
        }
}
