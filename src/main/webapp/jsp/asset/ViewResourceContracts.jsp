<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ViewResourceContracts.do (com.adventnet.servicedesk.asset.action.ViewResourceContractsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Asset contracts</title></head>
<body>
<h1>Asset contracts</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
