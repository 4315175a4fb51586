<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /BusinessView.do (com.calvodex.servicedesk.cmdb.action.BusinessViewAction) --%>
<!DOCTYPE html>
<html>
<head><title>Business views</title></head>
<body>
<h1>Business views</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
