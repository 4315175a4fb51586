<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /BarcodeScanAction.do (com.calvodex.servicedesk.asset.action.BarcodeScanAction) --%>
<!DOCTYPE html>
<html>
<head><title>Barcodes</title></head>
<body>
<h1>Barcodes</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
