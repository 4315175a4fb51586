<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /CentralServerDetails.do (com.adventnet.servicedesk.asset.action.CentralServerDetailsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Central server settings</title></head>
<body>
<h1>Central server settings</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
