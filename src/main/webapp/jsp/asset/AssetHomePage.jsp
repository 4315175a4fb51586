<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AssetHomePage.do (com.adventnet.servicedesk.asset.action.AssetHomePageAction) --%>
<!DOCTYPE html>
<html>
<head><title>Asset home</title></head>
<body>
<h1>Asset home</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
