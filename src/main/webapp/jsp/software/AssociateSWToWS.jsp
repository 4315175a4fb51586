<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AssociateSWToWS.do (com.adventnet.servicedesk.software.action.AssociateSWToWSAction) --%>
<!DOCTYPE html>
<html>
<head><title>Associate software to workstations</title></head>
<body>
<h1>Associate software to workstations</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
