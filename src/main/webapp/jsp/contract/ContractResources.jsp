<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ContractResources.do (com.adventnet.servicedesk.contract.action.ContractResourcesAction) --%>
<!DOCTYPE html>
<html>
<head><title>Contract assets</title></head>
<body>
<h1>Contract assets</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
