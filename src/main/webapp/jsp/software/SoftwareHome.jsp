<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SoftwareHome.do (com.adventnet.servicedesk.software.action.SoftwareHomeAction) --%>
<!DOCTYPE html>
<html>
<head><title>Software home</title></head>
<body>
<h1>Software home</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
