<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ExportImport.do (com.adventnet.servicedesk.asset.action.ExportImportAction) --%>
<!DOCTYPE html>
<html>
<head><title>Distributed asset scan</title></head>
<body>
<h1>Distributed asset scan</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
