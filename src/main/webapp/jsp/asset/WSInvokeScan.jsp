<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /WSInvokeScan.do (com.adventnet.servicedesk.asset.action.WSInvokeScanAction) --%>
<!DOCTYPE html>
<html>
<head><title>Scan workstation</title></head>
<body>
<h1>Scan workstation</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
