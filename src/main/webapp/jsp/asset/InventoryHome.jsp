<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /InventoryHome.do (com.adventnet.servicedesk.asset.action.WSHomeAction) --%>
<!DOCTYPE html>
<html>
<head><title>Inventory summary</title></head>
<body>
<h1>Inventory summary</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
