<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SoftwareLicenseListView.do (com.adventnet.servicedesk.software.action.SoftwareLicenseListView) --%>
<!DOCTYPE html>
<html>
<head><title>Software licences</title></head>
<body>
<h1>Software licences</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
