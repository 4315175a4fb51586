<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /DCHomePage.do (com.calvodex.servicedesk.setup.action.DCIframePageAction) --%>
<!DOCTYPE html>
<html>
<head><title>Endpoint management console</title></head>
<body>
<h1>Endpoint management console</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
