<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AllocateSWLicense.do (com.adventnet.servicedesk.software.action.AllocateSWLicenseAction) --%>
<!DOCTYPE html>
<html>
<head><title>Allocate software licence</title></head>
<body>
<h1>Allocate software licence</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
