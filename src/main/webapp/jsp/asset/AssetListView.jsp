<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AssetListView.do (com.adventnet.servicedesk.asset.action.AssetListViewAction) --%>
<!DOCTYPE html>
<html>
<head><title>Assets</title></head>
<body>
<h1>Assets</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
