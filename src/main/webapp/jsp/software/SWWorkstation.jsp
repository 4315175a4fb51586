<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SWWorkstation.do (com.adventnet.servicedesk.software.action.SWWorkstationAction) --%>
<!DOCTYPE html>
<html>
<head><title>Workstations with the software</title></head>
<body>
<h1>Workstations with the software</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
