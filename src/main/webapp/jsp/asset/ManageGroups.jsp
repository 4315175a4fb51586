<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ManageGroups.do (com.adventnet.servicedesk.asset.action.ManageGroupsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Manage groups</title></head>
<body>
<h1>Manage groups</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
