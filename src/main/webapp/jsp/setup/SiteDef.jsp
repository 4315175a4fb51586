<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SiteDef.do (com.adventnet.servicedesk.setup.action.SiteDefAction) --%>
<!DOCTYPE html>
<html>
<head><title>Sites</title></head>
<body>
<h1>Sites</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
