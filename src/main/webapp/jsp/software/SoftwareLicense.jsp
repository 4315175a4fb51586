<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SoftwareLicense.do (com.adventnet.servicedesk.software.action.SoftwareLicenseAction) --%>
<!DOCTYPE html>
<html>
<head><title>Software licence</title></head>
<body>
<h1>Software licence</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
