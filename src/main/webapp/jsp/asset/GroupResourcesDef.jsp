<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /GroupResourcesDef.do (com.adventnet.servicedesk.asset.action.GroupResourcesAction) --%>
<!DOCTYPE html>
<html>
<head><title>Resource group</title></head>
<body>
<h1>Resource group</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
