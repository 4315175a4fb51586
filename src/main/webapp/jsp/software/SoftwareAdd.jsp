<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SoftwareAdd.do (com.adventnet.servicedesk.software.action.SoftwareAddAction) --%>
<!DOCTYPE html>
<html>
<head><title>Add software</title></head>
<body>
<h1>Add software</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
