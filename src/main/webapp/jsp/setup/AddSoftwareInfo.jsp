<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AddSoftwareInfo.do (com.adventnet.servicedesk.setup.action.AddSoftwareInfoAction) --%>
<!DOCTYPE html>
<html>
<head><title>Software types and categories</title></head>
<body>
<h1>Software types and categories</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
