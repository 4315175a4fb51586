<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ContractDef.do (com.adventnet.servicedesk.contract.action.ContractDefAction) --%>
<!DOCTYPE html>
<html>
<head><title>Contract</title></head>
<body>
<h1>Contract</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
<% if (request.getAttribute("cID") != null) { %><jsp:include page="/listview/ContractsView"/><% } %>
</body>
</html>
