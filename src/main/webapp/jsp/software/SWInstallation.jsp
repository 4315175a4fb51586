<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SWInstallation.do (com.adventnet.servicedesk.software.action.SWInstallationAction) --%>
<!DOCTYPE html>
<html>
<head><title>Software installation</title></head>
<body>
<h1>Software installation</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
