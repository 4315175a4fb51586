<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /GroupListView.do (com.adventnet.servicedesk.asset.action.GroupListViewFilterAction) --%>
<!DOCTYPE html>
<html>
<head><title>Resource groups</title></head>
<body>
<h1>Resource groups</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
