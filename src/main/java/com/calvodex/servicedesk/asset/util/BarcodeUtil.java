/*
 * Adds, associates and prints Code 128 asset barcodes, and keeps the tables that record each run.
 * The add methods build asset names from a comma list or a zero-padded numeric sequence. They drop
 * names already used as asset names or barcodes, send the rest to the bulk add API in batches of
 * 100, and save one BarcodeHistory row with a BarcodeHistoryMapping row per barcode. The
 * association methods give barcodes to assets that have none, either from a sequence or from one
 * of the asset's own fields, through the bulk update API. Other methods handle label property
 * CRUD, per-user SVG and HTML output under the web root, the stored next-sequence start, and the
 * history list with search, site filtering and print-later flags.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.sdpod.v3api.utils.ProductTypeEntityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.svg.SVGCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;
import org.w3c.dom.DocumentFragment;

/**
 * Lazily created singleton with no per-request fields, so every call passes its input in a
 * JSONObject and reads the user from ServiceDeskUtil.
 */
public class BarcodeUtil {

    private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.asset.util.BarcodeUtil.class.getName());

    /**
     * Holds the one shared instance once getInstance has run; it stays null until then.
     */
    private static com.calvodex.servicedesk.asset.util.BarcodeUtil util = null;

    /**
     * Synchronized so that two threads calling for the first time cannot each build their own
     * instance; later calls return the cached object.
     */
    public static synchronized com.calvodex.servicedesk.asset.util.BarcodeUtil getInstance() throws Exception {
        if (util == null) {
            util = new com.calvodex.servicedesk.asset.util.BarcodeUtil();
        }
        return util;
    }

    /**
     * Adds one asset per comma-separated barcode and returns counts, failed barcodes, the count
     * limit and the saved history id. The site check and the count limit run before any database
     * work. If either fails, every barcode is reported as failed and nothing is saved. When input
     * is empty, the method returns an empty object with no keys at all.
     */
    public JSONObject addAssetsByManulBarcodes(JSONObject data) throws Exception {
        Long productType = data.getLong("productType");
        Object siteObj = data.get("site");
        String site = siteObj.toString();
        // The client sends "-1" for "no site"; that becomes a null siteId, which is what
        // isUserAllowedForSite and the SITE column use for assets outside any site.
        Long siteId = site != null && !"-1".equals(site) ? new Long(site) : null;
        String barcodes = data.getString("barcodes");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject addedDetails = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        String apiName = ProductTypeEntityUtil.getInstance().getApiName(productType);

        if (barcodes != null && !"".equals(barcodes)) {
            // The raw split keeps empty pieces, so "A1,,A2" gives three entries. barcodesCount
            // counts all three, while the loop below skips the empty one.
            ArrayList<String> assetNames = new ArrayList<>(Arrays.asList(barcodes.split(",")));
            Integer barcodesCount = assetNames.size();

            Integer failureCount = 0;
            Integer successCount = 0;
            JSONArray failureBarcodes = new JSONArray();
            Boolean isCountExceeded = false;
            // Comes from the global config, and is 0 when the parameter is unset, so with no
            // configured limit any non-empty list takes the count-exceeded branch.
            int allowedBarcodesCount = getAllowedCountForBarcodes();

            Boolean isUserAllowedForSite = isUserAllowedForSite(userId, siteId);
            // Without site permission, each barcode gets its own failure entry carrying the
            // permission message, so the client can list them one by one.
            if (!isUserAllowedForSite) {
                // if user does not have permission to add asset in particular site, then return based on count
                failureCount = barcodesCount;
                for (int i = 0; i < barcodesCount; i++) {
                    String barcode = assetNames.get(i);
                    JSONObject failureBarcode = new JSONObject();
                    failureBarcode.put("barcode", barcode);
                    failureBarcode.put("reason", bnd.getString("user.permission.barcode.addasset"));
                    failureBarcodes.put(failureBarcode);
                }
            } else if (allowedBarcodesCount < barcodesCount) {
                failureCount = barcodesCount;
                isCountExceeded = true;
            } else {
                // The history row and its mapping rows are collected in one in-memory DataObject
                // and persisted together at the end. Mapping rows copy historyRow's HISTORYID
                // before that save so they link to it.
                DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                Row historyRow = new Row("BarcodeHistory");
                historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
                historyRow.set("GENERATEDBY", userId);
                // JSONObject.get throws when the key is missing, so callers must always send
                // "comments", even as an empty string; an empty value leaves the column unset.
                if (!"".equals(data.get("comments").toString())) {
                    historyRow.set("COMMENTS", data.get("comments").toString());
                }
                // Both ids are looked up by name each call and are null when the name has no row
                // in the lookup table.
                historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
                historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Manual"));
                historyRow.set("COMPONENTTYPENAME", AssetUtil.getInstance().getComponentTypeByName(productType));
                historyRow.set("ISADDED", true);
                historyRow.set("SITE", siteId);

                JSONArray inputDataJSONArray = new JSONArray();

                // Must run before the input array is built. It removes every name that already
                // exists as an asset name or a barcode from assetNames, in place, and records why
                // in failureBarcodes. With no prefix or suffix given, nothing is added back.
                barcodeAssetValidationForAddOperation(assetNames, failureBarcodes, false, null, null, null);
                for (int i = 0; i < assetNames.size(); i++) {
                    JSONObject inputData = getInputDataForBarcodeADDOperation(data);
                    String barcode = assetNames.get(i);
                    // Skips the empty pieces left by consecutive commas; they get no API call and
                    // no mapping row.
                    if (!"".equals(barcode)) {
                        // For computer-type products, the client can ask for the barcode to also
                        // be stored as the service tag.
                        if (AssetModuleEntityUtil.getInstance().isComputerHierarchy(productType) && data.getBoolean("isServiceTag")) {
                            JSONObject workstation = new JSONObject();
                            inputData.put("service_tag", barcode);
                        }
                        inputData.put("name", barcode);
                        inputData.put("barcode", barcode);
                        inputData.put("history_description", "Added Via Barcode Operation");
                        inputDataJSONArray.put(inputData);

                        // Manual runs map every barcode they try, even one the API later rejects.
                        // barcodeAPIProcessing then checks for an existing mapping so a success
                        // does not add a second row.
                        Row historyMappingRow = new Row("BarcodeHistoryMapping");
                        historyMappingRow.set("HISTORYID", historyRow.get("HISTORYID"));
                        historyMappingRow.set("BARCODE", barcode);
                        historyDO.addRow(historyMappingRow);
                    }

                    // Flushes on every 100th position of assetNames, counting skipped empty
                    // entries too, so a batch can hold fewer than 100 inputs. The returned array
                    // is the same one passed in, with any new failures appended.
                    if ((i + 1) % 100 == 0) {
                        failureBarcodes = barcodeAPIProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow);
                        inputDataJSONArray = new JSONArray();
                    }
                }
                // Sends whatever is left after the last full batch; for example, 250 names go out
                // as 100, 100 and 50.
                if (inputDataJSONArray.length() != 0) {
                    failureBarcodes = barcodeAPIProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow);
                }
                // failureBarcodes holds both validation rejections and API rejections. For 10
                // barcodes with 2 already in use and 1 refused by the API, failureCount is 3 and
                // successCount is 7.
                failureCount = failureBarcodes.length();
                successCount = barcodesCount - failureCount;
                historyRow.set("SUCCESSCOUNT", successCount);
                historyRow.set("FAILURECOUNT", failureCount);
                historyDO.addRow(historyRow);
                // One add call persists the history row and all mapping rows. The returned
                // DataObject carries the generated HISTORYID, which the client uses to print or to
                // mark the run for later printing.
                DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
                if (addedHistoryDO.containsTable("BarcodeHistory")) {
                    Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
                    addedDetails.put("historyId", (Long) addedRow.get("HISTORYID"));
                }
            }
            addedDetails.put("failureCount", failureCount);
            addedDetails.put("successCount", successCount);
            addedDetails.put("failureBarcodes", failureBarcodes);
            addedDetails.put("isCountExceeded", isCountExceeded);
            addedDetails.put("allowedBarcodesCount", allowedBarcodesCount);
        }
        return addedDetails;
    }

    /**
     * Wraps the manual add for mobile clients as a small XML document. The element names,
     * including "succes_count", are what the mobile side reads. Failure records are written only
     * when failureCount is above zero.
     */
    public String addAssetsByManualFromMobile(JSONObject data) throws Exception {
        String returnXML = "<assets_added_status>";
        JSONObject addedDetails = addAssetsByManulBarcodes(data);
        returnXML += "<succes_count>" + addedDetails.getLong("successCount") + "</succes_count>";
        returnXML += "<failure_count>" + addedDetails.getLong("failureCount") + "</failure_count>";
        JSONArray failureBarcodes = addedDetails.getJSONArray("failureBarcodes");
        if (addedDetails.getLong("failureCount") > 0) {
            returnXML += "<failed_barcodes>";
            for (int i = 0; i < failureBarcodes.length(); i++) {
                returnXML += "<records>";
                JSONObject failedObject = failureBarcodes.getJSONObject(i);
                returnXML += "<barcode>" + escapeXmlText(failedObject.get("barcode").toString()) + "</barcode>";
                String reason = failedObject.get("reason").toString();
                // Only the text before the first comma of a reason is sent, so multi-part API
                // messages shrink to their first clause.
                String[] reasonSplit = reason.split(",");
                returnXML += "<reason>" + escapeXmlText(reasonSplit[0]) + "</reason>";
                returnXML += "</records>";
            }
            returnXML += "</failed_barcodes>";
        }
        returnXML += "</assets_added_status>";
        return returnXML;
    }

    /**
     * Replaces the five characters that XML reserves with their predefined entities, so barcode
     * text and reasons cannot break the hand-built markup. For example, "A<1&B" becomes
     * "A&lt;1&amp;B".
     */
    private static String escapeXmlText(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Adds assets named prefix + zero-padded number + suffix for count consecutive numbers
     * starting at from. Names taken by earlier assets are skipped and the sequence is extended to
     * replace them. On success, it stores the next start number so later runs continue after it.
     * Permission and count-limit checks behave as in the manual add.
     */
    public JSONObject addAssetsBySequentialBarcodes(JSONObject data) throws Exception {
        Long productType = data.getLong("productType");

        Object siteObj = data.get("site");
        String site = siteObj.toString();
        Long siteId = site != null && !"-1".equals(site) ? new Long(site) : null;

        String prefix = data.getString("prefix");
        String sufix = data.getString("sufix");
        Long from = data.getLong("from");
        // The length of "from" as typed fixes the padding width. From "007" with count 3 gives
        // 007, 008 and 009. A number longer than that width, such as 100 from "099", is used as
        // is.
        String fromStr = data.getString("from");
        int fromActualLen = fromStr.length();
        Long count = data.getLong("count");
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        JSONObject addedDetails = new JSONObject();
        JSONArray failureBarcodesDuringAddOperation = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        String apiName = ProductTypeEntityUtil.getInstance().getApiName(productType);

        // The last number is inclusive: from 5 with count 3 gives to 7, covering 5, 6 and 7.
        Long to = (from + count) - 1;

        if (from != null) {
            Integer failureCount = 0;
            Integer successCount = 0;
            String startingSeq = "";
            String endingSeq = "";

            JSONArray failureBarcodes = new JSONArray();
            Boolean isCountExceeded = false;
            int allowedBarcodesCount = getAllowedCountForBarcodes();

            Boolean isUserAllowedForSite = isUserAllowedForSite(userId, siteId);
            if (!isUserAllowedForSite) {
                // if user does not have permission to add asset in particular site, then return based on count
                failureCount = count.intValue();
                // Builds the same padded names as the add path, only to report each one as failed
                // for lack of site permission; from is consumed here.
                while (from <= to) {
                    int fromNewLen = from.toString().length();
                    String prefixInt = "";
                    if (fromActualLen > fromNewLen) {
                        for (int i = fromNewLen; i < fromActualLen; i++) {
                            prefixInt += "0";
                        }
                    }
                    String barcode = prefix + prefixInt + from.toString() + sufix;
                    JSONObject failureBarcode = new JSONObject();
                    failureBarcode.put("barcode", barcode);
                    failureBarcode.put("reason", bnd.getString("user.permission.barcode.addasset"));
                    failureBarcodes.put(failureBarcode);
                    from++;
                }
            } else if (allowedBarcodesCount < count) {
                failureCount = count.intValue();
                isCountExceeded = true;
            } else {
                DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                Row historyRow = new Row("BarcodeHistory");
                historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
                historyRow.set("GENERATEDBY", userId);
                if (!"".equals(data.get("comments").toString())) {
                    historyRow.set("COMMENTS", data.get("comments").toString());
                }
                historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
                historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Sequential"));
                historyRow.set("COMPONENTTYPENAME", AssetUtil.getInstance().getComponentTypeByName(productType));
                historyRow.set("ISADDED", true);
                historyRow.set("SITE", siteId);

                JSONArray inputDataJSONArray = new JSONArray();
                ArrayList<String> assetNames = new ArrayList<>(count.intValue());

                // Generates all count names up front so validation can check them in one query per
                // pass.
                while (from <= to) {
                    int fromNewLen = from.toString().length();
                    String prefixInt = "";
                    if (fromActualLen > fromNewLen) {
                        for (int i = fromNewLen; i < fromActualLen; i++) {
                            prefixInt += "0";
                        }
                    }
                    assetNames.add((prefix + prefixInt + from.toString() + sufix));
                    from++;
                }
                // Taken before validation, so it names the first generated value even if that
                // value is then rejected and replaced.
                startingSeq = assetNames.get(0);

                // to + 1 is the first number past the requested range. Each rejected name is
                // swapped for prefix + that number + suffix and the number moves on. With prefix
                // "A", 1 to 3 and A2 taken, A2 is dropped and A4 is added, and the check repeats
                // until nothing collides.
                barcodeAssetValidationForAddOperation(assetNames, failureBarcodes, false, prefix, sufix, to + 1);
                // Read after validation, so it shows the last replacement appended, which is the
                // real end of the range used.
                endingSeq = assetNames.get(assetNames.size() - 1);
                for (int i = 0; i < assetNames.size(); i++) {
                    JSONObject inputData = getInputDataForBarcodeADDOperation(data);
                    String barcode = assetNames.get(i);
                    if (!"".equals(barcode)) {
                        if (AssetModuleEntityUtil.getInstance().isComputerHierarchy(productType) && data.getBoolean("isServiceTag")) {
                            JSONObject workstation = new JSONObject();
                            inputData.put("service_tag", barcode);
                        }
                        inputData.put("name", barcode);
                        inputData.put("barcode", barcode);
                        inputData.put("history_description", "Added Via Barcode Operation");
                        inputDataJSONArray.put(inputData);
                    }

                    if ((i + 1) % 100 == 0) {
                        // The return value is not needed because the same JSONArray is appended to
                        // in place. Add failures are kept apart from validation rejections until
                        // the merge below.
                        barcodeAPIProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodesDuringAddOperation, historyDO, historyRow);
                        inputDataJSONArray = new JSONArray();
                    }
                }
                if (inputDataJSONArray.length() != 0) {
                    barcodeAPIProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodesDuringAddOperation, historyDO, historyRow);
                }
                // Replacements keep the list at count entries, so only API failures reduce
                // successCount. failureCount still adds the validation rejections: count 5 with 2
                // taken and 1 API failure gives success 4 and failure 3.
                failureCount = failureBarcodesDuringAddOperation.length() + failureBarcodes.length();
                successCount = count.intValue() - failureBarcodesDuringAddOperation.length();
                historyRow.set("SEQUENCE", startingSeq + " - " + endingSeq);
                historyRow.set("SUCCESSCOUNT", successCount);
                historyRow.set("FAILURECOUNT", failureCount);
                historyDO.addRow(historyRow);

                // Each rejection appended one replacement number, so to moves by that many. With
                // to 3 and one rejection, to becomes 4 and the stored next start is 5.
                to = to + failureBarcodes.length();
                data.put("to", to + 1);

                DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
                if (addedHistoryDO.containsTable("BarcodeHistory")) {
                    Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
                    addedDetails.put("historyId", (Long) addedRow.get("HISTORYID"));
                }
                // Saves prefix, suffix and the next start (data "to") for this product type, so
                // getBarcodeSequence can offer them to the next run.
                addBarcodeSequence(data);
            }

            // Add failures go after the validation rejections, so the client sees one list with
            // both kinds.
            for (int i = 0; i < failureBarcodesDuringAddOperation.length(); i++) {
                failureBarcodes.put(failureBarcodesDuringAddOperation.get(i));
            }

            addedDetails.put("failureCount", failureCount);
            addedDetails.put("successCount", successCount);
            addedDetails.put("startingSeq", startingSeq);
            addedDetails.put("endingSeq", endingSeq);
            addedDetails.put("failureBarcodes", failureBarcodes);
            addedDetails.put("isCountExceeded", isCountExceeded);
            addedDetails.put("allowedBarcodesCount", allowedBarcodesCount);
        }
        return addedDetails;
    }

    /**
     * Builds the common part of each bulk-add input: state "In Store", the chosen product, and
     * location and site when given. Callers then add name, barcode and history text per asset.
     * Because it runs once per barcode, each input gets its own fresh JSONObject.
     */
    private JSONObject getInputDataForBarcodeADDOperation(JSONObject data) throws Exception {
        JSONObject inputData = new JSONObject();
        String site = data.get("site").toString();
        // The state id is looked up by its name on every call.
        Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
        Long product = data.getLong("product");
        String location = data.get("location").toString();

        if (!"".equals(location)) {
            inputData.put("location", location);
        }
        JSONObject stateJSON = new JSONObject();
        stateJSON.put("id", resourceStateId);
        inputData.put("state", stateJSON);
        JSONObject productJSON = new JSONObject();
        productJSON.put("id", product);
        inputData.put("product", productJSON);
        JSONObject siteJSON = new JSONObject();
        // As elsewhere, "-1" means no site, so the site key is left out and the asset is added
        // without one.
        if (site != null && !"-1".equals(site)) {
            siteJSON.put("id", site);
            inputData.put("site", siteJSON);
        }
        return inputData;
    }

    /**
     * Sends one batch through the bulk add API and sorts each answer into a success, which gets a
     * mapping row, or a failure entry in failureBarcodes. The caller's failureBarcodes array is
     * changed in place and also returned. Any exception from the call is printed and leaves the
     * response empty, so the length check below then throws and ends the whole operation.
     */
    private JSONArray barcodeAPIProcessing(String entity, JSONArray inputDataJSONArray, Long userId, SDResourceBundle bnd, Integer failureCount, Integer successCount, JSONArray failureBarcodes, DataObject historyDO, Row historyRow) throws Exception {
        String reqPath = null;
        Boolean skipAuthorization = true;
        Boolean skipBasicValidation = false;
        Boolean fromClient = false;
        Boolean trackKeys = true;
        Boolean isImport = false;
        Boolean validationNeeded = false;
        JSONArray addResponse = new JSONArray();
        try {
            APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI(entity, reqPath, inputDataJSONArray, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, null, isImport, validationNeeded);
            addResponse = apiRequest.er.getResultJSON(EntityOperation.ADD).getJSONArray("response_status");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Answers are matched to inputs by position, which holds only when the API returns one
        // status per input; any other length is treated as a failed batch.
        if (addResponse.length() == inputDataJSONArray.length()) {
            for (int j = 0; j < addResponse.length(); j++) {
                JSONObject response = addResponse.getJSONObject(j);
                JSONObject inputData1 = (JSONObject) inputDataJSONArray.get(j);
                // The barcode key is preferred and the name is the fallback, so inputs without a
                // barcode still map under their name.
                if (response.has("status") && response.getString("status").equals("success")) {
                    successCount++;
                    String barcode = "";
                    if (inputData1.has("barcode")) {
                        barcode = (String) inputData1.get("barcode");
                    } else {
                        barcode = (String) inputData1.get("name");
                    }
                    Row historyMappingRow = new Row("BarcodeHistoryMapping");
                    historyMappingRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    historyMappingRow.set("BARCODE", barcode);
                    // the manual generation has mapped each barcode it tried already
                    if (historyDO.getRow("BarcodeHistoryMapping", new Criteria(Column.getColumn("BarcodeHistoryMapping", "BARCODE"), barcode, QueryConstants.EQUAL)) == null) {
                        historyDO.addRow(historyMappingRow);
                    }
                } else if (response.has("messages") && response.optJSONArray("messages").length() > 0 && response.optJSONArray("messages").optJSONObject(0).has("message")) {
                    JSONObject failureBarcode = new JSONObject();
                    failureBarcode.put("barcode", inputData1.get("name"));
                    failureBarcode.put("reason", response.optJSONArray("messages").optJSONObject(0).optString("message"));
                    failureBarcodes.put(failureBarcode);
                } else {
                    JSONObject failureBarcode = new JSONObject();
                    failureBarcode.put("barcode", inputData1.get("name"));
                    failureBarcode.put("reason", bnd.getString("ae.barcode.reason.license.maxed"));
                    failureBarcodes.put(failureBarcode);
                }
            }
            return failureBarcodes;
        } else {
            logger.log(Level.SEVERE, "Failed while adding barcodes");
            throw new Exception("Failed while adding barcodes");
        }
    }

    /**
     * Update counterpart of barcodeAPIProcessing, used when existing assets get barcodes. It adds
     * a mapping row for every success with no duplicate check, because the association callers do
     * not map in advance. Its failure entries carry both the asset name and the barcode it was
     * meant to receive. It has the same all-or-nothing length check, which throws if the API call
     * failed.
     */
    private JSONArray barcodeAPIUpdateProcessing(String entity, JSONArray inputDataJSONArray, Long userId, SDResourceBundle bnd, Integer failureCount, Integer successCount, JSONArray failureBarcodes, DataObject historyDO, Row historyRow, Boolean fromMapping) throws Exception {
        String reqPath = null;
        Boolean skipAuthorization = true;
        Boolean skipBasicValidation = false;
        Boolean fromClient = false;
        Boolean trackKeys = true;
        Boolean isImport = false;
        Boolean validationNeeded = false;
        JSONArray updateResponse = new JSONArray();
        try {
            APIRequest apiRequest = SDPAPIUtil.invokeBulkUpdateAPI(entity, reqPath, inputDataJSONArray, userId, skipAuthorization, skipBasicValidation, trackKeys, fromClient, null, isImport, validationNeeded);
            updateResponse = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (updateResponse.length() == inputDataJSONArray.length()) {
            for (int j = 0; j < updateResponse.length(); j++) {
                JSONObject response = updateResponse.getJSONObject(j);
                JSONObject inputData1 = (JSONObject) inputDataJSONArray.get(j);
                if (response.has("status") && response.getString("status").equals("success")) {
                    successCount++;
                    String barcode = "";
                    if (inputData1.has("barcode")) {
                        barcode = (String) inputData1.get("barcode");
                    } else {
                        barcode = (String) inputData1.get("name");
                    }
                    Row historyMappingRow = new Row("BarcodeHistoryMapping");
                    historyMappingRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    historyMappingRow.set("BARCODE", barcode);
                    historyDO.addRow(historyMappingRow);
                    if (fromMapping) {
                        ArrayList newBarcode = new ArrayList<>();
                        newBarcode.add(barcode);
                    }
                } else if (response.has("messages") && response.optJSONArray("messages").length() > 0 && response.optJSONArray("messages").optJSONObject(0).has("message")) {
                    JSONObject failureBarcode = new JSONObject();
                    failureBarcode.put("asset", inputData1.get("name"));
                    failureBarcode.put("barcode", inputData1.get("barcode"));
                    failureBarcode.put("reason", response.optJSONArray("messages").optJSONObject(0).optString("message"));
                    failureBarcodes.put(failureBarcode);
                } else {
                    JSONObject failureBarcode = new JSONObject();
                    failureBarcode.put("asset", inputData1.get("name"));
                    failureBarcode.put("barcode", inputData1.get("barcode"));
                    failureBarcode.put("reason", bnd.getString("ae.barcode.reason.license.maxed"));
                    failureBarcodes.put(failureBarcode);
                }
            }
            return failureBarcodes;
        } else {
            logger.log(Level.SEVERE, "Failed while updating the assets with barcodes");
            throw new Exception("Failed while updating the assets with barcodes");
        }
    }

    /**
     * Removes colliding entries from assetNames in place and records each one in failureBarcodes.
     * A collision is an existing barcode, and also, unless forMappingBarcodes, an existing asset
     * name. It repeats the query until a pass finds no collision, because sequence replacements
     * can collide too. Callers rely on assetNames being changed directly.
     */
    private void barcodeAssetValidationForAddOperation(ArrayList assetNames, JSONArray failureBarcodes, Boolean forMappingBarcodes, String prefix, String suffix, Long to) throws Exception {
        // -1 is only a start value that makes the loop run at least once; each pass then resets it
        // and counts that pass's rejections.
        Integer failureCount = -1;
        while (failureCount != 0) {
            failureCount = 0;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
            Join join1 = new Join("Resources", "Barcodes", new String[]{"BARCODEID"}, new String[]{"BARCODEID"}, Join.LEFT_JOIN);
            sql.addJoin(join1);
            sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
            sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
            sql.addSelectColumn(Column.getColumn("Resources", "BARCODEID"));
            sql.addSelectColumn(Column.getColumn("Barcodes", "BARCODE"));
            sql.addSelectColumn(Column.getColumn("Barcodes", "BARCODEID"));
            // Barcodes are always checked. Asset names are checked only when adding, because an
            // association keeps each asset's existing name.
            Criteria c = new Criteria(Column.getColumn("Barcodes", "BARCODE"), assetNames.toArray(), QueryConstants.IN);
            if (!forMappingBarcodes) {
                c = c.or(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), assetNames.toArray(), QueryConstants.IN));
            }
            sql.setCriteria(c);
            DataObject barcodeObject = DataAccessUtil.getInstance().get(sql);
            // The left join returns Resources rows with or without a barcode, so either table may
            // be present.
            if (barcodeObject.containsTable("Resources") || barcodeObject.containsTable("Barcodes")) {
                if (!forMappingBarcodes) {
                    Iterator rows = barcodeObject.getRows("Resources");
                    while (rows.hasNext()) {
                        Row row = (Row) rows.next();
                        String assetName = (String) row.get("RESOURCENAME");
                        if (assetNames.contains(assetName)) {
                            failureCount++;
                            JSONObject failureBarcode = new JSONObject();
                            failureBarcode.put("asset", assetName);
                            failureBarcode.put("barcode", assetName);
                            failureBarcode.put("reason", "Asset name already exists");
                            failureBarcodes.put(failureBarcode);
                            assetNames.remove(assetName);
                        }
                    }
                }
                // For each taken barcode, the owning asset is found through BARCODEID so the
                // failure entry can say which asset already holds it.
                Iterator barcoderows = barcodeObject.getRows("Barcodes");
                while (barcoderows.hasNext()) {
                    Row row = (Row) barcoderows.next();
                    String barcode = (String) row.get("BARCODE");
                    if (assetNames.contains(barcode)) {
                        failureCount++;
                        JSONObject failureBarcode = new JSONObject();
                        Row resourceRow = barcodeObject.getRow("Resources", new Criteria(Column.getColumn("Resources", "BARCODEID"), row.get("BARCODEID"), QueryConstants.EQUAL));
                        if (resourceRow != null) {
                            failureBarcode.put("asset", resourceRow.getString("RESOURCENAME"));
                        }
                        failureBarcode.put("barcode", barcode);
                        failureBarcode.put("reason", "Asset with such barcode already exists");
                        failureBarcodes.put(failureBarcode);
                        assetNames.remove(barcode);
                    }
                }
            }
            // for sequences, replace each rejected name with the next number of the sequence
            if (prefix != null || suffix != null) {
                // to is the next unused number past the range. Each failure in this pass appends
                // one new name and moves to on, and the next pass checks those new names as well.
                for (int i = 0; i < failureCount; i++) {
                    assetNames.add(prefix + to.toString() + suffix);
                    to++;
                }
            }
        }
    }

    /**
     * Gives consecutive sequence barcodes to the product type's assets that have no barcode, in
     * the order the query returns them, through the bulk update API. Only barcode collisions are
     * checked, and each one is replaced by a later number. The history row and the stored next
     * start are saved at the end.
     */
    public JSONObject associateBarcodesBySequential(JSONObject data) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);

        Long productType = data.getLong("productType");
        Object siteObj = data.get("site");
        String siteString = siteObj.toString();
        Long site = null;
        // An empty site means no site filter. "-1" becomes -1, which getAssetsToAssoBarcodes turns
        // into a filter for assets with no site.
        if (!"".equals(siteString) && !"-1".equals(siteString)) {
            site = Long.valueOf(siteString);
        }
        if ("-1".equals(siteString)) {
            site = -1L;
        }
        String prefix = data.getString("prefix");
        String sufix = data.getString("sufix");
        Long from = data.getLong("from");
        String fromStr = data.getString("from");

        int fromLen = fromStr.length();
        Integer count = data.getInt("count");
        Long to = (from + count) - 1;
        // Only assets with no BARCODEID are returned, so assets that already have a barcode are
        // never overwritten.
        DataObject assetDO = getAssetsToAssoBarcodes(productType, site, null);
        Integer failureCount = 0;
        Integer successCount = 0;
        String startingSeq = "";
        String endingSeq = "";
        Integer totalCount = 0;
        String apiName = ProductTypeEntityUtil.getInstance().getApiName(productType);
        JSONObject addedDetails = new JSONObject();
        JSONArray failureBarcodes = new JSONArray();
        
        // ISADDED is left unset here, which the history list reads as associated rather than
        // added.
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                Row historyRow = new Row("BarcodeHistory");
                historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
                historyRow.set("GENERATEDBY", ServiceDeskUtil.getInstance().getUserId());
                if (!"".equals(data.get("comments").toString())) {
                    historyRow.set("COMMENTS", data.get("comments").toString());
                }
                historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
                historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Sequential"));
                historyRow.set("COMPONENTTYPENAME", AssetUtil.getInstance().getComponentTypeByName(productType));

        ArrayList barcodes = new ArrayList<>();
        // Same zero-padding rule as the add path: the width of the typed "from" is kept, and
        // longer numbers are used as they are.
        while (from <= to) {
            String prefixInt = "";
            int currFromLen = from.toString().length();
            if (currFromLen < fromLen) {
                for (int i = currFromLen; i < fromLen; i++) {
                    prefixInt += "0";
                }
            }
            barcodes.add(prefix + prefixInt + from.toString() + sufix);
            from++;
        }
        startingSeq = (String) barcodes.get(0);
        // forMappingBarcodes is true, so only existing barcodes count as collisions; asset names
        // are not checked because no new assets are created.
        barcodeAssetValidationForAddOperation(barcodes, failureBarcodes, true, prefix, sufix, to + 1);
        endingSeq = (String) barcodes.get(barcodes.size() - 1);
        Integer failureCountDuringValidation = failureBarcodes.length();
        JSONArray inputDataJSONArray = new JSONArray();
        // Asset i receives barcode i. barcodes has exactly count entries, so count must be at
        // least the number of assets found, or the get throws. getBarcodeSequence reports that
        // asset count to the client.
        if (assetDO.containsTable("Resources")) {
            Iterator it = assetDO.getRows("Resources");
            while (it.hasNext()) {
                Row resourceRow = (Row) it.next();
                String assetName = resourceRow.getString("RESOURCENAME");
                Long resourceId = resourceRow.getLong("RESOURCEID");
                String barcode = (String) barcodes.get(totalCount);

                JSONObject inputData = new JSONObject();
                inputData.put("name", assetName);
                inputData.put("id", resourceId);
                inputData.put("barcode", barcode);
                inputData.put("history_description", "Updated Via Barcode Operations");
                inputDataJSONArray.put(inputData);
                // Position-based batching: the 100th, 200th and later assets trigger a flush, and
                // the final partial batch is sent after the loop.
                if ((totalCount + 1) % 100 == 0) {
                    barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow, true);
                    inputDataJSONArray = new JSONArray();
                }

                totalCount++;
            }
            if (inputDataJSONArray.length() != 0) {
                barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow, true);
            }
        }
        ResourcesUtil.getInstance().update(assetDO);

        failureCount = failureBarcodes.length();
        // After the loop, from is one past the last generated number, so from 10 with count 5
        // stores 15 as the next start.
        data.remove("to");
        data.put("to", from);
        addedDetails.put("failureCount", failureCount);
        addedDetails.put("successCount", count - failureCount + failureCountDuringValidation);
        addedDetails.put("startingSeq", startingSeq);
        addedDetails.put("endingSeq", endingSeq);
        addedDetails.put("failureBarcodes", failureBarcodes);
        
        historyRow.set("FAILURECOUNT", failureCount);
                historyRow.set("SUCCESSCOUNT", (count - failureCount + failureCountDuringValidation));
                // Both "no filter" (null) and "no site" (-1) are stored as a null SITE on the
                // history row.
                historyRow.set("SITE", (site == null || site == -1 ? null : site));
                historyRow.set("SEQUENCE", startingSeq + " - " + endingSeq);
                historyDO.addRow(historyRow);
                
                DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
                if (addedHistoryDO.containsTable("BarcodeHistory")) {
                    Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
                    addedDetails.put("historyId", (Long) addedRow.get("HISTORYID"));
                }

        addBarcodeSequence(data);
        return addedDetails;
    }

    /**
     * Gives each asset lacking a barcode a barcode equal to one of its own field values: the
     * service tag from SystemInfo, or the chosen Resources column. The field is picked by its
     * BarcodeMappingFields id, and its column name drives both the query and the value read. A
     * history row is saved only when matching assets exist; otherwise an empty object is returned.
     */
    public JSONObject assoBarcodesByMappingFields(JSONObject data) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        Long productType = data.getLong("productType");
        String apiName = ProductTypeEntityUtil.getInstance().getApiName(productType);

        JSONArray inputDataJSONArray = new JSONArray();

        Object siteObj = data.get("site");
        String siteString = siteObj.toString();
        Long site = null;
        if (!"".equals(siteString) && !"-1".equals(siteString)) {
            site = Long.valueOf(siteString);
        }
        Long mappigFieldId = data.getLong("mappingField");
        // An unknown id leaves mappingField as "", which getAssetsToAssoBarcodes treats as a
        // Resources column name in its not-null filters.
        DataObject mappingDO = getMappingField(mappigFieldId);
        String mappingField = "";
        String mappingFieldDisplay = "";
        if (mappingDO.containsTable("BarcodeMappingFields")) {
            mappingField = (String) mappingDO.getFirstValue("BarcodeMappingFields", "MAPPINGFIELD");
            mappingFieldDisplay = (String) mappingDO.getFirstValue("BarcodeMappingFields", "DISPLAYNAME");
        }
        // The query already excludes assets whose mapped value is null or empty and assets that
        // already have a barcode.
        DataObject assetDO = getAssetsToAssoBarcodes(productType, site, mappingField);
        Integer failureCount = 0;
        Integer successCount = 0;
        Integer totalCount = 0;
        JSONObject addedDetails = new JSONObject();
        JSONArray failureBarcodes = new JSONArray();
        
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
                Row historyRow = new Row("BarcodeHistory");
                historyRow.set("GENERATEDTIME", new Long(System.currentTimeMillis()));
                historyRow.set("GENERATEDBY", ServiceDeskUtil.getInstance().getUserId());
                if (!"".equals(data.get("comments").toString())) {
                    historyRow.set("COMMENTS", data.get("comments").toString());
                }
                historyRow.set("BARCODETYPEID", getBarcodeTypeId("code128"));
                historyRow.set("GENERATEDTYPE", getBarcodeGeneratedTypeId("Mapping Field"));
                historyRow.set("COMPONENTTYPENAME", AssetUtil.getInstance().getComponentTypeByName(productType));
                historyRow.set("MAPPINGFIELDID",mappigFieldId);
                historyRow.set("SITE", site);

        if (assetDO.containsTable("SystemInfo") || assetDO.containsTable("Resources")) {
            // Service tags live in SystemInfo, keyed by WORKSTATIONID. That key matches the
            // asset's RESOURCEID, which is how the asset row is found for the update input.
            if ("SERVICETAG".equals(mappingField) && assetDO.containsTable("SystemInfo")) {
                Iterator it = assetDO.getRows("SystemInfo");
                Iterator itrCheck = assetDO.getRows("SystemInfo");
                ArrayList barcodes = new ArrayList<>();
                while (itrCheck.hasNext()) {
                    Row systeminfo = (Row) itrCheck.next();
                    barcodes.add(systeminfo.get(mappingField));
                }

                while (it.hasNext()) {
                    Row sysInfoRow = (Row) it.next();
                    String barcode = (String) sysInfoRow.get(mappingField);
                    Row resourceRow = assetDO.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), (Long) sysInfoRow.get("WORKSTATIONID"), QueryConstants.EQUAL));
                    JSONObject inputData = new JSONObject();
                    inputData.put("name", resourceRow.getString("RESOURCENAME"));
                    inputData.put("id", resourceRow.getLong("RESOURCEID"));
                    inputData.put("barcode", barcode);
                    inputData.put("history_description", "Updated Via Barcode Operations");
                    inputDataJSONArray.put(inputData);
                    totalCount++;
                    // totalCount is increased before the check, so the flush happens right after
                    // the 100th, 200th and later inputs are queued.
                    if (totalCount % 100 == 0) {
                        failureBarcodes = barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow, true);
                        inputDataJSONArray = new JSONArray();
                    }
                }
                // Skips the final call when the total is an exact multiple of 100, including zero,
                // since those inputs were already sent.
                if (totalCount % 100 != 0) {
                    failureBarcodes = barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow, true);
                }
            } else if (!"SERVICETAG".equals(mappingField) && assetDO.containsTable("Resources")) {
                Iterator it = assetDO.getRows("Resources");
                Iterator itrCheck = assetDO.getRows("Resources");
                ArrayList barcodes = new ArrayList<>();
                while (itrCheck.hasNext()) {
                    Row resourceRow = (Row) itrCheck.next();
                    barcodes.add(resourceRow.get(mappingField));
                }

                while (it.hasNext()) {
                    Row resourceRow = (Row) it.next();
                    String barcode = (String) resourceRow.get(mappingField);
                    JSONObject inputData = new JSONObject();
                    inputData.put("name", resourceRow.getString("RESOURCENAME"));
                    inputData.put("id", resourceRow.getLong("RESOURCEID"));
                    inputData.put("barcode", barcode);
                    inputData.put("history_description", "Updated Via Barcode Operations");
                    inputDataJSONArray.put(inputData);
                    totalCount++;
                    if (totalCount % 100 == 0) {
                        failureBarcodes = barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow, true);
                        inputDataJSONArray = new JSONArray();
                    }
                }
                // Same remainder rule for the Resources-column branch: 250 assets go out as 100,
                // 100 and 50.
                if (totalCount % 100 != 0) {
                    failureBarcodes = barcodeAPIUpdateProcessing(apiName, inputDataJSONArray, userId, bnd, failureCount, successCount, failureBarcodes, historyDO, historyRow, true);
                }
            }

            // Success is derived as attempted minus failed: 120 assets with 4 API failures give
            // 116.
            failureCount = failureBarcodes.length();
            addedDetails.put("failureCount", failureCount);
            addedDetails.put("successCount", totalCount - failureCount);
            addedDetails.put("failureBarcodes", failureBarcodes);
            addedDetails.put("mappedField", mappingField);
            // DISPLAYNAME holds a resource-bundle key, so it is translated for the user here.
            addedDetails.put("mappedFieldDisplay", bnd.getString(mappingFieldDisplay));
            
            historyRow.set("FAILURECOUNT", failureCount);
            historyRow.set("SITE", site);
            historyRow.set("SUCCESSCOUNT", totalCount - failureCount);
            historyDO.addRow(historyRow);
            DataObject addedHistoryDO = ResourcesUtil.getInstance().add(historyDO);
            if (addedHistoryDO.containsTable("BarcodeHistory")) {
                Row addedRow = addedHistoryDO.getFirstRow("BarcodeHistory");
                addedDetails.put("historyId", (Long) addedRow.get("HISTORYID"));
            }
        }
        return addedDetails;
    }

    /**
     * Saves a new label layout and returns the refreshed id-to-name list. More than 100 labels per
     * row is refused before anything is written. A labelSite of -1 stores no site, and empty gap
     * or description leaves those columns unset. Any failure while saving is reported with the
     * duplicate-name message.
     */
    public JSONObject addLabelProperty(JSONObject data) throws Exception {
        String propertyName = data.getString("propertyName");
        Double width = data.getDouble("width");
        Double height = data.getDouble("height");
        Long columns = data.getLong("columns");
        Double dpi = data.getDouble("dpi");
        String gap = data.get("gap").toString();
        String description = data.get("description").toString();
        Long site = data.getLong("labelSite");
        JSONObject addedDetails = new JSONObject();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        try {
            DataObject labelPropObj = ResourcesUtil.getInstance().constructDataObject();
            Row labelPropRow = new Row("BarcodeLabelProperty");
            labelPropRow.set("PROPERTYNAME", propertyName);
            labelPropRow.set("WIDTH", width);
            labelPropRow.set("HEIGHT", height);
            labelPropRow.set("DPI", dpi);
            if (columns > 100) {
                addedDetails.put("Failure", bnd.getString("ae.barcode.apiresponse.limitedNumber"));
                return addedDetails;
            } else {
                labelPropRow.set("LABELSPERROW", columns);
            }
            if (site == -1) {
                site = null;
            }
            labelPropRow.set("SITE", site);
            if (!"".equals(gap)) {
                labelPropRow.set("GAPBTWLABELS", gap);
            }
            if (!"".equals(description)) {
                labelPropRow.set("DESCRIPTION", description);
            }
            labelPropObj.addRow(labelPropRow);
            labelPropObj = ResourcesUtil.getInstance().add(labelPropObj);
            if (labelPropObj.containsTable("BarcodeLabelProperty")) {
                addedDetails.put("addedId", labelPropObj.getFirstValue("BarcodeLabelProperty", "LABELPROPERTYID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            addedDetails.put("Failure", bnd.getString("ae.barcode.reason.labelProperty.duplicate"));
            return addedDetails;
        }
        addedDetails.put("allProperties", loadLabelProperty());
        addedDetails.put("success", true);
        return addedDetails;

    }

    /**
     * Rewrites an existing label property, found by id. Unlike the add, an empty gap resets it to
     * 0 and an empty description clears it to null. If the id matches nothing, no row changes, yet
     * success is still returned with the property list and no addedId.
     */
    public JSONObject updateLabelProperty(JSONObject data) throws Exception {
        String propertyName = data.getString("propertyName");
        Long propertyId = data.getLong("propertyId");
        Double width = data.getDouble("width");
        Double height = data.getDouble("height");
        Long columns = data.getLong("columns");
        Double dpi = data.getDouble("dpi");
        String gap = data.get("gap").toString();
        String description = data.get("description").toString();
        Long site = data.getLong("labelSite");
        JSONObject updatedDetails = new JSONObject();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeLabelProperty"));
            sq.addSelectColumn(Column.getColumn("BarcodeLabelProperty", "*"));
            // The trailing false is passed as the criteria's extra flag, so the id comparison is
            // built the same way as the other label-property lookups.
            Criteria c = new Criteria(Column.getColumn("BarcodeLabelProperty", "LABELPROPERTYID"), propertyId, QueryConstants.EQUAL, false);
            sq.setCriteria(c);
            DataObject labelPropObj = DataAccessUtil.getInstance().get(sq);
            if (labelPropObj.containsTable("BarcodeLabelProperty")) {
                Row labelPropRow = labelPropObj.getFirstRow("BarcodeLabelProperty");
                labelPropRow.set("PROPERTYNAME", propertyName);
                labelPropRow.set("WIDTH", width);
                labelPropRow.set("HEIGHT", height);
                labelPropRow.set("LABELSPERROW", columns);
                if (site == -1) {
                    site = null;
                }
                labelPropRow.set("SITE", site);
                if (!"".equals(gap)) {
                    labelPropRow.set("GAPBTWLABELS", gap);
                } else {
                    labelPropRow.set("GAPBTWLABELS", 0D);
                }
                if (!"".equals(description)) {
                    labelPropRow.set("DESCRIPTION", description);
                } else {
                    labelPropRow.set("DESCRIPTION", null);
                }
                labelPropRow.set("DPI", dpi);
                labelPropObj.updateRow(labelPropRow);
                labelPropObj = ResourcesUtil.getInstance().update(labelPropObj);
                if (labelPropObj.containsTable("BarcodeLabelProperty")) {
                    updatedDetails.put("addedId", labelPropObj.getFirstValue("BarcodeLabelProperty", "LABELPROPERTYID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            updatedDetails.put("Failure", bnd.getString("ae.barcode.reason.labelProperty.duplicate"));
            return updatedDetails;
        }
        updatedDetails.put("allProperties", loadLabelProperty());
        updatedDetails.put("success", true);
        return updatedDetails;
    }

    /**
     * Deletes by id and returns "success" or "Failure"; the exception is printed, not rethrown.
     */
    public String deleteLabelProperty(Long propertyId) throws Exception {
        String message = "success";
        try {
            Criteria cr = new Criteria(Column.getColumn("BarcodeLabelProperty", "LABELPROPERTYID"), propertyId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(cr);
        } catch (Exception e) {
            e.printStackTrace();
            message = "Failure";
        }
        return message;
    }

    /**
     * Renders each barcode as an SVG file named by its index (0.svg, 1.svg and so on) in a
     * per-user folder under the web root. The folder is deleted and recreated first, so files from
     * an earlier print never remain. It returns the label properties plus the user and barcode
     * list for the page that lays out the labels.
     */
    public JSONObject printBarcodes(JSONObject data) throws Exception {
        String appHome = ServiceDeskUtil.getInstance().getServerHomeDir();
        String folderPath = appHome + "webapps" + File.separator + "ROOT" + File.separator + "barcodes" + File.separator + data.getLong("userId");
        File barcodeFolder = new File(folderPath);
        if (!barcodeFolder.exists()) {
            barcodeFolder.mkdirs();
        } else {
            FileUtils.deleteDirectory(barcodeFolder);
            barcodeFolder.mkdirs();
        }
        JSONObject labelProperties = data.getJSONObject("labelProperty");
        JSONArray barcodes = data.getJSONArray("barcodes");
        labelProperties.put("loggedUser", data.getLong("userId"));
        labelProperties.put("barcodes", barcodes);
        if (barcodes != null) {
            Code128Bean bean = new Code128Bean();
            Double moduleWidth = 1D;
            double dpi = labelProperties.getDouble("dpi");
            Double width = labelProperties.getDouble("width");
            for (int i = 0; i < barcodes.length(); i++) {
                String barcode = barcodes.get(i).toString();
                Integer barcodeLength = barcode.length();
                // Shorter barcodes get wider bars: under 8 characters use twice the label width
                // value and 8 to 15 use it once. The value is never below 1 dot. Width 0.3 at 203
                // dpi for "A12" gives 0.6, raised to 1, so 1/203 inch, about 0.125 mm.
                if (barcodeLength < 8) {
                    moduleWidth = 2 * width;
                } else {
                    if (barcodeLength < 16) {
                        moduleWidth = width;
                    }
                }

                if (moduleWidth < 1) {
                    moduleWidth = 1D;
                }
                bean.setModuleWidth(UnitConv.in2mm(moduleWidth / dpi));

                // A fresh canvas per barcode gives each file only its own symbol; the DOM fragment
                // is then serialized to disk by a standard transformer.
                SVGCanvasProvider canvas = new SVGCanvasProvider(false, 0);
                bean.generateBarcode(canvas, barcode);
                DocumentFragment frag = canvas.getDOMFragment();
                TransformerFactory factory = TransformerFactory.newInstance();
                // External DTD and stylesheet access are turned off so the transformer never
                // fetches outside resources while writing the SVG.
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                Transformer trans = factory.newTransformer();
                Source src = new DOMSource(frag);
                Result res = new StreamResult(new File(folderPath + File.separator + i + ".svg"));
                trans.transform(src, res);
            }
        }
        return labelProperties;
    }

    /**
     * Returns one label property as a JSONObject, or a localized "Failure" entry when the id does
     * not exist. A null description is shown as "-".
     */
    public JSONObject getLabelProperty(Long labelPropertyId) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        JSONObject labelProperties = new JSONObject();

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("BarcodeLabelProperty"));
        Criteria criteria = new Criteria(Column.getColumn("BarcodeLabelProperty", "LABELPROPERTYID"), labelPropertyId, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("BarcodeLabelProperty", "*"));

        DataObject propertyDO = DataAccessUtil.getInstance().get(sq);
        if (propertyDO.containsTable("BarcodeLabelProperty")) {
            Row propertyRow = propertyDO.getFirstRow("BarcodeLabelProperty");
            labelProperties.put("propertyName", (String) propertyRow.get("PROPERTYNAME"));
            labelProperties.put("labelsPerRow", (Long) propertyRow.get("LABELSPERROW"));
            labelProperties.put("gap", (Double) propertyRow.get("GAPBTWLABELS"));
            labelProperties.put("width", (Double) propertyRow.get("WIDTH"));
            labelProperties.put("height", (Double) propertyRow.get("HEIGHT"));
            labelProperties.put("dpi", (Double) propertyRow.get("DPI"));
            labelProperties.put("labelSite", (Long) propertyRow.get("SITE"));
            String description = propertyRow.get("DESCRIPTION") != null ? (String) propertyRow.get("DESCRIPTION") : "-";
            labelProperties.put("description", description);
        } else {
            labelProperties.put("Failure", bnd.getString("ae.barcode.reason.labelProperty.notAvail"));
        }
        return labelProperties;
    }

    /**
     * Lists the label properties the current user may see, by site, as id-to-name pairs. The query
     * sorts them by name.
     */
    public JSONObject loadLabelProperty() throws Exception {
        JSONObject labelProperties = new JSONObject();

        SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeLabelProperty"));
        sq.addSelectColumn(Column.getColumn("BarcodeLabelProperty", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("BarcodeLabelProperty", "PROPERTYNAME"), true));
        sq.setCriteria(TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(ServiceDeskUtil.getInstance().getUserId(), "BarcodeLabelProperty", "SITE"));
        DataObject propertyDO = DataAccessUtil.getInstance().get(sq);
        if (propertyDO.containsTable("BarcodeLabelProperty")) {
            Iterator propertyRows = propertyDO.getRows("BarcodeLabelProperty");
            while (propertyRows.hasNext()) {
                Row propertyRow = (Row) propertyRows.next();
                labelProperties.put(((Long) propertyRow.get("LABELPROPERTYID")).toString(), (String) propertyRow.get("PROPERTYNAME"));
            }
        }

        return labelProperties;
    }

    /**
     * Finds assets of one product type that have no barcode. site null means no site filter, -1
     * means assets with no site, and any other value means that site. mappingField, when given,
     * also requires that field to be non-null and non-empty. A service-tag mapping joins
     * SystemInfo only for computer-type products in the IT helpdesk setting.
     */
    public DataObject getAssetsToAssoBarcodes(Long productType, Long site, String mappingField) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
        String[] resourceId = new String[]{"RESOURCEID"};
        Criteria cr = new Criteria(Column.getColumn("Resources", "ENTITY_ID"), productType, QueryConstants.EQUAL);
        if (MDHSettings.getInstance().isITHelpdesk() && AssetModuleEntityUtil.getInstance().isComputerHierarchy(productType)) {
            if ("SERVICETAG".equals(mappingField)) {
                String[] wsId = new String[]{"WORKSTATIONID"};
                Join sysInfoJoin = new Join("Resources", "SystemInfo", resourceId, wsId, Join.LEFT_JOIN);
                sqImpl.addJoin(sysInfoJoin);
                sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                cr = cr.and(new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), null, QueryConstants.NOT_EQUAL));
                cr = cr.and(new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), "", QueryConstants.NOT_EQUAL));
            }
        }
        cr = cr.and(new Criteria(Column.getColumn("Resources", "BARCODEID"), null, QueryConstants.EQUAL));
        if (site != null) {
            // -1 is turned into a null SITEID filter, which selects assets outside any site.
            if (site == -1) {
                site = null;
            }
            cr = cr.and(new Criteria(Column.getColumn("Resources", "SITEID"), site, QueryConstants.EQUAL));
        }
        if (mappingField != null && !"SERVICETAG".equals(mappingField)) {
            cr = cr.and(new Criteria(Column.getColumn("Resources", mappingField), null, QueryConstants.NOT_EQUAL));
            cr = cr.and(new Criteria(Column.getColumn("Resources", mappingField), "", QueryConstants.NOT_EQUAL));
        }
        sqImpl.setCriteria(cr);
        // Under restricted access, the user's site limits are added on top of the filters built
        // above.
        if ((ServiceDeskUtil.getInstance().isRestrictedAccess())) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    /**
     * Returns the stored prefix, suffix and next start for the product type, with seqAvailable
     * false when none exists. The count, when asked for, is the number of assets still without a
     * barcode, which sequential association uses as its count.
     */
    public JSONObject getBarcodeSequence(Long productTypeId, Boolean countNeeded, Long site) throws Exception {
        JSONObject sequence = new JSONObject();
        sequence.put("seqAvailable", false);
        DataObject sequenceDO = DataAccessUtil.getInstance().get("BarcodeSequences", new Criteria(Column.getColumn("BarcodeSequences", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL));
        if (sequenceDO.containsTable("BarcodeSequences")) {
            sequence.remove("seqAvailable");
            sequence.put("seqAvailable", true);
            Row sequenceRow = sequenceDO.getRow("BarcodeSequences");
            sequence.put("from", sequenceRow.get("NEXTSEQUENCESTART"));
            sequence.put("prefix", sequenceRow.get("PREFIX"));
            sequence.put("sufix", sequenceRow.get("SUFFIX"));
        }

        if (countNeeded) {
            DataObject assetDO = getAssetsToAssoBarcodes(productTypeId, site, null);
            sequence.put("count", assetDO.size("Resources"));
        }
        return sequence;
    }

    /**
     * Inserts or updates the one sequence row per product type. data must hold "to", the next
     * unused number, along with prefix and sufix; getLong throws when "to" is missing.
     */
    public void addBarcodeSequence(JSONObject data) throws Exception {
        Long productTypeId = data.getLong("productType");
        DataObject sequenceDO = DataAccessUtil.getInstance().get("BarcodeSequences", new Criteria(Column.getColumn("BarcodeSequences", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL));
        if (sequenceDO.containsTable("BarcodeSequences")) {
            Row sequenceRow = sequenceDO.getRow("BarcodeSequences");
            sequenceRow.set("NEXTSEQUENCESTART", data.getLong("to"));
            sequenceRow.set("PREFIX", data.getString("prefix"));
            sequenceRow.set("SUFFIX", data.getString("sufix"));
            sequenceDO.updateRow(sequenceRow);
            ResourcesUtil.getInstance().update(sequenceDO);
        } else {
            Row sequenceRow = new Row("BarcodeSequences");
            sequenceRow.set("COMPONENTTYPEID", productTypeId);
            sequenceRow.set("NEXTSEQUENCESTART", data.getLong("to"));
            sequenceRow.set("PREFIX", data.getString("prefix"));
            sequenceRow.set("SUFFIX", data.getString("sufix"));
            sequenceDO.addRow(sequenceRow);
            ResourcesUtil.getInstance().add(sequenceDO);
        }
    }

    public Long getBarcodeTypeId(String barcodeType) throws Exception {
        Long barcodeTypeId = null;
        DataObject typeDO = DataAccessUtil.getInstance().get("BarcodeTypes", new Criteria(Column.getColumn("BarcodeTypes", "BARCODETYPE"), barcodeType, QueryConstants.EQUAL));
        if (typeDO.containsTable("BarcodeTypes")) {
            barcodeTypeId = (Long) typeDO.getFirstValue("BarcodeTypes", "BARCODETYPEID");
        }
        return barcodeTypeId;
    }

    public Long getBarcodeGeneratedTypeId(String generatedType) throws Exception {
        Long typeId = null;
        DataObject typeDO = DataAccessUtil.getInstance().get("BarcodeGenerationTypes", new Criteria(Column.getColumn("BarcodeGenerationTypes", "TYPE"), generatedType, QueryConstants.EQUAL));
        if (typeDO.containsTable("BarcodeGenerationTypes")) {
            typeId = (Long) typeDO.getFirstValue("BarcodeGenerationTypes", "GENERATIONTYPEID");
        }
        return typeId;
    }

    /**
     * Flags a history entry so it appears in the print-later list; an unknown id does nothing.
     */
    public void setPrintLater(Long historyId) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().get("BarcodeHistory", new Criteria(Column.getColumn("BarcodeHistory", "HISTORYID"), historyId, QueryConstants.EQUAL));
        if (historyDO.containsTable("BarcodeHistory")) {
            Row historyRow = historyDO.getFirstRow("BarcodeHistory");
            historyRow.set("ISPRINTLATER", true);
            historyDO.updateRow(historyRow);
            ResourcesUtil.getInstance().update(historyDO);
        }
    }

    /**
     * Returns the barcodes recorded for one history entry along with a label property. A test
     * print fetches only the first labelsPerRow mappings, at most 100, through a range starting at
     * row 1.
     */
    public JSONObject getBarcodesWithProperty(JSONObject data) throws Exception {
        JSONArray barcodes = new JSONArray();
        JSONObject barcodesWithProperty = new JSONObject();
        JSONObject labelProperty = getLabelProperty(data.getLong("labelProperty"));

        SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeHistoryMapping"));
        Criteria cr = new Criteria(Column.getColumn("BarcodeHistoryMapping", "HISTORYID"), data.getLong("historyId"), QueryConstants.EQUAL);
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("BarcodeHistoryMapping", "*"));
        if (data.getBoolean("isTest")) {
            int labelsPerRow = labelProperty.getInt("labelsPerRow");
            labelsPerRow = Math.min(labelsPerRow, 100);
            Range range = new Range(1, labelsPerRow);
            sq.setRange(range);
        }
        DataObject historyMappingDO = DataAccessUtil.getInstance().get(sq);
        if (historyMappingDO.containsTable("BarcodeHistoryMapping")) {
            Iterator mappingRows = historyMappingDO.getRows("BarcodeHistoryMapping");
            while (mappingRows.hasNext()) {
                Row mappingRow = (Row) mappingRows.next();
                barcodes.put(((String) mappingRow.get("BARCODE")).toString());
            }
        }
        barcodesWithProperty.put("barcodes", barcodes);
        barcodesWithProperty.put("labelProperty", labelProperty);
        return barcodesWithProperty;
    }

    /**
     * Builds the barcodes to print without touching the database, from the manual comma list or by
     * regenerating the padded sequence. A test print keeps only the first labelsPerRow entries, or
     * all of them when fewer exist.
     */
    public JSONObject getBarcodesWithPropertyToPrint(JSONObject data) throws Exception {
        JSONArray barcodesArray = new JSONArray();
        JSONArray barcodes = new JSONArray();
        JSONObject barcodesWithProperty = new JSONObject();
        JSONObject labelProperty = getLabelProperty(data.getLong("labelProperty"));
        if (data.getBoolean("isManual")) {
            String malualBarcode = data.getString("manualCodes");
            String[] manualBarcodes = malualBarcode.split(",");
            barcodes = new JSONArray(Arrays.asList(manualBarcodes));
        } else {
            String prefix = data.getString("prefix");
            String sufix = data.getString("sufix");
            Long from = data.getLong("from");
            String fromStr = data.getString("from");
            int fromLen = fromStr.length();
            Long count = data.getLong("count");
            for (int i = 0; i < count; i++) {
                int currFromLen = from.toString().length();
                String prefixInt = "";
                if (currFromLen < fromLen) {
                    for (int j = currFromLen; j < fromLen; j++) {
                        prefixInt += "0";
                    }
                }
                barcodes.put(prefix + prefixInt + from.toString() + sufix);
                from++;
            }
        }
        if (data.getBoolean("isTest")) {
            int count = labelProperty.getInt("labelsPerRow");

            if (barcodes.length() < count) {
                count = barcodes.length();
            }

            for (int i = 0; i < count; i++) {
                barcodesArray.put(barcodes.get(i).toString());
            }
            barcodesWithProperty.put("barcodes", barcodesArray);
        } else {
            barcodesWithProperty.put("barcodes", barcodes);
        }

        barcodesWithProperty.put("labelProperty", labelProperty);
        return barcodesWithProperty;
    }

    /**
     * Lists the mapping fields as id to translated name. The service-tag field is offered only for
     * computer-type products in the IT helpdesk setting, matching the join in
     * getAssetsToAssoBarcodes.
     */
    public JSONObject getAllMappingFields(Long productTypeId) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        JSONObject mappingFields = new JSONObject();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeMappingFields"));
        Boolean isWorkstation = false;
        if(productTypeId != null) {
            if (MDHSettings.getInstance().isITHelpdesk() && AssetModuleEntityUtil.getInstance().isComputerHierarchy(productTypeId)) {
                isWorkstation = true;
            } 
        }
        if(!isWorkstation) {
            Criteria cr = new Criteria(Column.getColumn("BarcodeMappingFields", "MAPPINGFIELD"), "SERVICETAG", QueryConstants.NOT_EQUAL);
            sq.setCriteria(cr);
        }
        sq.addSelectColumn(Column.getColumn("BarcodeMappingFields", "*"));
        DataObject mappingFieldsDO = DataAccessUtil.getInstance().get(sq);
        if (mappingFieldsDO.containsTable("BarcodeMappingFields")) {
            Iterator mappingRows = mappingFieldsDO.getRows("BarcodeMappingFields");
            while (mappingRows.hasNext()) {
                Row mappingRow = (Row) mappingRows.next();
                mappingFields.put(((Long) mappingRow.get("MAPPINGFIELDID")).toString(), bnd.getString(((String) mappingRow.get("DISPLAYNAME"))));
            }
        }
        return mappingFields;
    }

    public DataObject getMappingField(Long mappingFieldId) throws Exception {
        DataObject mappingDO = DataAccessUtil.getInstance().get("BarcodeMappingFields", new Criteria(Column.getColumn("BarcodeMappingFields", "MAPPINGFIELDID"), mappingFieldId, QueryConstants.EQUAL));
        return mappingDO;
    }

    /**
     * Writes an HTML table of the assets mapped in one history entry to AssetBarcodeMapping.html
     * in the user's mappingFile folder. The table shows name, barcode, IP, location, owner, mobile
     * number and site. Every cell is HTML-encoded, and missing values show as "-".
     */
    public void getMappingHTMLContent(Long historyId, Long loggedUser) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        String mappingHtml = "<!doctype html><html><head><meta http-equiv='X-UA-Compatible' content='IE=Edge'><meta name='viewport' content='width=device-width, initial-scale=1.0'><meta charset='utf-8'><title>"+bnd.getString("ae.barcode.mappingDoc.title")+"</title><style>body, table, td { font-family:Arial, Helvetica, sans-serif;font-size:14px;font-weight:normal; }table {border:1px #ccc solid; }table th { background-color:#ddd; font-weight:bold;}table td { border-bottom:1px #ccc solid; }table td { border-right:1px #ccc solid; }</style></head><body><table cellpadding='5' cellspacing='0' width='100%' border='0'><tr><th width='20%'>" + bnd.getString("sdp.header.asset") + "</th><th width='15%'>" + bnd.getString("ae.barcode.barcode") + "</th><th width='25%'>" + bnd.getString("sdp.inventory.detailWS.ipAddress") + "</th><th width='15%'>" + bnd.getString("sdp.inventory.detailAsset.Location") + "</th><th>" + bnd.getString("sdp.common.owner") + "</th><th>" + bnd.getString("sdp.purchase.addNew.Pview.contact") + "</th><th>" + bnd.getString("sdp.admin.department.listview.location") + "</th></tr>";
        String barcode = "-", assetName = "-", location = "-", owner = "-", contact = "-", site = "-";
        
        // The left-join chain runs from each mapped barcode to its asset, the asset's owner, that
        // owner's user and contact records, and the asset's site and organization. One query
        // therefore loads everything the table needs.
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("BarcodeHistoryMapping"));
        String[] barcodeColumn = new String[]{"BARCODE"};
        Join barcodeJoin = new Join("BarcodeHistoryMapping", "Barcodes", barcodeColumn, barcodeColumn, Join.LEFT_JOIN);
        sqImpl.addJoin(barcodeJoin);
        String[] barcodeId = new String[]{"BARCODEID"};
        Join resourceJoin = new Join("Barcodes", "Resources", barcodeId, barcodeId, Join.LEFT_JOIN);
        sqImpl.addJoin(resourceJoin);
        String[] resourceId = new String[]{"RESOURCEID"};
        Join ownerJoin = new Join("Resources", "ResourceOwner", resourceId, resourceId, Join.LEFT_JOIN);
        sqImpl.addJoin(ownerJoin);
        String[] userId = new String[]{"USERID"};
        Join sdUserJoin = new Join("ResourceOwner","SDUser",userId,userId,Join.LEFT_JOIN);
        sqImpl.addJoin(sdUserJoin);
        String[] aaaUserId = new String[]{"USER_ID"};
        Join aaaUserJoin = new Join("SDUser","AaaUser",userId,aaaUserId,Join.LEFT_JOIN);
        sqImpl.addJoin(aaaUserJoin);
        
        String[] baseColumns = new String[] {"USER_ID"};
        Join aaaUserContactJoin = new Join("AaaUser" , "AaaUserContactInfo", baseColumns , baseColumns ,Join.LEFT_JOIN );
        sqImpl.addJoin(aaaUserContactJoin);
        
        baseColumns = new String[] {"CONTACTINFO_ID"};
        Join aaaContactInfoJoin = new Join("AaaUserContactInfo" , "AaaContactInfo", baseColumns , baseColumns ,Join.LEFT_JOIN );
        sqImpl.addJoin(aaaContactInfoJoin);
        
        String[] siteid1 = new String[] {"SITEID"};
        String[] siteid2 = new String[] {"SITEID"};
        sqImpl.addJoin(new Join("Resources", "SiteDefinition", siteid2, siteid1, Join.LEFT_JOIN));
        
        String[] org_id1 = new String[] {"ORG_ID"};
        String[] org_id2 = new String[] {"SITEID"};
        sqImpl.addJoin(new Join("SiteDefinition", "SDOrganization", org_id2, org_id1, Join.LEFT_JOIN));
        
        sqImpl.addSelectColumn(Column.getColumn("BarcodeHistoryMapping", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Barcodes", "*"));
        sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "SITEID"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        Criteria cr = new Criteria(Column.getColumn("BarcodeHistoryMapping", "HISTORYID"), historyId, QueryConstants.EQUAL);
        sqImpl.setCriteria(cr);
        DataObject mappingDO = DataAccessUtil.getInstance().get(sqImpl);
        if(mappingDO.containsTable("Resources")) {
            Iterator it = mappingDO.getRows("Resources");
            while(it.hasNext()) {
                Row row = (Row) it.next();
                Long resourceID = (Long) row.get("RESOURCEID");
                // The owner's first name and mobile number are found by walking ResourceOwner,
                // AaaUser, AaaUserContactInfo and AaaContactInfo in the fetched rows; each step is
                // skipped when its row is absent.
                Criteria c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
                Row resoOwnerRow = mappingDO.getRow("ResourceOwner", c);
                if(resoOwnerRow != null) {
                    Long userID = (Long) resoOwnerRow.get("USERID");
                    
                    if(userID != null) {
                        cr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, QueryConstants.EQUAL);
                        Row userRow = mappingDO.getRow("AaaUser", cr);
                        if(userRow != null) {
                            owner = (String) userRow.get("FIRST_NAME");
                        }
                        
                        cr = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userID, QueryConstants.EQUAL);
                        Row userContactRow = mappingDO.getRow("AaaUserContactInfo", cr);
                        if(userContactRow != null) {
                            Long contactInfoId = (Long) userContactRow.get("CONTACTINFO_ID");
                            if(contactInfoId != null) {
                                cr = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL);
                                Row aaaContactRow = mappingDO.getRow("AaaContactInfo", cr);
                                if(aaaContactRow != null) {
                                    String mobile = (String) aaaContactRow.get("MOBILE");
                                    if(mobile != null) {
                                        contact = mobile;
                                    }
                                }
                            }
                        }
                    }
                }
                
                // The site name is found through SiteDefinition and then SDOrganization in the
                // fetched rows.
                Long siteId = row.getLong("SITEID");
                if(!"".equals(siteId) && siteId != null) {
                    Criteria siteDefinitionCriteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
                    Row siteDefinitionRow = mappingDO.getRow("SiteDefinition", siteDefinitionCriteria);
                    Long org_id = (Long) siteDefinitionRow.get("SITEID");
                    if(org_id != null && !"".equals(org_id)) {
                        Criteria sdOrganizationCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), org_id, QueryConstants.EQUAL);
                        Row sdOrganizationRow = mappingDO.getRow("SDOrganization", sdOrganizationCriteria);
                        String siteName = (String) sdOrganizationRow.get("NAME");
                        if(siteName != null) {
                            site = siteName;
                        }
                    }
                }
                
                String resLocation = row.getString("ASSET_LOCATION");
                if(resLocation != null) {
                    location = resLocation;
                }
                // The barcode text comes from the Barcodes row linked by the asset's BARCODEID.
                Long barcodeID = (Long) row.get("BARCODEID");
                c = new Criteria(Column.getColumn("Barcodes", "BARCODEID"), barcodeID, QueryConstants.EQUAL);
                Row barcodeRow = mappingDO.getRow("Barcodes", c);
                barcode = (String) barcodeRow.get("BARCODE");
                
                assetName = (String) row.get("RESOURCENAME");
                
                String ipAddress = (String) row.get("IPADDRESSES");
                if(ipAddress == null || "".equals(ipAddress)) {
                    ipAddress = "-";
                }
                mappingHtml = mappingHtml + "<tr><td>"+XSSEncoder.getInstance().encodeHTML(assetName)+"</td><td>"+XSSEncoder.getInstance().encodeHTML(barcode)+"</td><td>"+XSSEncoder.getInstance().encodeHTML(ipAddress)+"</td><td>"+XSSEncoder.getInstance().encodeHTML(location)+"</td><td>"+XSSEncoder.getInstance().encodeHTML(owner)+"</td><td>"+XSSEncoder.getInstance().encodeHTML(contact)+"</td><td>"+XSSEncoder.getInstance().encodeHTML(site)+"</td></tr>";
            }
        }
        mappingHtml = mappingHtml + "</table></body></html>";
        
         // The folder is wiped and recreated before writing, so only the newest mapping file stays
         // for this user.
         String appHome = ServiceDeskUtil.getInstance().getServerHomeDir();
        String folderPath = appHome + "webapps" + File.separator + "ROOT" + File.separator + "barcodes" + File.separator + loggedUser+ File.separator + "mappingFile";
        File barcodeFolder = new File(folderPath);
        if (!barcodeFolder.exists()) {
            barcodeFolder.mkdirs();
        } else {
            FileUtils.deleteDirectory(barcodeFolder);
            barcodeFolder.mkdirs();
        }
        
        // Written as UTF-8 to match the page's meta charset, so translated headers and names show
        // correctly.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(folderPath + File.separator+"AssetBarcodeMapping.html"), "utf-8"));
        writer.write(mappingHtml);
        writer.close();
    }

    /**
     * Returns a page of barcode history rows with their type, creator, counts and details text.
     * With isPrintLater, it returns all flagged entries and no page. Site, restricted-access and
     * search filters are combined with AND on top of the rule that successcount is non-zero.
     */
    public JSONObject getBarcodeHistory(JSONObject criterias) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        JSONArray barcodeHistory = new JSONArray();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BarcodeHistory"));
        
        String[] generatedBy = new String[]{"GENERATEDBY"};
        String[] aaaUserId = new String[]{"USER_ID"};
        Join userJoin = new Join("BarcodeHistory", "AaaUser", generatedBy, aaaUserId, Join.LEFT_JOIN);
        sq.addJoin(userJoin);
        
        String[] generatedType = new String[]{"GENERATEDTYPE"};
        String[] generatedTypeId = new String[]{"GENERATIONTYPEID"};
        Join genTypeJoin = new Join("BarcodeHistory", "BarcodeGenerationTypes", generatedType, generatedTypeId, Join.LEFT_JOIN);
        sq.addJoin(genTypeJoin);
        
        String[] mappingFieldId = new String[]{"MAPPINGFIELDID"};
        Join mapFieldJoin = new Join("BarcodeHistory", "BarcodeMappingFields", mappingFieldId, mappingFieldId, Join.LEFT_JOIN);
        sq.addJoin(mapFieldJoin);
        
        String[] barcodeTypeId = new String[]{"BARCODETYPEID"};
        Join barcodeTypeJoin = new Join("BarcodeHistory", "BarcodeTypes", barcodeTypeId, barcodeTypeId, Join.LEFT_JOIN);
        sq.addJoin(barcodeTypeJoin);
        
        String[] site = new String[]{"SITE"};
        String[] org_id = new String[]{"ORG_ID"};
        Join siteJoin = new Join("BarcodeHistory", "SDOrganization", site, org_id, Join.LEFT_JOIN);
        sq.addJoin(siteJoin);
                
        // Runs in which nothing succeeded are never listed.
        Criteria cr = new Criteria(Column.getColumn("BarcodeHistory", "SUCCESSCOUNT"), 0L, QueryConstants.NOT_EQUAL);
        // if isPrintLater is true, return only those entries
        Boolean isPrintLater = criterias.getBoolean("isPrintLater");
        if (isPrintLater) {
            cr = cr.and(new Criteria(Column.getColumn("BarcodeHistory", "ISPRINTLATER"), true, QueryConstants.EQUAL));
        } else {
            // pagination for the regular barcode history list
            sq.setRange(new Range(criterias.getInt("startIndex"), 20));
        }
        
        Long siteId = null;
        Object siteObj = criterias.get("site");
        String siteString = siteObj.toString();
        // An empty value or "0" means no site filter, "-1" means history with no site, and any
        // other value filters on that site.
        if (!"".equals(siteString) && !"0".equals(siteString) && siteString != null) {
            siteId = Long.valueOf(siteString);
        }
        
        if (siteId != null) {
            if (siteId == -1) {
                if (cr == null) {
                    cr = new Criteria(Column.getColumn("BarcodeHistory", "SITE"), null, QueryConstants.EQUAL);
                } else {
                    cr = cr.and(new Criteria(Column.getColumn("BarcodeHistory", "SITE"), null, QueryConstants.EQUAL));
                }
            } else {
                if (cr == null) {
                    cr = new Criteria(Column.getColumn("BarcodeHistory", "SITE"), siteId, QueryConstants.EQUAL);
                } else {
                    cr = cr.and(new Criteria(Column.getColumn("BarcodeHistory", "SITE"), siteId, QueryConstants.EQUAL));
                }
            }
        } 
        // Under restricted access, the user's site criteria are merged into the existing filter
        // with AND.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            cr = SDPAPIUtil.mergeCriteria(cr,TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(ServiceDeskUtil.getInstance().getUserId(), "BarcodeHistory", "SITE"),true);
        }
        
        Object searchKey = criterias.get("searchText");
        String searchText = searchKey.toString();
            // The text is wrapped in * on both sides for a contains match. It matches a barcode in
            // the entry's mappings, the creator's first name or the product type name.
            if (!"".equals(searchText) && searchText != null && !"-1".equals(searchText)) {
                searchText = "*" + searchText + "*";
                SelectQueryImpl barcodeMappingSq = new SelectQueryImpl(Table.getTable("BarcodeHistoryMapping"));
                barcodeMappingSq.addSelectColumn(Column.getColumn("BarcodeHistoryMapping", "HISTORYID"));
                barcodeMappingSq.setCriteria(new Criteria(Column.getColumn("BarcodeHistoryMapping", "BARCODE"), searchText, QueryConstants.LIKE, false));
                Column dc = new DerivedColumn("HISTORYID", barcodeMappingSq);
                // match histories whose barcodes fit the search text through a derived column subquery
                Criteria searchCriteria = new Criteria(Column.getColumn("BarcodeHistory", "HISTORYID"), dc, QueryConstants.IN);
                searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText, QueryConstants.LIKE, false));
                searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("BarcodeHistory", "COMPONENTTYPENAME"), searchText, QueryConstants.LIKE, false));
                if (cr == null) {
                    cr = searchCriteria;
                }
                else {
                    cr = cr.and(searchCriteria);
                }
            }
            sq.addSelectColumn(Column.getColumn("BarcodeHistory", "*"));
            sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
            sq.addSelectColumn(Column.getColumn("BarcodeTypes", "*"));
            sq.addSelectColumn(Column.getColumn("BarcodeGenerationTypes", "*"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
            sq.addSelectColumn(Column.getColumn("BarcodeMappingFields", "*"));
            // Newest runs come first, so the first page shows the latest activity.
            sq.addSortColumn(new SortColumn(Column.getColumn("BarcodeHistory", "GENERATEDTIME"), false));
        if (cr != null) {
            sq.setCriteria(cr);
        }
        
        DataObject historyDO = DataAccessUtil.getInstance().get(sq);
        if (historyDO.containsTable("BarcodeHistory")) {
            Iterator historyRows = historyDO.getRows("BarcodeHistory");
            while (historyRows.hasNext()) {
                JSONObject historyObj = new JSONObject();
                Row historyRow = (Row) historyRows.next();
                historyObj.put("productType", (String) historyRow.get("COMPONENTTYPENAME"));
                historyObj.put("createdTime", ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) historyRow.get("GENERATEDTIME"), "N/A"));
                Date createdDate = new Date((Long) historyRow.get("GENERATEDTIME"));
                // Month name with year and a 24-hour time are shown next to the user-formatted
                // timestamp.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMMMMMMMM yyyy");
                SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
                historyObj.put("createdMonth", dateFormat.format(createdDate));
                historyObj.put("createdHour", hourFormat.format(createdDate));
                historyObj.put("createdBy", (String) historyDO.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Long) historyRow.get("GENERATEDBY"), QueryConstants.EQUAL)));
                historyObj.put("successcount", (Long) historyRow.get("SUCCESSCOUNT"));
                // Later checks override earlier ones: manual by default, then vendor, then
                // sequence with its range, then mapping field with its translated name.
                String details = bnd.getString("ae.barcode.history.manual");
                if ((Boolean) historyRow.get("ISVENDORBARCODE")) {
                    details = bnd.getString("ae.barcode.history.addedVendor");
                }
                if ((Boolean) historyRow.get("ISADDED")) {
                    historyObj.put("addOrAsso", bnd.getString("ae.barcode.history.addedTo"));
                } else {
                    historyObj.put("addOrAsso", bnd.getString("ae.barcode.history.assoTo"));
                }
                if ((String) historyRow.get("SEQUENCE") != null) {
                    details = bnd.getString("ae.barcode.history.sequential") + " (" + (String) historyRow.get("SEQUENCE") + ")";
                }
                if ((Long) historyRow.get("MAPPINGFIELDID") != null) {
                    details = bnd.getString("ae.barcode.history.mapping") + " (" + bnd.getString((String) historyDO.getValue("BarcodeMappingFields", "DISPLAYNAME", new Criteria(Column.getColumn("BarcodeMappingFields", "MAPPINGFIELDID"), (Long) historyRow.get("MAPPINGFIELDID"), QueryConstants.EQUAL))) + ")";
                }
                historyObj.put("details", details);
                historyObj.put("historyId", historyRow.get("HISTORYID"));
                String comments = historyRow.get("COMMENTS") != null ? (String) historyRow.get("COMMENTS") : "-";
                historyObj.put("comments", comments);
                barcodeHistory.put(historyObj);
            }
        }
        JSONObject barcodeHistoryObj = new JSONObject();
        barcodeHistoryObj.put("isPrintLater", isPrintLater);
        barcodeHistoryObj.put("barcodeHistory", barcodeHistory);
        return barcodeHistoryObj;
    }
    
    /**
     * Clears the print-later flag with a direct update query. A non-numeric id throws
     * NumberFormatException before any update runs.
     */
    public String updateBarcodeHistory(String historyId) throws Exception {
        UpdateQuery uquery = new UpdateQueryImpl("BarcodeHistory");
        uquery.setCriteria(new Criteria(new Column("BarcodeHistory", "HISTORYID"), (Object) Long.valueOf(historyId), QueryConstants.EQUAL));
        uquery.setUpdateColumn("ISPRINTLATER", (Object) false);
        ResourcesUtil.getInstance().update(uquery);
        return "Success";
    }
    
    /**
     * Returns true when a Barcodes row with this exact value already exists, and false when the
     * value is unused.
     */
    public Boolean isBarcodeAvail(String barcode) throws Exception {
        Boolean isAvail = false;
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Barcodes"));
        sq.addSelectColumn(Column.getColumn("Barcodes", "*"));
        Criteria cr = new Criteria(Column.getColumn("Barcodes", "BARCODE"), barcode, QueryConstants.EQUAL, false);
        sq.setCriteria(cr);
        DataObject barcodeDO = DataAccessUtil.getInstance().get(sq);
        if (barcodeDO.containsTable("Barcodes")) {
            isAvail = true;
        }
        return isAvail;
    }
    
    /**
     * Reads the global limit as a String parameter and converts it. It is 0 when the parameter is
     * absent, which blocks every non-empty add.
     */
    public int getAllowedCountForBarcodes() throws Exception {
        Integer allowedCount = 0;
        Object value = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("barcodes","countLimit");
        if(value != null) {
            allowedCount = Integer.valueOf((String)value);
        }
        return allowedCount;
    }
    
    
    /*
    * Checks whether the user may add assets to the given site.
    *   - returns
    *       true - if restricted access is not enabled for the user. Also if restricted access is enabled and the user has access to the site.
    *       false - if restricted access is enabled and the user has no access to the site, or, when no site is given, lacks the "Resources not in any site" role
    */
    public boolean isUserAllowedForSite(Long userId,Long siteId) throws Exception {
        Boolean isUserAllowed = true;
        if (ServiceDeskUtil.getInstance().isRestrictedAccess())
        {
            isUserAllowed = false;
            if ((siteId == null && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) || (siteId != null && TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)))
            {
                isUserAllowed = true;
            }
        }
        return isUserAllowed;
    } 
}
