<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ChangeSWType.do (com.adventnet.servicedesk.software.action.ChangeSWTypeAction) --%>
<!DOCTYPE html>
<html>
<head><title>Change software type</title></head>
<body>
<h1>Change software type</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
