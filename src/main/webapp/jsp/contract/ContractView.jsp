<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ContractView.do (com.adventnet.servicedesk.contract.action.ContractViewAction) --%>
<!DOCTYPE html>
<html>
<head><title>Contracts</title></head>
<body>
<h1>Contracts</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
