<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ViewSWLicense.do (com.adventnet.servicedesk.software.action.ViewSWLicenseAction) --%>
<!DOCTYPE html>
<html>
<head><title>Software licence details</title></head>
<body>
<h1>Software licence details</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
