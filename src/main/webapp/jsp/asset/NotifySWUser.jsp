<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /NotifySWUser.do (com.adventnet.servicedesk.asset.action.NotifySWUserAction) --%>
<!DOCTYPE html>
<html>
<head><title>Mail software users</title></head>
<body>
<h1>Mail software users</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
